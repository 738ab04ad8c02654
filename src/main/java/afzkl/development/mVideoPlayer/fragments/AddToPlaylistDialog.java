/*
 * Shows a dialog listing the saved playlists under a leading "new playlist" row, and adds a set of
 * video paths to the chosen playlist. newInstance stores the paths in the arguments, and onCreate
 * reads them back and gets the playlist table. onCreateDialog builds the adapter, whose
 * constructor starts an AsyncTask that loads the playlists. Picking row 0 opens NewPlaylistDialog
 * with the known names and the paths; any other row inserts the paths into that playlist on a
 * background thread.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.dataObjects.Playlist;
import afzkl.development.mVideoPlayer.database.PlaylistTable;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AddToPlaylistDialog extends DialogFragment {
	private PlaylistTable mPlaylistTable;
	private ListAdapter mAdapter;
	private String[] mVideosToAdd;

	public static AddToPlaylistDialog newInstance(String[] videos) {

		AddToPlaylistDialog f = new AddToPlaylistDialog();

		// Supply args input as an argument.
		Bundle args = new Bundle();
		args.putStringArray("paths", videos);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mPlaylistTable = PlaylistTable.getInstance(getActivity());
		Bundle extras = getArguments();
		if (extras != null) {
			this.mVideosToAdd = extras.getStringArray("paths");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		this.mAdapter = new ListAdapter();

		dialog.setTitle("Add to Playlist");
		dialog.setAdapter(this.mAdapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Row 0 is always the create-new entry, so playlist rows start at index 1 and
				// getItem shifts the index by one.
				if (which == 0) {
					// New Playlist item has been selected
					App.debug("new playlist!");
					NewPlaylistDialog d = NewPlaylistDialog.newInstance(
							mAdapter.getPlaylistNames(), mVideosToAdd);
					d.show(getFragmentManager(), "new_playlist_dialog");
				} else {
					Playlist pl = mAdapter.getItem(which);
					addToPlaylist(pl.getName(), mVideosToAdd);
				}
			}
		});
		dialog.setNegativeButton(R.string.button_cancel, null);
		return dialog.create();
	}

	private void addToPlaylist(final String playlistName,
			final String[] videoPaths) {
		// Inserts run on a plain thread, one row per path, so the dialog closes without waiting
		// and no result is reported back.
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (String path : videoPaths) {
					mPlaylistTable.insert(path, playlistName);
				}
			}
		}).start();

	}

	private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Playlist> mPlaylists;

		public ListAdapter() {
			mInflater = LayoutInflater.from(getActivity());
			new LoadPlaylistsTask().execute();
		}

		class LoadPlaylistsTask extends
				AsyncTask<Void, Void, ArrayList<Playlist>> {
			@Override
			protected ArrayList<Playlist> doInBackground(Void... params) {
				return mPlaylistTable.queryAllPlaylists(false);
			}

			@Override
			protected void onPostExecute(ArrayList<Playlist> result) {
				mPlaylists = result;
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			// While the playlists are loading, only the create-new row is counted, so the dialog
			// can show before they arrive; with 3 playlists the count is 4.
			return mPlaylists == null ? 1 : mPlaylists.size() + 1;
		}

		public String[] getPlaylistNames() {
			// Playlists may not be loaded yet.
			if (mPlaylists == null) {
				// An empty array lets NewPlaylistDialog open even when the load has not finished.
				return new String[0];
			}
			String[] names = new String[mPlaylists.size()];
			for (int i = 0; i < mPlaylists.size(); i++) {
				names[i] = mPlaylists.get(i).getName();
			}
			return names;
		}

		@Override
		public Playlist getItem(int position) {
			// Position 0 has no playlist and returns null; position 2 maps to mPlaylists index 1.
			return position == 0 ? null : mPlaylists.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// A row is inflated only when no recycled view is passed in.
			if (row == null) {
				row = mInflater.inflate(R.layout.item_add_to_playlist, parent,
						false);
			}

			// Set text values.
			TextView title = (TextView) row.findViewById(android.R.id.title);
			TextView text = (TextView) row.findViewById(android.R.id.text1);
			if (position == 0) {
				title.setText(R.string.playlists_activity_item_new_playlist);
				text.setText(R.string.playlists_activity_item_create_new);
			} else {
				Playlist item = getItem(position);
				title.setText(item.getName());
				// For 3 videos this is 3 followed by the plural resource's text for a count of 3.
				text.setText(item.getVideoCount()
						+ " "
						+ getResources().getQuantityText(
								R.plurals.folder_list_videos,
								item.getVideoCount()));
			}

			return row;
		}

	}

}
