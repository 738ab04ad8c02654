/*
 * Builds a flat row list for one show from VideoTable.queryTvEpisodes, using App's sort and
 * filter. The first cursor row gives a show header, each change of tv_season adds a season header,
 * and every cursor row becomes an episode row. EpisodeAdapter draws the three kinds with separate
 * layouts and enables only episodes. A click gathers all episode paths in list order and plays
 * them, opens VideoInfoActivity or feeds the tablet's info pane. loadData may run before the view
 * exists; because the instance is retained, mImdbId and the adapter are kept and refreshData fills
 * the list once onActivityCreated runs.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.activities.VideoInfoActivity;
import afzkl.development.mVideoPlayer.activities.VideoPlayerActivity;
import afzkl.development.mVideoPlayer.dataObjects.TvEpisodeItem;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.drawable.IndicatorDrawable;
import afzkl.development.mVideoPlayer.imagecache.ImageCache;
import afzkl.development.mVideoPlayer.imagecache.ImagePosterLoader;
import afzkl.development.mVideoPlayer.imagecache.Utils;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.CommonUtils;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The episodes of one show (by its IMDb id), under a header telling of the show and grouped by
 * season, sorted and filtered as the app says. The show can be given before the fragment is
 * attached; it is kept across re-creation.
 */
public class TvEpisodeListFragment extends AdViewFragment implements AdapterView.OnItemClickListener {

	public static final String FRAGMENT_TAG = "fragment_tv_episodes";

	/**
	 * The row kinds double as adapter view types, so they must stay within 0 to getViewTypeCount()
	 * - 1.
	 */
	private static final int ROW_SHOW = 0;
	private static final int ROW_SEASON = 1;
	private static final int ROW_EPISODE = 2;

	private String mImdbId;
	private ListView mListView;
	private TextView mEmptyView;
	private VideoTable mVideoTable;
	private ImagePosterLoader mImageWorker;
	/**
	 * Created once with the fragment; because the instance is retained it outlives each view and
	 * is attached again in onActivityCreated.
	 */
	private final EpisodeAdapter mAdapter = new EpisodeAdapter();

	private boolean showHiddenFiles = false;
	private boolean skipVideoInfoScreen = false;

	/**
	 * The framework re-creates fragments through this public no-argument constructor.
	 */
	public TvEpisodeListFragment() {
	}

	public static TvEpisodeListFragment newInstance() {
		return new TvEpisodeListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retained so that mImdbId set by loadData survives a configuration change.
		setRetainInstance(true);
		loadPreferences();

		mVideoTable = VideoTable.getInstance(getActivity().getApplicationContext());

		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(null);
		cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 6;
		mImageWorker = new ImagePosterLoader(getActivity(), getResources().getDimensionPixelSize(
				R.dimen.poster_item_width), getResources().getDimensionPixelSize(R.dimen.poster_item_height));
		mImageWorker.setLoadingImage(R.drawable.no_poster);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));

		getApp().addRefreshListener(FRAGMENT_TAG, new App.OnRefreshDataListener() {
			@Override
			public void onRefresh(boolean forceRefresh) {
				refreshData();
			}
		});
	}

	@Override
	public void onResume() {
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
		View fragView = inflater.inflate(R.layout.fragment_tv_episode_list, container, false);
		mListView = (ListView) fragView.findViewById(R.id.listview);
		mEmptyView = (TextView) fragView.findViewById(R.id.emptyview);
		mListView.setOnItemClickListener(this);
		mListView.setEmptyView(mEmptyView);
		return fragView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Each new list view gets the kept adapter before the rows are read again.
		mListView.setAdapter(mAdapter);
		refreshData();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mListView = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getApp().removeRefreshListener(FRAGMENT_TAG);
	}

	/** Shows the episodes of the show with this IMDb id (none for null). */
	public void loadData(String imdbId) {
		// Null clears the list on the next refresh.
		mImdbId = imdbId;
		refreshData();
	}

	/** Reads the episodes anew; before the view exists it waits for onActivityCreated. */
	private void refreshData() {
		if (mListView == null) {
			return;
		}
		final ArrayList<Row> rows = new ArrayList<Row>();
		if (mImdbId != null) {
			// A season header is added at each change of tv_season, so the rows must come grouped
			// by season: seasons 1, 1, 2 give headers "Season 1" and "Season 2".
			Cursor c = mVideoTable.queryTvEpisodes(mImdbId, getApp().getSortTvEpisodes(), getApp()
					.getFilterTvShows(), showHiddenFiles);
			try {
				// Starts at -1 so the first episode opens a header, for example "Season 1".
				int season = -1;
				while (c.moveToNext()) {
					// The show header comes from the first row only, and its count is the whole
					// cursor, that is the number of episodes.
					if (c.isFirst()) {
						Row show = new Row(ROW_SHOW);
						show.title = c.getString(c.getColumnIndex("show_title"));
						show.year = c.getString(c.getColumnIndex("year"));
						show.genre = c.getString(c.getColumnIndex("genre"));
						show.rating = c.getDouble(c.getColumnIndex("rating"));
						show.count = c.getCount();
						rows.add(show);
					}
					TvEpisodeItem item = new TvEpisodeItem();
					item.showTitle = c.getString(c.getColumnIndex("show_title"));
					item.episodeTitle = c.getString(c.getColumnIndex("episode_title"));
					item.season = c.getInt(c.getColumnIndex("tv_season"));
					item.episode = c.getInt(c.getColumnIndex("tv_episode"));
					item.path = c.getString(c.getColumnIndex("path"));
					item.fileName = c.getString(c.getColumnIndex("filename"));
					item.watched = c.getInt(c.getColumnIndex("marked_watched")) == 1;
					item.resume = c.getInt(c.getColumnIndex("resume_position"));
					item.duration = c.getLong(c.getColumnIndex("duration"));
					item.lastPlayed = c.getLong(c.getColumnIndex("last_played"));
					item.dateAdded = c.getLong(c.getColumnIndex("date_added"));
					if (item.season != season) {
						season = item.season;
						Row header = new Row(ROW_SEASON);
						header.title = getString(R.string.tv_episode_list_season) + " " + season;
						rows.add(header);
					}
					Row episode = new Row(ROW_EPISODE);
					episode.item = item;
					rows.add(episode);
				}
			} finally {
				// Closed even if reading a column throws.
				c.close();
			}
		}
		// An empty list, when there is no id or no episodes, lets the list's empty view show.
		mAdapter.setRows(rows);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Row clicked = mAdapter.getItem(position);
		// Headers are disabled in the adapter; this also guards a click that reaches a header.
		if (clicked.type != ROW_EPISODE) {
			return;
		}
		ArrayList<String> paths = new ArrayList<String>();
		// Only episode rows are collected, in display order, so the index matches what the player
		// steps through.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			if (mAdapter.getItem(i).type == ROW_EPISODE) {
				paths.add(mAdapter.getItem(i).item.path);
			}
		}
		// The clicked episode's place in the path list; header rows make it differ from the list
		// position.
		int index = paths.indexOf(clicked.item.path);

		if (isMobileLayout()) {
			if (skipVideoInfoScreen) {
				VideoPlayerActivity.playVideo(getActivity(), paths, index, clicked.item.watched, clicked.item.resume);
			} else {
				Intent i = new Intent(getActivity(), VideoInfoActivity.class);
				i.putStringArrayListExtra("video_paths", paths);
				i.putExtra("position", index);
				i.putExtra("title", clicked.item.episodeTitle);
				i.putExtra("type", 4);
				startActivity(i);
			}
		} else {
			VideoInfoFragment frag = (VideoInfoFragment) getActivity().getFragmentManager().findFragmentByTag(
					"fragment_video_info");
			if (frag != null) {
				frag.setVideo(paths, index, 4, true);
			}
		}
	}

	private boolean isMobileLayout() {
		return getResources().getBoolean(R.bool.is_mobile_layout);
	}

	private App getApp() {
		return (App) getActivity().getApplication();
	}

	/** A list row: the show's header, a season's header or an episode. */
	private static class Row {
		/**
		 * Only the fields for the row's kind are set: the show header uses title through count, a
		 * season header only title, and an episode only item.
		 */
		final int type;
		String title, year, genre;
		double rating;
		int count;
		TvEpisodeItem item;

		Row(int type) {
			this.type = type;
		}
	}

	private class EpisodeAdapter extends BaseAdapter {

		private ArrayList<Row> mRows = new ArrayList<Row>();

		public void setRows(ArrayList<Row> rows) {
			// The list is swapped in whole and the view is told to redraw.
			mRows = rows;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public Row getItem(int position) {
			return mRows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Three layouts, one for each of ROW_SHOW, ROW_SEASON and ROW_EPISODE.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).type;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Together with isEnabled this makes the header rows non-clickable.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position).type == ROW_EPISODE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Row row = getItem(position);
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// Because getItemViewType returns the row kind, any recycled view already has the
			// layout for this kind.
			View view = convertView;
			if (row.type == ROW_SHOW) {
				if (view == null) {
					view = inflater.inflate(R.layout.item_tvshow_header, parent, false);
				}
				// The header poster uses the show's id, not an episode's.
				mImageWorker.loadImage(mImdbId, (ImageView) view.findViewById(android.R.id.icon));
				((TextView) view.findViewById(android.R.id.title)).setText(row.title);
				((TextView) view.findViewById(R.id.year)).setText(getString(R.string.movies_item_year) + " "
						+ row.year);
				((TextView) view.findViewById(R.id.rating)).setText(getString(R.string.movies_item_rating) + " "
						+ CommonUtils.formatDoubleWithOneDecimal(row.rating) + "/10");
				((TextView) view.findViewById(R.id.genre)).setText(row.genre);
				((TextView) view.findViewById(android.R.id.text1)).setText(getResources().getQuantityString(
						R.plurals.tv_episode_list_episodes, row.count, row.count));
			} else if (row.type == ROW_SEASON) {
				if (view == null) {
					view = inflater.inflate(R.layout.item_tv_episodes_header, parent, false);
				}
				((TextView) view.findViewById(android.R.id.title)).setText(row.title);
			} else {
				if (view == null) {
					view = inflater.inflate(R.layout.item_tv_episodes, parent, false);
				}
				final TvEpisodeItem item = row.item;
				// An episode counts as started only when it is unwatched and has a resume
				// position.
				final boolean started = !item.watched && item.resume > 0;
				// New: never played and added within the last five days.
				final boolean isNew = item.lastPlayed <= 0
						&& System.currentTimeMillis() - item.dateAdded < 5 * 24 * 60 * 60 * 1000L;
				((TextView) view.findViewById(android.R.id.title)).setText(item.episode + ". " + item.episodeTitle);
				((TextView) view.findViewById(R.id.duration)).setText(VideoFileUtils.formatDurationEasy(
						(int) item.duration, true));
				// New means never played and added less than 432,000,000 ms (five days) ago.
				view.findViewById(R.id.recent).setVisibility(isNew ? View.VISIBLE : View.GONE);
				view.findViewById(R.id.resume).setVisibility(started ? View.VISIBLE : View.GONE);
				// Blue for watched, orange for started, green for everything else.
				view.findViewById(R.id.indicator).setBackgroundDrawable(new IndicatorDrawable(
						item.watched ? IndicatorDrawable.COLOR_BLUE : started ? IndicatorDrawable.COLOR_ORANGE
								: IndicatorDrawable.COLOR_GREEN));
			}
			return view;
		}
	}
}
