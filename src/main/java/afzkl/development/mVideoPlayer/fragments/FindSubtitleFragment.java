/*
 * Drives a search, download and extract flow for one video path. onCreate derives a query from the
 * decoded file title and a language from the device locale; onCreateView starts the first search,
 * and later ones come from the search view or the site and language spinners. A SearchTask fetches
 * JSON results in the background into mResults, which SubtitleAdapter shows. A tap on a result
 * runs a DownloadTask into the cache folder; then extract picks a subtitle entry, and write places
 * it and deletes the archive. The instance is retained, so results, query and a running task
 * outlive a recreated activity.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.libmedia.subtitle.SubtitleDetector;
import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.activities.MediaBrowserActivity;
import afzkl.development.mVideoPlayer.archive.Archive;
import afzkl.development.mVideoPlayer.archive.ArchiveEntry;
import afzkl.development.mVideoPlayer.dialog.GetProDialog;
import afzkl.development.mVideoPlayer.libraryscanner.FilenameDecoder;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches a subtitle site (OpenSubtitles.org or sub-titles.net, in the chosen language) for the
 * video, downloads the chosen subtitle archive and extracts its subtitle beside the video, named
 * after it, so the player finds it. Each site's base address is a system property whose default
 * is the real site.
 */
public class FindSubtitleFragment extends Fragment implements AdapterView.OnItemSelectedListener,
		AdapterView.OnItemClickListener, View.OnClickListener, SearchView.OnQueryTextListener {

	/** Handled by FindSubtitleActivity. */
	public static final int MENU_SEARCH = 997;

	/**
	 * The site index equals the site spinner position, SITES holding the names in that order; 0 is
	 * OpenSubtitles.org and any other position is searched on sub-titles.net.
	 */
	private static final int SITE_OPENSUBTITLES = 0;
	private static final String[] SITES = { "OpenSubtitles.org", "Sub-Titles.net" };
	/**
	 * Takes the file name from a Content-Disposition header, quoted or not, up to a quote or
	 * semicolon: attachment; filename="sub.zip" gives sub.zip.
	 */
	private static final Pattern ATTACHMENT = Pattern.compile("filename=\"?([^\";]+)");

	/**
	 * Application context, so the tasks' toasts and resource lookups keep working when they finish
	 * after the activity has been recreated.
	 */
	private Context mContext;
	private String mPath;
	private String mLastQuery;
	private int mSite = SITE_OPENSUBTITLES;
	private String mLanguage;
	/**
	 * Set by the first search; with mLastQuery it tells onCreateView whether to search or just
	 * show retained results, and showResults shows the empty view only once it is true.
	 */
	private boolean isSearched = false;
	private ArrayList<Subtitle> mResults = new ArrayList<Subtitle>();
	/**
	 * The running search, or null; showResults uses it to pick the loading text over the
	 * no-results text.
	 */
	private SearchTask mSearchTask;

	private Spinner mSiteSpinner;
	private Spinner mLanguageSpinner;
	private SearchView mSearchView;
	private ListView mListView;
	private TextView mEmptyView;
	private SubtitleAdapter mAdapter;

	public static FindSubtitleFragment newInstance(String path) {
		FindSubtitleFragment f = new FindSubtitleFragment();
		Bundle args = new Bundle();
		args.putString("path", path);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps mResults, mLastQuery, mSite, mLanguage and the task across rotation,
		// which is why onCreateView searches only when none has been done yet.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		mContext = getActivity().getApplicationContext();
		mPath = getArguments().getString("path");
		if (!TextUtils.isEmpty(mPath))
			mLastQuery = FilenameDecoder.decodeFilename(VideoFileUtils.getTitle(mPath, true));
		// mSite still holds OpenSubtitles here, so the default language is looked up in that
		// site's values.
		mLanguage = languageValues()[defaultLanguage()];
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_find_subtitle, container, false);

		mSiteSpinner = (Spinner) v.findViewById(R.id.spinner_site);
		mLanguageSpinner = (Spinner) v.findViewById(R.id.spinner_language);
		mSearchView = (SearchView) v.findViewById(R.id.search_view);
		mListView = (ListView) v.findViewById(R.id.listview);
		mEmptyView = (TextView) v.findViewById(R.id.emptyview);
		v.findViewById(R.id.download_subtitle_button_close).setOnClickListener(this);

		mSiteSpinner.setAdapter(spinnerAdapter(SITES));
		mSiteSpinner.setSelection(mSite);
		setLanguages();
		// The early returns in onItemSelected keep the callbacks the spinners send for these
		// initial selections from starting a second search.
		mSiteSpinner.setOnItemSelectedListener(this);
		mLanguageSpinner.setOnItemSelectedListener(this);

		mAdapter = new SubtitleAdapter(inflater);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mSearchView.setQuery(mLastQuery, false);
		mSearchView.setOnQueryTextListener(this);

		// First creation searches with the title-derived query; after a retained recreation the
		// new views are only filled from the kept state.
		if (!isSearched && mLastQuery != null)
			doNewSearch(mLastQuery);
		else
			showResults();

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, MENU_SEARCH, 0, R.string.action_search).setIcon(R.drawable.ic_action_search)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	/** Finding subtitles is a pro feature: the free version offers the pro version instead. */
	public void doNewSearch(String query) {
		if (query == null)
			return;
		if (!App.isProVersion()) {
			// 2 is GetProDialog's find-subtitle code.
			new GetProDialog(getActivity(), 2).show();
			return;
		}
		mLastQuery = query;
		isSearched = true;
		mSearchView.setQuery(query, false);

		// A cancelled AsyncTask doesn't run onPostExecute, so an older search can't replace the
		// results cleared below.
		if (mSearchTask != null)
			mSearchTask.cancel(true);
		mResults.clear();
		mEmptyView.setText(R.string.find_subtitle_info_loading);
		mEmptyView.setVisibility(View.VISIBLE);
		mAdapter.notifyDataSetChanged();
		// The site and language are copied into the task, so a later spinner change doesn't alter
		// a search already running.
		mSearchTask = new SearchTask(mSite, mLanguage);
		mSearchTask.execute(query);
	}

	public String getLastQuery() {
		return mLastQuery;
	}

	private void showResults() {
		// A running task with no results shows the loading text; a finished one with no results
		// shows the no-results text; before any search the view is hidden whatever its text.
		mEmptyView.setText(mSearchTask != null ? R.string.find_subtitle_info_loading : R.string.find_subtitle_emptyview);
		mEmptyView.setVisibility(mResults.isEmpty() && isSearched ? View.VISIBLE : View.GONE);
		mAdapter.notifyDataSetChanged();
	}

	private ArrayAdapter<String> spinnerAdapter(String[] items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	/** The chosen site's languages, showing mLanguage. */
	private void setLanguages() {
		mLanguageSpinner.setAdapter(spinnerAdapter(getResources().getStringArray(
				mSite == SITE_OPENSUBTITLES ? R.array.opensubtitles_org_languages_strings : R.array.sub_titles_net_languages_strings)));
		// The position of mLanguage in the site's values array is used as the spinner position.
		mLanguageSpinner.setSelection(Arrays.asList(languageValues()).indexOf(mLanguage));
	}

	private String[] languageValues() {
		return mContext.getResources().getStringArray(
				mSite == SITE_OPENSUBTITLES ? R.array.opensubtitles_org_languages_values : R.array.sub_titles_net_languages_values);
	}

	/** The device's language where the site has it, else the first. */
	private int defaultLanguage() {
		Locale locale = Locale.getDefault();
		// OpenSubtitles values are matched with the three-letter ISO language code (English gives
		// eng), the other site's with the two-letter one (en); a code not in the array gives -1,
		// mapped to 0.
		int i = Arrays.asList(languageValues()).indexOf(
				mSite == SITE_OPENSUBTITLES ? locale.getISO3Language() : locale.getLanguage());
		return i == -1 ? 0 : i;
	}

	/** A new site or language searches again. */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (parent == mSiteSpinner) {
			// A site change resets the language to that site's default, since each site has its
			// own values array, then reloads the language spinner.
			if (position == mSite)
				return;
			mSite = position;
			mLanguage = languageValues()[defaultLanguage()];
			setLanguages();
		} else {
			// Returns early when the spinner reports the language already in use, as after
			// setLanguages selects it.
			if (languageValues()[position].equals(mLanguage))
				return;
			mLanguage = languageValues()[position];
		}
		// Without a query (no path was given) a spinner change only records the choice.
		if (mLastQuery != null)
			doNewSearch(mLastQuery);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		doNewSearch(query);
		mSearchView.clearFocus();
		// Returning true tells the SearchView the submit has been handled.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// False leaves typing to the SearchView's own handling; searches start only on submit.
		return false;
	}

	@Override
	public void onClick(View v) {
		close();
	}

	private void close() {
		// Inside MediaBrowserActivity the fragment is a panel that the activity hides; any other
		// host activity is finished.
		if (getActivity() instanceof MediaBrowserActivity)
			((MediaBrowserActivity) getActivity()).setFindSubtitleFragmentVisible(null, false);
		else if (getActivity() != null)
			getActivity().finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Without a video path there is no folder to put the subtitle in, so taps do nothing.
		if (TextUtils.isEmpty(mPath))
			return;

		final DownloadTask task = new DownloadTask();
		final ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setTitle(R.string.dialog_title_downloading);
		dialog.setMessage(mResults.get(position).name);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		// Cancelling the dialog, such as with Back, cancels the download, which stops the copy
		// loop and leads to onCancelled.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				task.cancel(true);
			}
		});
		dialog.show();
		// Set before execute so that onPostExecute and onCancelled can both dismiss it.
		task.mDialog = dialog;
		task.execute(mResults.get(position));
	}

	/** The archive's subtitle files: one is extracted, after asking which when there are several. */
	private void extract(File download) {
		final Archive archive = new Archive(download.getPath());
		final List<ArchiveEntry> subtitles = new ArrayList<ArchiveEntry>();
		for (ArchiveEntry entry : archive.listFilesInside())
			if (!entry.isDirectory() && isSubtitle(entry.getName()))
				subtitles.add(entry);

		// With no subtitle entry the archive is closed here; in the other branches write closes it
		// after extracting.
		if (subtitles.isEmpty()) {
			archive.close();
			Toast.makeText(mContext, R.string.find_subtitle_extract_error, Toast.LENGTH_LONG).show();
		} else if (subtitles.size() == 1) {
			extract(archive, subtitles.get(0));
		} else {
			String[] names = new String[subtitles.size()];
			for (int i = 0; i < names.length; i++)
				names[i] = FilenameUtils.getName(subtitles.get(i).getName());
			new AlertDialog.Builder(getActivity()).setTitle(R.string.find_subtitle_extract_multiple_files)
					.setItems(names, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							extract(archive, subtitles.get(which));
						}
					}).setNegativeButton(R.string.button_cancel, null).show();
		}
	}

	/** Beside the video, under its name: asks before replacing a file that is there. */
	private void extract(final Archive archive, final ArchiveEntry entry) {
		// Video /sdcard/Movies/film.mkv and entry subs/Film.EN.srt give /sdcard/Movies/film.srt:
		// only the entry's extension is kept.
		final File target = new File(new File(mPath).getParentFile(),
				FilenameUtils.getBaseName(mPath) + "." + FilenameUtils.getExtension(entry.getName()));
		if (!target.exists()) {
			write(archive, entry, target);
			return;
		}
		new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_warning)
				.setMessage(R.string.find_subtitle_extract_already_exists)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						write(archive, entry, target);
					}
				}).setNegativeButton(R.string.button_no, null).show();
	}

	private void write(Archive archive, ArchiveEntry entry, File target) {
		boolean extracted = archive.extractFile(entry, target.getPath());
		archive.close();
		Toast.makeText(mContext, extracted ? R.string.find_subtitle_extract_success : R.string.find_subtitle_extract_error,
				Toast.LENGTH_LONG).show();
		// The downloaded archive is deleted after closing, whether extraction succeeded or not.
		new File(archive.getPath()).delete();
	}

	private static boolean isSubtitle(String name) {
		for (String extension : SubtitleDetector.SUB_EXTENSIONS)
			if (name.toLowerCase(Locale.ENGLISH).endsWith(extension))
				return true;
		return false;
	}

	/** OpenSubtitles.org's REST search: path segments key-value. */
	private static ArrayList<Subtitle> searchOpenSubtitles(String query, String language)
			throws IOException, JSONException {
		String base = System.getProperty("mvideoplayer.opensubtitles.url", "https://rest.opensubtitles.org");
		// URLEncoder writes spaces as +, which in a path segment is not a space, so they become
		// %20: "The Matrix" gives the%20matrix.
		JSONArray found = new JSONArray(read(base + "/search/query-"
				+ URLEncoder.encode(query.toLowerCase(Locale.ENGLISH), "UTF-8").replace("+", "%20")
				+ "/sublanguageid-" + language));
		ArrayList<Subtitle> results = new ArrayList<Subtitle>();
		for (int i = 0; i < found.length(); i++) {
			JSONObject o = found.getJSONObject(i);
			// A result lacking any of these keys throws JSONException, which fails the whole
			// search.
			results.add(new Subtitle(o.getString("MovieReleaseName"), o.getString("LanguageName"),
					o.getString("ZipDownloadLink")));
		}
		return results;
	}

	private static ArrayList<Subtitle> searchSubtitlesNet(String query, String language)
			throws IOException, JSONException {
		String base = System.getProperty("mvideoplayer.subtitlesnet.url", "http://www.sub-titles.net");
		// In a query string + stands for a space, so the encoded query is used as it is.
		JSONArray found = new JSONArray(read(base + "/search?q=" + URLEncoder.encode(query, "UTF-8") + "&l=" + language));
		ArrayList<Subtitle> results = new ArrayList<Subtitle>();
		for (int i = 0; i < found.length(); i++) {
			JSONObject o = found.getJSONObject(i);
			results.add(new Subtitle(o.getString("name"), o.getString("language"), o.getString("link")));
		}
		return results;
	}

	private static String read(String url) throws IOException {
		// The whole body is read as UTF-8, and the stream is closed even when reading fails.
		InputStream in = new URL(url).openStream();
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}

	private static class Subtitle {
		String name;
		String language;
		String link;

		Subtitle(String name, String language, String link) {
			this.name = name;
			this.language = language;
			this.link = link;
		}
	}

	/** A failed search gives null. */
	private class SearchTask extends AsyncTask<String, Void, ArrayList<Subtitle>> {
		private int mTaskSite;
		private String mTaskLanguage;

		SearchTask(int site, String language) {
			mTaskSite = site;
			mTaskLanguage = language;
		}

		@Override
		protected ArrayList<Subtitle> doInBackground(String... query) {
			// Any exception, network or JSON, is printed and turned into null.
			try {
				return mTaskSite == SITE_OPENSUBTITLES ? searchOpenSubtitles(query[0], mTaskLanguage)
						: searchSubtitlesNet(query[0], mTaskLanguage);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Subtitle> results) {
			// Cleared first so showResults picks the no-results text rather than the loading one.
			mSearchTask = null;
			if (results == null) {
				Toast.makeText(mContext, R.string.find_subtitle_download_error, Toast.LENGTH_LONG).show();
				// A failed search shows an error toast, then an empty list.
				results = new ArrayList<Subtitle>();
			}
			mResults = results;
			showResults();
		}
	}

	/**
	 * Saves the archive in the cache folder under the name the site gives it (its extension tells
	 * a rar from a zip). A failed download gives null.
	 */
	private class DownloadTask extends AsyncTask<Subtitle, Void, File> {
		ProgressDialog mDialog;

		@Override
		protected File doInBackground(Subtitle... subtitle) {
			File file = null;
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(subtitle[0].link).openConnection();
				InputStream in = connection.getInputStream();
				String disposition = connection.getHeaderField("Content-Disposition");
				// With no header the empty string doesn't match, so the last segment of the
				// connection's URL path names the file.
				Matcher name = ATTACHMENT.matcher(disposition != null ? disposition : "");
				file = new File(mContext.getCacheDir(),
						name.find() ? name.group(1) : FilenameUtils.getName(connection.getURL().getPath()));
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[4096];
					int read;
					// Checked every 4 KB chunk: a cancel stops the copy, and the partial file is
					// handed to onCancelled, which deletes it.
					while ((read = in.read(buffer)) != -1 && !isCancelled())
						out.write(buffer, 0, read);
				} finally {
					out.close();
					in.close();
				}
				return file;
			} catch (IOException e) {
				e.printStackTrace();
				// A partly written file is removed when the download fails.
				if (file != null)
					file.delete();
				return null;
			}
		}

		@Override
		protected void onCancelled(File file) {
			// Runs instead of onPostExecute after a cancel, with doInBackground's result.
			mDialog.dismiss();
			if (file != null)
				file.delete();
			Toast.makeText(mContext, R.string.find_subtitle_download_aborted, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onPostExecute(File file) {
			mDialog.dismiss();
			if (file == null)
				Toast.makeText(mContext, R.string.find_subtitle_download_error, Toast.LENGTH_LONG).show();
			else
				extract(file);
		}
	}

	/**
	 * Reads mResults on each call, so after SearchTask replaces the list only the notify in
	 * showResults is needed.
	 */
	private class SubtitleAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		SubtitleAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return mResults.size();
		}

		@Override
		public Object getItem(int position) {
			return mResults.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.list_item_find_subtitle, parent, false);
			((TextView) convertView.findViewById(android.R.id.title)).setText(mResults.get(position).name);
			((TextView) convertView.findViewById(android.R.id.text1)).setText(mResults.get(position).language);
			return convertView;
		}
	}
}
