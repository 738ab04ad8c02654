package afzkl.development.mVideoPlayer.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves the frame of a video at a position as a JPEG in the app's snapshot folder, named after the
 * video and the position ("Movie_12-34.jpg"). The work runs on its own thread; the listener hears
 * on the main thread whether it worked and where the file is.
 */
public class SnapshotUtils {

	public interface OnSnaphotSavedListener {
		public void onSnapshotSaved(boolean success, String path);
	}

	private OnSnaphotSavedListener mListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public void setOnSnapshotSavedListener(OnSnaphotSavedListener listener) {
		mListener = listener;
	}

	public void snapshot(final Context appContext, final String videoPath, final int positionMs) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String path = null;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(videoPath);
					Bitmap frame = retriever.getFrameAtTime(positionMs * 1000L,
							MediaMetadataRetriever.OPTION_CLOSEST);
					if (frame != null) {
						File file = new File(DataFolderUtils.getExternalFilesDirectory(appContext,
								DataFolderUtils.TYPE_SNAPSHOTS), FilenameUtils.getBaseName(videoPath) + "_"
								+ VideoFileUtils.formatDuration(positionMs).replace(':', '-') + ".jpg");
						FileOutputStream out = new FileOutputStream(file);
						try {
							frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
						} finally {
							out.close();
						}
						path = file.getPath();
					}
				} catch (Exception e) {
					// Not a file the retriever can read (a stream, a content URI, a broken file).
					e.printStackTrace();
				} finally {
					try {
						retriever.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				final String savedPath = path;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (mListener != null) {
							mListener.onSnapshotSaved(savedPath != null, savedPath);
						}
					}
				});
			}
		}).start();
	}
}
