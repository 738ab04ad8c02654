/*
 * Lists TV shows from the video table in one of two forms, picked by whether the inflated layout
 * has an icon view: a phone form with poster rows and a tablet form with single-choice title rows.
 * In the phone form, a click passes the show's title and imdb id to the host activity. In the
 * tablet form, a click loads the episode list and video info fragments found by tag. onAttach
 * takes the activity as listener, onCreate reads arguments and preferences and registers a refresh
 * callback with App, and onCreateView builds the list. onActivityCreated then reattaches the
 * adapter or runs refreshData, the one path that queries the table and swaps the adapter's cursor.
 * onDestroy unregisters the callback and closes the cursor.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.imagecache.ImageCache;
import afzkl.development.mVideoPlayer.imagecache.ImagePosterLoader;
import afzkl.development.mVideoPlayer.imagecache.Utils;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.CommonUtils;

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

import java.util.ArrayList;

public class TvShowsFragment extends Fragment implements AdapterView.OnItemClickListener {

	public static final String FRAGMENT_TAG = "fragment_tv_shows";

	private ListView mListView;
	private TextView mEmptyView;
	private VideoTable mVideoTable;
	private TvShowAdapter mAdapter;
	private OnTvShowSelectedListener mListener;
	private ImagePosterLoader mImageWorker;
	private int mImagePosterWidth, mImagePosterHeight;
	private ImageView mTabletIcon;
	/**
	 * Only the tablet branch of refreshData reads this, and only during the first load from
	 * onActivityCreated. It is cleared after that load, and init clears it for the phone form.
	 */
	private boolean selectItemOnStart = false;
	/**
	 * Read once in init and passed to every queryTvShows call.
	 */
	private boolean showHiddenFiles = false;

	public interface OnTvShowSelectedListener {
		public void onTvShowSelected(String title, String imdb);
	}

	/**
	 * The flag is stored under "select_on_start", the key onCreate reads back.
	 */
	public static TvShowsFragment newInstance(boolean selectItem) {
		TvShowsFragment f = new TvShowsFragment();

		// Supply input as an argument.
		Bundle args = new Bundle();
		args.putBoolean("select_on_start", selectItem);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.debug("TvShowsFragment: onCreate()");
		Bundle args = getArguments();
		if (args != null) {
			selectItemOnStart = args.getBoolean("select_on_start");
		}

		init(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		App.debug("TvShowsFragment: onActivityCreated()");
		// A non-null adapter means this instance already loaded data, so the new list view gets
		// the old adapter back without a new query.
		if (mAdapter != null) {
			mListView.setAdapter(mAdapter);
		} else {
			refreshData(true, savedInstanceState);
			// Cleared so that later refreshes from the App callback never auto-select the first
			// row or reload the info panel.
			selectItemOnStart = false;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the interface fails here, at attach time, with a
			// clearer message.
			mListener = (OnTvShowSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnTvShowSlectedListener");
		}
	}

	/**
	 * Runs from onCreate, before onCreateView has set the tablet icon, so the form is read from
	 * the resources here.
	 */
	private void init(Bundle savedInstanceState) {

		loadPreferences();

		mVideoTable = VideoTable.getInstance(getActivity().getApplicationContext());

		if (getResources().getBoolean(R.bool.is_mobile_layout)) {
			mImagePosterWidth = getResources().getDimensionPixelSize(R.dimen.poster_item_width);
			mImagePosterHeight = getResources().getDimensionPixelSize(R.dimen.poster_item_height);
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(null);
			// For example, a memory class of 48 gives 1024 * 1024 * 48 / 6 = 8,388,608 bytes.
			cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 6; // 1/6th of the app memory
			mImageWorker = new ImagePosterLoader(getActivity(), mImagePosterWidth, mImagePosterHeight);
			mImageWorker.setLoadingImage(R.drawable.no_poster);
			mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));

			// The phone form never selects a row on start.
			selectItemOnStart = false;
		}

		// Registered under FRAGMENT_TAG, the same key onDestroy removes. The callback's flag
		// decides whether refreshData builds a new adapter, and it passes no saved state.
		getApp().addRefreshListener(FRAGMENT_TAG, new App.OnRefreshDataListener() {

			@Override
			public void onRefresh(boolean change) {
				refreshData(change, null);
			}
		});

	}

	private void loadPreferences() {
		showHiddenFiles = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
				"media_browser_list_hidden_files", false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		App.debug("TvShowsFragment: onDestroy()");

		getApp().removeRefreshListener(FRAGMENT_TAG);
		// CursorAdapter.changeCursor closes the old cursor, so the last query's cursor is released
		// here.
		if (mAdapter != null)
			mAdapter.changeCursor(null);

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In the tablet form, each sibling fragment is updated only if the fragment manager finds
		// it by tag.
		if (isMobileLayout()) {
			mListener.onTvShowSelected(mAdapter.getString("title", position),
					mAdapter.getString("imdb_id", position));
		} else {
			TvEpisodeListFragment epFrag = (TvEpisodeListFragment) getActivity().getFragmentManager()
					.findFragmentByTag("fragment_tv_episodes");
			if (epFrag != null) {
				epFrag.loadData(mAdapter.getString("imdb_id", position));
			}

			VideoInfoFragment frag = (VideoInfoFragment) getActivity().getFragmentManager().findFragmentByTag(
					"fragment_video_info");
			if (frag != null) {
				// The info fragment takes a list of paths plus an index, so the show's single path
				// goes in at index 0.
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(mAdapter.getString("path", position));
				frag.setVideo(paths, 0, VideoInfoFragment.TYPE_TV_SHOW, true);
			}
		}
	}

	private App getApp() {
		return (App) getActivity().getApplication();
	}

	private class TvShowAdapter extends CursorAdapter {

		/**
		 * Column indexes are computed once, from the cursor given to the constructor. The phone
		 * branch of bindView uses them. getColumnIndex gives -1 for a column the cursor lacks.
		 */
		int v_count, v_last_played, v_date_added, v_imdbID, m_title, m_year, m_rating;

		LayoutInflater mInflater;

		public TvShowAdapter(Context context, Cursor c) {
			// The false flag turns off auto-requery; new data arrives only through changeCursor in
			// refreshData.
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

				// Async load image.
				mImageWorker.loadImage(cursor.getString(v_imdbID), imageView);

				titleView.setText(cursor.getString(m_title));
				durationView.setText(cursor.getString(v_count) + " episodes");
				// A show counts as new if it was never played (last_played <= 0) and was added
				// less than 5 days ago, which is 432,000,000 ms. For example, one added 3 days ago
				// (259,200,000 ms) shows the badge.
				boolean isNew = ((cursor.getLong(v_last_played) <= 0) && ((System.currentTimeMillis() - cursor
						.getLong(v_date_added)) < 5 * 24 * 60 * 60 * 1000));
				recentView.setVisibility(isNew ? View.VISIBLE : View.GONE);
				yearView.setText(getResources().getString(R.string.movies_item_year) + " " + cursor.getString(m_year));
				ratingView.setText(getResources().getString(R.string.movies_item_rating)
						+ " "
						+ CommonUtils.formatDoubleWithOneDecimal(cursor.getDouble(m_rating)) + "/10");
			} else {
				TextView title = (TextView) view.findViewById(android.R.id.title);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);

				// The tablet branch looks up column indexes by name for each row.
				title.setText(cursor.getString(cursor.getColumnIndex("title")));
				text1.setText(cursor.getString(cursor.getColumnIndex("year")));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.item_tv_shows, parent, false);
		}

		private void updateCursorColumnIndexes(Cursor c) {

			if (null != c) {
				v_count = c.getColumnIndex("video_count");
				v_last_played = c.getColumnIndex("last_played");
				v_date_added = c.getColumnIndex("date_added");
				v_imdbID = c.getColumnIndex("imdb_id");
				m_title = c.getColumnIndex("title");
				m_year = c.getColumnIndex("year");
				m_rating = c.getColumnIndex("rating");
			}
		}

		/**
		 * Moves the adapter's shared cursor to the given row and reads the named column. On any
		 * exception, such as a null cursor or a missing column, the trace is printed and an empty
		 * string is returned.
		 */
		public String getString(String column, int position) {

			Cursor c = getCursor();
			String s = "";

			try {
				c.moveToPosition(position);
				s = c.getString(c.getColumnIndex(column));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return s;
		}
	}

	private void refreshData(boolean createNewAdapter, Bundle savedInstanceState) {
		if (mListView != null) {

			// The tablet form always queries with filter 0 and sort 0 instead of the App's
			// settings.
			Cursor c = mVideoTable.queryTvShows((isMobileLayout() ? getApp().getFilterTvShows() : 0),
					(isMobileLayout() ? getApp().getSortTvShows() : 0), showHiddenFiles);

			if (isMobileLayout()) {
				// A new adapter is built when asked for or when none exists; otherwise only the
				// cursor is swapped.
				if (createNewAdapter || mAdapter == null) {
					// changeCursor(null) closes the cursor of the adapter being replaced.
					if (mAdapter != null)
						mAdapter.changeCursor(null);
					mAdapter = new TvShowAdapter(getActivity(), c);
				} else {
					mAdapter.changeCursor(c);
				}

				// setAdapter runs only when the list does not already hold this adapter; otherwise
				// a data change is announced.
				if (mAdapter != mListView.getAdapter()) {
					mListView.setAdapter(mAdapter);
				} else {
					mAdapter.notifyDataSetChanged();
				}
			} else {
				// Get selected show before refresh/changing the cursor.
				int checkedPosition = mListView.getCheckedItemPosition();
				String selectedShow = null;
				if (checkedPosition != AdapterView.INVALID_POSITION) {
					// The title is read from the old cursor before the swap, because row positions
					// may shift after the new query.
					selectedShow = mAdapter.getString("title", checkedPosition);
				}

				if (createNewAdapter || mAdapter == null) {
					if (mAdapter != null)
						mAdapter.changeCursor(null);
					mAdapter = new TvShowAdapter(getActivity(), c);
					mListView.setAdapter(mAdapter);
				} else {
					mAdapter.changeCursor(c);
					mAdapter.notifyDataSetChanged();
				}

				// Get show position since the position may have changed after
				// refresh.
				if (selectedShow != null && mAdapter != null && !mAdapter.isEmpty()) {
					Cursor cursor = mAdapter.getCursor();
					// Rewinds to -1 so that the first moveToNext lands on row 0; the scan stops at
					// the first equal title.
					cursor.moveToPosition(-1);
					int select = AdapterView.INVALID_POSITION;
					while (cursor.moveToNext()) {
						String title = cursor.getString(cursor.getColumnIndex("title"));
						App.debug("selected: " + selectedShow + " current: " + title);
						if (selectedShow.equals(title)) {
							select = cursor.getPosition();
							break;
						}
					}

					if (select != AdapterView.INVALID_POSITION) {
						// The same show is checked again at its new position, and the side panels
						// are not reloaded.
						mListView.setItemChecked(select, true);
					} else {
						// Just select the first position then.
						mListView.setAdapter(mAdapter);
						if (savedInstanceState == null) {
							selectPosition(0, false);
						}
					}
				} else {
					// No earlier selection. Row 0 is selected with the info panel only on a fresh
					// first load that asked for it.
					if (!mAdapter.isEmpty() && savedInstanceState == null && selectItemOnStart) {
						// Select the first item by default then.
						selectPosition(0, true);
					} else if (!mAdapter.isEmpty()) {
						// Otherwise reattach the adapter and check the first item
						// without loading the info panel.
						mListView.setAdapter(mAdapter);
						if (savedInstanceState == null) {
							selectPosition(0, false);
						}
					}
				}
			}
		}
	}

	private boolean isMobileLayout() {

		// The form depends on onCreateView having run. Before that, mTabletIcon is null, so the
		// phone form is assumed.
		return mTabletIcon == null;
	}

	/**
	 * Checks the row and loads the episode list if that fragment exists. itemClick true also loads
	 * the info fragment. mListView and mAdapter must already be set.
	 */
	public void selectPosition(int position, boolean itemClick) {

		mListView.setItemChecked(position, true);

		if (itemClick) {
			VideoInfoFragment frag = (VideoInfoFragment) getActivity().getFragmentManager().findFragmentByTag(
					"fragment_video_info");
			if (frag != null) {
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(mAdapter.getString("path", position));
				frag.setVideo(paths, 0, VideoInfoFragment.TYPE_TV_SHOW, true);
			}

		}
		TvEpisodeListFragment epFrag = (TvEpisodeListFragment) getActivity().getFragmentManager().findFragmentByTag(
				"fragment_tv_episodes");
		if (epFrag != null) {
			epFrag.loadData(mAdapter.getString("imdb_id", position));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View fragView = inflater.inflate(R.layout.fragment_tv_shows, container, false);

		mListView = (ListView) fragView.findViewById(R.id.listview);
		mEmptyView = (TextView) fragView.findViewById(R.id.emptyview);
		// The presence of this view in the layout selects the tablet form.
		mTabletIcon = (ImageView) fragView.findViewById(android.R.id.icon);

		mListView.setOnItemClickListener(this);
		mListView.setEmptyView(mEmptyView);

		if (!isMobileLayout()) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// A transparent cache color hint (0x00000000) is used for the tablet list.
			mListView.setCacheColorHint(0x00000000);
			mEmptyView.setTypeface(App.MUSEOSANS_500);
		}

		return fragView;
	}

}
