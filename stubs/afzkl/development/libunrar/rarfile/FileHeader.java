package afzkl.development.libunrar.rarfile;

/**
 * Stands in for the maker's RAR library (afzkl.development.libunrar): one entry of a RAR archive,
 * over junrar's FileHeader (com.github.junrar:junrar).
 */
public class FileHeader
{
	private com.github.junrar.rarfile.FileHeader mHeader;

	public FileHeader(com.github.junrar.rarfile.FileHeader header)
	{
		mHeader = header;
	}

	public com.github.junrar.rarfile.FileHeader getHeader()
	{
		return mHeader;
	}

	public String getFileNameString()
	{
		return mHeader.getFileNameString();
	}

	public boolean isDirectory()
	{
		return mHeader.isDirectory();
	}
}
