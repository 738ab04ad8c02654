/*
 * Plain JUnit checks of VideoFileUtils, NumberFormatUtils and CommonUtils. They cover finding the
 * files that sit beside a video under its base name, and the text forms of durations, sizes and
 * numbers.
 */
package afzkl.development.mVideoPlayer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class VideoFileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void subtitlesAreTheFilesBesideTheVideoWithItsNameOrNull() throws Exception {
        File video = folder.newFile("Movie.mkv");
        folder.newFile("Movie.nfo");
        folder.newFile("Other.srt");
        // Neither Movie.nfo nor Other.srt counts, since a subtitle needs the video's base name,
        // and with no match the result is null. The later Movie.SRT shows that an upper-case
        // extension still matches.
        assertNull(VideoFileUtils.getSubtitleFiles(video.getPath()));
        assertNull(VideoFileUtils.getBookmarkFile(video.getPath()));

        folder.newFile("Movie.SRT");
        assertEquals("Movie.SRT", VideoFileUtils.getSubtitleFiles(video.getPath())[0].getName());
        assertEquals("Movie.mkv", VideoFileUtils.getTitle(video.getPath(), true));
        assertEquals("Movie", VideoFileUtils.getTitle(video.getPath(), false));
    }

    @Test
    public void durationsAndSizesAsTheListsShowThem() {
        // 3723000 ms is 3723 s, or 1 h 2 min 3 s. Under an hour the hours field is dropped, and
        // the easy form drops the seconds.
        assertEquals("1:02:03", VideoFileUtils.formatDuration(3723000));
        assertEquals("12:34", VideoFileUtils.formatDuration(754000));
        assertEquals("1h 2m", VideoFileUtils.formatDurationEasy(3723000, true));
        assertEquals("12m", VideoFileUtils.formatDurationEasy(754000, true));
        // 700 << 20 bytes is exactly 700 × 1024², and 1503238554 / 2^30 is about 1.4, so sizes are
        // counted in powers of 1024.
        assertEquals("700 MB", VideoFileUtils.fileSizeToString(700L << 20));
        assertEquals("1.4 GB", VideoFileUtils.fileSizeToString(1503238554L));
        assertEquals("03", NumberFormatUtils.formatInt(3, 2));
        // 7.25 is exact in binary, so "7.3" shows that a tie rounds up.
        assertEquals("7.3", CommonUtils.formatDoubleWithOneDecimal(7.25));
    }
}
