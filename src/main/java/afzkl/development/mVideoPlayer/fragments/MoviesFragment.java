/*
 * Queries the library's movies from VideoTable using App's filter and sort plus the hidden-files
 * preference, and binds the cursor through MovieAdapter to a list on the phone or a grid on the
 * tablet. Each row loads its poster by IMDb id through a shared image cache. App calls the refresh
 * listener registered in onCreate, and refreshData only acts while a view exists, so the first
 * query runs in onActivityCreated. A click gathers every path in cursor order and either starts
 * playback, opens VideoInfoActivity or hands the list to the tablet's VideoInfoFragment.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.activities.VideoInfoActivity;
import afzkl.development.mVideoPlayer.activities.VideoPlayerActivity;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.drawable.IndicatorDrawable;
import afzkl.development.mVideoPlayer.imagecache.ImageCache;
import afzkl.development.mVideoPlayer.imagecache.ImagePosterLoader;
import afzkl.development.mVideoPlayer.imagecache.Utils;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.CommonUtils;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The library's movies, sorted and filtered as the app says: a list with poster, year, rating and
 * length on the phone, a poster grid feeding the info pane on the tablet.
 */
public class MoviesFragment extends AdViewFragment implements AdapterView.OnItemClickListener {

	/**
	 * Also the key under which the refresh listener is added in onCreate and removed in onDestroy.
	 */
	public static final String FRAGMENT_TAG = "fragment_movies";

	private AbsListView mListView;
	private TextView mEmptyView;
	private VideoTable mVideoTable;
	private MovieAdapter mAdapter;
	private ImagePosterLoader mImageWorker;

	/**
	 * Read from the arguments, used once in onActivityCreated and then cleared.
	 */
	private boolean selectItemOnStart = false;
	private boolean showHiddenFiles = false;
	private boolean skipVideoInfoScreen = false;

	public static MoviesFragment newInstance(boolean selectOnStart) {
		MoviesFragment f = new MoviesFragment();
		Bundle args = new Bundle();
		args.putBoolean("select_on_start", selectOnStart);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			selectItemOnStart = args.getBoolean("select_on_start");
		}
		loadPreferences();

		mVideoTable = VideoTable.getInstance(getActivity().getApplicationContext());

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(null);
		// One sixth of the memory class in bytes: a memory class of 48 gives 1024 * 1024 * 48 / 6
		// = 8,388,608 bytes.
		cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 6;
		mImageWorker = new ImagePosterLoader(getActivity(), getResources().getDimensionPixelSize(
				R.dimen.poster_item_width), getResources().getDimensionPixelSize(R.dimen.poster_item_height));
		mImageWorker.setLoadingImage(R.drawable.no_poster);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));

		// The forceRefresh flag is ignored; every notification queries again.
		getApp().addRefreshListener(FRAGMENT_TAG, new App.OnRefreshDataListener() {
			@Override
			public void onRefresh(boolean forceRefresh) {
				refreshData();
			}
		});
	}

	@Override
	public void onResume() {
		// Only reloads the flags; a changed hidden-files setting shows at the next refreshData.
		loadPreferences();
		super.onResume();
	}

	private void loadPreferences() {
		showHiddenFiles = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
				"media_browser_list_hidden_files", false);
		skipVideoInfoScreen = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
				"media_browser_skip_info_screen", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.fragment_movies, container, false);
		// Phone and tablet layouts use different views, both AbsListView, so the rest of the code
		// treats them alike.
		mListView = (AbsListView) fragView.findViewById(isMobileLayout() ? R.id.listview : R.id.gridview);
		mEmptyView = (TextView) fragView.findViewById(R.id.emptyview);
		mListView.setOnItemClickListener(this);
		mListView.setEmptyView(mEmptyView);
		if (!isMobileLayout()) {
			mEmptyView.setTypeface(App.MUSEOSANS_500);
		}
		return fragView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needs mListView from onCreateView and the activity for getApp, which is why it runs here
		// and not in onCreate.
		refreshData();
		// On the tablet the first movie fills the info pane when the tab opens the app.
		if (!isMobileLayout() && selectItemOnStart && !mAdapter.isEmpty()) {
			// A click with no view at position 0 runs onItemClick, which fills the info pane with
			// the first movie.
			mListView.performItemClick(null, 0, 0);
		}
		// Cleared so that a later onActivityCreated on this instance does not select again.
		selectItemOnStart = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// With the view gone, refreshes from App are skipped until a new view exists.
		mListView = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the listener so that App stops calling into this destroyed fragment.
		getApp().removeRefreshListener(FRAGMENT_TAG);
	}

	/** Queries anew with the app's movie sort and filter. Does nothing without a view. */
	private void refreshData() {
		if (mListView == null) {
			return;
		}
		Cursor c = mVideoTable.queryMovies(getApp().getFilterMovies(), getApp().getSortMovies(), showHiddenFiles);
		if (mAdapter == null) {
			mAdapter = new MovieAdapter(getActivity(), c);
		} else {
			// changeCursor closes the previous cursor, so each refresh leaves only the new one
			// open.
			mAdapter.changeCursor(c);
		}
		// After a view rebuild the adapter is kept but the new list has none, so it is attached
		// again.
		if (mListView.getAdapter() != mAdapter) {
			mListView.setAdapter(mAdapter);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ArrayList<String> paths = new ArrayList<String>();
		Cursor c = mAdapter.getCursor();
		// Walks the whole cursor to build the ordered path list the player or info screen steps
		// through, then moves back to the clicked row: clicking position 2 of 5 gives five paths
		// and index 2.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			paths.add(c.getString(c.getColumnIndex("path")));
		}
		c.moveToPosition(position);

		if (isMobileLayout()) {
			if (skipVideoInfoScreen) {
				// Passes the clicked row's watched flag and resume position along with the path
				// list.
				VideoPlayerActivity.playVideo(getActivity(), paths, position,
						c.getInt(c.getColumnIndex("marked_watched")) == 1,
						c.getInt(c.getColumnIndex("resume_position")));
			} else {
				Intent i = new Intent(getActivity(), VideoInfoActivity.class);
				i.putStringArrayListExtra("video_paths", paths);
				i.putExtra("position", position);
				i.putExtra("title", c.getString(c.getColumnIndex("title")));
				i.putExtra("type", 4);
				startActivity(i);
			}
		} else {
			VideoInfoFragment frag = (VideoInfoFragment) getActivity().getFragmentManager().findFragmentByTag(
					"fragment_video_info");
			if (frag != null) {
				frag.setVideo(paths, position, 4, true);
			}
		}
	}

	private boolean isMobileLayout() {
		return getResources().getBoolean(R.bool.is_mobile_layout);
	}

	private App getApp() {
		return (App) getActivity().getApplication();
	}

	private class MovieAdapter extends CursorAdapter {

		private final LayoutInflater mInflater;

		public MovieAdapter(Context context, Cursor c) {
			// False turns off auto-requery; new data arrives only through refreshData.
			super(context, c, false);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.item_movies, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			mImageWorker.loadImage(cursor.getString(cursor.getColumnIndex("imdb_id")),
					(ImageView) view.findViewById(android.R.id.icon));
			((TextView) view.findViewById(android.R.id.title)).setText(cursor.getString(cursor
					.getColumnIndex("title")));
			// The tablet grid shows only the poster and title, so the remaining columns are read
			// only on the phone.
			if (!isMobileLayout()) {
				return;
			}

			boolean watched = cursor.getInt(cursor.getColumnIndex("marked_watched")) == 1;
			// A movie counts as started only when it is unwatched and has a resume position.
			boolean started = !watched && cursor.getInt(cursor.getColumnIndex("resume_position")) > 0;
			// New: never played and added within the last five days.
			boolean isNew = cursor.getLong(cursor.getColumnIndex("last_played")) <= 0
					&& System.currentTimeMillis() - cursor.getLong(cursor.getColumnIndex("date_added")) < 5 * 24 * 60
							* 60 * 1000L;

			((TextView) view.findViewById(R.id.year)).setText(getString(R.string.movies_item_year) + " "
					+ cursor.getString(cursor.getColumnIndex("year")));
			((TextView) view.findViewById(R.id.rating)).setText(getString(R.string.movies_item_rating) + " "
					+ CommonUtils.formatDoubleWithOneDecimal(cursor.getDouble(cursor.getColumnIndex("rating")))
					+ "/10");
			((TextView) view.findViewById(R.id.duration)).setText(VideoFileUtils.formatDurationEasy(
					cursor.getInt(cursor.getColumnIndex("duration")), true));
			view.findViewById(R.id.recent).setVisibility(isNew ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.resume).setVisibility(started ? View.VISIBLE : View.GONE);
			// Blue for watched, orange for started, green for everything else.
			view.findViewById(R.id.indicator).setBackgroundDrawable(new IndicatorDrawable(
					watched ? IndicatorDrawable.COLOR_BLUE : started ? IndicatorDrawable.COLOR_ORANGE
							: IndicatorDrawable.COLOR_GREEN));
		}
	}
}
