/*
 * Keeps an editable list of folder paths in the default SharedPreferences, stored as one
 * newline-separated string under "identification_file_sources_v2". On activity creation, loadList
 * splits that string into paths and the adapter wraps each path as a File. Each add or remove
 * changes the adapter first and then calls saveList, which rewrites the whole string. The
 * is_mobile_layout boolean resource picks the controls. The non-mobile layout adds the path shown
 * by the FileBrowserFragment in the same layout through a button and removes an entry on a row
 * tap. The mobile layout uses a delete button on each row and an "Add" menu item that opens a
 * folder-mode browser dialog.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.dialog.FileBrowserDialog;
import afzkl.development.mVideoPlayer.libraryscanner.VideoScanner;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.views.DontPressWithParentLayout;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class FileSourcesListFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	ListView mList;
	TextView mEmptyView;
	Button mButton;
	ListAdapter mAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		// onCreateView has already assigned mList by this point, so the stored list can be bound
		// straight away.
		mAdapter = new ListAdapter(getActivity(), loadList());
		mList.setAdapter(mAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View fragView = inflater.inflate(R.layout.fragment_file_sources,
				container, false);

		mList = (ListView) fragView.findViewById(R.id.listview);
		mEmptyView = (TextView) fragView.findViewById(R.id.emptyview);

		// Row taps delete entries only in the non-mobile layout; the mobile layout deletes through
		// each row's button instead.
		if (!isMobileLayout()) {
			mList.setOnItemClickListener(this);
		}

		// Set the emptyview;
		mList.setEmptyView(mEmptyView);

		if (!isMobileLayout()) {
			// The button is looked up only here, so mButton stays null in the mobile layout.
			mButton = (Button) fragView.findViewById(R.id.button_add_folder);
			mButton.setOnClickListener(this);

			// Set typefaces
			TextView title = (TextView) fragView
					.findViewById(android.R.id.title);
			TextView text = (TextView) fragView.findViewById(android.R.id.text1);

			title.setTypeface(App.MUSEOSANS_500);
			text.setTypeface(App.MUSEOSANS_500);

			mEmptyView.setTypeface(App.MUSEOSANS_500);
		}

		return fragView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_add_folder: {
			FileBrowserFragment frag = (FileBrowserFragment) getFragmentManager()
					.findFragmentById(R.id.fragment_file_browser);
			// The path is appended even if it is already listed, so the list can hold duplicates.
			mAdapter.add(frag.getCurrentPath());
			saveList();

			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// ArrayList.remove(Object) drops the first File equal to the tapped one, so with
		// duplicates the earliest copy goes.
		mAdapter.remove(mAdapter.getItem(position));
		saveList();
	}

	private void saveList() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor editor = prefs.edit();

		ArrayList<File> values = mAdapter.getFolders();

		if (values != null) {
			// Paths are joined with "\n" and the trailing separator is stripped, e.g. ["/a", "/b"]
			// gives "/a\n/b". An empty list stores "", which loadList reads back as an empty list.
			String storeData = "";
			for (File f : values) {
				storeData += f.getPath() + "\n";
			}
			if (storeData.endsWith("\n")) {
				storeData = storeData.substring(0, storeData.length() - 1);
			}
			editor.putString("identification_file_sources_v2", storeData);
			editor.commit();
		}
	}

	private ArrayList<String> loadList() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		String data = prefs.getString("identification_file_sources_v2", null);

		ArrayList<String> list;
		// A missing or blank value gives an empty list; otherwise each line becomes one path.
		if (data != null && !data.trim().equals("")) {
			list = new ArrayList<String>();
			list.addAll(Arrays.asList(data.split("\n")));
		} else {
			list = new ArrayList<String>();
		}
		return list;
	}

	private class ListAdapter extends BaseAdapter {

		ArrayList<File> mList;
		LayoutInflater mInflater;

		public ListAdapter(Context context, ArrayList<String> values) {
			mInflater = LayoutInflater.from(getActivity());

			mList = new ArrayList<File>();

			for (String path : values) {
				// Each path goes through add, so the list is notified once per entry while the
				// adapter is built.
				add(new File(path));
			}
		}

		public void add(File file) {
			mList.add(file);
			notifyDataSetChanged();
		}

		public void remove(File file) {
			mList.remove(file);
			notifyDataSetChanged();
		}

		public ArrayList<File> getFolders() {
			return mList;
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public File getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			// Recycled rows are reused, so every field below must be set again on each bind.
			if (row == null) {
				row = mInflater.inflate(R.layout.list_item_file_sources, parent,
						false);
			}

			TextView title = (TextView) row.findViewById(android.R.id.title);
			TextView text1 = (TextView) row.findViewById(android.R.id.text1);

			File file = getItem(position);

			title.setText(file.getName());
			text1.setText(file.getPath());

			// Set the delete button if in mobile layout.
			if (isMobileLayout()) {
				DontPressWithParentLayout button = (DontPressWithParentLayout) row
						.findViewById(android.R.id.button1);
				// The row's current position is kept in the tag because recycled rows get a new
				// position on each bind; the listener reads it back at click time.
				button.setTag(position);
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mAdapter.remove(getItem(((Integer) v.getTag())));
						saveList();
					}
				});
			}

			return row;
		}
	}

	private boolean isMobileLayout() {
		return getResources().getBoolean(R.bool.is_mobile_layout);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (isMobileLayout()) {
			// Item id 0 is the one onOptionsItemSelected handles as "Add". It is only created in
			// the mobile layout.
			menu.add(0, 0, 0, "Add")
					.setIcon(R.drawable.ic_action_add)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS
									| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case 0: {
			// Any dialog already tagged "file_dialog" is removed in the same transaction that
			// shows the new one, so only one stays open.
			FragmentTransaction ft = getActivity().getFragmentManager()
					.beginTransaction();
			// Remove any previous dialog.
			Fragment prev = getFragmentManager().findFragmentByTag("file_dialog");
			if (prev != null) {
				ft.remove(prev);
			}

			// The dialog runs in folder mode with the video extensions. A chosen folder is
			// appended and saved at once, and cancelling does nothing.
			FileBrowserDialogFragment dialog = new FileBrowserDialogFragment(
					VideoScanner.VIDEO_EXTENSIONS, FileBrowserDialog.MODE_FOLDER, null);
			dialog.setOnFileSelectedListener(new FileBrowserDialog.OnFileSelectedListener() {

				@Override
				public void onNothingSelected() {
				}

				@Override
				public void onFileSelected(File f) {
					App.debug("file selected " + f.getPath());
					mAdapter.add(f);
					saveList();
				}
			});

			dialog.show(ft, "file_dialog");

			handled = true;
			break;
		}
		default: {
			// Any other item id is left to the base Fragment.
			handled = super.onOptionsItemSelected(item);
		}
		}
		return handled;
	}

}
