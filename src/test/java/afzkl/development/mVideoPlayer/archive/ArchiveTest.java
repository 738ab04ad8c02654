/*
 * Checks Archive against a ZIP written during the test and against a file that is not an archive
 * at all. The first test lists a folder entry and a file entry, then extracts the file and
 * compares its bytes. The second test expects an empty list, not an exception, for unreadable
 * input.
 */
package afzkl.development.mVideoPlayer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A one-cue SubRip body. getBytes uses the platform charset, which makes no difference here
     * because the text is plain ASCII and the comparison decodes as UTF-8.
     */
    private static final byte[] SRT = "1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes();

    @Test
    public void listsAndExtractsZip() throws Exception {
        File zip = folder.newFile("subs.rar"); // told by its content, not its name
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The directory entry is written first, so listFilesInside is expected to return it at
        // index 0 and the file at index 1.
        out.putNextEntry(new ZipEntry("subs/"));
        out.putNextEntry(new ZipEntry("subs/movie.srt"));
        out.write(SRT);
        out.close();

        Archive archive = new Archive(zip.getPath());
        List<ArchiveEntry> entries = archive.listFilesInside();

        assertEquals(2, entries.size());
        assertTrue(entries.get(0).isDirectory());
        assertEquals("subs/movie.srt", entries.get(1).getName());
        File target = new File(folder.getRoot(), "out.srt");
        assertTrue(archive.extractFile(entries.get(1), target.getPath()));
        assertEquals(new String(SRT), FileUtils.readFileToString(target, "UTF-8"));
    }

    @Test
    public void unreadableRarIsNoArchive() throws Exception {
        File badRar = folder.newFile("bad.rar");
        FileUtils.writeByteArrayToFile(badRar, SRT);
        assertTrue(new Archive(badRar.getPath()).listFilesInside().isEmpty());
    }
}
