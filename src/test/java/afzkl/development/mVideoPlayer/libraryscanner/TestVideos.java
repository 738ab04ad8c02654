package afzkl.development.mVideoPlayer.libraryscanner;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Video files as the device's decoder knows them, and waiting for the scanner's threads. */
final class TestVideos {

	private TestVideos() {
	}

	/** Writes the file and describes it to the player (length in ms) and the frame grabber. */
	static String video(File dir, String name, long durationMs) throws IOException {
		File file = new File(dir, name);
		FileUtils.writeByteArrayToFile(file, new byte[64]);
		String path = file.getAbsolutePath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
		ShadowMediaMetadataRetriever.addFrame(path, durationMs * 500, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		return path;
	}

	/** Runs the main looper until done is true (posted work comes from the worker threads). */
	static void waitFor(boolean[] done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done[0]; i++) {
			Thread.sleep(10);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		if (!done[0])
			throw new AssertionError("timed out");
	}

	/** The rows of a query, one "a|b|c" string each. */
	static String rows(SQLiteDatabase db, String sql) {
		StringBuilder rows = new StringBuilder();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			for (int i = 0; i < c.getColumnCount(); i++)
				rows.append(i == 0 ? "" : "|").append(c.getString(i));
			rows.append('\n');
		}
		c.close();
		return rows.toString();
	}
}
