/*
 * Checks FilenameDecoder's three helpers against release-style names: whether a name looks like a
 * TV episode, its season and episode numbers, and the cleaned title. Dots, underscores and spaces
 * all act as separators. The title ends at the episode marker, a year or a release tag.
 */
package afzkl.development.mVideoPlayer.libraryscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FilenameDecoderTest {

    @Test
    public void tvEpisodeNamesGiveTheShowSeasonAndEpisode() {
        for (String name : new String[] { "Show.Name.S01E02.720p.HDTV.x264", "show name 1x02" }) {
            assertTrue(name, FilenameDecoder.isProbablyTVShow(name));
            assertArrayEquals(name, new int[] { 1, 2 }, FilenameDecoder.decodeSeasonEpisode(name));
            assertEquals(name, "show name", FilenameDecoder.decodeFilename(name).toLowerCase());
        }
        // Numbers longer than one digit also work: S12E104 yields season 12 and episode 104, and
        // the text after the marker is dropped from the title.
        assertArrayEquals(new int[] { 12, 104 }, FilenameDecoder.decodeSeasonEpisode("Show - S12E104 - Title"));
        assertEquals("Show", FilenameDecoder.decodeFilename("Show - S12E104 - Title"));
    }

    @Test
    public void movieNamesGiveTheTitleBeforeYearAndTags() {
        for (String name : new String[] { "The.Matrix.1999.1080p.mkv", "The_Matrix_BluRay_x264" }) {
            assertFalse(name, FilenameDecoder.isProbablyTVShow(name));
            assertNull(name, FilenameDecoder.decodeSeasonEpisode(name));
            assertEquals(name, "The Matrix", FilenameDecoder.decodeFilename(name));
        }
        // A resolution is no episode, and a year that starts the name belongs to it.
        assertFalse(FilenameDecoder.isProbablyTVShow("Heat.1920x1080"));
        assertEquals("2001 A Space Odyssey", FilenameDecoder.decodeFilename("2001.A.Space.Odyssey.1968.720p"));
    }
}
