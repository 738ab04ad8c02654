/*
 * Starts the single-show and single-folder screens straight from their intent extras, against the
 * library BrowserLibrary.fill builds, and reads the rows shown in R.id.listview after each menu
 * action. Menu actions go directly to onOptionsItemSelected with a RoboMenuItem of the given id,
 * so no menu has to be inflated. start and list both sleep in real time and then idle before
 * reading, which gives the screens' background loads time to reach the list.
 */
package afzkl.development.mVideoPlayer.activities;

import static afzkl.development.mVideoPlayer.activities.BrowserLibrary.idle;
import static afzkl.development.mVideoPlayer.activities.BrowserLibrary.path;
import static afzkl.development.mVideoPlayer.activities.BrowserLibrary.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.dialog.AboutDialog;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.Activity;
import android.content.Intent;
import android.widget.AbsListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The one-show and one-folder screens, started from their own intents. */
@RunWith(RobolectricTestRunner.class)
public class ShowAndFolderActivitiesTest {

	@Before
	public void setUp() throws Exception {
		BrowserLibrary.fill();
	}

	private static <T extends Activity> T start(Class<T> type, String... extras) throws InterruptedException {
		Intent intent = new Intent(BrowserLibrary.context(), type);
		// Extras come as key, value pairs, so their count must be even.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		Thread.sleep(100);
		idle(600);
		return activity;
	}

	private static List<String> list(Activity activity) throws InterruptedException {
		Thread.sleep(100);
		idle(600);
		return rows((AbsListView) activity.findViewById(R.id.listview));
	}

	private static void menu(Activity activity, int id) {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
	}

	@Test
	public void aShowsScreenListsItsEpisodesSortsAndFiltersThem() throws Exception {
		// The show's rows begin with its title, then a header per season followed by that season's
		// episodes.
		TvShowActivity activity = start(TvShowActivity.class, "title", "Some Show", "imdb", BrowserLibrary.SHOW);
		assertEquals("Some Show", activity.getActionBar().getTitle());
		assertEquals(List.of("Some Show", "Season 1", "1. Pilot", "2. Second Thoughts", "Season 2", "1. Return"),
				list(activity));
		// Item 7 reverses the order of both the seasons and their episodes.
		menu(activity, 7);
		assertEquals(List.of("Some Show", "Season 2", "1. Return", "Season 1", "2. Second Thoughts", "1. Pilot"),
				list(activity));
		// After S02E01 is updated, item 11 drops it and, with no episode left, the Season 2 header
		// too.
		VideoTable.getInstance(activity).updateWatchedResumePosition(1, -1, path("TV/Some.Show.S02E01.mp4"));
		menu(activity, 11);
		assertEquals(List.of("Some Show", "Season 1", "2. Second Thoughts", "1. Pilot"), list(activity));

		// Items 16 and 17 open the about dialog and the playlist screen; home then finishes the
		// activity.
		menu(activity, 16);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
		menu(activity, 17);
		assertEquals(PlaylistActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent()
				.getClassName());
		menu(activity, android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFoldersScreenListsItsVideosSortsAndFiltersThem() throws Exception {
		// The folder extra is the path with a trailing slash; the name extra becomes the
		// action-bar title.
		VideosActivity activity = start(VideosActivity.class, "folder", path("Holiday") + "/", "name", "Holiday");
		assertEquals("Holiday", activity.getActionBar().getTitle());
		assertEquals(List.of("beach.mp4", "boat trip.mp4"), list(activity));
		// Item 2 reverses the two names.
		menu(activity, 2);
		assertEquals(List.of("boat trip.mp4", "beach.mp4"), list(activity));
		VideoTable.getInstance(activity).updateWatchedResumePosition(-1, 1000, path("Holiday/beach.mp4"));
		// After beach.mp4 gets a resume position, item 12 leaves only that video.
		menu(activity, 12);
		assertEquals(List.of("beach.mp4"), list(activity));

		// Item 14 starts the preferences screen.
		menu(activity, 14);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent()
				.getClassName());
		menu(activity, android.R.id.home);
		assertTrue(activity.isFinishing());
	}
}
