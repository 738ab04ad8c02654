/*
 * Shows the items of one playlist in a drag-sortable list and lets the user play, reorder, delete
 * or rename it. A host calls loadPlaylist, which runs LoadPlaylistTask to query PlaylistTable off
 * the UI thread and then installs a new PlaylistAdapter. Until that first load finishes mAdapter
 * is null, and play, the options menu and the action mode skip all playlist-specific work. Only
 * playlists of type 0, which are read with queryUserPlaylist, get drag reordering, item deletion,
 * rename and delete; other types are read-only lists with an extra info line. Deleting or renaming
 * is reported through OnRefreshDataListener so the host can reload.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.activities.PreferencesActivity;
import afzkl.development.mVideoPlayer.activities.VideoPlayerActivity;
import afzkl.development.mVideoPlayer.dataObjects.Playlist;
import afzkl.development.mVideoPlayer.dataObjects.PlaylistItem;
import afzkl.development.mVideoPlayer.database.PlaylistTable;
import afzkl.development.mVideoPlayer.dialog.AboutDialog;
import afzkl.development.mVideoPlayer.imagecache.ImageCache;
import afzkl.development.mVideoPlayer.imagecache.ImageThumbnailLoader;
import afzkl.development.mVideoPlayer.imagecache.Utils;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.NumberFormatUtils;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import org.apache.commons.lang.ArrayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PlaylistFragment extends Fragment {

	/**
	 * Item ids shared by the options menu and the action mode; onOptionsItemSelected and
	 * onActionItemClicked dispatch on these values, so each must stay distinct.
	 */
	private static final int MENU_ACTION_PLAY 		= 0;
	private static final int MENU_ACTION_DELETE 	= 1;
	private static final int MENU_ACTION_RENAME 	= 2;
	private static final int MENU_ACTION_PREFERENCES	= 3;
	private static final int MENU_ACTION_ABOUT		= 4;
	/**
	 * Id of the submenu that stands in for the overflow button on devices with a hardware menu
	 * key; it has no case in onOptionsItemSelected, so selecting it falls through to super.
	 */
	public static final int MENU_ACTION_OVERFLOW_WRAPPER = 5;

	/**
	 * May be null; every caller checks before calling onRefreshData.
	 */
	private OnRefreshDataListener mListener;

	private PlaylistTable mPlaylistTable;

	/**
	 * Null until the first LoadPlaylistTask finishes, then replaced on every load; its playlist
	 * type decides which menu entries, drop handling and row details appear.
	 */
	private PlaylistAdapter mAdapter;

	private ImageThumbnailLoader mImageWorker;

	private int mImageThumbnailWidth;
	private int mImageThumbnailHeight;

	/**
	 * Names handed to the rename dialog so it can refuse a name already in use.
	 */
	private String[] mExistingPlaylists;

	/**
	 * Formats the last-played and date-added values shown for automatic playlists as day, short
	 * month and four-digit year.
	 */
	private SimpleDateFormat mDateFormat;

	private DragSortListView mListView;

	private ProgressBar mProgressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps mAdapter across configuration changes. onCreateView still
		// builds a new list, so the block below reattaches the kept adapter to it, without the
		// fade.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		if (mAdapter != null) {
			mListView.setAdapter(mAdapter);
			// Only type 0 playlists get the adapter as drop listener, so only their moves reach
			// PlaylistTable.
			mListView.setDropListener(mAdapter.getPlaylist().getType() == 0 ? mAdapter : null);
			setListShown(true, false);
		}

	}

	/**
	 * Uses getActivity() and getResources(), so it needs the attached activity that onCreate
	 * already has.
	 */
	private void init() {
		mPlaylistTable = PlaylistTable.getInstance(getActivity());
		mDateFormat = new SimpleDateFormat();
		mDateFormat.applyPattern("dd MMM yyyy");

		mImageThumbnailWidth = getResources().getDimensionPixelSize(R.dimen.thumbnail_item_width);
		mImageThumbnailHeight = getResources().getDimensionPixelSize(R.dimen.thumbnail_item_height);

		// Multiplying before dividing keeps precision in the integer size: a memory class of 64
		// gives 1024 * 1024 * 64 / 10 = 6710886 bytes.
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(null);
		// The ImageWorker takes care of loading in images in a background thread
		// Set memory cache to 1/10th the memory class of the device
		cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 10;
		mImageWorker = new ImageThumbnailLoader(getActivity(), mImageThumbnailWidth, mImageThumbnailHeight);

		mImageWorker.setLoadingImage(R.drawable.ic_mobile_no_thumb);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.fragment_playlist, container, false);
		mListView = (DragSortListView) fragView.findViewById(android.R.id.list);
		mProgressBar = (ProgressBar) fragView.findViewById(android.R.id.progress);

		// A long press starts a contextual action mode in which rows can be checked.
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// False tells the framework the menu built in onCreateActionMode needs no update.
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// For other playlist types the action mode opens with no actions.
				if (mAdapter != null && mAdapter.getPlaylist().getType() == 0) {
					menu.add(0, MENU_ACTION_DELETE, 0, R.string.action_delete)
							.setIcon(android.R.drawable.ic_menu_delete)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				boolean result = false;
				switch (item.getItemId()) {
					case MENU_ACTION_DELETE:
						// The checked positions are read before mode.finish(), which ends the
						// action mode and clears the selection.
						deleteSelectedPositions(mListView.getCheckedItemPositions());
						mode.finish();
						return true;
				}
				return result;
			}

			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// With three rows checked the title reads "3" followed by the localized selected
				// label.
				mode.setTitle(mListView.getCheckedItemCount() + " " + getString(R.string.action_mode_title_selected));
			}

		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row becomes the start index; playback then goes on through the rest
				// of the list.
				play(position);
			}

		});

		// The same controller draws the floating row and reads touches, so a drag can only begin
		// on a row's drag handle.
		DragSortController controller = buildController(mListView);
		mListView.setFloatViewManager(controller);
		mListView.setOnTouchListener(controller);
		mListView.setDragEnabled(true);


		return fragView;
	}

	/**
	 * Drag starts when the finger moves on the handle; removal by gesture is off, so items leave
	 * only through the delete action.
	 */
	public DragSortController buildController(DragSortListView dslv) {
		DragSortController controller = new DragSortController(dslv);
		controller.setDragHandleId(R.id.item_drag_handle);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(true);
		controller.setDragInitMode(DragSortController.ON_DRAG);
		controller.setBackgroundColor(0xFFCDCDCD);
		return controller;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Play is shown only when getOrientation reports landscape.
		if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			menu.add(0, MENU_ACTION_PLAY, 0, R.string.action_play).setIcon(R.drawable.ic_action_play)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		// With a hardware menu key the action bar has no overflow button, so the secondary entries
		// go into a submenu pinned to the bar with its own icon.
		if (ViewConfiguration.get(getActivity()).hasPermanentMenuKey()) {
			App.debug("Has hardware menu key!");
			SubMenu wrapper = menu.addSubMenu(0, MENU_ACTION_OVERFLOW_WRAPPER, 0, "")
					.setIcon(R.drawable.ic_action_overflow);
			MenuItem item = menu.findItem(MENU_ACTION_OVERFLOW_WRAPPER);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			// Rename and delete need a loaded user playlist; before the first load only
			// preferences and about appear, and LoadPlaylistTask calls invalidateOptionsMenu to
			// rebuild the menu afterwards.
			if (mAdapter != null && mAdapter.getPlaylist().getType() == 0) {
				wrapper.add(0, MENU_ACTION_RENAME, 0, R.string.action_rename);
				wrapper.add(0, MENU_ACTION_DELETE, 0, R.string.action_delete);
			}
			wrapper.add(0, MENU_ACTION_PREFERENCES, 0, R.string.action_preferences);
			wrapper.add(0, MENU_ACTION_ABOUT, 0, R.string.action_about);
		} else {
			if (mAdapter != null && mAdapter.getPlaylist().getType() == 0) {
				menu.add(0, MENU_ACTION_RENAME, 0, R.string.action_rename);
				menu.add(0, MENU_ACTION_DELETE, 0, R.string.action_delete);
			}
			menu.add(0, MENU_ACTION_PREFERENCES, 0, R.string.action_preferences);
			menu.add(0, MENU_ACTION_ABOUT, 0, R.string.action_about);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case MENU_ACTION_PLAY:
				// Starts from the first item of the list.
				play(0);
				break;
			case MENU_ACTION_DELETE:
				DeleteDialogFragment delete = new DeleteDialogFragment();
				delete.setOnConfirmListener(new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the whole playlist, not single items; the list here is left as
						// it is and the host is expected to reload through the listener.
						mPlaylistTable.deletePlaylist(mAdapter.getPlaylist());
						if (mListener != null) {
							mListener.onRefreshData();
						}
					}
				});
				delete.show(getFragmentManager(), "delete_dialog");
				break;
			case MENU_ACTION_RENAME:
				// mAdapter is non-null here because rename is added to the menu only after a load.
				RenameDialogFragment rename = RenameDialogFragment.newInstance(mAdapter.getPlaylist().getName(),
						mExistingPlaylists);
				
				rename.setOnRenameListener(new RenameDialogFragment.OnRenameListener() {
					
					@Override
					public void onRename(String oldName, String newName) {
						// The old name passed in is not needed; the playlist object held by the
						// adapter is renamed.
						mPlaylistTable.renamePlaylist(mAdapter.getPlaylist(), newName);
						if (mListener != null) {
							mListener.onRefreshData();
						}
					}
				});
				rename.show(getFragmentManager(), "rename_dialog");
				break;
			case MENU_ACTION_PREFERENCES:
				Intent i = new Intent(getActivity(), PreferencesActivity.class);
				startActivity(i);
				break;
			case MENU_ACTION_ABOUT:
				new AboutDialog(getActivity()).show();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	public void setOnRefreshDataListener(OnRefreshDataListener listener) {
		mListener = listener;
	}
	
	/**
	 * Each call starts a new task that shows the progress bar and replaces the adapter when it
	 * finishes.
	 */
	public void loadPlaylist(Playlist playlist, String[] allPlaylists) {
		mExistingPlaylists = allPlaylists;
		new LoadPlaylistTask().execute(playlist);
	}

	/**
	 * For items A, B and C, play(1) starts at B. The index is passed on unchecked, and nothing
	 * starts when the list is empty or not yet loaded.
	 */
	public void play(int startAtIndex) {
		if (mAdapter != null) {
			ArrayList<String> videoPaths = mAdapter.getVideoPaths();
			if (!videoPaths.isEmpty()) {
				final Intent play = new Intent(getActivity(), VideoPlayerActivity.class);
				play.putStringArrayListExtra("video_paths", videoPaths);
				play.putExtra("index_start", startAtIndex);
				play.putExtra("is_playlist", true);
				startActivity(play);
			}
		}
	}
	
	/**
	 * Collects the items first and removes them afterwards, because removing while walking
	 * positions would shift later rows. With rows 1 and 3 checked in a list of four, removing row
	 * 1 first would turn old row 3 into row 2.
	 */
	private void deleteSelectedPositions(final SparseBooleanArray array) {
		final ArrayList<PlaylistItem> itemsToDelete = new ArrayList<PlaylistItem>();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (array.get(i)) {
            	itemsToDelete.add(mAdapter.getItem(i));
            }
        }
        
        for (final PlaylistItem i : itemsToDelete) {
        	mAdapter.remove(i);
        }
        
        // The table work runs on a plain thread; only the requery and the listener call are posted
        // back to the UI thread.
        new Thread(new Runnable() {

			@Override
			public void run() {
				// If the removals emptied the list, the playlist itself is deleted instead of its
				// records one by one.
				if (!mAdapter.isEmpty()) {
					for (final PlaylistItem i : itemsToDelete) {
						mPlaylistTable.deleteRecord(mAdapter.getPlaylist().getName(), String.valueOf(i.id));
					}
					mListView.post(new Runnable() {
		                
		                @Override
		                public void run() {
		                	// Posted because requeryPlaylist starts an AsyncTask, which must be
		                	// executed on the UI thread.
		                	mAdapter.requeryPlaylist();
		                }
		            });
				}
				else {
					mPlaylistTable.deletePlaylist(mAdapter.getPlaylist());
				}
				// Runs in both branches, so the host reloads after item deletes as well as after
				// the whole playlist was removed.
				mListView.post(new Runnable() {
					
					@Override
					public void run() {
						if (mListener != null) {
					        	mListener.onRefreshData();
					        }
					}
				});
			}
		}).start();
	}
	
	/**
	 * Compares the display's width and height instead of reading the configuration; a square
	 * display counts as portrait.
	 */
	public int getOrientation() {
		return getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels ? Configuration.ORIENTATION_LANDSCAPE
				: Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Switches between the progress bar and the list. Without animation, fades left running by an
	 * earlier animated call are cleared so they cannot override the new visibility.
	 */
	private void setListShown(boolean shown, boolean animate) {
		if (shown) {
			if (animate) {
				mProgressBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				mListView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			} else {
				mProgressBar.clearAnimation();
				mListView.clearAnimation();
			}
			mProgressBar.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgressBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				mListView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			} else {
				mProgressBar.clearAnimation();
				mListView.clearAnimation();
			}
			mProgressBar.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
	}

	/**
	 * The confirm listener is a plain field, not an argument, so it has to be set before the
	 * dialog is shown.
	 */
	public static class DeleteDialogFragment extends DialogFragment {

		private DialogInterface.OnClickListener mConfirmListener;

		public void setOnConfirmListener(DialogInterface.OnClickListener listener) {
			mConfirmListener = listener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle(R.string.dialog_title_warning);
			dialog.setMessage(R.string.playlists_activity_dialog_message_delete_playlist);
			dialog.setPositiveButton(R.string.button_yes, mConfirmListener);
			// A null listener means Cancel only dismisses the dialog.
			dialog.setNegativeButton(R.string.button_cancel, null);
			return dialog.create();
		}

	}

	public static class RenameDialogFragment extends DialogFragment {

		public interface OnRenameListener {
			void onRename(String oldName, String newName);
		}

		String mOldName;
		OnRenameListener mListener;
		String[] mExistingPlaylists;
		
		/**
		 * Values go into the arguments bundle, which the framework restores together with the
		 * fragment.
		 */
		public static RenameDialogFragment newInstance(String oldName, String[] existingPlaylists) {
			RenameDialogFragment f = new RenameDialogFragment();
	
			Bundle args = new Bundle();
			args.putString("old_name", oldName);
			args.putStringArray("existing_playlists", existingPlaylists);
			f.setArguments(args);
	
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Bundle args = getArguments();
			// Arguments are null when the fragment was built with the constructor instead of
			// newInstance.
			if (args != null) {
				mOldName = args.getString("old_name");
				mExistingPlaylists = args.getStringArray("existing_playlists");
			}
		}

		public void setOnRenameListener(OnRenameListener listener) {
			mListener = listener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setTitle(getString(R.string.playlists_activity_dialog_title_rename_playlist));

			View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_new_playlist, null, false);

			TextView newNameLabel = (TextView) layout.findViewById(android.R.id.text1);
			final EditText inputField = (EditText) layout.findViewById(android.R.id.input);
			final TextView verifyText = (TextView) layout.findViewById(android.R.id.message);

			dialog.setView(layout);
			newNameLabel.setText(R.string.dialog_rename_new_name);

			// Set before the watcher is added, so the prefilled old name does not run the
			// duplicate check.
			inputField.setText(mOldName);

			dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mListener != null) {
						// The text is passed on as typed, without trimming.
						mListener.onRename(mOldName, inputField.getText().toString());
					}
					dialog.dismiss();
				}
			});

			dialog.setNegativeButton(R.string.button_cancel, null);

			// Created before the watcher is added so the watcher can reach its buttons. getButton
			// returns null until the dialog is shown, hence the null checks.
			final AlertDialog renameDialog = dialog.create();

			inputField.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Exact, case-sensitive match, and false when the array is null. With existing
					// names Movies and Kids, typing Kids disables OK while kids keeps it enabled.
					if (ArrayUtils.contains(mExistingPlaylists, s.toString())) {
						verifyText.setVisibility(View.VISIBLE);
						verifyText.setText("\"" + s.toString() + "\" "
								+ getString(R.string.playlists_activity_dialog_info_alredy_exists));
						Button b = renameDialog.getButton(AlertDialog.BUTTON_POSITIVE);
						if (b != null) {
							b.setEnabled(false);
						}
					} else {
						verifyText.setVisibility(View.GONE);
						Button b = renameDialog.getButton(AlertDialog.BUTTON_POSITIVE);
						if (b != null) {
							b.setEnabled(true);
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			return renameDialog;
		}

	}

	public interface OnRefreshDataListener {
		void onRefreshData();
	}

	/**
	 * Stores the playlist in a field during doInBackground so onPostExecute can build the adapter
	 * and set drop handling from it.
	 */
	private class LoadPlaylistTask extends AsyncTask<Playlist, Void, ArrayList<PlaylistItem>> {
		
		private Playlist mPlaylist;

		@Override
		protected void onPreExecute() {
			setListShown(false, true);
		}

		@Override
		protected ArrayList<PlaylistItem> doInBackground(Playlist... params) {
			mPlaylist = params[0];
			ArrayList<PlaylistItem> list;
			// If the query takes 120 ms, the task sleeps another 380 ms so the fade-in of the
			// progress bar is not cut short.
			long time = SystemClock.elapsedRealtime();

			if (mPlaylist.getType() == 0) {
				list = mPlaylistTable.queryUserPlaylist(mPlaylist);
			}
			else {
				list = mPlaylistTable.queryAutomaticPlaylisl(mPlaylist);
			}

			// Keep the progress indicator visible for at least half a second
			if (SystemClock.elapsedRealtime() - time < 500) {
				SystemClock.sleep(500 - (SystemClock.elapsedRealtime() - time));
			}

			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<PlaylistItem> result) {
			// The user may have left the screen while the playlist loaded.
			if (getActivity() == null)
				return;
			mAdapter = new PlaylistAdapter(result, mPlaylist);
			mListView.setAdapter(mAdapter);
			// Same rule as in onActivityCreated: only type 0 playlists accept stored reorders.
			mListView.setDropListener(mPlaylist.getType() == 0 ? mAdapter : null);
			setListShown(true, true);
			// Rebuilds the options menu, which depends on the adapter and its playlist type.
			getActivity().invalidateOptionsMenu();
		}
	}
	
	/**
	 * Holds the loaded items in display order; drag, delete and requery all change that one list,
	 * so row position, play index and the order of getVideoPaths stay aligned.
	 */
	private class PlaylistAdapter extends BaseAdapter implements DragSortListView.DropListener {
		
		private LayoutInflater mInflater;
		private ArrayList<PlaylistItem> mPlayListItems;
		private Playlist mPlaylist;

		public PlaylistAdapter(ArrayList<PlaylistItem> list, Playlist playlist) {
			mInflater = LayoutInflater.from(getActivity());
			mPlayListItems = list;
			mPlaylist = playlist;
		}

		/**
		 * Returns an empty list when no items are held, so play can check isEmpty instead of null.
		 */
		public ArrayList<String> getVideoPaths() {
			ArrayList<String> list = new ArrayList<String>();
			if (mPlayListItems != null) {
				for (PlaylistItem i : mPlayListItems) {
					list.add(i.path);
				}
			}
			else {
				return list;
			}
			return list;
		}
		
		/**
		 * Removes the first element equal to item and redraws at once, before the database has
		 * changed.
		 */
		public void remove(PlaylistItem item) {
			mPlayListItems.remove(item);
			notifyDataSetChanged();
		}
		
		/**
		 * Reads the playlist again from the table and replaces the whole list when done.
		 */
		public void requeryPlaylist() {
			new ReloadPlaylistTask().execute(mPlaylist);
		}
		
		private class ReloadPlaylistTask extends AsyncTask<Playlist, Void, ArrayList<PlaylistItem>> {

			@Override
			protected ArrayList<PlaylistItem> doInBackground(Playlist... params) {
				Playlist playlist = params[0];
				ArrayList<PlaylistItem> list;

				if (playlist.getType() == 0) {
					list = mPlaylistTable.queryUserPlaylist(playlist);
				}
				else {
					list = mPlaylistTable.queryAutomaticPlaylisl(playlist);
				}
				return list;
			}

			@Override
			protected void onPostExecute(ArrayList<PlaylistItem> result) {
				// Replaces the list wholesale, so the rows match the database again after deletes.
				mPlayListItems = result;
				notifyDataSetChanged();
			}

		}
		
		@Override
		public int getCount() {
			return mPlayListItems != null ? mPlayListItems.size() : 0;
		}

		@Override
		public PlaylistItem getItem(int position) {
			return (mPlayListItems != null ? mPlayListItems.get(position) : null);
		}

		@Override
		public long getItemId(int position) {
			// Every row has id 0; deletes and moves use each PlaylistItem's own id field instead.
			return 0;
		}
		
		public Playlist getPlaylist() {
			return mPlaylist;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.item_playlist, parent, false);
			}
			
			ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
			TextView titleView = (TextView) view.findViewById(android.R.id.title);
			TextView durationView = (TextView) view.findViewById(R.id.duration);
			TextView recentView = (TextView) view.findViewById(R.id.recent);
			TextView infoView = (TextView) view.findViewById(R.id.info);
			View dragHandle = view.findViewById(R.id.item_drag_handle);

			PlaylistItem item = getItem(position);

			// The thumbnail is keyed by the video path and loaded in the background, with the
			// no-thumbnail drawable shown until it arrives.
			mImageWorker.loadImage(item.path, imageView);

			int videoType = item.videoType;

			if (videoType == 1) {
				// Episodes get season and episode numbers appended, each formatted by
				// NumberFormatUtils.formatInt with a width of 2.
				titleView.setText(item.title + " s" + NumberFormatUtils.formatInt(item.tvSeason, 2) + "e"
						+ NumberFormatUtils.formatInt(item.tvEpisode, 2));
			}
			else {
				titleView.setText(item.title);
			}

			// User playlists show a drag handle and the video kind; types 1, 2 and 3 hide the
			// handle and show last played date, play count or date added, matching how each of
			// those lists is ordered.
			if (mPlaylist.getType() == 0) {
				dragHandle.setVisibility(View.VISIBLE);
				if (videoType == 1) {
					infoView.setText(R.string.info_sidepanel_type_tv_episode);
				}
				else if (videoType == 0) {
					infoView.setText(R.string.info_sidepanel_type_movie);
				}
				else {
				infoView.setText(R.string.info_sidepanel_type_video);
				}
			}
			else {
				dragHandle.setVisibility(View.GONE);
				if (mPlaylist.getType() == 1) {
					infoView.setText(getString(R.string.playlist_fragment_list_last_played) + " "
							+ mDateFormat.format(item.lastPlayed));
				}
				else if (mPlaylist.getType() == 2) {
					infoView.setText(getString(R.string.playlist_fragment_list_play_count) + " " + item.playCount);
				}
				else if (mPlaylist.getType() == 3) {
					infoView.setText(getString(R.string.playlist_fragment_list_added) + " "
							+ mDateFormat.format(item.dateAdded));
				}
			}

			// The duration is cast to int before formatting.
			durationView.setText(VideoFileUtils.formatDurationEasy((int) item.duration, true));

			boolean isNew = false;

			// Never played and added within the last five days
			if (item.lastPlayed <= 0) {
				// A lastPlayed of zero or less counts as never played; an item added three days
				// ago is marked new, one added six days ago is not.
				isNew = (System.currentTimeMillis() - item.dateAdded) < DateUtils.DAY_IN_MILLIS * 5;
			}

			recentView.setVisibility(isNew ? View.VISIBLE : View.GONE);

			return view;
		}

		/**
		 * Reorders the in-memory list first so the view updates at once, then stores the move by
		 * playlist name, old and new index and item id on a background thread, one move after another.
		 */
		@Override
		public void drop(final int from, final int to) {
			// The item is read before it is removed. Moving from 0 to 2 in A, B, C gives B, C
			// after the remove and B, C, A after the insert.
			final PlaylistItem item = getItem(from);
	        mPlayListItems.remove(from);
	        mPlayListItems.add(to, item);
	        notifyDataSetChanged();
	        // One move at a time, in the order they were made.
	        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				
				@Override
				public void run() {
					// Uses the indices captured at drop time, so the stored order follows the same
					// steps the list took.
					mPlaylistTable.moveRecord(mPlaylist.getName(), from, to, item.id);
				}
			});
		}

	}

}
