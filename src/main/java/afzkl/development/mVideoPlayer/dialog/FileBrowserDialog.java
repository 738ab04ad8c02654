package afzkl.development.mVideoPlayer.dialog;

import afzkl.development.mVideoPlayer.pro.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * Browses the file system from a start folder (external storage when none is given). Folders
 * open on a tap and the first row goes up to the parent folder. Files are listed when their name
 * ends with one of the extensions (ignoring case), or all of them in file mode without
 * extensions. In MODE_FOLDER the OK button picks the folder shown and files can't be picked; in
 * MODE_FILE a tap on a file picks it. Cancel, Back or a touch outside report that nothing was
 * picked.
 */
public class FileBrowserDialog extends AlertDialog implements AdapterView.OnItemClickListener,
		DialogInterface.OnClickListener {

	public interface OnFileSelectedListener {
		public void onFileSelected(File f);

		public void onNothingSelected();
	}

	public static final int MODE_FOLDER = 0;
	public static final int MODE_FILE = 1;

	private final int mMode;
	private final IOFileFilter mFilter;
	private final ArrayList<File> mRows = new ArrayList<File>();
	private final RowAdapter mAdapter;
	private final TextView mPathView;
	private File mCurrentDir;
	/** The folder above the one shown, which the first row leads to; null at the root. */
	private File mParentDir;
	private OnFileSelectedListener mListener;

	public FileBrowserDialog(Context context, String[] extensions, int mode, String startPath) {
		super(context);
		mMode = mode;
		if (extensions != null) {
			mFilter = FileFilterUtils.or(DirectoryFileFilter.INSTANCE, new SuffixFileFilter(extensions, IOCase.INSENSITIVE));
		} else if (mode == MODE_FILE) {
			mFilter = TrueFileFilter.INSTANCE;
		} else {
			mFilter = DirectoryFileFilter.INSTANCE;
		}

		setTitle(R.string.dialog_file_browser_title);
		final View layout = LayoutInflater.from(context).inflate(R.layout.dialog_file_browser, null);
		mPathView = (TextView) layout.findViewById(android.R.id.text1);
		final ListView list = (ListView) layout.findViewById(android.R.id.list);
		mAdapter = new RowAdapter(context);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		setView(layout);

		if (mode == MODE_FOLDER) {
			setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_ok), this);
		}
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_cancel), this);

		loadFolder(startPath != null ? new File(startPath) : Environment.getExternalStorageDirectory());
	}

	public void setOnFileSelectedListener(OnFileSelectedListener listener) {
		mListener = listener;
	}

	private void loadFolder(File dir) {
		mCurrentDir = dir;
		mParentDir = dir.getParentFile();
		mPathView.setText(dir.getPath());

		mRows.clear();
		if (mParentDir != null) {
			mRows.add(mParentDir);
		}
		// listFiles gives null for a folder that can't be read: it shows empty.
		final File[] files = dir.listFiles((FileFilter) mFilter);
		if (files != null) {
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					if (a.isDirectory() != b.isDirectory()) {
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			mRows.addAll(Arrays.asList(files));
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final File f = mRows.get(position);
		if (f.isDirectory()) {
			loadFolder(f);
		} else if (mMode == MODE_FILE) {
			dismiss();
			if (mListener != null) {
				mListener.onFileSelected(f);
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (mListener == null) {
			return;
		}
		if (which == DialogInterface.BUTTON_POSITIVE) {
			mListener.onFileSelected(mCurrentDir);
		} else {
			mListener.onNothingSelected();
		}
	}

	/** Back and a touch outside end here. */
	@Override
	public void cancel() {
		if (mListener != null) {
			mListener.onNothingSelected();
		}
		super.cancel();
	}

	private class RowAdapter extends ArrayAdapter<File> {

		private final LayoutInflater mInflater;

		RowAdapter(Context context) {
			super(context, R.layout.list_item_file_browser_dialog, mRows);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return mMode == MODE_FILE || mRows.get(position).isDirectory();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final View row = convertView != null ? convertView
					: mInflater.inflate(R.layout.list_item_file_browser_dialog, parent, false);
			final File f = getItem(position);
			final ImageView icon = (ImageView) row.findViewById(android.R.id.icon);
			final TextView name = (TextView) row.findViewById(android.R.id.text1);
			if (f == mParentDir) {
				icon.setImageResource(R.drawable.ic_mobile_browse_up);
				name.setText(getContext().getString(R.string.file_browser_navigate_up) + " " + f.getPath());
			} else {
				icon.setImageResource(f.isDirectory() ? R.drawable.ic_list_folder : R.drawable.ic_list_file);
				name.setText(f.getName());
			}
			row.setEnabled(isEnabled(position));
			return row;
		}
	}
}
