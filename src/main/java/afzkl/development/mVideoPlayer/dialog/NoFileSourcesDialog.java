package afzkl.development.mVideoPlayer.dialog;

import afzkl.development.mVideoPlayer.activities.FileSourcesActivity;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Tells that no folder has been chosen for the library yet and offers to choose them in the file
 * sources screen.
 */
public class NoFileSourcesDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public NoFileSourcesDialog(Context context) {
		super(context);
		setTitle(R.string.dialog_no_file_sources_title);
		setMessage(context.getString(R.string.dialog_no_file_sources_message));
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_ok), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_cancel),
				(DialogInterface.OnClickListener) null);
	}

	/** True while the file sources preference holds no folder. */
	public static boolean needsToBeShown(Context context) {
		final String sources = PreferenceManager.getDefaultSharedPreferences(context).getString(
				"identification_file_sources_v2", null);
		return sources == null || sources.trim().equals("");
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		getContext().startActivity(new Intent(getContext(), FileSourcesActivity.class));
	}
}
