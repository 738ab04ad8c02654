/*
 * Builds a library on external storage, with both the video files and their database rows, then
 * starts MediaBrowserActivity and reads what its lists show. fill must come first: it drops the
 * singletons and sets root. It then writes each file with as many zero bytes as its size and
 * inserts a video row; for movies and episodes it stores the IMDb title, and the episode, before
 * updating that row with them. It ends by storing root as the file source, and the remaining
 * helpers drive the main looper and turn a list into the first text of each row.
 */
package afzkl.development.mVideoPlayer.activities;

import static org.robolectric.Shadows.shadowOf;

import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.database.MovieInfoTable;
import afzkl.development.mVideoPlayer.database.TvInfoTable;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.database.VideoTableTest;
import afzkl.development.mVideoPlayer.imdb.IMDbEpisode;
import afzkl.development.mVideoPlayer.imdb.IMDbTitle;
import afzkl.development.mVideoPlayer.imdb.TestTitles;
import afzkl.development.mVideoPlayer.libraryscanner.VideoObject;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The library a scan of these files leaves (under external storage, the file sources): two movies,
 * three episodes of a show over two seasons and one of another, three plain videos in two folders. And reading the
 * browser's lists.
 */
final class BrowserLibrary {

	/**
	 * The show's IMDb id, used both as the title id and as the show id of its three episodes.
	 */
	static final String SHOW = "tt9900001";
	/**
	 * Set by fill; until then it is null and path returns the bare name.
	 */
	static File root;

	static void fill() throws IOException {
		// Dropped first so the tables opened below bind to this test's fresh data folder instead
		// of one kept from an earlier test.
		TestSupport.resetSingletons();
		root = new File(Environment.getExternalStorageDirectory(), "videos");
		// Arguments are duration then size; The Matrix has the longer duration (8160000 against
		// 5700000) but the smaller size (700 against 900), so sorting by each orders the two
		// differently.
		movie("Movies/The.Matrix.1999.mp4", TestTitles.title("tt0133093", "The Matrix", "1999", 8.7), 8160000, 700);
		movie("Movies/Some.Movie.2010.avi", TestTitles.title("tt9900002", "Some Movie", "2010", 6.1), 5700000, 900);
		IMDbTitle show = TestTitles.title(SHOW, "Some Show", "2005", 8.1);
		episode("TV/Some.Show.S01E01.mp4", show, TestTitles.episode(SHOW, "tt9900101", 1, 1, "Pilot"));
		episode("TV/Some.Show.S01E02.mp4", show, TestTitles.episode(SHOW, "tt9900102", 1, 2, "Second Thoughts"));
		episode("TV/Some.Show.S02E01.mp4", show, TestTitles.episode(SHOW, "tt9900201", 2, 1, "Return"));
		IMDbTitle other = TestTitles.title("tt9900003", "Another Show", "2001", 7.0);
		episode("TV/Another.Show.S01E01.mp4", other, TestTitles.episode("tt9900003", "tt9900301", 1, 1, "First"));
		// Type 2 marks a plain video; beach has the shorter duration (95000 against 310000) yet
		// the larger size (300 against 200).
		video("Holiday/beach.mp4", 2, 95000, 300);
		video("Holiday/boat trip.mp4", 2, 310000, 200);
		video("Clips/cat.mp4", 2, 42000, 100);
		// commit writes synchronously, so the activity started afterwards already sees root as its
		// file source.
		PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putString("identification_file_sources_v2", root.getPath()).putInt("what_is_new_shown_version", 1)
				.commit();
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static String path(String name) {
		return new File(root, name).getPath();
	}

	/**
	 * video inserts the row bare; update then rewrites it, keyed by its path, once it carries the
	 * title.
	 */
	private static void movie(String name, IMDbTitle title, long duration, long size) throws IOException {
		VideoObject v = video(name, 0, duration, size);
		v.setImdbInfo(title);
		MovieInfoTable.getInstance(context()).insert(title);
		VideoTable.getInstance(context()).update(v, v.getPath());
	}

	private static void episode(String name, IMDbTitle show, IMDbEpisode episode) throws IOException {
		// Episodes share one duration and size, so only their show, season and episode set them
		// apart.
		VideoObject v = video(name, 1, 2640000, 500);
		v.setImdbInfo(show);
		v.setImdbEpisodeInfo(episode);
		// Season and episode are copied onto the row from the episode data itself.
		v.setTvSeason(episode.getSeason());
		v.setTvEpisode(episode.getEpisode());
		MovieInfoTable.getInstance(context()).insert(show);
		TvInfoTable.getInstance(context()).insert(episode);
		VideoTable.getInstance(context()).update(v, v.getPath());
	}

	private static VideoObject video(String name, int type, long duration, long size) throws IOException {
		File file = new File(root, name);
		file.getParentFile().mkdirs();
		// The file's length equals the size stored for it, so the file browser reading the disk
		// and the library reading the table agree.
		Files.write(file.toPath(), new byte[(int) size]);
		VideoObject v = VideoTableTest.video(file.getPath(), type, duration, size);
		VideoTable.getInstance(context()).insert(v);
		return v;
	}

	/** Starts the browser and lets its start-up run. */
	static MediaBrowserActivity start() {
		// setup drives the activity through create, start and resume; idling 600 ms of main-looper
		// time then runs start-up work posted with a delay.
		MediaBrowserActivity activity = Robolectric.buildActivity(MediaBrowserActivity.class).setup().get();
		idle(600);
		return activity;
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms, running each task that falls due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The first text of each row of the list. */
	static List<String> rows(AbsListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build each row afresh, so every item is read,
			// including ones not laid out on screen.
			rows.add(firstText(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	/** Whether the row is drawn as selected: its background shows more than a see-through colour. */
	static boolean drawnSelected(View row) {
		// getCurrent resolves a state list to the drawable for the row's present state; a fully
		// transparent ColorDrawable counts as not selected.
		Drawable shown = row.getBackground() == null ? null : row.getBackground().getCurrent();
		return shown != null && !(shown instanceof ColorDrawable && ((ColorDrawable) shown).getAlpha() == 0);
	}

	static String firstText(View v) {
		// Empty TextViews are skipped so a blank label does not end the search; the walk is
		// depth-first in child order and yields null when no view has text.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			return ((TextView) v).getText().toString();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String text = firstText(((ViewGroup) v).getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
