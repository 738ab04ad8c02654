/*
 * Runs the media browser at the default phone size, where a sliding menu picks the section, one
 * pane shows its list and a breadcrumb shows the path. BrowserLibrary.fill builds the library
 * before each test. Most tests then start the browser and tap through sections and rows, idling
 * the main looper after each step so loaders and fragment changes can land. Checks cover
 * navigation and back, the intents that open the info screen and other activities, multi-choice
 * actions reached through private fields of AbsListView, sorting and filtering, rescanning, shake
 * to resume, and the dialogs shown at start up.
 */
package afzkl.development.mVideoPlayer.activities;

import static afzkl.development.mVideoPlayer.activities.BrowserLibrary.idle;
import static afzkl.development.mVideoPlayer.activities.BrowserLibrary.path;
import static afzkl.development.mVideoPlayer.activities.BrowserLibrary.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.dialog.AboutDialog;
import afzkl.development.mVideoPlayer.dialog.DeleteDialog;
import afzkl.development.mVideoPlayer.dialog.NoFileSourcesDialog;
import afzkl.development.mVideoPlayer.dialog.RenameDialog;
import afzkl.development.mVideoPlayer.libraryscanner.ScannerService;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;

import java.lang.reflect.Field;
import java.util.List;

/** The browser in its phone form: the sliding menu, one content pane and the breadcrumb. */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserActivityTest {

	/**
	 * Set by each test; some tests start the browser more than once and replace it.
	 */
	private MediaBrowserActivity activity;

	@Before
	public void setUp() throws Exception {
		BrowserLibrary.fill();
	}

	private String breadcrumb() {
		return ((TextView) activity.findViewById(R.id.title_breadcrumb)).getText().toString();
	}

	/**
	 * The one content list, found inside the mobile pane container.
	 */
	private ListView content() {
		return (ListView) activity.findViewById(R.id.fragment_content_mobile).findViewById(R.id.listview);
	}

	/** Taps a row of the sliding menu's sections (0 movies .. 3 browse). */
	private void section(int position) {
		ListView menu = (ListView) activity.findViewById(R.id.list);
		menu.performItemClick(menu.getChildAt(position), position, 0);
		idle(300);
	}

	private void tap(AbsListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, 0);
		idle(300);
	}

	/**
	 * Calls onOptionsItemSelected directly with a RoboMenuItem, so only the id chooses the action
	 * and no menu has to be inflated.
	 */
	private void menu(int id) {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		idle(300);
	}

	/**
	 * Each call takes the next started intent from the shadow, so a second call sees the one
	 * after; it returns null once none is left.
	 */
	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startShowsTheDefaultSectionUnderItsBreadcrumbWithAnAd() {
		activity = BrowserLibrary.start();
		assertEquals("Movies", breadcrumb());
		assertEquals(List.of("Some Movie", "The Matrix"), rows(content()));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adview_container).getVisibility());
	}

	@Test
	public void theSlidingMenuOpensAndSwitchesSectionsThenCloses() {
		activity = BrowserLibrary.start();
		// The home item opens the sliding menu; picking a section closes it again.
		menu(android.R.id.home);
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		section(1);
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertEquals("TV Shows", breadcrumb());
		assertEquals(List.of("Another Show", "Some Show"), rows(content()));
		section(2);
		assertEquals(List.of("Clips", "Holiday"), rows(content()));
		section(3);
		assertEquals("Browse", breadcrumb());
		section(0);
		assertEquals(List.of("Some Movie", "The Matrix"), rows(content()));
	}

	@Test
	public void aShowListsItsEpisodesBySeasonAndBackReturnsToTheShows() {
		activity = BrowserLibrary.start();
		section(1);
		tap(content(), 1);
		// The breadcrumb joins its parts with two spaces, a right-pointing triangle and two
		// spaces.
		assertEquals("TV Shows  \u25ba  Some Show", breadcrumb());
		assertEquals(List.of("Some Show", "Season 1", "1. Pilot", "2. Second Thoughts", "Season 2", "1. Return"),
				rows(content()));
		// Row 3 counts the show and season headers, but video_paths lists only episodes. So Second
		// Thoughts is position 1 and S02E01 sits third, at index 2.
		tap(content(), 3);
		Intent info = started();
		assertEquals(VideoInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(1, info.getIntExtra("position", -1));
		assertEquals(path("TV/Some.Show.S02E01.mp4"), info.getStringArrayListExtra("video_paths").get(2));

		// The first back returns from the show to the show list, and only the second back finishes
		// the activity.
		activity.onBackPressed();
		idle(300);
		assertEquals("TV Shows", breadcrumb());
		assertEquals(List.of("Another Show", "Some Show"), rows(content()));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFolderListsItsVideosThatOpenTheirInfoAndBackReturnsToTheFolders() {
		activity = BrowserLibrary.start();
		section(2);
		// Row 1 is Holiday; the longer idle lets its videos load.
		tap(content(), 1);
		idle(600);
		assertEquals("Videos  \u25ba  Holiday", breadcrumb());
		assertEquals(List.of("beach.mp4", "boat trip.mp4"), rows(content()));
		// Tapping boat trip.mp4 sends every video of the folder as video_paths, not just the one
		// tapped.
		tap(content(), 1);
		Intent info = started();
		assertEquals(VideoInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(List.of(path("Holiday/beach.mp4"), path("Holiday/boat trip.mp4")),
				info.getStringArrayListExtra("video_paths"));
		assertEquals(4, info.getIntExtra("type", -1));

		activity.onBackPressed();
		idle(300);
		assertEquals("Videos", breadcrumb());
		assertEquals(List.of("Clips", "Holiday"), rows(content()));
	}

	/** Clicks the item of the list's selection mode that has this title, and lets its work end. */
	private void action(ListView list, int title) throws Exception {
		// Sleeps and idles after the click, since an action's database work may finish off the
		// main thread.
		click(list, title);
		Thread.sleep(100);
		idle(300);
	}

	private void click(ListView list, int title) throws Exception {
		// Reads the list's current action mode and its multi-choice callback through private
		// AbsListView fields. It calls onActionItemClicked with the visible item whose title
		// matches, and throws AssertionError when none does. A selection mode must already be
		// open; checking a row opens one in these tests.
		Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
		Field callback = AbsListView.class.getDeclaredField("mMultiChoiceModeCallback");
		mode.setAccessible(true);
		callback.setAccessible(true);
		ActionMode m = (ActionMode) mode.get(list);
		for (int i = 0; i < m.getMenu().size(); i++) {
			MenuItem item = m.getMenu().getItem(i);
			if (item.isVisible() && item.getTitle().equals(activity.getString(title))) {
				((ActionMode.Callback) callback.get(list)).onActionItemClicked(m, item);
				return;
			}
		}
		throw new AssertionError("no action " + activity.getString(title));
	}

	/**
	 * Reads an int column of the video's row; the row must exist for the read to work.
	 */
	private int column(String column, String path) {
		Cursor c = VideoTable.getInstance(activity).queryVideo(path);
		c.moveToFirst();
		int value = c.getInt(c.getColumnIndex(column));
		c.close();
		return value;
	}

	@Test
	public void selectedVideosAreMarkedClearedAddedToAPlaylistOrDeleted() throws Exception {
		String beach = path("Holiday/beach.mp4");
		// Gives beach.mp4 a resume position of 5000 first, so clearing it shows up as a change to
		// 0.
		VideoTable.getInstance(BrowserLibrary.context()).updateWatchedResumePosition(-1, 5000, beach);
		activity = BrowserLibrary.start();
		section(2);
		tap(content(), 1);
		idle(600);

		// Checking row 0 starts the selection mode, and the idle lets the rows redraw so only row
		// 0 is drawn as selected.
		content().setItemChecked(0, true);
		idle(0);
		assertTrue(BrowserLibrary.drawnSelected(content().getChildAt(0)));
		assertFalse(BrowserLibrary.drawnSelected(content().getChildAt(1)));
		action(content(), R.string.action_clear_resume_position);
		assertEquals(0, column("resume_position", beach));
		content().setItemChecked(0, true);
		action(content(), R.string.action_mark_watched);
		// Mark watched and then mark unwatched flip marked_watched on the same row from 1 back to
		// 0.
		assertEquals(1, column("marked_watched", beach));
		content().setItemChecked(0, true);
		action(content(), R.string.action_mark_unwatched);
		assertEquals(0, column("marked_watched", beach));

		content().setItemChecked(0, true);
		content().setItemChecked(1, true);
		// With both rows checked, add to playlist opens its dialog fragment; delete then shows a
		// DeleteDialog.
		action(content(), R.string.action_add_to_playlist);
		assertNotNull(activity.getFragmentManager().findFragmentByTag("add_to_playlist_dialog"));
		content().setItemChecked(1, true);
		action(content(), R.string.action_delete);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DeleteDialog);
	}

	@Test
	public void leavingAFolderWhileItsVideosLoadOrAreMarkedWatchedIsQuiet() throws Exception {
		// The first half destroys the browser right after tapping a folder, while its videos may
		// still be loading. The second half destroys it while mark watched may still be running.
		// Neither may throw, and the mark must still reach the table.
		ActivityController<MediaBrowserActivity> browser = Robolectric.buildActivity(MediaBrowserActivity.class).setup();
		activity = browser.get();
		idle(600);
		section(2);
		content().performItemClick(content().getChildAt(1), 1, 0);
		// Runs the folder fragment's transaction now, so its load begins before the browser is
		// destroyed.
		activity.getFragmentManager().executePendingTransactions();
		browser.pause().stop().destroy();
		Thread.sleep(200);
		idle(600);

		String beach = path("Holiday/beach.mp4");
		browser = Robolectric.buildActivity(MediaBrowserActivity.class).setup();
		activity = browser.get();
		idle(600);
		section(2);
		tap(content(), 1);
		idle(600);
		content().setItemChecked(0, true);
		// Uses click rather than action, so the browser is destroyed before the looper is idled
		// for the mark's result.
		click(content(), R.string.action_mark_watched);
		Thread.sleep(200);
		browser.pause().stop().destroy();
		idle(600);
		assertEquals(1, column("marked_watched", beach));
	}

	@Test
	public void aNewFilterOnTheShowsClosesTheCursorOfTheListItReplaces() {
		activity = BrowserLibrary.start();
		section(1);
		// The show list's cursor is kept to check that the filter closes it when the list is
		// replaced; both shows still appear afterwards.
		Cursor shows = ((CursorAdapter) content().getAdapter()).getCursor();
		menu(MediaBrowserActivity.MENU_ACTION_FILTER_UNWATCHED_ONLY);
		assertTrue(shows.isClosed());
		assertEquals(List.of("Another Show", "Some Show"), rows(content()));
	}

	@Test
	public void sortAndFilterFromTheMenuReachTheList() {
		// The movie is marked in the table before start, so the unwatched filter later leaves only
		// Some Movie.
		VideoTable.getInstance(BrowserLibrary.context()).updateWatchedResumePosition(1, -1,
				path("Movies/The.Matrix.1999.mp4"));
		activity = BrowserLibrary.start();
		// The spinner opens an alert dialog of sort orders. Item 1 sorts titles Z to A, and the
		// spinner's text then names that order.
		activity.findViewById(R.id.spinner).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(List.of("The Matrix", "Some Movie"), rows(content()));
		assertEquals(activity.getString(R.string.action_sort_title_za),
				((TextView) activity.findViewById(R.id.spinner)).getText().toString());

		ListView filters = (ListView) activity.findViewById(R.id.list2);
		// Row 1 of the filter list is the one that hides the marked movie.
		filters.performItemClick(filters.getChildAt(1), 1, 0);
		assertEquals(List.of("Some Movie"), rows(content()));
	}

	@Test
	public void rescanStartsTheScannerAndWarnsFirstWithoutNetwork() {
		activity = BrowserLibrary.start();
		menu(MediaBrowserActivity.MENU_ACTION_RESCAN);
		assertEquals(ScannerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent()
				.getClassName());

		// With no active network, the rescan first shows a warning and starts no service;
		// confirming it starts the scanner.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		menu(MediaBrowserActivity.MENU_ACTION_RESCAN);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(ScannerService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent()
				.getClassName());
	}

	@Test
	public void theFileBrowserEntersFoldersGoesUpOnBackAndOffersRenameAndDelete() {
		activity = BrowserLibrary.start();
		section(3);
		// Entering row 1 shows an 'Up to' row naming the parent of BrowserLibrary.root, then the
		// root's four folders; row 2 is then Holiday.
		tap(content(), 1);
		assertEquals(List.of("Up to " + BrowserLibrary.root.getParentFile().getName(), "Clips", "Holiday", "Movies", "TV"),
				rows(content()));
		tap(content(), 2);
		assertEquals(List.of("Up to videos", "beach.mp4", "boat trip.mp4"), rows(content()));

		// In the context menu of a video row, item 0 opens the rename dialog and item 1 the delete
		// dialog.
		content().showContextMenuForChild(content().getChildAt(1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof RenameDialog);
		content().showContextMenuForChild(content().getChildAt(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DeleteDialog);

		// Back goes up one folder, so row 1 is 'Clips' again and the activity stays open.
		activity.onBackPressed();
		assertEquals("Clips", rows(content()).get(1));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void withTapsSkippingTheInfoScreenOnlyAVideosMenuOffersItsInfo() {
		PreferenceManager.getDefaultSharedPreferences(BrowserLibrary.context()).edit()
				.putBoolean("media_browser_skip_info_screen", true).commit();
		activity = BrowserLibrary.start();
		section(3);
		tap(content(), 1);
		tap(content(), 2);
		// With the info screen skipped on tap, the 'Up to' row offers no context menu, while item
		// 0 of a video's menu opens its info screen. Row 2, the second video, gives position 1.
		assertFalse(content().showContextMenuForChild(content().getChildAt(0)));
		content().showContextMenuForChild(content().getChildAt(2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent info = started();
		assertEquals(VideoInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(1, info.getIntExtra("position", -1));
	}

	@Test
	public void theMenuOpensPlaylistsPreferencesWhatIsNewAndAbout() {
		activity = BrowserLibrary.start();
		menu(MediaBrowserActivity.MENU_ACTION_PLAYLISTS);
		assertEquals(PlaylistActivity.class.getName(), started().getComponent().getClassName());
		menu(MediaBrowserActivity.MENU_ACTION_PREFERENCES);
		assertEquals(PreferencesActivity.class.getName(), started().getComponent().getClassName());
		menu(MediaBrowserActivity.MENU_ACTION_WHAT_IS_NEW);
		assertNotNull(activity.getFragmentManager().findFragmentByTag("what_is_new"));
		menu(MediaBrowserActivity.MENU_ACTION_ABOUT);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
	}

	@Test
	public void aShakeResumesTheLastVideo() {
		// cat.mp4 becomes the last played video and shake to resume is turned on. The
		// accelerometer is added before start so the browser can find it.
		String cat = path("Clips/cat.mp4");
		VideoTable.getInstance(BrowserLibrary.context()).updateLastPlayedAndPlayCount(cat);
		PreferenceManager.getDefaultSharedPreferences(BrowserLibrary.context()).edit()
				.putBoolean("media_browser_shake_to_resume", true).commit();
		SensorManager sensors = (SensorManager) BrowserLibrary.context().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		activity = BrowserLibrary.start();

		// The test expects a reading of 40 on one axis to count as a shake, starting the player on
		// cat.mp4 with the resuming toast.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(new float[] { 40f, 0f, 0f }).build());
		assertEquals(List.of(cat), started().getStringArrayListExtra("video_paths"));
		assertEquals(activity.getString(R.string.last_played_resuming), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Polls up to 50 times, 20 ms apart and idling the looper each time, for the auto delete
	 * dialog fragment; it returns null if none appears.
	 */
	private Fragment autoDeleteAfterCheck() throws InterruptedException {
		for (int i = 0; i < 50 && activity.getFragmentManager().findFragmentByTag("auto_delete_dialog") == null; i++) {
			Thread.sleep(20);
			idle(600);
		}
		return activity.getFragmentManager().findFragmentByTag("auto_delete_dialog");
	}

	@Test
	public void startUpShowsWhatIsNewThenNoFileSourcesOrElseChecksForVideosGone() throws Exception {
		// With cleared preferences, what is new shows first, and the no-file-sources dialog
		// appears only after it is confirmed.
		PreferenceManager.getDefaultSharedPreferences(BrowserLibrary.context()).edit().clear().commit();
		activity = BrowserLibrary.start();
		DialogFragment whatIsNew = (DialogFragment) activity.getFragmentManager()
				.findFragmentByTag("what_is_new");
		assertFalse(ShadowDialog.getLatestDialog() instanceof NoFileSourcesDialog);
		((AlertDialog) whatIsNew.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(600);
		assertTrue(ShadowDialog.getLatestDialog() instanceof NoFileSourcesDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(FileSourcesActivity.class.getName(), started().getComponent().getClassName());

		// A second start skips what is new but shows no-file-sources again, since no sources are
		// set yet.
		activity = BrowserLibrary.start();
		assertEquals(null, activity.getFragmentManager().findFragmentByTag("what_is_new"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog() instanceof NoFileSourcesDialog);

		PreferenceManager.getDefaultSharedPreferences(BrowserLibrary.context()).edit()
				.putString("identification_file_sources_v2", BrowserLibrary.root.getPath()).commit();
		activity = BrowserLibrary.start();
		assertEquals(null, autoDeleteAfterCheck());
		// Deleting cat.mp4 from disk makes the next start offer to remove it; confirming removes
		// that row and keeps the others.
		new java.io.File(path("Clips/cat.mp4")).delete();
		activity = BrowserLibrary.start();
		((AlertDialog) ((DialogFragment) autoDeleteAfterCheck()).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		idle(0);
		assertFalse(VideoTable.getInstance(activity).exists(path("Clips/cat.mp4")));
		assertTrue(VideoTable.getInstance(activity).exists(path("Holiday/beach.mp4")));
	}
}
