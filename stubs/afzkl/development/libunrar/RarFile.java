package afzkl.development.libunrar;

import afzkl.development.libunrar.rarfile.FileHeader;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the maker's RAR library (afzkl.development.libunrar), which no registry serves. It
 * hands the work on to junrar (com.github.junrar:junrar), whose Archive it wraps.
 */
public class RarFile
{
	private Archive mArchive;

	public RarFile(File file) throws RarException, IOException
	{
		mArchive = new Archive(file);
	}

	public List<FileHeader> getFileHeaders()
	{
		List<FileHeader> headers = new ArrayList<FileHeader>();
		for (com.github.junrar.rarfile.FileHeader h : mArchive.getFileHeaders())
			headers.add(new FileHeader(h));
		return headers;
	}

	public void extractFile(FileHeader header, OutputStream out) throws RarException
	{
		mArchive.extractFile(header.getHeader(), out);
	}

	public void close() throws IOException
	{
		mArchive.close();
	}
}
