/*
 * Opens a ZIP or RAR archive from a path, lists its entries as ArchiveEntry wrappers and copies a
 * chosen entry to a file. The constructor picks the type once and keeps one open handle.
 * listFilesInside and extractFile branch on that type, and extractFile acts only when the entry's
 * own type matches it. Call close when finished to release the handle.
 */
package afzkl.development.mVideoPlayer.archive;

import afzkl.development.libunrar.RarFile;
import afzkl.development.libunrar.rarfile.FileHeader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Archive
{
	public static final int TYPE_ZIP = 0;
	public static final int TYPE_RAR = 1;
	public static final int TYPE_INVALID = -1;
	
	private String mPath;
	private int mType;
	
	private RarFile mRarFile = null;
	private ZipFile mZipFile = null;
	
	/**
	 * The file is tried as ZIP first, whatever its name. Only if that throws and the name ends in
	 * .rar, in any letter case, is it opened as RAR. Every other failure ends as TYPE_INVALID with
	 * both handles null.
	 */
	public Archive(String archivePath)
	{
		mPath = archivePath;
		
		try
		{
			// This throwaway open only tests the format: if it throws, control jumps to the catch
			// before mType is set.
			new ZipFile(archivePath).close();
			mType = TYPE_ZIP;
			mZipFile = new ZipFile(new File(archivePath));
		}
		catch (Exception e)
		{
			if (archivePath.toLowerCase().endsWith(".rar"))
			{
				mType = TYPE_RAR;
				try
				{
					mRarFile = new RarFile(new File(archivePath));
				}
				catch (Exception r)
				{
					r.printStackTrace();
					mType = TYPE_INVALID;
				}
			}
			else mType = TYPE_INVALID;
		}
	}
	
	/**
	 * An invalid archive gives an empty list. Directory entries are included and flagged through
	 * isDirectory.
	 */
	public List<ArchiveEntry> listFilesInside()
	{
		List<ArchiveEntry> archiveEntries = new ArrayList<ArchiveEntry>();
		
		if (mType == TYPE_ZIP && mZipFile != null)
		{
			Enumeration<?> entries = mZipFile.entries();
			ZipEntry entry;
			while (entries.hasMoreElements())
			{
				entry = (ZipEntry)entries.nextElement();
				archiveEntries.add(new ArchiveEntry(TYPE_ZIP, entry));
			}
		}
		else if (mType == TYPE_RAR && mRarFile != null)
		{
			List<FileHeader> rarFileHeaders = mRarFile.getFileHeaders();
			
			for (FileHeader fileHeader : rarFileHeaders)
				archiveEntries.add(new ArchiveEntry(TYPE_RAR, fileHeader));
		}
		
		return archiveEntries;
	}
	
	/**
	 * Creates or overwrites destinationPath and returns true only when the copy got through. The
	 * entry should come from this archive's listFilesInside, since a type mismatch returns false
	 * without touching the disk.
	 */
	public boolean extractFile(ArchiveEntry fileEntry, String destinationPath)
	{
		if (mType == TYPE_ZIP && fileEntry.isZip())
		{
			InputStream in = null;
			BufferedOutputStream out = null;
			try
			{
				in = mZipFile.getInputStream((ZipEntry)fileEntry.getEntry());
				out = new BufferedOutputStream(new FileOutputStream(destinationPath));
				
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 at the end of the stream, which ends the loop.
				while ((len = in.read(buf)) >= 0)
				{
					out.write(buf, 0, len);
				}
				
				// The last buffered bytes reach the file only when out is closed, so a failing close
				// gives false.
				out.close();
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					in.close();
					out.close();
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		}
		else if (mType == TYPE_RAR && fileEntry.isRar())
		{
			FileOutputStream out = null;
			try
			{
				out = new FileOutputStream(destinationPath);
				mRarFile.extractFile((FileHeader)fileEntry.getEntry(), out);
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					out.close();
				}
				catch (Exception e) { e.printStackTrace(); }
			}
		}
		
		return false;
	}
	
	public String getPath()
	{
		return mPath;
	}
	
	/**
	 * Releases the open ZIP or RAR file. The archive can't be read after this.
	 */
	public void close()
	{
		try
		{
			if (mZipFile != null)
				mZipFile.close();
			if (mRarFile != null)
				mRarFile.close();
		}
		catch (Exception e) { e.printStackTrace(); }
	}
}
