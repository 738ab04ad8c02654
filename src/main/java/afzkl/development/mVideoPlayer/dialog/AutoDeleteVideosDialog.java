/*
 * Checks each stored library path on disk and shows the titles of the videos whose files are gone.
 * On Yes it removes those library rows, which VideoTable.delete also drops from playlists, and
 * then notifies refresh listeners. No file is touched. neeedsToBeShown and onCreateDialog each
 * scan on their own, so the list shown reflects the disk when the dialog is built.
 */
package afzkl.development.mVideoPlayer.dialog;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the library's videos whose files are gone and offers to take them out of the library.
 */
public class AutoDeleteVideosDialog extends DialogFragment {

	/** True when a library video's file is gone. Reads the disk: call it off the UI thread. */
	public static boolean neeedsToBeShown(Context context) {
		// Builds the full list of missing paths even though only its emptiness is used.
		return !findGoneVideos(context).isEmpty();
	}

	private static ArrayList<String> findGoneVideos(Context context) {
		final ArrayList<String> gone = new ArrayList<String>();
		// A null folder asks for the paths of every video in the library.
		for (String path : VideoTable.getInstance(context).queryVideoPaths(null)) {
			if (!new File(path).exists()) {
				gone.add(path);
			}
		}
		return gone;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity();
		// Scanned again here rather than reused from neeedsToBeShown, so files that changed in
		// between are accounted for.
		final ArrayList<String> gone = findGoneVideos(context);

		final ArrayList<String> names = new ArrayList<String>();
		for (String path : gone) {
			names.add(VideoFileUtils.getTitle(path, true));
		}
		final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_auto_delete, null);
		((ListView) layout.findViewById(android.R.id.list)).setAdapter(new ArrayAdapter<String>(context,
				android.R.layout.simple_list_item_1, names));

		return new AlertDialog.Builder(context).setTitle(R.string.dialog_auto_delete_videos_title).setView(layout)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the list captured when the dialog was built, not a fresh scan
						// taken at click time.
						for (String path : gone) {
							VideoTable.getInstance(context).delete(path);
						}
						((App) context.getApplicationContext()).notifyRefreshListeners(false, null);
					}
				}).setNegativeButton(R.string.button_no, null).create();
	}
}
