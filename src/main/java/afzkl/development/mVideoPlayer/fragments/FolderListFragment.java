/*
 * Lists the folders that hold videos, queried from VideoTable, in one of two forms. The form
 * depends on whether the inflated layout has an android.R.id.icon view (tablet) or not (mobile).
 * In the mobile form, rows show an asynchronously loaded thumbnail, a video count, the total
 * duration and a "new" marker, and a tap passes the folder name and path to the host activity,
 * which must implement OnFolderSelectedListener. In the tablet form, a "show all" header sits at
 * position 0 with single choice, and a tap tells the "fragment_videos" VideoFragment which folder
 * to load, or null for all. refreshData runs on the first activity creation and on every app
 * refresh callback, which init registers and onDestroy removes.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.imagecache.ImageCache;
import afzkl.development.mVideoPlayer.imagecache.ImageThumbnailLoader;
import afzkl.development.mVideoPlayer.imagecache.Utils;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class FolderListFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Also used as the key for this fragment's refresh listener in App.
	 */
	public static final String FRAGMENT_TAG = "fragment_folders";

	private VideoTable mVideoTable;
	private FolderAdapter mAdapter;
	
	private ListView mListView;
	private TextView mEmptyView;
	
	// Mobile Layout Views
	private ImageThumbnailLoader mImageWorker;
	private int mImageThumbnailWidth;
	private int mImageThumbnailHeight;
	
	// Tablet Layout Views
	private ImageView mTabletIcon;
	
	// Interface
	public interface OnFolderSelectedListener {
		public void onFolderSelected(String name, String path);
	}
	private OnFolderSelectedListener mListener;

	/**
	 * Passed on to VideoFragment.loadFolder. It is cleared after the first refresh, and in the
	 * mobile form already during init.
	 */
	private boolean selectItemOnStart = false;
	private boolean unidentifiedOnly = false;
	private boolean showHiddenFiles = false;

	public static FolderListFragment newInstance(boolean selectOnStart) {
		FolderListFragment f = new FolderListFragment();
		Bundle args = new Bundle();
		args.putBoolean("select_on_start", selectOnStart);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		App.debug("FolderListFragment: onCreate()");

		Bundle args = getArguments();
		if (args != null) {
			this.selectItemOnStart = args.getBoolean("select_on_start");
		}

		// init runs before onCreateView, so mTabletIcon is still null here and isMobileLayout
		// cannot be used yet.
		init(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails at attach time with a
			// ClassCastException naming the activity.
			mListener = (OnFolderSelectedListener) activity;
		} catch (Exception e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFolderSelectedListener");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		App.debug("FolderListFragment: onActivityCreated()");

		// If the fragment instance outlives its view, the existing adapter and cursor are attached
		// to the new ListView without querying again.
		if (mAdapter != null) {
			mListView.setAdapter(mAdapter);
		} else {
			refreshData(true, savedInstanceState);
			// Cleared so that later refreshes and taps no longer ask VideoFragment for a start
			// selection.
			selectItemOnStart = false;
		}
	}
	
	private void init(Bundle savedInstanceState) {
		loadPreferences();
		mVideoTable = VideoTable.getInstance(getActivity()
				.getApplicationContext());
		
		// Defaults to true when the preference was never set.
		unidentifiedOnly = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getBoolean(
				"media_browser_unidentified_only", true);
		
		// Runs before onCreateView has set the tablet icon, so the form is read from the resources.
		if(getResources().getBoolean(R.bool.is_mobile_layout)) {
			mImageThumbnailWidth = getResources().getDimensionPixelSize(
					R.dimen.thumbnail_item_width);
	
			mImageThumbnailHeight = getResources().getDimensionPixelSize(
					R.dimen.thumbnail_item_height);
	
			// The ImageWorker takes care of loading images into our ImageView
			// children asynchronously
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(null);
			// Set memory cache to 1/6 of application memory.
			cacheParams.memCacheSize = 1024 * 1024 * Utils
					.getMemoryClass(getActivity()) / 6;
			
			mImageWorker = new ImageThumbnailLoader(getActivity(),
					mImageThumbnailWidth, mImageThumbnailHeight);
			
			mImageWorker.setLoadingImage(R.drawable.ic_mobile_no_thumb);
			mImageWorker.setImageCache(ImageCache.findOrCreateCache(
					getActivity(), cacheParams));
			
			// The mobile form never selects a row automatically.
			selectItemOnStart = false;
		}
		
		// Reload the folder list whenever the app requests a data refresh.
		getApp().addRefreshListener(FRAGMENT_TAG,
				new App.OnRefreshDataListener() {

					@Override
					public void onRefresh(boolean fromUser) {
						// Every refresh builds a new adapter and passes no saved state, so in the
						// tablet form it may select "show all" again if the previous folder is
						// gone.
						refreshData(true, null);
					}
				});
	}
	
	private void loadPreferences() {
		showHiddenFiles = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getBoolean(
				"media_browser_list_hidden_files", false);
	}

	@Override
	public void onDestroy() {
		// The listener is removed before the cursor is closed, so no refresh can query for a
		// fragment that is being destroyed.
		getApp().removeRefreshListener(FRAGMENT_TAG);
		if (mAdapter != null)
			mAdapter.changeCursor(null);
		super.onDestroy();
	}

	public void selectPosition(int position) {
		mListView.setItemChecked(position, true);
		// Clicking with a null view still goes through onItemClick, so this selects the row and
		// loads its folder.
		mListView.performItemClick(null, position, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		// The mobile form has no header, so the list position is the cursor row.
		if(isMobileLayout()) {
			mListener.onFolderSelected(
					mAdapter.getString(
							"folder_name", position),
					mAdapter.getString("folder", position));
		} else {
			// Get the videos fragment.
			VideoFragment frag = (VideoFragment) getActivity()
					.getFragmentManager().findFragmentByTag(
							"fragment_videos");
		
			if (frag != null) {
				// Position 0 is the "show all" header; cursor rows are shifted by one, so list
				// position n reads cursor row n - 1.
				if (position == 0) {
					frag.loadFolder(null, selectItemOnStart);
				} else {
					frag.loadFolder(mAdapter.getString("folder",
							position - 1), selectItemOnStart);
				}
			}
		}
	}
	
	private boolean isMobileLayout() {
		// Null both before onCreateView and in layouts without the icon view, so both of those
		// count as mobile.
		return mTabletIcon == null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View fragView = inflater.inflate(R.layout.fragment_folder_list,
				container, false);
		
		mListView = (ListView) fragView.findViewById(R.id.listview);
		mEmptyView = (TextView) fragView.findViewById(R.id.emptyview);
		mTabletIcon = (ImageView) fragView.findViewById(android.R.id.icon);
		
		mListView.setOnItemClickListener(this);
		
		if (!isMobileLayout()) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setCacheColorHint(0);
	
			View header = inflater.inflate(R.layout.item_folders, mListView,
					false);
			
			TextView title = (TextView) header.findViewById(android.R.id.title);
			TextView text1 = (TextView) header.findViewById(android.R.id.text1);
			ImageView icon = (ImageView) header.findViewById(android.R.id.icon);
			
			title.setText(R.string.folder_list_show_all);
			text1.setText(R.string.folder_list_show_all_videos);
			icon.setImageResource(R.drawable.ic_movie_small);
			
			// The header shifts every cursor row down by one list position, and it is selectable
			// so that "show all" can be checked.
			mListView.addHeaderView(header, null,
					true);
		} else {
			// The empty view is set only in the mobile form; in the tablet form the header keeps
			// the list from ever looking empty.
			mListView.setEmptyView(mEmptyView);
		}
		
		
		return fragView;
	}
	
	private App getApp() {
		return (App) getActivity().getApplication();
	}

	private void refreshData(boolean createNewAdapter, Bundle savedInstanceState) {
		
		// Query the folders.
		Cursor c;
		
		// The mobile form follows the app's current filter and sort. The tablet form always passes
		// filter 0 and sort 10.
		c = mVideoTable.queryFolders(
				isMobileLayout() ? 
						getApp().getFilterVideos() : 0,
				isMobileLayout() ? 
						getApp().getSortFolders() : 
							10, unidentifiedOnly,
				showHiddenFiles);
		
		if (isMobileLayout()) {
			// Closing the old adapter's cursor through changeCursor(null) before replacing the
			// adapter keeps the old cursor from staying open.
			if (createNewAdapter || mAdapter == null) {
				// Create the adapter, closing the cursor of the one it replaces
				if (mAdapter != null)
					mAdapter.changeCursor(null);
				mAdapter = new FolderAdapter(getActivity(), c);
			} else {
				mAdapter.changeCursor(c);
			}

			// The adapter is set only when it changed; otherwise a notify is enough and the list
			// keeps its scroll state.
			if (mAdapter != mListView.getAdapter()) {
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
		} else {
			// Get currently saved position.
			int checkedPosition = mListView.getCheckedItemPosition();
			String selectedFolder = null;
			
			// Get the directory of the item in the currently selected position.
			if (checkedPosition != ListView.INVALID_POSITION) {
				if (checkedPosition != 0) {
					// The checked path must be read here, from the old cursor, before the new
					// adapter closes it.
					selectedFolder = mAdapter.getString("folder",
							checkedPosition - 1);
				}
			}
	
			if (createNewAdapter || mAdapter == null) {
				// Create the adapter, closing the cursor of the one it replaces
				if (mAdapter != null)
					mAdapter.changeCursor(null);
				mAdapter = new FolderAdapter(getActivity(), c);
			} else {
				mAdapter.changeCursor(c);
			}
	
			if (mAdapter != mListView.getAdapter()) {
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
	
			// Restore selection.
			if (selectedFolder != null && mAdapter != null && !mAdapter.isEmpty()) {
	
				// Iterate all folders to find the one with an equal path.
				c = mAdapter.getCursor();
				c.moveToPosition(-1);
				int select = -1;
				String folder;
	
				while (c.moveToNext()) {
					// Get the folder.
					folder = c.getString(c.getColumnIndex("folder"));
	
					App.debug("selected: " + selectedFolder + " current: " + folder);
	
					// Compare.
					if (selectedFolder.equals(folder)) {
						select = c.getPosition();
						break;
					}
				}
	
				if (select != -1) {
					mListView.setItemChecked(select + 1, true);
				} else {
					// The folder is gone, so the adapter is set again and "show all" is selected,
					// except when restoring from saved state.
					mListView.setAdapter(mAdapter);
					if (savedInstanceState == null) {
						selectPosition(0);
					}
				}
			} else if (checkedPosition == 0) {
				// Show all files.
				mListView.setItemChecked(0, true);
			} else {
				// No row was checked, or the new list is empty, so "show all" is selected on a
				// fresh start.
				mListView.setAdapter(mAdapter);
				if (savedInstanceState == null) {
					selectPosition(0);
				}
			}
		}
	}

	private class FolderAdapter extends CursorAdapter {

		LayoutInflater mInflater;

		/**
		 * These indexes are read only in the constructor. A cursor swapped in later through
		 * changeCursor must keep the same column layout.
		 */
		int video_count, total_duration, last_played, date_added, folder_name,
				video_path;

		public FolderAdapter(Context context, Cursor c) {
			// Passing false turns off auto-requery; fresh data arrives only through refreshData.
			super(context, c, false);
			mInflater = LayoutInflater.from(context);
			updateCursorColumnIndexes(c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (isMobileLayout()) {
				ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
				TextView titleView = (TextView) view.findViewById(android.R.id.title);
				TextView durationView = (TextView) view.findViewById(R.id.duration);
				TextView recentView = (TextView) view.findViewById(R.id.recent);
				TextView yearView = (TextView) view.findViewById(R.id.year);
				TextView ratingView = (TextView) view.findViewById(R.id.rating);

				mImageWorker.loadImage(cursor.getString(video_path), imageView);
				titleView.setText(cursor.getString(folder_name));
				durationView.setText(cursor.getString(video_count) + " "
						+ getResources().getQuantityString(R.plurals.folder_list_videos,
								cursor.getInt(video_count)));
				boolean isNew = false;
				// A folder is marked new when it was never played and was added less than
				// 432000000 ms (5 × 24 × 3600 × 1000, five days) ago.
				if (cursor.getLong(last_played) <= 0
						&& (System.currentTimeMillis() - cursor
								.getLong(date_added)) < 432000000) {
					isNew = true;
				}

				recentView.setVisibility(isNew ? View.VISIBLE : View.GONE);
				// The view named year shows the folder's total duration.
				yearView.setText(VideoFileUtils.formatDurationEasy(
						cursor.getInt(total_duration), true));
				ratingView.setVisibility(View.GONE);
			} else {
				// The tablet form looks up column indexes on every bind instead of using the
				// cached ones.
				TextView title = (TextView) view.findViewById(android.R.id.title);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				
				title.setText(cursor.getString(
						cursor.getColumnIndex("folder_name")));
				text1.setText(cursor.getString(
						cursor.getColumnIndex("folder")));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.item_folders, parent, false);
		}

		private void updateCursorColumnIndexes(Cursor c) {
			if (c != null) {
				video_count = c.getColumnIndex("video_count");
				total_duration = c.getColumnIndex("duration");
				last_played = c.getColumnIndex("last_played");
				date_added = c.getColumnIndex("date_added");
				folder_name = c.getColumnIndex("folder_name");
				video_path = c.getColumnIndex("path");
			}
		}

		/**
		 * Moves the adapter's shared cursor to the row, and returns "" after printing the stack
		 * trace if the move or the column read fails.
		 */
		public String getString(String columnName, int position) {
			Cursor c = getCursor();
			String s = "";
			try {
				c.moveToPosition(position);
				s = c.getString(c
						.getColumnIndex(columnName));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}
	}

}
