package afzkl.development.mVideoPlayer.archive;

import afzkl.development.libunrar.rarfile.FileHeader;

import java.util.zip.ZipEntry;

/**
 * Wraps one ZIP or RAR entry behind a shared type, caching its name and directory flag when built.
 * The raw entry is kept so Archive.extractFile can cast it back.
 */
public class ArchiveEntry
{
	private int mType;
	private Object mEntry;
	
	private String mName;
	
	private boolean isDirectory;

	/**
	 * If the type and the entry's class don't match, mName stays null and isDirectory stays false.
	 */
	public ArchiveEntry(int type, Object entry)
	{
		mType = type;
		mEntry = entry;
		
		if (mType == Archive.TYPE_ZIP && entry instanceof ZipEntry)
		{
			mName = ((ZipEntry)mEntry).getName();
			isDirectory = ((ZipEntry)mEntry).isDirectory();
		}
		else if (mType == Archive.TYPE_RAR && entry instanceof FileHeader)
		{
			mName = ((FileHeader)mEntry).getFileNameString();
			isDirectory = ((FileHeader)mEntry).isDirectory();
		}
	}
	
	public int getType()
	{
		return mType;
	}
	
	public boolean isZip()
	{
		return mType == Archive.TYPE_ZIP;
	}
	
	public boolean isRar()
	{
		return mType == Archive.TYPE_RAR;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public boolean isDirectory()
	{
		return isDirectory;
	}
	
	public Object getEntry()
	{
		return mEntry;
	}
}
