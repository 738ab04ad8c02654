package afzkl.development.libmedia.subtitle.parser;

import static afzkl.development.libmedia.mkv.MkvBytes.block;
import static afzkl.development.libmedia.mkv.MkvBytes.el;
import static afzkl.development.libmedia.mkv.MkvBytes.file;
import static afzkl.development.libmedia.mkv.MkvBytes.track;
import static afzkl.development.libmedia.mkv.MkvBytes.uint;
import static org.junit.Assert.assertEquals;

import afzkl.development.libmedia.mkv.EbmlReader;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.List;

public class MKVParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTimedBlocksOfOneTrack() throws Exception {
        // Timecodes in units of 10 ms; cluster at 100 (1 s).
        File mkv = folder.newFile("a.mkv");
        FileUtils.writeByteArrayToFile(mkv, file(
                el(EbmlReader.ID_INFO, uint(EbmlReader.ID_TIMECODE_SCALE, 10000000)),
                el(EbmlReader.ID_TRACKS, track(1, 1, "V_VP8", null),
                        track(2, 0x11, "S_TEXT/ASS", "fre")),
                el(EbmlReader.ID_CLUSTER, uint(EbmlReader.ID_CLUSTER_TIMECODE, 100),
                        block(EbmlReader.ID_SIMPLE_BLOCK, 1, 0, "video"),
                        el(EbmlReader.ID_BLOCK_GROUP,
                                block(EbmlReader.ID_BLOCK, 2, 50, "1,0,Default,,0,0,0,,Bonjour,\\Nmonde"),
                                uint(EbmlReader.ID_BLOCK_DURATION, 150)),
                        block(EbmlReader.ID_SIMPLE_BLOCK, 2, 400, "{\\i1}Fin"))));

        List<Cue> cues = MKVParser.readCues(mkv.getPath(), 2, "S_TEXT/ASS");

        assertEquals(2, cues.size());
        assertEquals(1500, cues.get(0).start);
        assertEquals(3000, cues.get(0).end);
        assertEquals("Bonjour,\nmonde", cues.get(0).text);
        // No BlockDuration: the default length.
        assertEquals(5000, cues.get(1).start);
        assertEquals(5000 + TextSubtitleParser.DEFAULT_DURATION, cues.get(1).end);
        assertEquals("Fin", cues.get(1).text);
    }
}
