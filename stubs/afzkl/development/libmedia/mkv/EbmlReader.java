package afzkl.development.libmedia.mkv;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Part of the stand-in for the maker's media library (afzkl.development.libmedia): reads the EBML
 * elements a Matroska file is made of (variable-length ids and sizes, unsigned integers and strings).
 */
public class EbmlReader implements Closeable {

	public static final long ID_EBML = 0x1A45DFA3L;
	public static final long ID_SEGMENT = 0x18538067L;
	public static final long ID_INFO = 0x1549A966L;
	public static final long ID_TIMECODE_SCALE = 0x2AD7B1L;
	public static final long ID_TRACKS = 0x1654AE6BL;
	public static final long ID_TRACK_ENTRY = 0xAEL;
	public static final long ID_TRACK_NUMBER = 0xD7L;
	public static final long ID_TRACK_TYPE = 0x83L;
	public static final long ID_CODEC_ID = 0x86L;
	public static final long ID_LANGUAGE = 0x22B59CL;
	public static final long ID_CLUSTER = 0x1F43B675L;
	public static final long ID_CLUSTER_TIMECODE = 0xE7L;
	public static final long ID_SIMPLE_BLOCK = 0xA3L;
	public static final long ID_BLOCK_GROUP = 0xA0L;
	public static final long ID_BLOCK = 0xA1L;
	public static final long ID_BLOCK_DURATION = 0x9BL;

	/** Size of an element whose size is not given (all value bits set). */
	public static final long UNKNOWN_SIZE = -1;

	private RandomAccessFile mFile;

	public EbmlReader(File file) throws IOException {
		mFile = new RandomAccessFile(file, "r");
	}

	/** An element id, its length marker kept. */
	public long readId() throws IOException {
		int first = mFile.readUnsignedByte();
		int length = Integer.numberOfLeadingZeros(first) - 23;
		if (length > 4) {
			throw new IOException("Invalid EBML id at " + (position() - 1));
		}
		long value = first;
		for (int i = 1; i < length; i++) {
			value = (value << 8) | mFile.readUnsignedByte();
		}
		return value;
	}

	/** A size or other variable-length integer, its length marker removed. */
	public long readSize() throws IOException {
		int first = mFile.readUnsignedByte();
		int length = Integer.numberOfLeadingZeros(first) - 23;
		if (length > 8) {
			throw new IOException("Invalid EBML size at " + (position() - 1));
		}
		long value = first & (0xFF >> length);
		boolean allOnes = value == (0xFF >> length);
		for (int i = 1; i < length; i++) {
			int b = mFile.readUnsignedByte();
			allOnes &= b == 0xFF;
			value = (value << 8) | b;
		}
		return allOnes ? UNKNOWN_SIZE : value;
	}

	public long readUInt(long size) throws IOException {
		long value = 0;
		for (int i = 0; i < size; i++) {
			value = (value << 8) | mFile.readUnsignedByte();
		}
		return value;
	}

	public String readString(long size) throws IOException {
		String s = new String(readBytes((int) size), "UTF-8");
		int end = s.indexOf('\0');
		return end == -1 ? s : s.substring(0, end);
	}

	public byte[] readBytes(int size) throws IOException {
		byte[] data = new byte[size];
		mFile.readFully(data);
		return data;
	}

	public int readUnsignedByte() throws IOException {
		return mFile.readUnsignedByte();
	}

	public void skip(long size) throws IOException {
		mFile.seek(mFile.getFilePointer() + size);
	}

	public long position() throws IOException {
		return mFile.getFilePointer();
	}

	public long length() throws IOException {
		return mFile.length();
	}

	/**
	 * Checks the EBML header and enters the Segment. Returns where the Segment ends (the end of
	 * the file when its size is unknown).
	 */
	public long enterSegment() throws IOException {
		if (readId() != ID_EBML) {
			throw new IOException("Not a Matroska file");
		}
		skip(readSize());
		if (readId() != ID_SEGMENT) {
			throw new IOException("No Matroska segment");
		}
		long size = readSize();
		return size == UNKNOWN_SIZE ? length() : Math.min(position() + size, length());
	}

	@Override
	public void close() throws IOException {
		mFile.close();
	}
}
