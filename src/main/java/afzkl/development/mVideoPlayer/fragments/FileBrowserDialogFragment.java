package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.dialog.FileBrowserDialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * FileBrowserDialog kept by the fragment manager. The extensions, mode and start folder are kept
 * in the arguments, so a dialog the system creates again browses the same way; the listener is
 * not kept.
 */
public class FileBrowserDialogFragment extends DialogFragment {

	private FileBrowserDialog.OnFileSelectedListener mListener;

	public FileBrowserDialogFragment() {
	}

	public FileBrowserDialogFragment(String[] extensions, int mode, String startPath) {
		Bundle args = new Bundle();
		args.putStringArray("extensions", extensions);
		args.putInt("mode", mode);
		args.putString("start_path", startPath);
		setArguments(args);
	}

	public void setOnFileSelectedListener(FileBrowserDialog.OnFileSelectedListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		FileBrowserDialog dialog = new FileBrowserDialog(getActivity(), args.getStringArray("extensions"),
				args.getInt("mode"), args.getString("start_path"));
		dialog.setOnFileSelectedListener(mListener);
		return dialog;
	}
}
