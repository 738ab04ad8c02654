/*
 * Picks its title and message from the number of paths, and for a single path from whether it is a
 * folder. On Yes it deletes each folder recursively, or each file together with its subtitle and
 * bookmark files. It then removes each path's library rows and refreshes the named fragments.
 */
package afzkl.development.mVideoPlayer.dialog;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

/**
 * Asks, then deletes a video, several videos or a folder: the files with their subtitle and
 * bookmark files, and their library rows. The lists and the info pane are refreshed afterwards.
 */
public class DeleteDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private Activity mActivity;
	private ArrayList<String> mPaths;

	public DeleteDialog(Activity context, String path) {
		this(context, new ArrayList<String>(Collections.singletonList(path)));
	}

	public DeleteDialog(Activity context, ArrayList<String> paths) {
		super(context);
		mActivity = context;
		mPaths = paths;

		// The list must hold at least one path; an empty list throws here.
		File first = new File(paths.get(0));
		// Several paths always get the count message, even if some of them are folders.
		if (paths.size() > 1) {
			setTitle(R.string.dialog_delete_files_title);
			setMessage(context.getString(R.string.dialog_delete_files_message, paths.size()));
		} else if (first.isDirectory()) {
			setTitle(R.string.dialog_delete_folder_title);
			setMessage(context.getString(R.string.dialog_delete_folder_message, first.getName()));
		} else {
			setTitle(R.string.dialog_delete_file_title);
			setMessage(context.getString(R.string.dialog_delete_file_message, first.getName()));
		}
		setIcon(android.R.drawable.ic_dialog_alert);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_yes), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_cancel), this);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel does nothing; only Yes deletes.
		if (which != DialogInterface.BUTTON_POSITIVE)
			return;

		VideoTable videoTable = VideoTable.getInstance(mActivity);
		for (String path : mPaths) {
			File file = new File(path);
			if (file.isDirectory()) {
				// deleteQuietly removes the folder and everything inside it without raising
				// errors.
				FileUtils.deleteQuietly(file);
			} else {
				File[] subtitles = VideoFileUtils.getSubtitleFiles(path);
				// The null check covers getSubtitleFiles returning no array.
				for (int i = 0; subtitles != null && i < subtitles.length; i++)
					subtitles[i].delete();
				File bookmark = VideoFileUtils.getBookmarkFile(path);
				if (bookmark != null)
					bookmark.delete();
				file.delete();
			}
			// VideoTable.delete matches the path and everything under path plus "/". One call
			// therefore clears a folder's videos and their playlist entries.
			videoTable.delete(path);
		}
		((App) mActivity.getApplication()).notifyRefreshListeners(false, "fragment_video_info", "fragment_browse",
				"fragment_videos", "fragment_folders");
	}
}
