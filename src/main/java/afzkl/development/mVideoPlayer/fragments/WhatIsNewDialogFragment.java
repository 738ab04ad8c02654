package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.dialog.AboutDialog;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Tells what is new in this version (raw/what_is_new). At start it is shown once per version: the
 * version it was last shown for is kept in the preferences.
 */
public class WhatIsNewDialogFragment extends DialogFragment {

	private static final String PREF_SHOWN_VERSION = "what_is_new_shown_version";

	private DialogInterface.OnClickListener mListener;

	public static WhatIsNewDialogFragment newInstance() {
		return new WhatIsNewDialogFragment();
	}

	/** True until the dialog has been shown for the installed version. */
	public static boolean needsToBeShown(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_SHOWN_VERSION, -1) != getVersionCode(context);
	}

	/** Told when the dialog's button is clicked. */
	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(PREF_SHOWN_VERSION, getVersionCode(context)).commit();

		final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_about, null);
		final TextView text = (TextView) layout.findViewById(android.R.id.text1);
		text.setText(Html.fromHtml(AboutDialog.readRaw(context, R.raw.what_is_new)));

		return new AlertDialog.Builder(context).setTitle(R.string.action_what_is_new).setView(layout)
				.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							mListener.onClick(dialog, which);
						}
					}
				}).create();
	}

	private static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Our own package is always there.
			return 0;
		}
	}
}
