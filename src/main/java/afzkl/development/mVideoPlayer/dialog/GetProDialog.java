/*
 * Builds an alert whose message names the locked feature from its numeric code, with a button that
 * opens the pro package's store page and a close button that only dismisses the dialog.
 */
package afzkl.development.mVideoPlayer.dialog;

import afzkl.development.mVideoPlayer.pro.R;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Tells that a feature needs the pro version, and offers the pro version's page in the app store.
 * The feature codes: 1 snapshot, 2 find subtitle, 3 font folder, 4 show/hide tabs, 5 restore
 * library.
 */
public class GetProDialog extends AlertDialog implements DialogInterface.OnClickListener {

	private static final int FUNCTION_SNAPSHOT = 1;
	private static final int FUNCTION_FIND_SUBTITLE = 2;
	private static final int FUNCTION_FONT_FOLDER = 3;
	private static final int FUNCTION_SHOW_HIDE_TABS = 4;
	private static final int FUNCTION_RESTORE_LIBRARY = 5;

	private static final String PRO_PACKAGE = "afzkl.development.mVideoPlayer.pro";

	public GetProDialog(Context context, int function) {
		super(context);
		setTitle(R.string.dialog_get_pro_title);
		// The feature's name string is formatted into the message string as its argument;
		// functionName turns the code passed in into that name's resource id.
		setMessage(context.getString(R.string.dialog_get_pro_message, context.getString(functionName(function))));
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.dialog_get_pro_button), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_close), this);
	}

	/**
	 * Maps a feature code to the resource id of its name; code 5 and any code outside 1 to 5 fall
	 * through to the restore-library name, so 0 or 9 also shows that feature.
	 */
	private static int functionName(int function) {
		switch (function) {
		case FUNCTION_SNAPSHOT:
			return R.string.dialog_get_pro_function_screenshot;
		case FUNCTION_FIND_SUBTITLE:
			return R.string.dialog_get_pro_function_find_subtitle;
		case FUNCTION_FONT_FOLDER:
			return R.string.dialog_get_pro_function_font_folder;
		case FUNCTION_SHOW_HIDE_TABS:
			return R.string.dialog_get_pro_function_show_hide_tabs;
		case FUNCTION_RESTORE_LIBRARY:
		default:
			return R.string.dialog_get_pro_function_restore_library;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button acts here, sending a VIEW intent for the market details URI of
		// PRO_PACKAGE; the close button relies on AlertDialog dismissing the dialog after any
		// button click.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			try {
				getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PRO_PACKAGE)));
			} catch (ActivityNotFoundException e) {
				// No app store on the device: the dialog just closes.
			}
		}
	}
}
