package afzkl.development.mVideoPlayer.utils;

import afzkl.development.mVideoPlayer.database.DatabaseHelper;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Backs the library up into a zip (the database and the posters) and restores it from one. Errors
 * are kept, not thrown: errorOccured() and getError() tell of them afterwards.
 */
public class LibraryBackupUtils {

	private static final String DATABASE_ENTRY = "databases/" + DatabaseHelper.DATABASE_NAME;
	private static final String POSTER_FOLDER = DataFolderUtils.TYPE_POSTERS + "/";

	private final Context mContext;
	private Exception mError;

	public LibraryBackupUtils(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Writes the zip into the public downloads folder, so it outlives the app, and returns its
	 * path (null on error).
	 */
	public String backup() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		File zip = new File(dir, "library_backup_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".zip");
		// Closing the helper writes every pending change into the database file.
		DatabaseHelper.getInstance(mContext).close();
		ZipOutputStream out = null;
		try {
			dir.mkdirs();
			out = new ZipOutputStream(new FileOutputStream(zip));
			addEntry(out, DATABASE_ENTRY, mContext.getDatabasePath(DatabaseHelper.DATABASE_NAME));
			File[] posters = posterFolder().listFiles();
			if (posters != null)
				for (File poster : posters)
					addEntry(out, POSTER_FOLDER + poster.getName(), poster);
			out.close();
			return zip.getPath();
		} catch (IOException e) {
			IOUtils.closeQuietly(out);
			zip.delete();
			mError = e;
			return null;
		}
	}

	/**
	 * Replaces the library with the one in the zip. A zip without a library database changes
	 * nothing.
	 */
	public void restore(File zipFile) {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			ZipEntry database = zip.getEntry(DATABASE_ENTRY);
			if (database == null)
				throw new IOException(zipFile.getName() + " holds no library database");
			// The next access opens the restored file, upgrading it if it is older.
			DatabaseHelper.getInstance(mContext).close();
			mContext.deleteDatabase(DatabaseHelper.DATABASE_NAME);
			copy(zip, database, mContext.getDatabasePath(DatabaseHelper.DATABASE_NAME));
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.getName().startsWith(POSTER_FOLDER) && !entry.isDirectory())
					copy(zip, entry, new File(posterFolder(), FilenameUtils.getName(entry.getName())));
			}
		} catch (IOException e) {
			mError = e;
		} finally {
			try {
				if (zip != null)
					zip.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean errorOccured() {
		return mError != null;
	}

	public Exception getError() {
		return mError;
	}

	private File posterFolder() {
		return DataFolderUtils.getExternalFilesDirectory(mContext, DataFolderUtils.TYPE_POSTERS);
	}

	private static void addEntry(ZipOutputStream out, String name, File file) throws IOException {
		out.putNextEntry(new ZipEntry(name));
		InputStream in = new FileInputStream(file);
		try {
			IOUtils.copy(in, out);
		} finally {
			in.close();
		}
		out.closeEntry();
	}

	private static void copy(ZipFile zip, ZipEntry entry, File to) throws IOException {
		to.getParentFile().mkdirs();
		InputStream in = zip.getInputStream(entry);
		OutputStream out = new FileOutputStream(to);
		try {
			IOUtils.copy(in, out);
		} finally {
			in.close();
			out.close();
		}
	}
}
