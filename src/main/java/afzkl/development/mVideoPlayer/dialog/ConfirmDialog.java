/*
 * A Yes/No dialog that turns the AlertDialog button constants into its own codes, 0 for CONFIRMED
 * and 1 for DECLINED. It forwards them to a single listener, passing itself as the dialog. Clicks
 * are dropped until setOnClickListener is called.
 */
package afzkl.development.mVideoPlayer.dialog;

import afzkl.development.mVideoPlayer.pro.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Asks whether to go on. The listener gets which == 0 for Yes and which == 1 for No; backing out
 * tells it nothing.
 */
public class ConfirmDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public static final int CONFIRMED = 0;
	private static final int DECLINED = 1;

	private DialogInterface.OnClickListener mListener;

	public ConfirmDialog(Context context) {
		super(context);
		setTitle(R.string.dialog_confirm_title);
		setMessage(context.getString(R.string.dialog_confirm_message));
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_yes), this);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_no), this);
	}

	public void setOnClickListener(DialogInterface.OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mListener != null) {
			// Any button other than the positive one is reported as DECLINED.
			mListener.onClick(this, which == DialogInterface.BUTTON_POSITIVE ? CONFIRMED : DECLINED);
		}
	}
}
