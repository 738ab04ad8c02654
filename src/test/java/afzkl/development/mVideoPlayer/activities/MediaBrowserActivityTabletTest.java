/*
 * Runs the media browser at a landscape tablet size, where sections are action-bar tabs, list
 * panes sit side by side and an info pane follows the selected video. Each test starts a browser
 * over a library built by BrowserLibrary.fill. The helpers tap rows or switch tabs, then sleep and
 * idle the main looper so that queries run off the main thread can come back. Checks cover the
 * rows each pane shows, the video the info pane holds, sorting and filtering from the menu,
 * per-row popup actions in the browse tab, and the identify and find-subtitle overlays opened from
 * the info pane.
 */
package afzkl.development.mVideoPlayer.activities;

import static afzkl.development.mVideoPlayer.activities.BrowserLibrary.idle;
import static afzkl.development.mVideoPlayer.activities.BrowserLibrary.path;
import static afzkl.development.mVideoPlayer.activities.BrowserLibrary.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import afzkl.development.mVideoPlayer.dialog.DeleteDialog;
import afzkl.development.mVideoPlayer.dialog.GetProDialog;
import afzkl.development.mVideoPlayer.dialog.RenameDialog;
import afzkl.development.mVideoPlayer.fragments.VideoInfoFragment;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.List;

import standin.SiteServer;

/** The browser in its tablet form: action-bar tabs, two panes and the info pane beside them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-xhdpi")
public class MediaBrowserActivityTabletTest {

	/**
	 * Some tests replace it by starting the browser again after changing preferences.
	 */
	private MediaBrowserActivity activity;

	@Before
	public void setUp() throws Exception {
		BrowserLibrary.fill();
		activity = BrowserLibrary.start();
	}

	/**
	 * Several panes use the same list id, so the list is looked up inside the given pane
	 * container.
	 */
	private AbsListView pane(int id, int list) {
		return (AbsListView) activity.findViewById(id).findViewById(list);
	}

	/**
	 * Selecting a tab swaps fragments; the idle lets the swap run and settle waits for the query
	 * the new pane starts.
	 */
	private void tab(int position) throws InterruptedException {
		activity.getActionBar().selectTab(activity.getActionBar().getTabAt(position));
		idle(300);
		settle();
	}

	/** Lets the video grid's query, run off the main thread, come back. */
	private void settle() throws InterruptedException {
		// The sleep gives the worker thread time to finish first; idling the looper alone would
		// not wait for it.
		Thread.sleep(100);
		idle(600);
	}

	/**
	 * Reads the path the info pane fragment holds, finding the fragment by its tag.
	 */
	private String infoPath() {
		return ((VideoInfoFragment) activity.getFragmentManager().findFragmentByTag("fragment_video_info"))
				.getCurrentVideoPath();
	}

	private void tap(AbsListView list, int position) throws InterruptedException {
		// Passes the row's view rather than null, so handlers that use the tapped view see it.
		list.performItemClick(list.getChildAt(position), position, 0);
		settle();
	}

	@Test
	public void startShowsTheTabsAndTheFirstMovieInTheInfoPane() {
		ActionBar bar = activity.getActionBar();
		// Four tabs, with movies selected and the first movie, sorted by title, in the info pane.
		assertEquals(4, bar.getTabCount());
		assertEquals("Movies", bar.getSelectedTab().getText());
		assertEquals(List.of("Some Movie", "The Matrix"), rows(pane(R.id.fragment_content, R.id.gridview)));
		assertEquals(path("Movies/Some.Movie.2010.avi"), infoPath());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adview_container).getVisibility());
	}

	@Test
	public void startedOnTvShowsOrVideosTheInfoPaneShowsTheFirstRow() throws Exception {
		// The default tab preference is read when the browser starts, so it is started again after
		// each change. With "1" and then "2" the info pane shows the first row of that tab.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("media_browser_default_tab", "1").commit();
		activity = BrowserLibrary.start();
		settle();
		assertEquals(path("TV/Another.Show.S01E01.mp4"), infoPath());
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("media_browser_default_tab", "2").commit();
		activity = BrowserLibrary.start();
		settle();
		assertEquals(path("Holiday/beach.mp4"), infoPath());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-port-xhdpi")
	public void inPortraitWithShakeToResumeOnItAsksForLandscapeAndThenBuildsTheTabs() {
		// At portrait size with shake to resume on, the browser asks for sensor landscape. The
		// tabs are only checked after the qualifiers turn to landscape and the activity is
		// recreated.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("media_browser_shake_to_resume", true)
				.commit();
		ActivityController<MediaBrowserActivity> browser = Robolectric.buildActivity(MediaBrowserActivity.class).setup();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, browser.get().getRequestedOrientation());
		browser.pause();

		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
		browser.resume().recreate();
		idle(600);
		assertEquals(4, browser.get().getActionBar().getTabCount());
	}

	@Test
	public void theTvTabShowsAShowBesideItsEpisodesThatFillTheInfoPane() throws Exception {
		// The left pane lists shows and the right pane the episodes of the first show, headed by
		// the show's name and a season row.
		tab(1);
		AbsListView shows = pane(R.id.fragment_content_left, R.id.listview);
		assertEquals(List.of("Another Show", "Some Show"), rows(shows));
		AbsListView episodes = pane(R.id.fragment_content_right, R.id.listview);
		assertEquals(List.of("Another Show", "Season 1", "1. First"), rows(episodes));
		// Tapping Some Show refills the right pane. Row 3 there is '2. Second Thoughts', since the
		// show and season headers take rows 0 and 1.
		tap(shows, 1);
		assertEquals(List.of("Some Show", "Season 1", "1. Pilot", "2. Second Thoughts", "Season 2", "1. Return"),
				rows(episodes));
		tap(episodes, 3);
		assertEquals(path("TV/Some.Show.S01E02.mp4"), infoPath());

		// Sorting newest first puts season 2 ahead, so the first episode row, index 2 after the
		// two headers, becomes '1. Return'.
		activity.onOptionsItemSelected(new RoboMenuItem(MediaBrowserActivity.MENU_ACTION_SORT_NEWEST_FIRST));
		assertEquals("1. Return", rows(episodes).get(2));
	}

	@Test
	public void theVideosTabShowsAllVideosThenAFolderBesideTheFolderList() throws Exception {
		// The folder pane starts on 'Show all', so the grid holds every video until a folder is
		// picked.
		tab(2);
		AbsListView folders = pane(R.id.fragment_content_left, R.id.listview);
		AbsListView grid = pane(R.id.fragment_content_right, R.id.gridview);
		assertEquals(List.of("Show all", "Clips", "Holiday"), rows(folders));
		assertEquals(List.of("beach.mp4", "boat trip.mp4", "cat.mp4"), rows(grid));
		// The full grid's cursor is kept so the test can check that picking a folder closes it
		// when the grid is replaced.
		Cursor all = ((CursorAdapter) grid.getAdapter()).getCursor();
		// Row 2 is Holiday, after 'Show all' and 'Clips'.
		tap(folders, 2);
		assertEquals(List.of("beach.mp4", "boat trip.mp4"), rows(grid));
		assertTrue(all.isClosed());
		tap(grid, 1);
		assertEquals(path("Holiday/boat trip.mp4"), infoPath());
	}

	@Test
	public void theBrowseTabOffersRenameAndDeleteFromARowsButton() throws Exception {
		tab(3);
		ListView files = (ListView) pane(R.id.fragment_content, R.id.listview);
		tap(files, 2);
		tap(files, 3);
		// After the two taps the list shows '..', a row with no text, and the folder's two videos.
		assertEquals(java.util.Arrays.asList("..", null, "beach.mp4", "boat trip.mp4"), rows(files));
		pick(files.getChildAt(2).findViewById(android.R.id.button1), activity.getString(R.string.action_rename));
		assertTrue(ShadowDialog.getLatestDialog() instanceof RenameDialog);
		pick(files.getChildAt(3).findViewById(android.R.id.button1), activity.getString(R.string.action_delete));
		assertTrue(ShadowDialog.getLatestDialog() instanceof DeleteDialog);
		// Back goes up one folder rather than leaving; row 2 is then 'Clips'.
		activity.onBackPressed();
		assertEquals("Clips", rows(files).get(2));
	}

	/** Opens the popup menu of the button and picks the item with this title. */
	private void pick(View button, String title) {
		// Clicks the button, takes the popup menu it opened and calls the menu's click listener
		// for every item whose title matches. If no title matches, nothing is clicked and the
		// dialog check after it fails.
		button.performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < menu.getMenu().size(); i++) {
			if (menu.getMenu().getItem(i).getTitle().equals(title)) {
				org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
			}
		}
		idle(300);
	}

	@Test
	public void theMenusSortAndFilterTheTabShown() throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(MediaBrowserActivity.MENU_ACTION_SORT_TITLE_ZA));
		assertEquals(List.of("The Matrix", "Some Movie"), rows(pane(R.id.fragment_content, R.id.gridview)));
		// The movie is marked in the table directly, and the unwatched-only filter then leaves
		// only Some Movie.
		afzkl.development.mVideoPlayer.database.VideoTable.getInstance(activity).updateWatchedResumePosition(1, -1,
				path("Movies/The.Matrix.1999.mp4"));
		activity.onOptionsItemSelected(new RoboMenuItem(MediaBrowserActivity.MENU_ACTION_FILTER_UNWATCHED_ONLY));
		assertEquals(List.of("Some Movie"), rows(pane(R.id.fragment_content, R.id.gridview)));

		tab(2);
		// On the videos tab the sort reaches the grid in the right pane; settle waits for its
		// query.
		activity.onOptionsItemSelected(new RoboMenuItem(MediaBrowserActivity.MENU_ACTION_SORT_TITLE_ZA));
		settle();
		assertEquals(List.of("cat.mp4", "boat trip.mp4", "beach.mp4"), rows(pane(R.id.fragment_content_right, R.id.gridview)));
	}

	@Test
	public void identifyAndFindSubtitleOpenFromTheInfoPaneOverTheTabsUntilClosed() throws Exception {
		// The overlays search the sites at once; finding subtitles needs the pro version.
		SiteServer sites = SiteServer.start();
		// Identify opens as an overlay fragment that leaves tab mode and shows its own title. Its
		// close button removes it and brings the tabs back.
		pick(activity.findViewById(R.id.video_info_button_options), activity.getString(R.string.action_identify_video));
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, activity.getActionBar().getNavigationMode());
		assertEquals(activity.getString(R.string.identify_video_title), activity.getActionBar().getTitle());
		assertNotNull(activity.getFragmentManager().findFragmentByTag("identify_video"));
		activity.findViewById(R.id.identify_video_button_close).performClick();
		idle(300);
		assertEquals(null, activity.getFragmentManager().findFragmentByTag("identify_video"));
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, activity.getActionBar().getNavigationMode());

		pick(activity.findViewById(R.id.video_info_button_options), activity.getString(R.string.action_find_subtitle));
		assertNotNull(activity.getFragmentManager().findFragmentByTag("find_subtitle"));
		// Find subtitle adds its fragment and shows a GetProDialog over it.
		assertTrue(ShadowDialog.getLatestDialog() instanceof GetProDialog);
		// The first back removes the overlay and leaves the movie grid as it was; the second back
		// finishes the browser.
		activity.onBackPressed();
		idle(300);
		assertEquals(null, activity.getFragmentManager().findFragmentByTag("find_subtitle"));
		assertEquals(List.of("Some Movie", "The Matrix"), rows(pane(R.id.fragment_content, R.id.gridview)));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		sites.stop();
	}
}
