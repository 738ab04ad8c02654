/*
 * Application subclass that holds process-wide state: two typefaces loaded from assets, a pro flag
 * derived from the package name, a debug-logging switch, and the sort and filter choices for each
 * list. onCreate fills the static fields and reads the sort values from the default shared
 * preferences, so getters return the field defaults until it has run. Sort setters update the
 * field and persist it at once, while filter setters change only the in-memory field, so filters
 * start at 0 on each process start. Screens register refresh callbacks under an owner id and are
 * asked to reload through notifyRefreshListeners.
 */
package afzkl.development.mVideoPlayer;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class App extends Application {

    /**
     * Static and assigned in onCreate, so it is null in any code that runs before the Application
     * is created.
     */
    public static Typeface MUSEOSANS_500;
    public static Typeface MUSEOSANS_700;

    /**
     * Read once in onCreate, so changing the preference later does not affect debug and warning
     * until the process restarts.
     */
    private static boolean printDebug = false;
    private static boolean isProVersion = false;

    private SharedPreferences mPreferences;

    // Fragment Sort and Filter preferences
    private int sortMovies = 0;
    private int sortTvShows = 0;
    /**
     * These defaults equal the fallbacks in loadPreferences, so the values are the same before it
     * runs and after it finds nothing stored.
     */
    private int sortTvEpisodes = 8;

    private int sortFolders = 10;
    private int sortVideos = 2;
    private int sortFiles = 0;

    private int filterMovies = 0;
    private int filterTvShows = 0;
    private int filterVideos = 0;

	public static interface OnRefreshDataListener {

		public void onRefresh(boolean forceRefresh);
	}

	/**
	 * Keyed by owner id, so registering a second listener under the same id replaces the first,
	 * and removal needs only the id.
	 */
	HashMap<String, OnRefreshDataListener> mRefreshListeners = new HashMap<String, OnRefreshDataListener>();

	public void addRefreshListener(String ownerId, OnRefreshDataListener listener) {
		mRefreshListeners.put(ownerId, listener);
	}

	public void removeRefreshListener(String ownerId) {
		mRefreshListeners.remove(ownerId);
	}

	/**
	 * Calling with no owners passes an empty array, not null, so nothing is notified; only an
	 * explicit null array reaches every listener. With owners "a" and "b" where only "a" is
	 * registered, a's listener runs and "b" is skipped.
	 */
	public void notifyRefreshListeners(boolean forceRefresh, String... owners) {
		if (owners == null) {
			final Iterator<OnRefreshDataListener> itr = mRefreshListeners.values().iterator();

			while (itr.hasNext()) {
				final OnRefreshDataListener listener = itr.next();
				listener.onRefresh(forceRefresh);
			}
		} else {
			OnRefreshDataListener listener = null;
			for (final String ownerId : owners) {
				listener = mRefreshListeners.get(ownerId);
                if (listener != null) listener.onRefresh(forceRefresh);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

        isProVersion = getPackageName().equals("afzkl.development.mVideoPlayer.pro");

		MUSEOSANS_500 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans 500.ttf");
		MUSEOSANS_700 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans 700.ttf");

        printDebug = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("advanced_print_debug", false);

        // Must be set before loadPreferences, which reads from it; every sort setter also relies
        // on it being non-null.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        loadPreferences();
	}

    private void loadPreferences() {
        sortMovies = mPreferences.getInt("sort_movies", 0);
        sortTvShows = mPreferences.getInt("sort_tv_shows", 0);
        sortTvEpisodes = mPreferences.getInt("sort_tv_episodes", 8);

        sortVideos = mPreferences.getInt("sort_videos", 2);
        sortFolders = mPreferences.getInt("sort_folders", 10);
        sortFiles = mPreferences.getInt("sort_files", 0);
    }

    public int getSortMovies() {
        return sortMovies;
    }

    /**
     * commit writes synchronously on the calling thread and its boolean result is ignored, so the
     * field keeps the new value even if the write fails.
     */
    public void setSortMovies(int sortMovies) {
        final SharedPreferences.Editor edit = mPreferences.edit();
        this.sortMovies = sortMovies;
        edit.putInt("sort_movies", sortMovies);
        edit.commit();
    }

    public int getSortTvShows() {
        return sortTvShows;
    }

    public void setSortTvShow(int sortTvShows) {
        final SharedPreferences.Editor edit = mPreferences.edit();
        this.sortTvShows = sortTvShows;
        edit.putInt("sort_tv_shows", sortTvShows);
        edit.commit();
    }

    public int getSortTvEpisodes() {
        return sortTvEpisodes;
    }

    public void setSortTvEpisodes(int sortTvEpisodes) {
        final SharedPreferences.Editor edit = mPreferences.edit();
        this.sortTvEpisodes = sortTvEpisodes;
        edit.putInt("sort_tv_episodes", sortTvEpisodes);
        edit.commit();
    }

    public int getSortFolders() {
        return sortFolders;
    }

    public void setSortFolders(int sortFolders) {
        final SharedPreferences.Editor edit = mPreferences.edit();
        this.sortFolders = sortFolders;
        edit.putInt("sort_folders", sortFolders);
        edit.commit();
    }

    public int getSortVideos() {
        return sortVideos;
    }

    public void setSortVideos(int sortVideos) {
        final SharedPreferences.Editor edit = mPreferences.edit();
        this.sortVideos = sortVideos;
        edit.putInt("sort_videos", sortVideos);
        edit.commit();
    }

    public int getSortFiles() {
        return sortFiles;
    }

    public void setSortFiles(int sortFiles) {
        final SharedPreferences.Editor edit = mPreferences.edit();
        this.sortFiles = sortFiles;
        edit.putInt("sort_files", sortFiles);
        edit.commit();
    }

    public int getFilterMovies() {
        return filterMovies;
    }

    /**
     * Not written to preferences, unlike the sort setters.
     */
    public void setFilterMovies(int filterMovies) {
        this.filterMovies = filterMovies;
    }

    public int getFilterTvShows() {
        return filterTvShows;
    }

    public void setFilterTvShows(int filterTvShows) {
        this.filterTvShows = filterTvShows;
    }

    public int getFilterVideos() {
        return filterVideos;
    }

    public void setFilterVideos(int filterVideos) {
        this.filterVideos = filterVideos;
    }

    public static boolean isProVersion() {
        return isProVersion;
    }

    /**
     * Both log under one fixed tag, and only when the flag read in onCreate is true.
     */
    public static final void debug(String message) {
        if (printDebug) Log.d("mVideoPlayerHD", message);
    }

    public static final void warning(String message) {
        if (printDebug) Log.w("mVideoPlayerHD", message);
    }
}
