/*
 * Takes a video path, turns its decoded file title into a query, runs that query on IMDb in a
 * background task, and lists the hits followed by one extra "as clip" row. Tapping a movie hands
 * its IMDb id to VideoIdentifier. Tapping a series first asks for season and episode. The clip row
 * identifies from the file alone. VideoIdentifier answers through onIdentifyingStarted,
 * onIdentifyingFinished and onError, and the finish handler writes the video and any movie or
 * episode info to the tables, tells App's listeners and closes. Because the instance is retained,
 * mResults, mSearchTask and mIdentifier outlive rebuilt views, which onCreateView binds again.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.activities.MediaBrowserActivity;
import afzkl.development.mVideoPlayer.database.MovieInfoTable;
import afzkl.development.mVideoPlayer.database.TvInfoTable;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.imdb.IMDbSearchLink;
import afzkl.development.mVideoPlayer.imdb.IMDbSearchParser;
import afzkl.development.mVideoPlayer.imdb.IMDbTitle;
import afzkl.development.mVideoPlayer.libraryscanner.FilenameDecoder;
import afzkl.development.mVideoPlayer.libraryscanner.VideoIdentifier;
import afzkl.development.mVideoPlayer.libraryscanner.VideoObject;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lets the user say what a video is. The video's name is looked up on IMDb and the titles found
 * are listed, with "as clip" as the last row. A movie is applied at once, a TV series after
 * asking for season and episode. VideoIdentifier reads the title; this fragment stores the result
 * in the library, because the identifier's single identifications write nothing themselves.
 */
public class IdentifyVideoFragment extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener, SearchView.OnQueryTextListener, VideoIdentifier.IdentifySingleVideoListener {

	/**
	 * Application context, used for the tables, the toasts and the cast to App in
	 * onIdentifyingFinished, so none of them rests on the activity that a retained instance
	 * outlives.
	 */
	private Context mContext;
	/**
	 * Read from the arguments and may be null; with no path there is no first query and list
	 * clicks do nothing.
	 */
	private String mPath;
	/**
	 * Starts as the decoded file title and is replaced by each search, so a rebuilt view shows the
	 * last query typed.
	 */
	private String mLastQuery;
	/**
	 * Set by the first search so that a view rebuilt after rotation does not search again.
	 */
	private boolean isSearched = false;
	/**
	 * Replaced as a whole by SearchTask.onPostExecute; the adapter reads this field directly and
	 * shows one row more than its size.
	 */
	private ArrayList<Result> mResults = new ArrayList<Result>();

	private VideoIdentifier mIdentifier;
	/**
	 * Non-null only while a search is running, which onCreateView uses to keep the spinner up on a
	 * rebuilt view.
	 */
	private SearchTask mSearchTask;

	private SearchView mSearchView;
	private ListView mListView;
	private TextView mEmptyView;
	private View mProgressBar;
	private ResultAdapter mAdapter;
	/**
	 * Shown by onIdentifyingStarted and dismissed and nulled by both finish and error.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * The path goes into the arguments so that a fragment the system re-creates still has it.
	 */
	public static IdentifyVideoFragment newInstance(String path) {
		IdentifyVideoFragment f = new IdentifyVideoFragment();
		Bundle args = new Bundle();
		args.putString("path", path);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The results and a running identification survive a configuration change.
		setRetainInstance(true);

		mContext = getActivity().getApplicationContext();
		mPath = getArguments().getString("path");
		if (mPath != null)
			mLastQuery = FilenameDecoder.decodeFilename(VideoFileUtils.getTitle(mPath, true));

		// Built here, on the UI thread, which its handler binds to.
		mIdentifier = new VideoIdentifier(mContext);
		mIdentifier.setIdentifySingleVideoListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_identify_video, container, false);

		mSearchView = (SearchView) v.findViewById(R.id.search_view);
		mListView = (ListView) v.findViewById(R.id.listview);
		mEmptyView = (TextView) v.findViewById(R.id.emptyview);
		mProgressBar = v.findViewById(android.R.id.progress);
		v.findViewById(R.id.identify_video_button_close).setOnClickListener(this);

		mAdapter = new ResultAdapter(inflater);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mSearchView.setQuery(mLastQuery, false);
		mSearchView.setOnQueryTextListener(this);

		// The first view searches the decoded title once. A later view shows the kept results, or
		// the spinner if a search is still running: a rotation mid-search gives isSearched true
		// and mSearchTask non-null, so setListShown(false) runs until onPostExecute.
		if (!isSearched && mLastQuery != null)
			search(mLastQuery);
		else
			setListShown(mSearchTask == null);

		return v;
	}

	public void search(String query) {
		if (query == null)
			return;
		mLastQuery = query;
		isSearched = true;
		mSearchView.setQuery(query, false);

		// Cancelling the older task keeps its results from landing after the new query; a
		// cancelled AsyncTask does not run onPostExecute.
		if (mSearchTask != null)
			mSearchTask.cancel(true);
		setListShown(false);
		mSearchTask = new SearchTask();
		mSearchTask.execute(query);
	}

	public String getLastQuery() {
		return mLastQuery;
	}

	/**
	 * Swaps spinner and list; the empty text shows only once the list is shown and holds no hits,
	 * and the adapter is notified because mResults may be a new list.
	 */
	private void setListShown(boolean shown) {
		mProgressBar.setVisibility(shown ? View.GONE : View.VISIBLE);
		mListView.setVisibility(shown ? View.VISIBLE : View.GONE);
		mEmptyView.setVisibility(shown && mResults.isEmpty() ? View.VISIBLE : View.GONE);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		search(query);
		mSearchView.clearFocus();
		// True marks the submit as handled; the search itself goes through search() so query, flag
		// and task stay in step.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Typing starts nothing; only a submit searches.
		return false;
	}

	@Override
	public void onClick(View v) {
		close();
	}

	private void close() {
		// Inside the media browser the activity hides this pane; in any other host the activity is
		// finished.
		if (getActivity() instanceof MediaBrowserActivity)
			((MediaBrowserActivity) getActivity()).setIndetifyVideoFragmentVisible(null, false);
		else if (getActivity() != null)
			getActivity().finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mPath == null)
			return;

		// The row at index mResults.size() is the extra clip row: with 3 hits, positions 0 to 2
		// are titles and 3 is "as clip".
		if (position == mResults.size()) {
			// As clip: read from the file alone, at once.
			onIdentifyingFinished(mIdentifier.identifyAsVideo(mPath));
		} else if (mResults.get(position).isTvShow) {
			askSeasonEpisode(mResults.get(position));
		} else {
			// Nothing comes back here; the outcome reaches onIdentifyingFinished or onError
			// through the listener set in onCreate.
			mIdentifier.identifyAsMovie(mPath, mResults.get(position).imdbId);
		}
	}

	/** Starts with the season and episode the file name tells, if any. */
	private void askSeasonEpisode(final Result show) {
		View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_season_episode, null);
		final NumberPicker season = (NumberPicker) layout.findViewById(R.id.numberpicker_1);
		final NumberPicker episode = (NumberPicker) layout.findViewById(R.id.numberpicker_2);
		// Season may be 1 to 99 and episode 1 to 999; with nothing decoded both pickers stay at 1.
		season.setMinValue(1);
		season.setMaxValue(99);
		episode.setMinValue(1);
		episode.setMaxValue(999);

		// Null when the file name holds no season and episode, in which case the pickers keep
		// their minimum.
		int[] seasonEpisode = FilenameDecoder.decodeSeasonEpisode(VideoFileUtils.getTitle(mPath, true));
		if (seasonEpisode != null) {
			season.setValue(seasonEpisode[0]);
			episode.setValue(seasonEpisode[1]);
		}

		new AlertDialog.Builder(getActivity()).setTitle(show.title)
				.setMessage(R.string.identify_video_se_dialog_message).setView(layout)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The pickers are read only when OK is pressed, so the user's changes
						// count.
						mIdentifier.identifyAsTvShow(mPath, show.imdbId, season.getValue(), episode.getValue());
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
	}

	@Override
	public void onIdentifyingStarted() {
		// Indeterminate and not cancelable, so it stays until finish or error dismisses it.
		mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.identify_video_progress_dialog_title),
				getString(R.string.identify_video_progress_dialog_message), true, false);
	}

	@Override
	public void onIdentifyingFinished(VideoObject video) {
		// Also reached synchronously from the clip row, where no dialog was shown; the null check
		// covers that.
		dismissProgressDialog();

		// identifyAsVideo fills in the file's facts only for a video not in the library yet.
		VideoTable videoTable = VideoTable.getInstance(mContext);
		// A path already in the library is updated in place; otherwise a new row is inserted.
		if (videoTable.exists(mPath))
			videoTable.update(video, mPath);
		else
			videoTable.insert(video);
		if (video.getImdbInfo() != null)
			MovieInfoTable.getInstance(mContext).insert(video.getImdbInfo());
		if (video.getImdbEpisodeInfo() != null)
			TvInfoTable.getInstance(mContext).insert(video.getImdbEpisodeInfo());

		// mContext is the application context, so the cast to App holds; the refresh makes the
		// open lists read the new identification before this pane closes.
		Toast.makeText(mContext, R.string.identify_video_success, Toast.LENGTH_SHORT).show();
		((App) mContext).notifyRefreshListeners(false, (String[]) null);
		close();
	}

	@Override
	public void onError(Exception e) {
		// The pane stays open after a failure, so the user can pick another result.
		dismissProgressDialog();
		Toast.makeText(mContext, R.string.identify_video_fail, Toast.LENGTH_LONG).show();
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * One search hit: its IMDb id, what the list shows, and whether tapping it asks for an
	 * episode.
	 */
	private static class Result {
		String imdbId;
		String title;
		String year;
		boolean isTvShow;

		Result(String imdbId, String title, String year, boolean isTvShow) {
			this.imdbId = imdbId;
			this.title = title;
			this.year = year;
			this.isTvShow = isTvShow;
		}
	}

	/** A failed search gives null. */
	private class SearchTask extends AsyncTask<String, Void, ArrayList<Result>> {

		@Override
		protected ArrayList<Result> doInBackground(String... query) {
			ArrayList<Result> results = new ArrayList<Result>();
			IMDbSearchParser parser = new IMDbSearchParser(mContext);
			try {
				// A return of 1 reads the parser's list of links and 2 its single title; any other
				// value leaves the list empty, so the empty text shows.
				int found = parser.search(query[0]);
				if (found == 1) {
					for (IMDbSearchLink link : parser.getSearchResultList())
						results.add(new Result(link.getIMDbId(), link.getTitle(), link.getYear(), link.isTVShow()));
				} else if (found == 2) {
					IMDbTitle title = parser.getSearchResultTitle();
					results.add(new Result(title.getImdbID(), title.getTitle(), title.getYear(), title.isTvSeries()));
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Null marks failure apart from an empty result, so onPostExecute can show the
				// fail toast.
				return null;
			}
			return results;
		}

		@Override
		protected void onPostExecute(ArrayList<Result> results) {
			// Cleared before the list is shown, so a view rebuilt from now on treats the search as
			// finished.
			mSearchTask = null;
			if (results == null) {
				Toast.makeText(mContext, R.string.identify_video_fail, Toast.LENGTH_LONG).show();
				results = new ArrayList<Result>();
			}
			mResults = results;
			setListShown(true);
		}
	}

	/** The titles found, then "as clip". */
	private class ResultAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		ResultAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			// One more than the hits for the clip row, so even an empty search still offers "as
			// clip".
			return mResults.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// The clip row has no Result behind it.
			return position < mResults.size() ? mResults.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.list_item_identify_video, parent, false);
			TextView title = (TextView) convertView.findViewById(android.R.id.title);
			TextView info = (TextView) convertView.findViewById(android.R.id.text1);
			if (position < mResults.size()) {
				Result r = mResults.get(position);
				title.setText(r.title);
				// Series rows put the series label after the year; movie rows show the year alone.
				info.setText(r.isTvShow ? r.year + "  " + getString(R.string.identify_video_tv_series) : r.year);
			} else {
				title.setText(R.string.identify_video_as_clip);
				// The clip row shows the file's title, or nothing when there is no path.
				info.setText(mPath != null ? VideoFileUtils.getTitle(mPath, true) : "");
			}
			return convertView;
		}
	}
}
