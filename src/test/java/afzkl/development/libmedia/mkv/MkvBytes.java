package afzkl.development.libmedia.mkv;

import java.io.ByteArrayOutputStream;

/** Builds the bytes of small Matroska files for tests. */
public class MkvBytes {

    public static byte[] el(long id, byte[]... children) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = 24; shift >= 0; shift -= 8) {
            if ((id >> shift) != 0) {
                out.write((int) (id >> shift));
            }
        }
        int size = 0;
        for (byte[] child : children) {
            size += child.length;
        }
        out.write(0x01); // an 8-byte size
        for (int shift = 48; shift >= 0; shift -= 8) {
            out.write((int) ((long) size >> shift));
        }
        for (byte[] child : children) {
            out.write(child, 0, child.length);
        }
        return out.toByteArray();
    }

    public static byte[] uint(long id, long value) {
        return el(id, new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8),
                (byte) value });
    }

    public static byte[] str(long id, String value) {
        return el(id, value.getBytes());
    }

    public static byte[] track(int number, int type, String codec, String language) {
        return el(EbmlReader.ID_TRACK_ENTRY, uint(EbmlReader.ID_TRACK_NUMBER, number),
                uint(EbmlReader.ID_TRACK_TYPE, type), str(EbmlReader.ID_CODEC_ID, codec),
                language == null ? new byte[0] : str(EbmlReader.ID_LANGUAGE, language));
    }

    /** A Block or SimpleBlock body: track, timecode relative to the cluster, flags, payload. */
    public static byte[] block(long id, int track, int timecode, String payload) {
        byte[] text = payload.getBytes();
        byte[] body = new byte[4 + text.length];
        body[0] = (byte) (0x80 | track);
        body[1] = (byte) (timecode >> 8);
        body[2] = (byte) timecode;
        System.arraycopy(text, 0, body, 4, text.length);
        return el(id, body);
    }

    public static byte[] file(byte[]... segmentChildren) {
        byte[] header = el(EbmlReader.ID_EBML, str(0x4282, "matroska"));
        byte[] segment = el(EbmlReader.ID_SEGMENT, segmentChildren);
        byte[] all = new byte[header.length + segment.length];
        System.arraycopy(header, 0, all, 0, header.length);
        System.arraycopy(segment, 0, all, header.length, segment.length);
        return all;
    }
}
