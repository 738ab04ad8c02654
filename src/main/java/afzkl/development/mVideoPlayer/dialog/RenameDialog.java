/*
 * Renames a video file from a dialog whose text entry is prefilled with the current title. On OK
 * it compares the old and typed extensions; if they differ, a confirmation dialog runs the same
 * steps as the direct branch when Yes is pressed. renameFile moves the video, and only after that
 * succeeds it moves the matching subtitle and bookmark files to the new base name, renames the
 * thumbnail and updates the video table row found by the old path. The caller then swaps the path
 * in VideoInfoFragment when that fragment is showing the old one, and asks the App to refresh the
 * listed fragments. renameFolder renames a directory on disk and touches nothing else.
 */
package afzkl.development.mVideoPlayer.dialog;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.fragments.VideoInfoFragment;
import afzkl.development.mVideoPlayer.libraryscanner.VideoObject;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.ThumbUtils;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class RenameDialog extends AlertDialog implements
		DialogInterface.OnClickListener {

	private EditText mTextEntry;
	private String mPath;
	private Activity mActivity;
	private VideoTable mVideoTable;
	/**
	 * Decided once in the constructor from what is on disk; it picks the dialog title and makes
	 * the OK branch return at once.
	 */
	private boolean isFolder = false;
	
	public RenameDialog(Activity context, String path) {
		super(context);
		mActivity = context;
		mVideoTable = VideoTable.getInstance(context);
		mPath = path;
		isFolder = new File(path).isDirectory();
		setTitle(isFolder ? R.string.dialog_rename_folder_title : R.string.dialog_rename_file_title);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_rename, null);
		setView(layout);
		mTextEntry = (EditText) layout.findViewById(R.id.dialog_rename_edittext);
		mTextEntry.setText(VideoFileUtils.getTitle(path, true));
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.button_ok), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.button_cancel), this);		
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			if(isFolder) return;
			// getExtension returns an empty string when there is no extension. For example
			// "clip.mp4" to "clip.MP4" matches ignoring case and renames at once, while "clip.mp4"
			// to "clip" compares "mp4" with "" and asks first.
			final String oldExt = FilenameUtils.getExtension(mPath);
			final String newExt = FilenameUtils.getExtension(mTextEntry.getText().toString());
			if (!oldExt.equalsIgnoreCase(newExt)) {
				Builder builder = new Builder(mActivity);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.dialog_title_warning);
				builder.setMessage(mActivity.getString(R.string.dialog_rename_confirm_new_extension, "\"" + oldExt + "\"", "\"" + newExt + "\""));
				builder.setPositiveButton(R.string.button_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The text is read again when Yes is clicked, so it is the entry's
								// content at that moment.
								String newPath = renameFile(mPath, mTextEntry.getText().toString());
								VideoInfoFragment frag = (VideoInfoFragment) mActivity.getFragmentManager().findFragmentByTag("fragment_video_info");
								// mPath still holds the old path here, which is how the fragment
								// finds the entry to replace; a null newPath means the rename
								// failed and the list is left alone.
								if(newPath != null && frag != null && frag.isCurrentlyShowing(mPath)){
									frag.replacePathInList(mPath, newPath);
								}
								// Listeners are notified even when the rename failed.
								getApp().notifyRefreshListeners(false, "fragment_video_info", "fragment_browse", "fragment_videos", "fragment_folders");
							}
						});
				builder.setNegativeButton(R.string.button_cancel, null);
				builder.show();
			}
			else{
				String newPath = renameFile(mPath, mTextEntry.getText().toString());
				VideoInfoFragment frag = (VideoInfoFragment) mActivity.getFragmentManager().findFragmentByTag("fragment_video_info");
				if(newPath != null && frag != null && frag.isCurrentlyShowing(mPath)){
					frag.replacePathInList(mPath, newPath);
				}
				getApp().notifyRefreshListeners(false, "fragment_video_info", "fragment_browse", "fragment_videos", "fragment_folders");
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			// Cancelled
			break;
		}
	}
	
	private App getApp(){
		return (App) mActivity.getApplication();
	}
	
	/**
	 * Returns the new path, or null after showing a toast when the target exists or the rename
	 * fails.
	 */
	private String renameFile(String videoPath, String newName){
		String newVideoPath = null;
        File oldVideo = new File(videoPath);
        File[] oldSubtitles = VideoFileUtils.getSubtitleFiles(videoPath);
        File oldBookmark = VideoFileUtils.getBookmarkFile(videoPath);
        // The typed name is joined to the video's parent directory, so the file stays in the same
        // folder.
        File newVideo = new File(oldVideo.getParent()+"/"+newName);
        File[] newSubtitles = null;
        File newBookmark = null;
        
        if(newVideo.exists()){
        	Toast.makeText(getContext(), R.string.dialog_rename_file_already_exists, Toast.LENGTH_LONG).show();
        	return null;
        }
        // All new companion names are worked out before anything moves, so index i of both arrays
        // refers to the same subtitle.
        if(oldSubtitles != null){
        	newSubtitles = new File[oldSubtitles.length];
        	for (int i = 0; i < oldSubtitles.length; i++) {
				File sub = oldSubtitles[i];
				String extension = FilenameUtils.getExtension(sub.getPath());
				String name = newVideo.getName();
				// For a dotted name the text is cut at the last dot, so ".clip.mp4" gives the base
				// ".clip".
				if (name.startsWith(".")) {
					try {
						name = name.substring(0, name.lastIndexOf("."));
					} catch (Exception e) {

					}
				} else {
					// getBaseName drops only the last extension: "movie.new.mkv" gives
					// "movie.new".
					name = FilenameUtils.getBaseName(name);
				}
				// Each subtitle keeps its own extension: renaming to "b.mkv" turns "a.srt" into
				// "b.srt" in the same folder.
				newSubtitles[i] = new File(FilenameUtils.getFullPath(newVideo.getPath()) + name + "." + extension);
			}
        }
        if(oldBookmark != null){
        	String extension = FilenameUtils.getExtension(oldBookmark.getPath());
			String name = newVideo.getName();
			if (name.startsWith(".")) {
				try {
					name = name.substring(0, name.lastIndexOf("."));
				} catch (Exception e) {

				}
			} else {
				name = FilenameUtils.getBaseName(name);
			}
			
        	newBookmark = new File(FilenameUtils.getFullPath(newVideo.getPath()) + name + "." + extension);
        }
        // Subtitles, bookmark, thumbnail and table are changed only if the video itself moved; the
        // results of the companion renames are not checked.
        if(oldVideo.renameTo(newVideo)){
        	if (oldSubtitles != null && newSubtitles != null) {
				for (int i = 0; i < oldSubtitles.length; i++) {
					oldSubtitles[i].renameTo(newSubtitles[i]);
				}
			}
        	if(oldBookmark != null && newBookmark != null){
        		oldBookmark.renameTo(newBookmark);
        	}
        	ThumbUtils.renameThumbnail(getContext(), oldVideo.getPath(), newVideo.getPath());
        	VideoObject o = new VideoObject();
        	o.setPath(newVideo.getPath());
			o.setFilename(newVideo.getName());
        	// The title is regenerated from the new path only when the table reports type 2 for
        	// the old path.
        	if(mVideoTable.queryVideoType(oldVideo.getPath()) == 2){
        		o.setTitle(VideoFileUtils.getTitle(newVideo.getPath(), false));
        	}
        	// The row is looked up by the old path, since the table still stores that path at this
        	// point.
        	mVideoTable.update(o, oldVideo.getPath());
        	newVideoPath = newVideo.getPath();
        }
        else{
        	Toast.makeText(getContext(), getContext().getString(R.string.dialog_rename_error), Toast.LENGTH_SHORT).show();
        }
        return newVideoPath;
	}
	
	/**
	 * Applies the same check for an existing target as renameFile, renames the directory alone and
	 * returns its new path, or null after a toast.
	 */
	public String renameFolder(String folderPath, String newName){
		String newFolderPath = null;
		File oldFolder = new File(folderPath);
		File newFolder = new File(oldFolder.getParent()+"/"+newName);
		if(newFolder.exists()){
			Toast.makeText(mActivity, R.string.dialog_rename_file_already_exists, Toast.LENGTH_LONG).show();
			return null;
		}
		if(!oldFolder.renameTo(newFolder)){
			Toast.makeText(mActivity, R.string.dialog_rename_error, Toast.LENGTH_SHORT).show();
		}
		else{
			newFolderPath = newFolder.getPath();
		}
		return newFolderPath;
	}

}
