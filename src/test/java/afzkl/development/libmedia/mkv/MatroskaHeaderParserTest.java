package afzkl.development.libmedia.mkv;

import static afzkl.development.libmedia.mkv.MkvBytes.el;
import static afzkl.development.libmedia.mkv.MkvBytes.file;
import static afzkl.development.libmedia.mkv.MkvBytes.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;

public class MatroskaHeaderParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MatroskaHeaderParser parse(byte[] data) throws IOException {
        File f = folder.newFile();
        FileUtils.writeByteArrayToFile(f, data);
        MatroskaHeaderParser parser = new MatroskaHeaderParser(f.getPath());
        parser.readFile();
        return parser;
    }

    @Test
    public void readsTrackEntriesAndFindsSubtitleTrack() throws IOException {
        MatroskaHeaderParser parser = parse(file(
                el(EbmlReader.ID_INFO, MkvBytes.uint(EbmlReader.ID_TIMECODE_SCALE, 1000)),
                el(EbmlReader.ID_TRACKS, track(1, 1, "V_MPEG4/ISO/AVC", null),
                        track(3, 0x11, "S_TEXT/UTF8", "ger"))));

        assertTrue(parser.hasSubtitles());
        assertEquals(2, parser.getTracks().size());
        MatroskaHeaderParser.TrackEntry video = parser.getTracks().get(0);
        assertEquals("eng", video.language); // Matroska's default
        MatroskaHeaderParser.TrackEntry subtitle = parser.getTracks().get(1);
        assertEquals(3, subtitle.number);
        assertEquals("S_TEXT/UTF8", subtitle.codecID);
        assertEquals("ger", subtitle.language);
    }

    @Test
    public void noSubtitleTrackAndTracksAfterFirstClusterAreNotRead() throws IOException {
        assertFalse(parse(file(el(EbmlReader.ID_TRACKS, track(1, 1, "V_VP8", null),
                track(2, 2, "A_VORBIS", null)))).hasSubtitles());
        assertFalse(parse(file(el(EbmlReader.ID_CLUSTER),
                el(EbmlReader.ID_TRACKS, track(1, 0x11, "S_TEXT/ASS", null)))).hasSubtitles());
    }
}
