package afzkl.development.libmedia.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import afzkl.development.libmedia.mkv.EbmlReader;
import afzkl.development.libmedia.mkv.MkvBytes;

import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SubtitleDetectorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ArrayList<SubtitleTrack> found;
    private boolean none;

    private void detect(String videoPath) throws InterruptedException {
        new SubtitleDetector(new SubtitleDetector.SubtitleDetectorListener() {
            @Override
            public void onTracksDetected(ArrayList<SubtitleTrack> tracks) {
                found = tracks;
            }

            @Override
            public void onNoTracksDetected() {
                none = true;
            }
        }).detectTracks(videoPath);
        for (int i = 0; i < 200 && found == null && !none; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private File file(String name, String content) throws Exception {
        File f = new File(folder.getRoot(), name);
        FileUtils.writeStringToFile(f, content, "UTF-8");
        return f;
    }

    @Test
    public void findsFilesBesideVideoAndTracksInsideMkv() throws Exception {
        File video = new File(folder.getRoot(), "movie.mkv");
        FileUtils.writeByteArrayToFile(video, MkvBytes.file(MkvBytes.el(EbmlReader.ID_TRACKS,
                MkvBytes.track(1, 1, "V_VP8", null), MkvBytes.track(2, 0x11, "S_TEXT/UTF8", "ger"))));
        file("movie.srt", "x");
        file("movie.en.ass", "x");
        file("movie.idx", "# VobSub index file, v7\nid: en, index: 0\nid: fr, index: 1\n");
        file("movie.sub", "");
        file("movie.nfo", "x");
        file("other.srt", "x");

        detect(video.getPath());

        assertEquals(5, found.size());
        // Sorted by the caller: text files, then VobSub streams, then Matroska tracks.
        java.util.Collections.sort(found);
        assertEquals("movie.en.ass", new File(found.get(0).subtitlePath).getName());
        assertEquals("movie.srt", new File(found.get(1).subtitlePath).getName());
        assertEquals(SubtitleTrack.FORMAT_VOBSUB, found.get(2).subtitleFormat);
        assertEquals("en", found.get(2).languageCode);
        assertEquals(1, found.get(3).trackNumber);
        assertEquals(SubtitleTrack.FORMAT_MKV, found.get(4).subtitleFormat);
        assertEquals("ger", found.get(4).languageCode);
        assertEquals("S_TEXT/UTF8", found.get(4).codecID);
        assertEquals(2, found.get(4).trackNumber);
    }

    @Test
    public void reportsNoTracksForBareVideoAndStreams() throws Exception {
        File video = file("clip.mp4", "");
        file("clip2.srt", "x");
        detect(video.getPath());
        assertTrue(none);
        assertNull(found);

        none = false;
        detect("http://127.0.0.1/clip.mp4");
        assertTrue(none);
    }

    @Test
    public void subFileOfVobSubPairGivesItsIdxStreams() throws Exception {
        file("a.idx", "id: de, index: 0\ntimestamp: 00:00:01:000, filepos: 000000000\n");
        File sub = file("a.sub", "");
        ArrayList<SubtitleTrack> tracks = SubtitleDetector.fileToSubtitleTracks(sub.getPath(), null);
        assertEquals(1, tracks.size());
        assertTrue(tracks.get(0).subtitlePath.endsWith("a.idx"));
        assertEquals("de", tracks.get(0).languageCode);
    }
}
