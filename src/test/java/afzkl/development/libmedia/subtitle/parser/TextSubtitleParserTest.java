package afzkl.development.libmedia.subtitle.parser;

import static org.junit.Assert.assertEquals;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.List;

public class TextSubtitleParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void assertCue(Cue cue, int start, int end, String text) {
        assertEquals(start, cue.start);
        assertEquals(end, cue.end);
        assertEquals(text, cue.text);
    }

    @Test
    public void srt() {
        List<Cue> cues = TextSubtitleParser.parse("1\r\n00:00:01,500 --> 00:00:03,000\r\n"
                + "<i>Hello</i>\r\nthere\r\n\r\n2\r\n01:00:00,000 --> 01:00:02,250\r\nBye\r\n");
        assertEquals(2, cues.size());
        assertCue(cues.get(0), 1500, 3000, "Hello\nthere");
        assertCue(cues.get(1), 3600000, 3602250, "Bye");
    }

    @Test
    public void ssaFollowsItsFormatLine() {
        List<Cue> cues = TextSubtitleParser.parse("[Script Info]\nTitle: x\n\n[V4+ Styles]\n"
                + "Format: Name, Fontname\nStyle: Default,Arial\n\n[Events]\n"
                + "Format: Layer, Start, End, Style, Text\n"
                + "Dialogue: 0,0:00:02.50,0:00:04.00,Default,{\\b1}One, two\\Nthree\n"
                + "Comment: 0,0:00:05.00,0:00:06.00,Default,hidden\n");
        assertEquals(1, cues.size());
        assertCue(cues.get(0), 2500, 4000, "One, two\nthree");
    }

    @Test
    public void microDvdUsesFrameRateOfFirstLine() {
        List<Cue> cues = TextSubtitleParser.parse("{1}{1}25\n{50}{75}{y:i}Line one|line two\n");
        assertEquals(1, cues.size());
        assertCue(cues.get(0), 2000, 3000, "Line one\nline two");
        // Without a frame rate line: 23.976 fps.
        assertEquals(1001, TextSubtitleParser.parse("{24}{48}x").get(0).start);
    }

    @Test
    public void mpl2SubViewerAndSami() {
        assertCue(TextSubtitleParser.parse("[10][25]/Hi|there\n").get(0), 1000, 2500, "Hi\nthere");

        assertCue(TextSubtitleParser.parse("[INFORMATION]\n[END INFORMATION]\n\n"
                + "00:00:01.50,00:00:02.00\nA[br]B\n").get(0), 1500, 2000, "A\nB");

        List<Cue> sami = TextSubtitleParser.parse("<SAMI><BODY>\n<SYNC Start=1000><P Class=ENCC>"
                + "Tom &amp;\n Jerry<br>go\n<SYNC Start=3000><P Class=ENCC>&nbsp;\n"
                + "<SYNC Start=5000><P>Last</BODY></SAMI>");
        assertEquals(2, sami.size());
        assertCue(sami.get(0), 1000, 3000, "Tom & Jerry\ngo");
        assertCue(sami.get(1), 5000, 5000 + TextSubtitleParser.DEFAULT_DURATION, "Last");
    }

    @Test
    public void cueShownFromStartUntilBeforeEndOverlapsStacked() {
        List<Cue> cues = TextSubtitleParser.parse("00:00:01,000 --> 00:00:02,000\nA\n\n"
                + "00:00:01,500 --> 00:00:03,000\nB\n");
        assertEquals("", TextSubtitleParser.textAt(cues, 999));
        assertEquals("A", TextSubtitleParser.textAt(cues, 1000));
        assertEquals("A\nB", TextSubtitleParser.textAt(cues, 1999));
        assertEquals("B", TextSubtitleParser.textAt(cues, 2000));
        assertEquals("", TextSubtitleParser.textAt(cues, 3000));
    }

    @Test
    public void charsetForcedOrFoundFromBytes() throws Exception {
        File utf8 = folder.newFile();
        FileUtils.writeByteArrayToFile(utf8, "caf\u00e9".getBytes("UTF-8"));
        File latin = folder.newFile();
        FileUtils.writeByteArrayToFile(latin, "caf\u00e9 \u20ac".getBytes("windows-1252"));
        File utf16 = folder.newFile();
        FileUtils.writeByteArrayToFile(utf16, "\uFEFFcaf\u00e9".getBytes("UTF-16LE"));

        assertEquals("caf\u00e9", TextSubtitleParser.read(utf8, null));
        assertEquals("caf\u00e9 \u20ac", TextSubtitleParser.read(latin, null));
        assertEquals("caf\u00e9", TextSubtitleParser.read(utf16, null));
        assertEquals("caf\u00c3\u00a9", TextSubtitleParser.read(utf8, "ISO-8859-1"));
    }
}
