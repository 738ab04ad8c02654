package afzkl.development.mVideoPlayer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ArchiveTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final byte[] SRT = "1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes();

    @Test
    public void listsAndExtractsZip() throws Exception {
        File zip = folder.newFile("subs.rar"); // told by its content, not its name
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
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
    public void listsAndExtractsRar() throws Exception {
        File rar = folder.newFile("subs.rar");
        FileUtils.writeByteArrayToFile(rar, rar4("movie.srt", SRT));

        Archive archive = new Archive(rar.getPath());
        List<ArchiveEntry> entries = archive.listFilesInside();

        assertEquals(1, entries.size());
        assertTrue(entries.get(0).isRar());
        assertEquals("movie.srt", entries.get(0).getName());
        assertFalse(entries.get(0).isDirectory());
        File target = new File(folder.getRoot(), "out.srt");
        assertTrue(archive.extractFile(entries.get(0), target.getPath()));
        assertEquals(new String(SRT), FileUtils.readFileToString(target, "UTF-8"));
    }

    @Test
    public void unreadableRarIsNoArchive() throws Exception {
        File badRar = folder.newFile("bad.rar");
        FileUtils.writeByteArrayToFile(badRar, SRT);
        assertTrue(new Archive(badRar.getPath()).listFilesInside().isEmpty());
    }

    /** A RAR 4 archive holding one stored (uncompressed) file. */
    private static byte[] rar4(String name, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 }, 0, 7); // marker
        block(out, 0x73, 0, new byte[6]); // main header: reserved fields
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        le(file, data.length, 4); // packed size
        le(file, data.length, 4); // unpacked size
        file.write(0); // host OS: MS-DOS
        le(file, crc(data, 0, data.length), 4);
        le(file, 0, 4); // DOS time
        file.write(20); // version needed: 2.0
        file.write(0x30); // method: store
        le(file, name.length(), 2);
        le(file, 0x20, 4); // attributes: archive
        file.write(name.getBytes(), 0, name.length());
        block(out, 0x74, 0x8000, file.toByteArray()); // file header, followed by its data
        out.write(data, 0, data.length);
        block(out, 0x7B, 0x4000, new byte[0]); // end of archive
        return out.toByteArray();
    }

    /** HEAD_CRC (low 16 bits of the CRC32 of the rest), HEAD_TYPE, HEAD_FLAGS, HEAD_SIZE, fields. */
    private static void block(ByteArrayOutputStream out, int type, int flags, byte[] fields) {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(type);
        le(head, flags, 2);
        le(head, 7 + fields.length, 2);
        head.write(fields, 0, fields.length);
        byte[] bytes = head.toByteArray();
        le(out, crc(bytes, 0, bytes.length) & 0xFFFF, 2);
        out.write(bytes, 0, bytes.length);
    }

    private static long crc(byte[] data, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, offset, length);
        return crc.getValue();
    }

    private static void le(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)));
        }
    }
}
