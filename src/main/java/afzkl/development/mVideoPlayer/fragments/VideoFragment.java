/*
 * Shows the videos that a VideoTable query returns for the current folder: as a list with
 * multi-select actions on mobile layouts, and as a grid otherwise. Calls to loadFolder and the
 * app's refresh callbacks both go through startQueryTask. It runs a QueryTask off the UI thread,
 * and that task's onPostExecute puts the new cursor into a new or the current ThumbnailAdapter and
 * attaches it to the visible view. ThumbnailAdapter binds each row, loading thumbnails through one
 * shared ImageThumbnailLoader. It also answers the position and column lookups that clicks and the
 * action mode need. The instance is retained, so the adapter and the task outlive view recreation,
 * and onActivityCreated reattaches them.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.activities.VideoInfoActivity;
import afzkl.development.mVideoPlayer.activities.VideoPlayerActivity;
import afzkl.development.mVideoPlayer.dataObjects.PlaybackList;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.dialog.DeleteDialog;
import afzkl.development.mVideoPlayer.drawable.CircleDrawable;
import afzkl.development.mVideoPlayer.drawable.IndicatorDrawable;
import afzkl.development.mVideoPlayer.imagecache.ImageCache;
import afzkl.development.mVideoPlayer.imagecache.ImageThumbnailLoader;
import afzkl.development.mVideoPlayer.imagecache.Utils;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;
import afzkl.development.mVideoPlayer.views.LabelImageView;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Clicks are handled here for both the list and the grid, because onCreateView registers this
 * fragment as the item click listener on whichever view the layout uses.
 */
public class VideoFragment extends AdViewFragment implements AdapterView.OnItemClickListener {
	public static final String FRAGMENT_TAG = "fragment_videos";

	private GridView mGrid;
	private ListView mList;
	private View mListLayout;
	private ProgressBar mProgress;
	private TextView mEmptyView;

	/**
	 * Set in onActivityCreated. Until then, loadFolder only records its arguments, because the
	 * views and activity needed by a query may not exist yet.
	 */
	private boolean isInitialized = false;

	/**
	 * Null means loadFolder has never been called. loadFolder turns a null path into an empty
	 * string, which doInBackground then passes to the query as null.
	 */
	private String mFolder = null;
	private boolean mSelectFirstOnStart = false;
	private ThumbnailAdapter mAdapter;
	private QueryTask mQueryTask;

	private VideoTable mVideoTable;
	private ImageThumbnailLoader mImageWorker;
	private int mImageThumbnailWidth;
	private int mImageThumbnailHeight;

	/**
	 * Read once in init, so unlike the two flags below it is not reloaded in onResume.
	 */
	private boolean unidentifiedOnly = false;
	private boolean showHiddenFiles = false;
	private boolean skipVideoInfoScreen = false;

	/**
	 * The menu constants share one value space. Group ids and item ids are separate in Menu, and
	 * the six item ids 0 to 5 are distinct from each other.
	 */
	private static final int MENU_GROUP_SINGLE_SELECTED = 1;
	private static final int MENU_ACTION_MARK_WATCHED = 1;
	private static final int MENU_ACTION_MARK_UNWATCHED = 2;
	private static final int MENU_ACTION_DELETE = 3;
	private static final int MENU_ACTION_CLEAR_RESUME_POSITION = 4;
	private static final int MENU_ACTION_VIDEO_INFO = 5;

	private static final int MENU_GROUP_MULTIPLE_SELECTED = 2;
	private static final int MENU_ACTION_ADD_TO_PLAYLIST = 0;

	public static VideoFragment newInstance() {
		return new VideoFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mAdapter, mQueryTask and the image loader across
		// configuration changes, which the reattach branch in onActivityCreated depends on.
		setRetainInstance(true);
		init();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isInitialized = true;
		// A retained adapter is reattached to the new view; otherwise a query starts only if
		// loadFolder was called before the activity existed, with the selection it asked for.
		if (mAdapter != null) {
			if (isMobileLayout()) {
				mList.setAdapter(mAdapter);
			} else {
				mGrid.setAdapter(mAdapter);
			}
		} else if (mFolder != null) {
			// A null savedInstanceState gives true, so a first start builds a fresh adapter.
			// Animation runs only on mobile layouts.
			startQueryTask(savedInstanceState != null ? false : true,
					isMobileLayout(), mSelectFirstOnStart);
		}
	}

	@Override
	public void onResume() {
		// Preferences are reloaded before each resume, so the next query and the next action-mode
		// menu see any change made in settings.
		loadPreferences();
		super.onResume();
	}

	/**
	 * Runs from onCreate, which requires an attached activity, and sets up the state that every
	 * later query and bind uses.
	 */
	private void init() {
		loadPreferences();

		mVideoTable = VideoTable.getInstance(getActivity()
				.getApplicationContext());

		unidentifiedOnly = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getBoolean("media_browser_unidentified_only",
				true);

		mImageThumbnailWidth = getResources().getDimensionPixelSize(
				R.dimen.thumbnail_item_width);
		mImageThumbnailHeight = getResources().getDimensionPixelSize(
				R.dimen.thumbnail_item_height);

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(null);
		// The memory cache gets one sixth of 1024 × 1024 × the value from Utils.getMemoryClass.
		// For example, 48 gives 50,331,648 / 6 = 8,388,608 bytes.
		cacheParams.memCacheSize = 1024 * 1024
				* Utils.getMemoryClass(getActivity()) / 6;

		mImageWorker = new ImageThumbnailLoader(getActivity(),
				mImageThumbnailWidth, mImageThumbnailHeight);
		mImageWorker.setLoadingImage(isMobileLayout() ? R.drawable.ic_mobile_no_thumb
				: R.drawable.no_thumb);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(),
				cacheParams));

		// This is registered under FRAGMENT_TAG and removed under the same tag in onDestroy. A
		// refresh requeries without animation or first-item selection, and its flag decides
		// whether a new adapter is built.
		getApp().addRefreshListener(FRAGMENT_TAG,
				new App.OnRefreshDataListener() {

					@Override
					public void onRefresh(boolean refresh) {
						Log.d("mVideoPlayer", "Do refresh videos!");
						startQueryTask(refresh, false, false);
					}
				});
	}

	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		showHiddenFiles = prefs.getBoolean("media_browser_list_hidden_files",
				false);
		skipVideoInfoScreen = prefs.getBoolean(
				"media_browser_skip_info_screen", false);
	}

	@Override
	public void onDestroy() {
		// The task is cancelled without interrupting, and the adapter's cursor is then released by
		// changing it to null.
		super.onDestroy();

		// A query still running finishes in onCancelled, which closes its cursor.
		if (mQueryTask != null) {
			mQueryTask.cancel(false);
		}
		if (mAdapter != null) {
			mAdapter.changeCursor(null);
		}
		getApp().removeRefreshListener(FRAGMENT_TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater
				.inflate(R.layout.fragment_videos, container, false);

		mGrid = (GridView) fragView.findViewById(R.id.gridview);
		mList = (ListView) fragView.findViewById(R.id.listview);
		mEmptyView = (TextView) fragView.findViewById(R.id.emptyview);
		mListLayout = fragView.findViewById(R.id.listview_layout);
		mProgress = (ProgressBar) fragView.findViewById(android.R.id.progress);

		// The layout flag picks the view. Only the mobile list gets the multi-select action mode,
		// while the grid gets plain clicks and a styled empty view.
		if (isMobileLayout()) {
			mList.setOnItemClickListener(this);
			mList.setEmptyView(mEmptyView);
			mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			mList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Whether exactly one item is checked decides everything below. For example,
					// with two items checked the single-item group is hidden, and mark watched and
					// mark unwatched are both shown.
					boolean singleSelected = mList.getCheckedItemCount() == 1;

					menu.setGroupEnabled(MENU_GROUP_SINGLE_SELECTED,
							singleSelected);
					menu.setGroupVisible(MENU_GROUP_SINGLE_SELECTED,
							singleSelected);

					// Video info appears in the action mode only when a tap skips the info screen,
					// since otherwise a tap already opens it.
					menu.findItem(MENU_ACTION_VIDEO_INFO)
							.setVisible(
									singleSelected && skipVideoInfoScreen)
							.setEnabled(
									singleSelected && skipVideoInfoScreen);

					if (singleSelected) {
						int position = mAdapter
								.getFirstSelectedPosition(mList
										.getCheckedItemPositions());
						App.debug("position: " + position);
						if (mAdapter != null && position != -1) {
							boolean watched = mAdapter.getInt(
									"marked_watched", position) == 1;

							// A resume position counts only for unwatched videos, so clear resume
							// position stays hidden for a watched one.
							boolean resume = (!watched && mAdapter.getInt(
									"resume_position", position) > 0);

							menu.findItem(MENU_ACTION_MARK_WATCHED)
									.setVisible(!watched)
									.setEnabled(!watched);
							menu.findItem(MENU_ACTION_MARK_UNWATCHED)
									.setVisible(watched).setEnabled(watched);
							menu.findItem(MENU_ACTION_CLEAR_RESUME_POSITION)
									.setVisible(resume).setEnabled(resume);
						}
					} else {
						menu.findItem(MENU_ACTION_MARK_WATCHED).setVisible(true)
								.setEnabled(true);
						menu.findItem(MENU_ACTION_MARK_UNWATCHED)
								.setVisible(true).setEnabled(true);
					}
					return true;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					// Video info and clear resume position go in the single-selection group, which
					// onPrepareActionMode hides unless exactly one item is checked. The other
					// items go in the multiple-selection group, which is always shown.
					menu.add(
							MENU_GROUP_SINGLE_SELECTED, MENU_ACTION_VIDEO_INFO,
							0, R.string.action_video_info)
							.setIcon(R.drawable.ic_action_info_details)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
									| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

					menu.add(MENU_GROUP_MULTIPLE_SELECTED,
							MENU_ACTION_ADD_TO_PLAYLIST, 0,
							R.string.action_add_to_playlist).setShowAsAction(
							MenuItem.SHOW_AS_ACTION_NEVER);
					menu.add(MENU_GROUP_MULTIPLE_SELECTED,
							MENU_ACTION_MARK_WATCHED, 0,
							R.string.action_mark_watched).setShowAsAction(
							MenuItem.SHOW_AS_ACTION_NEVER);
					menu.add(MENU_GROUP_MULTIPLE_SELECTED,
							MENU_ACTION_MARK_UNWATCHED, 0,
							R.string.action_mark_unwatched).setShowAsAction(
							MenuItem.SHOW_AS_ACTION_NEVER);
					menu.add(MENU_GROUP_SINGLE_SELECTED,
							MENU_ACTION_CLEAR_RESUME_POSITION, 0,
							R.string.action_clear_resume_position)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
					menu.add(MENU_GROUP_MULTIPLE_SELECTED,
							MENU_ACTION_DELETE, 0, R.string.action_delete)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

					return true;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode,
						MenuItem item) {
					// Every handled action closes the action mode, and the method returns true. An
					// unknown id returns false, so the click is left to other handlers.
					switch (item.getItemId()) {
					case MENU_ACTION_ADD_TO_PLAYLIST: {
						addSelectedPathsToPlaylist(mAdapter
								.getSelectedVideoPaths(mList
										.getCheckedItemPositions()));
						mode.finish();
						break;
					}
					case MENU_ACTION_MARK_WATCHED: {
						markSelectedPathsWatched(mAdapter
								.getSelectedVideoPaths(mList
										.getCheckedItemPositions()), true);
						mode.finish();
						break;
					}
					case MENU_ACTION_MARK_UNWATCHED: {
						markSelectedPathsWatched(mAdapter
								.getSelectedVideoPaths(mList
										.getCheckedItemPositions()), false);
						mode.finish();
						break;
					}
					case MENU_ACTION_DELETE: {
						DeleteDialog dialog = new DeleteDialog(getActivity(),
								mAdapter.getSelectedVideoPaths(mList
										.getCheckedItemPositions()));
						dialog.show();
						mode.finish();
					}
						break;
					case MENU_ACTION_VIDEO_INFO: {
						int position = mAdapter
								.getFirstSelectedPosition(mList
										.getCheckedItemPositions());
						PlaybackList data = getVideoPlaybackList(mAdapter,
								position);
						showVideoInfoScreen(data, position);
						mode.finish();
					}
						break;

					case MENU_ACTION_CLEAR_RESUME_POSITION: {
						String path = mAdapter
								.getString(
										"path",
										mAdapter.getFirstSelectedPosition(mList
												.getCheckedItemPositions()));
						// -1 leaves the watched flag unchanged
						mVideoTable.updateWatchedResumePosition(
								-1, 0, path);

						// The refresh listeners requery, so the row's indicator reflects the
						// cleared position.
						getApp().notifyRefreshListeners(false, null);
						mode.finish();
						break;
					}
					default:
						return false;
					}
					return true;
				}

				@Override
				public void onItemCheckedStateChanged(ActionMode mode,
						int position, long id, boolean checked) {
					// Called on each check change. invalidate makes the framework run
					// onPrepareActionMode again, so the menu follows the current count.
					mode.setTitle(mList.getCheckedItemCount() + " "
							+ getString(R.string.action_mode_title_selected));
					mode.invalidate();
				}
			});
		} else {
			mGrid.setOnItemClickListener(this);
			mGrid.setEmptyView(mEmptyView);
			mEmptyView.setTypeface(App.MUSEOSANS_500);
		}

		return fragView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The playback list holds every path in the current cursor, with the clicked row's index
		// in it, so playback or the info screen can move through the whole folder.
		PlaybackList data = getVideoPlaybackList(mAdapter, position);

		if (isMobileLayout()) {
			if (skipVideoInfoScreen) {
				boolean watched = mAdapter.getInt("marked_watched",
						position) == 1;
				int resume = mAdapter.getInt("resume_position",
						position);
				VideoPlayerActivity.playVideo(getActivity(), data.mPaths,
						data.mPosition, watched, resume);
			} else {
				showVideoInfoScreen(data, position);
			}
		} else {
			// On non-mobile layouts the click only updates an existing info fragment found by its
			// tag. If that fragment is absent, nothing happens.
			VideoInfoFragment frag = (VideoInfoFragment) getActivity()
					.getFragmentManager().findFragmentByTag(
							"fragment_video_info");
			if (frag != null) {
				frag.setVideo(data.mPaths, data.mPosition,
						4, true);
			}
		}
	}

	/**
	 * Called before onActivityCreated, this only stores the folder and the selection flag for
	 * onActivityCreated to use. Called after it, this requeries right away with a new adapter.
	 */
	public void loadFolder(String path, boolean selectFirst) {
		mFolder = path == null ? "" : path;
		mSelectFirstOnStart = selectFirst;

		if (isInitialized) {
			startQueryTask(true, isMobileLayout(), selectFirst);
		}
	}

	/**
	 * The call is dropped while detached, or while a task is pending or running, so a request made
	 * during a query is ignored rather than queued.
	 */
	private void startQueryTask(boolean newAdapter, boolean animate,
			boolean selectFirstItemWhenDone) {
		if (getActivity() == null) {
			App.debug("Fragment not attached to activity!");
			return;
		}
		if (mQueryTask != null && mQueryTask.isRunning()) {
			App.debug("New task not started because the same task is already running.");
			return;
		}
		if (mQueryTask == null || !mQueryTask.isRunning()) {
			mQueryTask = new QueryTask(newAdapter, animate);
			mQueryTask.setSelectFirstItemWhenDone(selectFirstItemWhenDone);
			mQueryTask.execute();
		}
	}

	/**
	 * Each instance runs once, and isRunning lets startQueryTask refuse overlap. The three flags,
	 * fixed before execute, decide adapter replacement, animation and first-item selection.
	 */
	private class QueryTask extends AsyncTask<Void, Void, Cursor> {
		private boolean mForceNewAdapter = false;
		private boolean mAnimate = false;
		private boolean mSelectFirstItem = false;

		public QueryTask(boolean forceCreateNewAdapter, boolean animate) {
			mForceNewAdapter = forceCreateNewAdapter;
			mAnimate = animate;
		}

		public void setSelectFirstItemWhenDone(boolean select) {
			mSelectFirstItem = select;
		}

		@Override
		protected void onPreExecute() {
			// The list is hidden behind the progress bar only when animating. setListShown at the
			// end of onPostExecute reverses this.
			if (mAnimate) {
				setListShown(false, true);
			}
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			long start = SystemClock.elapsedRealtime();
			// Folder, sort, filter and the two preference flags are read when the task runs, not
			// when it was created.
			Cursor c = mVideoTable
					.queryVideos(
							mFolder == null || mFolder.equals("") ? null
									: mFolder, getApp().getSortVideos(),
							getApp().getFilterVideos(), unidentifiedOnly,
							showHiddenFiles);

			// Keep the progress animation visible for at least 500 ms
			if (mAnimate && SystemClock.elapsedRealtime() - start < 500) {
				SystemClock.sleep(500
						- (SystemClock.elapsedRealtime() - start));
			}
			return c;
		}

		@Override
		protected void onPostExecute(Cursor result) {
			// changeCursor closes the previous cursor, also when a new adapter replaces the old one.
			if (mForceNewAdapter || mAdapter == null) {
				if (mAdapter != null) {
					mAdapter.changeCursor(null);
				}
				mAdapter = new ThumbnailAdapter(getActivity(), result);
			} else {
				mAdapter.changeCursor(result);
			}

			// The grid is checked first. The adapter is attached to whichever view does not
			// already hold it. If the view already holds it, only a data change is signalled.
			if (mGrid != null && mAdapter != mGrid.getAdapter()) {
				mGrid.setAdapter(mAdapter);
			} else if (mList != null && mAdapter != mList.getAdapter()) {
				mList.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}

			// Selecting the first item simulates a click at position 0 on the grid, so on
			// non-mobile layouts the info pane shows the first video once the folder loads.
			if (!isMobileLayout() && !mAdapter.isEmpty() && mSelectFirstItem) {
				mGrid.performItemClick(null, 0, 0);
			}

			if (mAnimate)
				setListShown(true, true);
		}

		@Override
		protected void onCancelled(Cursor result) {
			if (result != null) {
				result.close();
			}
		}

		/**
		 * A task counts as running until it finishes. FINISHED, which is also reached after
		 * cancellation, returns false and lets a new task start.
		 */
		public boolean isRunning() {
			return (getStatus() == AsyncTask.Status.PENDING || getStatus() == AsyncTask.Status.RUNNING);
		}
	}

	/**
	 * Column indexes are cached per cursor in the v_ fields and refreshed on every cursor change,
	 * so bindView avoids name lookups for each row.
	 */
	private class ThumbnailAdapter extends CursorAdapter {
		private LayoutInflater mInflater = null;

		private int v_path;
		private int v_watched;
		private int v_resume;
		private int v_duration;
		private int v_date_added;
		private int v_size;
		private int v_filename;
		private int v_last_played;

		public ThumbnailAdapter(Context context, Cursor c) {
			super(context, c, false /* autoRequery */);
			mInflater = LayoutInflater.from(context);

			updateCursorColumnIndexes(c);
		}

		/**
		 * Walks every cursor row in order and keeps a row's path when the same index is checked in
		 * the SparseBooleanArray. Unchecked or missing keys read as false.
		 */
		public ArrayList<String> getSelectedVideoPaths(
				SparseBooleanArray checked) {
			Cursor c = getCursor();
			ArrayList<String> paths = new ArrayList<String>();

			c.moveToPosition(-1);
			if (c != null && c.getCount() > 0) {
				for (int i = 0; i < c.getCount(); i++) {
					c.moveToNext();
					if (checked.get(i)) {
						paths.add(c.getString(v_path));
					}
				}
			}
			return paths;
		}

		/**
		 * Returns the lowest checked index below the list's count, or -1 when none is checked.
		 * Unlike getSelectedVideoPaths, it bounds the scan by mList rather than by the cursor.
		 */
		public int getFirstSelectedPosition(SparseBooleanArray checked) {
			int position = -1;
			for (int i = 0; i < mList.getCount(); i++) {
				if (checked.get(i)) {
					position = i;
					break;
				}
			}
			return position;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (isMobileLayout()) {
				final ImageView icon = (ImageView) view
						.findViewById(android.R.id.icon);
				final View indicator = view.findViewById(R.id.indicator);
				final TextView title = (TextView) view
						.findViewById(android.R.id.title);
				final TextView duration = (TextView) view
						.findViewById(R.id.duration);
				final TextView recent = (TextView) view
						.findViewById(R.id.recent);
				final TextView year = (TextView) view.findViewById(R.id.year);
				final TextView rating = (TextView) view
						.findViewById(R.id.rating);
				final TextView resume = (TextView) view
						.findViewById(R.id.resume);

				mImageWorker.loadImage(cursor.getString(v_path), icon);

				title.setText(cursor.getString(v_filename));

				duration.setText(VideoFileUtils.formatDurationEasy(
						(int) cursor.getLong(v_duration), true));

				// A video counts as recent when it has never been played and was added less than 5
				// × 24 × 60 × 60 × 1000 = 432,000,000 ms ago. For example, one added three days
				// ago (259,200,000 ms) shows the label.
				boolean isRecent = cursor.getLong(v_last_played) <= 0 && System.currentTimeMillis() - cursor.getLong(v_date_added) < 5 /*days*/ * 24 * 60 * 60 * 1000L;
				recent.setVisibility(isRecent ? View.VISIBLE : View.GONE);

				// The view with the year id is used here to show the file size.
				year.setText(VideoFileUtils.fileSizeToString(cursor
						.getLong(v_size)));

				rating.setVisibility(View.GONE);
				resume.setVisibility(View.GONE);

				// Indicator colour is blue for watched, orange for an unwatched video with a
				// resume position, and green otherwise. The watched flag wins even when a resume
				// position exists.
				if (cursor.getInt(v_watched) == 1) {
					indicator.setBackgroundDrawable(new IndicatorDrawable(
							IndicatorDrawable.COLOR_BLUE));
				} else if (cursor.getInt(v_resume) > 0) {
					indicator.setBackgroundDrawable(new IndicatorDrawable(
							IndicatorDrawable.COLOR_ORANGE));
				} else {
					indicator.setBackgroundDrawable(new IndicatorDrawable(
							IndicatorDrawable.COLOR_GREEN));
				}
			} else {
				LabelImageView v = (LabelImageView) view;
				String path = cursor.getString(v_path);
				String title = VideoFileUtils.getTitle(path, true);
				mImageWorker.loadImage(path, v.getImageView());
				v.setText(title);

				if (cursor.getInt(v_watched) == 1) {
					v.setIconDrawable(new CircleDrawable(getResources(),
							CircleDrawable.ArcColors.BLUE));
				} else if (cursor.getInt(v_resume) > 0) {
					// The arc shows the resumed fraction of the video. For example, a resume of
					// 30,000 over a duration of 120,000 draws 0.25 of the circle.
					v.setIconDrawable(new CircleDrawable(getResources(),
							CircleDrawable.ArcColors.ORANGE).setArcProgress(
							(float) cursor.getInt(v_resume)
									/ cursor.getInt(v_duration)));
				} else {
					v.setIconDrawable(new CircleDrawable(getResources(),
							CircleDrawable.ArcColors.GREEN));
				}
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.item_videos, parent, false);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			super.changeCursor(cursor);

			updateCursorColumnIndexes(cursor);
		}

		private void updateCursorColumnIndexes(Cursor c) {
			if (c != null) {
				v_path = c.getColumnIndex("path");
				v_watched = c.getColumnIndex("marked_watched");
				v_resume = c.getColumnIndex("resume_position");
				v_duration = c.getColumnIndex("duration");
				v_date_added = c.getColumnIndex("date_added");
				v_size = c.getColumnIndex("file_size");
				v_filename = c.getColumnIndex("filename");
				v_last_played = c.getColumnIndex("last_played");
			}
		}

		/**
		 * Moves the shared cursor to the row and reads the column by name. Any exception is
		 * printed, and an empty string is returned instead.
		 */
		public String getString(String column, int position) {
			Cursor c = getCursor();
			String value = "";
			try {
				c.moveToPosition(position);
				value = c.getString(c.getColumnIndex(column));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return value;
		}

		/**
		 * Works like getString, with 0 as the fallback. For the watched flag and resume position,
		 * 0 means unwatched and no resume position.
		 */
		public int getInt(String column, int position) {
			Cursor c = getCursor();
			int value = 0;
			try {
				c.moveToPosition(position);
				value = c.getInt(c.getColumnIndex(column));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return value;
		}
	}

	private void addSelectedPathsToPlaylist(ArrayList<String> paths) {

		// The paths are copied into an array for the dialog. Showing it through the fragment
		// manager lets it survive rotation.
		AddToPlaylistDialog dialog = AddToPlaylistDialog
				.newInstance(paths.toArray(new String[paths.size()]));
		dialog.show(getFragmentManager(), "add_to_playlist_dialog");
	}

	private void markSelectedPathsWatched(final ArrayList<String> paths,
			final boolean watched) {
		// The database writes run on a worker thread. The refresh is posted back to the UI thread
		// through mList, which this path, reached only from the list's action mode, relies on. The
		// App is taken now, as the fragment may have left its activity when the writes finish.
		final App app = getApp();
		// The writes run one after another on a new thread, one call per path, and the refresh is
		// sent only after all of them have finished.
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (String path : paths) {
					// -1 leaves the resume position unchanged
					mVideoTable.updateWatchedResumePosition(
							watched ? 1 : 0,
							-1, path);
				}

				mList.post(new Runnable() {

					@Override
					public void run() {
						app.notifyRefreshListeners(false,
								null);
					}
				});
			}
		}).start();
	}

	/**
	 * Builds the playback list from all cursor rows in order, then finds the clicked row by its
	 * path. A path that appears twice resolves to its first index, and a path not found gives -1.
	 */
	private PlaybackList getVideoPlaybackList(ThumbnailAdapter adapter,
			int clickedPosition) {
		PlaybackList data = new PlaybackList();
		String fileClicked = adapter.getString("path",
				clickedPosition);
		ArrayList<String> paths = new ArrayList<String>();
		Cursor c = adapter.getCursor();

		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			// Step before the first row so the loop starts at row 0
			c.moveToPrevious();
			while (c.moveToNext()) {
				paths.add(c.getString(c.getColumnIndex("path")));
			}
		}

		data.mPaths = paths;
		data.mPosition = paths.indexOf(fileClicked);

		return data;
	}

	/**
	 * The info activity receives the full path list with the index into it, plus the clicked row's
	 * title column, read through getString, which falls back to an empty string.
	 */
	private void showVideoInfoScreen(PlaybackList data, int clickedPosition) {
		Intent i = new Intent(getActivity(), VideoInfoActivity.class);
		i.putStringArrayListExtra("video_paths",
				data.mPaths);
		i.putExtra("position", data.mPosition);
		i.putExtra("title", mAdapter.getString(
				"title", clickedPosition));
		i.putExtra("type", 4);
		startActivity(i);
	}

	/**
	 * With animation, the progress bar and the list cross-fade in opposite directions. Without it,
	 * any running animation is cleared. Either way, the final visibility is set directly so the
	 * state is right at once.
	 */
	private void setListShown(boolean shown, boolean animate) {
		if (shown) {
			if (animate) {
				mProgress.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
				mListLayout.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
			} else {
				mProgress.clearAnimation();
				mListLayout.clearAnimation();
			}
			mProgress.setVisibility(View.GONE);
			mListLayout.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgress.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
				mListLayout.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
			} else {
				mProgress.clearAnimation();
				mListLayout.clearAnimation();
			}
			mProgress.setVisibility(View.VISIBLE);
			mListLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Read from resources, so the same configuration always yields the same layout choice. init,
	 * onCreateView and bindView all depend on it staying consistent.
	 */
	private boolean isMobileLayout() {
		return getResources().getBoolean(R.bool.is_mobile_layout);
	}

	private App getApp() {
		return (App) getActivity().getApplication();
	}
}
