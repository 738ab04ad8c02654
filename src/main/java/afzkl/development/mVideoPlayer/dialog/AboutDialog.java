/*
 * Builds an about box titled with the app name and its installed version name. The body is
 * raw/about rendered as HTML with tappable links, and the only button is Close. readRaw is a
 * public helper that reads a whole raw resource as UTF-8 and returns empty text when reading
 * fails.
 */
package afzkl.development.mVideoPlayer.dialog;

import afzkl.development.mVideoPlayer.pro.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Shows the app's name and version over the text of raw/about (simple HTML).
 */
public class AboutDialog extends AlertDialog {

	public AboutDialog(Context context) {
		super(context);
		String title = context.getString(R.string.app_name);
		try {
			// The version name is appended after a space; if the lookup throws, the title is the
			// app name alone.
			title += " " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Our own package is always there.
		}
		setTitle(title);

		final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_about, null);
		final TextView text = (TextView) layout.findViewById(android.R.id.text1);
		text.setText(Html.fromHtml(readRaw(context, R.raw.about)));
		// Without LinkMovementMethod the HTML links would show but not respond to taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		setView(layout);
		// With a null listener the button only dismisses the dialog.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_close),
				(DialogInterface.OnClickListener) null);
	}

	/** The text of a raw resource, or "" when it can't be read. */
	public static String readRaw(Context context, int rawId) {
		final InputStream in = context.getResources().openRawResource(rawId);
		try {
			return IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			return "";
		} finally {
			// Closing in finally shuts the stream on both the success and the failure path, and
			// ignores errors from closing itself.
			IOUtils.closeQuietly(in);
		}
	}
}
