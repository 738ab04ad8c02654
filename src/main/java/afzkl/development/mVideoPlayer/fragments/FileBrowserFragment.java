/*
 * Lists one directory at a time as rows of subfolders and video files, lets the user walk up and
 * down the tree, and hands a chosen video to playback, to a video info screen, or to an info pane
 * beside the list. loadPath is the hub: it filters the entries through getFileFilter, sorts them
 * as FileRowSort, puts an up row on top, swaps the rows into an adapter and pushes or pops a stack
 * of scroll positions. Back presses from the hosting activity, taps on the up row and refresh
 * callbacks from the application all lead back into loadPath. The instance is retained, so
 * mAdapter and mCurrentPath outlive activity recreation. A boolean resource picks the mobile or
 * wide layout, which decides thumbnails, context menus versus popup menus, and the adapter class.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.activities.MediaBrowserActivity;
import afzkl.development.mVideoPlayer.activities.VideoInfoActivity;
import afzkl.development.mVideoPlayer.activities.VideoPlayerActivity;
import afzkl.development.mVideoPlayer.dataObjects.FileRow;
import afzkl.development.mVideoPlayer.dataObjects.PlaybackList;
import afzkl.development.mVideoPlayer.dataObjects.ScrollPosition;
import afzkl.development.mVideoPlayer.dialog.DeleteDialog;
import afzkl.development.mVideoPlayer.dialog.RenameDialog;
import afzkl.development.mVideoPlayer.imagecache.ImageCache;
import afzkl.development.mVideoPlayer.imagecache.ImagePosterLoader;
import afzkl.development.mVideoPlayer.imagecache.ImageThumbnailLoader;
import afzkl.development.mVideoPlayer.imagecache.Utils;
import afzkl.development.mVideoPlayer.libraryscanner.VideoScanner;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class FileBrowserFragment extends AdViewFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		View.OnCreateContextMenuListener,
		MediaBrowserActivity.OnBackPressedListener {

	public static final String FRAGMENT_TAG = "fragment_browse";

	private static final int MENU_ACTION_VIDEO_INFO = 0;
	private static final int MENU_ACTION_RENAME = 1;
	private static final int MENU_ACTION_DELETE = 2;

	/**
	 * Set from the layout attribute in onInflate; when true, taps on files, the popup menu and the
	 * context menu all do nothing, so only folders can be browsed.
	 */
	private boolean folderBrowserOnly = false;
	private ListView mListView;
	/**
	 * Directory last passed to loadPath; it is replaced even when that path turns out not to be a
	 * directory.
	 */
	private File mCurrentPath;
	/**
	 * Stack of list positions: loading a new directory pushes the position it leaves, and going
	 * back pops and restores the top entry.
	 */
	private ArrayList<ScrollPosition> mScrollPositionList = new ArrayList<ScrollPosition>();
	private ListAdapter mAdapter;

	private int mImageThumbnailWidth;
	private int mImageThumbnailHeight;
	/**
	 * Only created in the mobile layout, and only ListAdapterMobile uses it.
	 */
	private ImagePosterLoader mImageWorker;

	private boolean showHiddenFiles = false;
	private boolean skipVideoInfoScreen = false;

	public static FileBrowserFragment newInstance() {
		return new FileBrowserFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained fragment keeps mAdapter, mCurrentPath and the scroll stack across
		// configuration changes, which onActivityCreated relies on.
		setRetainInstance(true);
		init(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With a retained adapter, the new ListView just gets the existing rows, so nothing is
		// rescanned and no scroll position is pushed.
		if (mAdapter != null) {
			mListView.setAdapter(mAdapter);
		} else if (savedInstanceState != null && mCurrentPath != null) {
			loadPath(mCurrentPath.getPath(), false, true);
		} else {
			loadPath(Environment.getExternalStorageDirectory().getPath(),
					false, true);
		}
	}

	@Override
	public void onResume() {
		// Preferences are reread on every resume, but the list is not reloaded here, so a changed
		// hidden-files setting shows at the next loadPath.
		loadPreferences();
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MediaBrowserActivity) {
			final MediaBrowserActivity mediaActivity = (MediaBrowserActivity) activity;
			// Lets the activity forward back presses to onBackPressed; onDetach clears this again.
			mediaActivity.setOnBackPressedListener(this);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (getActivity() instanceof MediaBrowserActivity)
			((MediaBrowserActivity) getActivity()).setOnBackPressedListener(null);
	}

	private void init(Bundle savedInstanceState) {
		loadPreferences();

		// Initialize image loading only in the mobile layout.
		if (isMobileLayout()) {
			mImageThumbnailWidth = getResources().getDimensionPixelSize(
					R.dimen.thumbnail_item_width);
			mImageThumbnailHeight = getResources().getDimensionPixelSize(
					R.dimen.thumbnail_item_height);

			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
					null);
			// Memory cache size in bytes is a tenth of the memory class in megabytes: with
			// getMemoryClass giving 64, 1024 * 1024 * 64 is 67108864, and dividing by 10 gives
			// 6710886.
			cacheParams.memCacheSize = 1024 * 1024
					* Utils.getMemoryClass(getActivity()) / 10;

			mImageWorker = new ImageThumbnailLoader(getActivity(),
					mImageThumbnailWidth, mImageThumbnailHeight);
			mImageWorker.setLoadingImage(R.drawable.ic_mobile_no_thumb);
			mImageWorker.setImageCache(ImageCache.findOrCreateCache(
					getActivity(), cacheParams));
		}

		// Registered under FRAGMENT_TAG and removed in onDestroy. A refresh reloads the same path,
		// so loadPath treats it as a refresh and pushes no scroll position; fromUser decides
		// whether a new adapter is built or the current one is updated in place.
		getApp().addRefreshListener(FRAGMENT_TAG, new App.OnRefreshDataListener() {

			@Override
			public void onRefresh(boolean fromUser) {
				loadPath(mCurrentPath.getPath(), false, fromUser);
			}
		});
	}

	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		showHiddenFiles = prefs.getBoolean(
				"media_browser_list_hidden_files", false);
		skipVideoInfoScreen = prefs.getBoolean(
				"media_browser_skip_info_screen", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.fragment_file_browser,
				container, false);

		mListView = (ListView) fragView.findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);

		// File browser list item has the context menu only in the mobile
		// layout.
		if (isMobileLayout()) {
			// The wide layout instead gives each row a button that opens the PopupMenu in onClick.
			mListView.setOnCreateContextMenuListener(this);
		}

		return fragView;
	}

	@Override
	public void onInflate(Activity activity, AttributeSet attrs,
			Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		TypedArray styled = activity.obtainStyledAttributes(attrs,
				R.styleable.FileBrowserArguments);
		// Index 0 is the first attribute of the FileBrowserArguments styleable; recycle hands the
		// TypedArray back to the framework and must follow the last read.
		folderBrowserOnly = styled.getBoolean(0, false);
		styled.recycle();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		getApp().removeRefreshListener(FRAGMENT_TAG);
		super.onDestroy();
	}

	@Override
	public boolean onBackPressed() {
		boolean handled = true;
		// A null path or the root "/" leaves the press unhandled, so false goes back to the
		// caller; otherwise the parent is loaded and the saved scroll position restored.
		if (mCurrentPath != null && !mCurrentPath.getPath().equals("/")) {
			loadPath(mCurrentPath.getParent(), true, true);
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * Returns the directory currently shown.
	 */
	public File getCurrentPath() {
		return mCurrentPath;
	}

	/**
	 * Load filesystem from specified path.
	 * 
	 * @param path
	 *            directory to list, or null for the root
	 * @param navigateBackwards
	 *            restore the last saved scroll position
	 * @param createNewAdapter
	 *            create a new adapter instead of updating the current one
	 */
	private void loadPath(String path, boolean navigateBackwards,
			boolean createNewAdapter) {
		// getParent returns null for the root, so a back or up step from "/" arrives here as null.
		if (path == null)
			path = "/";

		boolean refresh = false;
		// Reloading the directory already shown is a refresh: it must not push another scroll
		// position, or a later back would restore the wrong one.
		if (mCurrentPath != null && mCurrentPath.getPath().equals(path))
			refresh = true;

		mCurrentPath = new File(path);
		App.debug(mCurrentPath.getPath());
		// Stops before touching the list, leaving the old rows on screen.
		if (!mCurrentPath.isDirectory())
			return;
		ArrayList<FileRowSort> rows = new ArrayList<FileRowSort>();

		// Scan the current path for known video formats and directories.
		final File[] files = mCurrentPath.listFiles(getFileFilter());
		int sort = 0;
		// Sort order comes from the application only when hosted in MediaBrowserActivity;
		// elsewhere 0 is used, which FileRowSort treats as ascending by name.
		if (getActivity() instanceof MediaBrowserActivity)
			sort = getApp().getSortFiles();
		// listFiles returns null when the directory cannot be read, which then gives an empty list
		// apart from the up row.
		if (files != null)
			for (final File df : files) {
				rows.add(new FileRowSort(df, FileRow.TYPE_NORMAL, sort));
			}

		// Sorting happens before the up and spacer rows are inserted, so those two always stay at
		// positions 0 and 1.
		Collections.sort(rows);

		// If this is not the root directory, add an up navigation directory.
		if (!mCurrentPath.getPath().equals("/")) {
			// For "/mnt/sdcard" the up row holds "/mnt"; onItemClick sees its TYPE_PARENT and
			// loads it as backward navigation.
			rows.add(0, new FileRowSort(mCurrentPath.getParentFile(),
					FileRow.TYPE_PARENT, sort));

			// Add a blank spacer row outside the mobile layout.
			if (!isMobileLayout())
				rows.add(1, new FileRowSort(null, FileRow.TYPE_SPACE,
						sort));
		}

		// Read before the adapter changes, so this is the position in the directory being left,
		// which is what gets pushed below.
		final int index = mListView.getFirstVisiblePosition();
		final View firstVisibleChild = mListView.getChildAt(0);

		// Offset of the first visible row below the list's top padding.
		final int top = (firstVisibleChild == null) ? 0
				: firstVisibleChild.getTop() - mListView.getPaddingTop();

		if (mAdapter != null && !createNewAdapter) {
			mAdapter.setList(rows);
		} else {
			mAdapter = isMobileLayout() ? new ListAdapterMobile(getActivity(),
					rows) : new ListAdapter(getActivity(), rows);
			mListView.setAdapter(mAdapter);
		}

		// Example: scrolled to row 12 with the row 8 pixels above the top, opening a folder pushes
		// (12, -8); going back later restores row 12 at -8 and pops that entry.
		if (navigateBackwards) {
			if (!mScrollPositionList.isEmpty()) {
				final ScrollPosition s = mScrollPositionList
						.get(mScrollPositionList.size() - 1);
				mListView.setSelectionFromTop(s.index, s.top);
				mScrollPositionList.remove(mScrollPositionList.size() - 1);
			}
		} else {
			if (!refresh)
				mScrollPositionList.add(new ScrollPosition(index, top));
		}
	}

	/**
	 * Accepts directories and names ending in one of VideoScanner.VIDEO_EXTENSIONS in any letter
	 * case, then may narrow that with an AND on two further conditions.
	 */
	public FileFilter getFileFilter() {
		// Hide /sdcard when external storage lives elsewhere and /mnt/sdcard
		// exists.
		boolean excludeSdcard = !Environment.getExternalStorageDirectory()
				.equals(new File("/sdcard")) && new File("/mnt/sdcard").exists();

		OrFileFilter filter = new OrFileFilter();
		filter.addFileFilter(new SuffixFileFilter(
				VideoScanner.VIDEO_EXTENSIONS, IOCase.INSENSITIVE));
		filter.addFileFilter(DirectoryFileFilter.INSTANCE);

		IOFileFilter myFilter = filter;
		if (excludeSdcard) {
			AndFileFilter sdcardFilter = new AndFileFilter();
			sdcardFilter.addFileFilter(filter);
			sdcardFilter.addFileFilter(new IOFileFilter() {

				File f = new File("/sdcard");

				@Override
				public boolean accept(File dir, String name) {
					return false;
				}

				@Override
				public boolean accept(File file) {
					// listFiles with a FileFilter calls only this one-argument form, which drops
					// exactly the /sdcard entry.
					return !f.equals(file);
				}
			});
			myFilter = sdcardFilter;
		}

		if (!showHiddenFiles) {
			AndFileFilter visibleFilter = new AndFileFilter();
			visibleFilter.addFileFilter(myFilter);
			// HiddenFileFilter.VISIBLE uses File.isHidden, which on Android means a name starting
			// with a dot.
			visibleFilter.addFileFilter(HiddenFileFilter.VISIBLE);
			myFilter = visibleFilter;
		}

		return myFilter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		final FileRowSort r = (FileRowSort) mListView.getAdapter().getItem(
				position);

		// Directories, including the up row, are always opened; a TYPE_PARENT row is loaded as a
		// backward step so the saved scroll position is restored.
		if (r.file.isDirectory()) {
			loadPath(r.file.getPath(), r.type == FileRow.TYPE_PARENT, true);
		} else if (!folderBrowserOnly) {

			PlaybackList list = getVideoPlaybackList(mAdapter, position);

			if (isMobileLayout()) {
				if (skipVideoInfoScreen)
					VideoPlayerActivity.playVideo(getActivity(), list.mPaths,
							list.mPosition, false, 0);
				else
					showVideoInfoScreen(list, position);
			} else {
				// In the wide layout the video goes to the info fragment found by tag; if none is
				// attached, the tap does nothing.
				VideoInfoFragment frag = (VideoInfoFragment) getActivity()
						.getFragmentManager().findFragmentByTag(
								"fragment_video_info");
				if (frag != null)
					frag.setVideo(list.mPaths, list.mPosition, 4, true);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (folderBrowserOnly)
			return;

		// The menu is anchored to the date text of the row that holds the tapped button.
		final View anchor = ((LinearLayout) v.getParent())
				.findViewById(android.R.id.text2);
		PopupMenu menu = new PopupMenu(getActivity(), anchor);

		// getView in ListAdapter stores the row's FileRowSort as the button's tag.
		final FileRowSort f = (FileRowSort) v.getTag();

		// Rename and delete are offered only for files that are writable and sit in a writable
		// folder; for other rows the menu opens empty.
		if (f.file.canWrite() && f.file.getParentFile().canWrite()
				&& f.file.isFile()) {
			// Item ids 0 and 1 here mean rename and delete, unlike the MENU_ACTION constants where
			// 0 is video info.
			menu.getMenu().add(0, 0, 0, R.string.action_rename);
			menu.getMenu().add(0, 1, 0, R.string.action_delete);
		}

		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean handled = false;
				switch (item.getItemId()) {
				case 0:
					RenameDialog renameDialog = new RenameDialog(
							(MediaBrowserActivity) getActivity(),
							f.file.getPath());
					renameDialog.show();
					handled = true;
					break;
				case 1:
					DeleteDialog deleteDialog = new DeleteDialog(
							(MediaBrowserActivity) getActivity(),
							f.file.getPath());
					deleteDialog.show();
					handled = true;
					break;
				}
				return handled;
			}
		});

		menu.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		if (v == mListView && !folderBrowserOnly) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Context menus exist only in the mobile layout, where the adapter has no spacer row,
			// so the menu position maps straight onto mAdapter.
			FileRowSort fileRow = mAdapter.getItem(info.position);

			// The video-info entry appears only on a video, and only when taps skip the info
			// screen, since otherwise a tap already opens it.
			if (skipVideoInfoScreen && fileRow.type == FileRow.TYPE_NORMAL && fileRow.file.isFile())
				menu.add(0, MENU_ACTION_VIDEO_INFO, 0,
						R.string.action_video_info);

			// add menu items
			if (fileRow.file.canWrite() && fileRow.file.getParentFile().canWrite()
					&& fileRow.file.isFile()) {
				menu.add(0, MENU_ACTION_RENAME, 0, R.string.action_rename);
				menu.add(0, MENU_ACTION_DELETE, 0, R.string.action_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// MENU_ACTION ids are only added in onCreateContextMenu, so each case matches one entry
		// built there.
		FileRowSort fileRow = mAdapter.getItem(info.position);

		switch (item.getItemId()) {
		case MENU_ACTION_VIDEO_INFO:
			PlaybackList list = getVideoPlaybackList(mAdapter, info.position);
			showVideoInfoScreen(list, info.position);
			handled = true;
			break;
		case MENU_ACTION_RENAME:
			RenameDialog renameDialog = new RenameDialog(
					(MediaBrowserActivity) getActivity(), fileRow.file.getPath());
			renameDialog.show();
			handled = true;
			break;
		case MENU_ACTION_DELETE:
			DeleteDialog deleteDialog = new DeleteDialog(
					(MediaBrowserActivity) getActivity(), fileRow.file.getPath());
			deleteDialog.show();
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Builds the queue of every playable file in the current list, in display order, and finds the
	 * clicked file in it. Example: rows [up, folderA, a.mp4, b.mkv] clicked at 3 give paths
	 * [a.mp4, b.mkv] and position 1.
	 */
	private PlaybackList getVideoPlaybackList(ListAdapter adapter,
			int clickedPosition) {
		PlaybackList data = new PlaybackList();
		String fileClicked = adapter.getItem(clickedPosition).file.getPath();
		ArrayList<String> paths = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); ++i) {
			final FileRowSort r = adapter.getItem(i);
			// Up, spacer and folder rows are left out so the queue holds only files.
			if (r.type == FileRow.TYPE_NORMAL && r.file.isFile())
				paths.add(r.file.getPath());
		}
		data.mPaths = paths;
		data.mPosition = paths.indexOf(fileClicked);
		return data;
	}

	private void showVideoInfoScreen(PlaybackList list, int position) {
		Intent intent = new Intent(getActivity(), VideoInfoActivity.class);
		intent.putStringArrayListExtra("video_paths", list.mPaths);
		intent.putExtra("position", list.mPosition);
		// Same type value 4 that onItemClick passes to VideoInfoFragment.setVideo.
		intent.putExtra("type", 4);
		startActivity(intent);
	}

	private App getApp() {
		return (App) getActivity().getApplication();
	}

	/**
	 * Adapter for the wide layout: up row as a header, a spacer at index 1 and normal rows with a
	 * popup button.
	 */
	private class ListAdapter extends BaseAdapter {

		protected static final int VIEW_TYPE_HEADER_PARENT = 0;
		protected static final int VIEW_TYPE_NORMAL_ITEM = 1;
		protected static final int VIEW_TYPE_HEADER_SPACE = 2;

		protected LayoutInflater mInflater;
		protected List<FileRowSort> mList;

		public ListAdapter(Context context, List<FileRowSort> objects) {
			super();
			mInflater = LayoutInflater.from(context);
			mList = objects;
		}

		/**
		 * Used by loadPath when createNewAdapter is false, so the ListView keeps its adapter and
		 * scroll state.
		 */
		public void setList(List<FileRowSort> list) {
			mList = list;
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			int viewType = VIEW_TYPE_NORMAL_ITEM;
			switch (getItem(position).type) {
			case FileRow.TYPE_PARENT:
				viewType = VIEW_TYPE_HEADER_PARENT;
				break;
			case FileRow.TYPE_SPACE:
				viewType = VIEW_TYPE_HEADER_SPACE;
				break;
			}
			return viewType;
		}

		@Override
		public int getViewTypeCount() {
			// Counts the kinds of row actually present: a non-root wide listing with up and spacer
			// rows gives 3, and the root listing gives 1.
			int count = 1;
			if (getCount() > 0 && getItem(0).type == FileRow.TYPE_PARENT)
				count++;
			if (getCount() > 1 && getItem(1).type == FileRow.TYPE_SPACE)
				count++;
			return count;
		}

		@Override
		public boolean isEnabled(int position) {
			// The spacer row has a null file, and disabling it keeps taps and selection from
			// reaching it.
			return getItem(position).type != FileRow.TYPE_SPACE;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = convertView;

			TextView title = null;
			TextView text1 = null;
			TextView text2 = null;
			ImageView icon = null;
			View popup = null;

			// A fresh row is inflated per view type, and fonts and the popup listener are set only
			// then; a recycled row already has them.
			if (row == null) {
				switch (getItemViewType(position)) {
				case VIEW_TYPE_HEADER_PARENT:
					row = mInflater.inflate(R.layout.item_file_browser_header,
							parent, false);
					title = (TextView) row.findViewById(android.R.id.title);
					title.setTypeface(App.MUSEOSANS_700);
					break;
				case VIEW_TYPE_NORMAL_ITEM:
					row = mInflater
							.inflate(R.layout.item_file_browser, parent, false);
					title = (TextView) row.findViewById(android.R.id.title);
					text1 = (TextView) row.findViewById(android.R.id.text1);
					text2 = (TextView) row.findViewById(android.R.id.text2);
					icon = (ImageView) row.findViewById(android.R.id.icon);
					popup = row.findViewById(android.R.id.button1);
					title.setTypeface(App.MUSEOSANS_700);
					text1.setTypeface(App.MUSEOSANS_500);
					text2.setTypeface(App.MUSEOSANS_500);
					popup.setOnClickListener(FileBrowserFragment.this);
					break;
				case VIEW_TYPE_HEADER_SPACE:
					row = new View(getActivity());
					row.setLayoutParams(new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT,
							(int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_DIP, 20,
									getResources().getDisplayMetrics())));
					break;
				}
			} else {
				// On a recycled header or spacer row these lookups find nothing and stay null,
				// which is harmless because only normal rows are filled in below.
				title = (TextView) row.findViewById(android.R.id.title);
				text1 = (TextView) row.findViewById(android.R.id.text1);
				text2 = (TextView) row.findViewById(android.R.id.text2);
				icon = (ImageView) row.findViewById(android.R.id.icon);
				popup = row.findViewById(android.R.id.button1);
			}

			FileRowSort fileRow = getItem(position);

			// The tag is what onClick reads to learn which file the button belongs to.
			if (popup != null)
				popup.setTag(fileRow);

			if (getItemViewType(position) == VIEW_TYPE_NORMAL_ITEM) {
				title.setText(fileRow.name);
				text2.setText(fileRow.date);

				if (fileRow.file.isFile()) {
					text1.setText(fileRow.size);
					icon.setImageResource(R.drawable.ic_browse_video);
				} else {
					// Cleared because a recycled row may still show the size of the file it showed
					// before.
					text1.setText("");
					icon.setImageResource(R.drawable.ic_browse_folder);
				}
			}

			return row;
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		@Override
		public FileRowSort getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	}

	/**
	 * Adapter for the mobile layout: no spacer row, the up row reuses the normal row layout, and
	 * video thumbnails come from mImageWorker.
	 */
	private class ListAdapterMobile extends ListAdapter {

		public ListAdapterMobile(Context context, List<FileRowSort> objects) {
			super(context, objects);
		}

		@Override
		public boolean isEnabled(int position) {
			// Every mobile row is tappable, since the mobile list holds no spacer row.
			return true;
		}

		@Override
		public int getItemViewType(int position) {
			int viewType = VIEW_TYPE_NORMAL_ITEM;
			switch (getItem(position).type) {
			case FileRow.TYPE_PARENT:
				viewType = VIEW_TYPE_HEADER_PARENT;
				break;
			}
			return viewType;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public FileRowSort getItem(int position) {
			return super.getItem(position);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = convertView;

			// Both view types use the same layout, so any recycled row can be refilled without
			// inflating.
			if (row == null) {
				row = mInflater
						.inflate(R.layout.item_file_browser, parent, false);
			}

			TextView title = (TextView) row.findViewById(android.R.id.title);
			TextView text1 = (TextView) row.findViewById(android.R.id.text1);
			TextView text2 = (TextView) row.findViewById(android.R.id.text2);
			ImageView icon = (ImageView) row.findViewById(android.R.id.icon);

			FileRowSort fileRow = getItem(position);

			if (getItemViewType(position) == VIEW_TYPE_NORMAL_ITEM) {
				title.setText(fileRow.name);
				text2.setText(fileRow.date);
				// Made visible again because a recycled row may have been an up row, which hides
				// both texts.
				text1.setVisibility(View.VISIBLE);
				text2.setVisibility(View.VISIBLE);

				if (fileRow.file.isFile()) {
					text1.setText(fileRow.size);
					// The thumbnail worker loads the image for this path into the icon, with
					// ic_mobile_no_thumb shown as its loading image.
					mImageWorker.loadImage(fileRow.file.getPath(), icon);
				} else {
					text1.setText("<DIR>");
					icon.setImageResource(R.drawable.ic_mobile_browse_folder);
				}
			} else if (getItemViewType(position) == VIEW_TYPE_HEADER_PARENT) {
				// The root's getName is empty, so going up to "/" shows "/"; from "/mnt/sdcard"
				// the label ends in "mnt".
				title.setText(getString(R.string.file_browser_navigate_up)
						+ " "
						+ (fileRow.file.getName().equals("") ? "/" : fileRow.file
								.getName()));
				icon.setImageResource(R.drawable.ic_mobile_browse_up);
				text1.setVisibility(View.GONE);
				text2.setVisibility(View.GONE);
			}

			return row;
		}
	}

	/**
	 * Row with the sort mode captured when loadPath built it, so all rows of one listing compare
	 * the same way.
	 */
	private class FileRowSort extends FileRow {
		int sort = 0;

		public FileRowSort(File file, int type, int sort) {
			super(file, type);
			this.sort = sort;
		}

		@Override
		public int compareTo(FileRow another) {
			int result = 0;
			// Folders always sort before files, whatever the mode; only rows of the same kind
			// reach the switch.
			if (file.isFile() && !another.file.isFile())
				return 1;
			else if (!file.isFile() && another.file.isFile())
				return -1;
			else {
				// Mode 0 is A to Z and 1 Z to A, both ignoring case; 4 is smallest size first and
				// 5 largest first. Any other mode leaves same-kind rows equal, and the stable
				// Collections.sort keeps them in listFiles order.
				switch (sort) {
				case 0:
					result = name.toLowerCase().compareTo(
							another.name.toLowerCase());
					break;
				case 1:
					result = another.name.toLowerCase().compareTo(
							name.toLowerCase());
					break;
				case 4:
					result = Long.compare(file.length(), another.file.length());
					break;
				case 5:
					result = Long.compare(another.file.length(), file.length());
					break;
				}
			}
			return result;
		}
	}

	private boolean isMobileLayout() {
		// A resource boolean, so the value can differ between device configurations.
		return getResources().getBoolean(R.bool.is_mobile_layout);
	}
}
