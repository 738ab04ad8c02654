/*
 * Drives FileSourcesActivity in phone and tablet form over a preference that holds folder paths
 * joined by newlines. open stores that preference before building the activity so that its first
 * load reads it. After every change the tests compare both the stored string and the rows shown.
 * setUp gives the browsers two folders and one loose video to list. A folder added by either route
 * goes at the end, and removing one rewrites the preference with the rest.
 */
package afzkl.development.mVideoPlayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.mVideoPlayer.dialog.FileBrowserDialog;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The folders the library scan reads, kept on their own screen as a phone and as a tablet. */
@RunWith(RobolectricTestRunner.class)
public class FileSourcesActivityTest {

	/**
	 * Qualifiers for a 1280 by 800 dp landscape screen, which select the tablet layouts.
	 */
	private static final String TABLET = "w1280dp-h800dp-land";

	private String movies;
	private String shows;

	@Before
	public void setUp() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		movies = new File(storage, "Movies").getPath();
		shows = new File(storage, "Shows").getPath();
		new File(movies).mkdirs();
		new File(shows).mkdirs();
		new File(storage, "clip.mp4").createNewFile();
	}

	private static Activity open(String qualifiers, String stored) {
		// null leaves the configuration as it is, so loops over forms put the phone (null) before
		// TABLET; once set, the tablet qualifiers hold for the rest of the test.
		if (qualifiers != null)
			RuntimeEnvironment.setQualifiers(qualifiers);
		// commit writes before the activity is built, so onCreate already sees the folders.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("identification_file_sources_v2", stored).commit();
		Activity activity = Robolectric.buildActivity(FileSourcesActivity.class).setup().get();
		idle();
		return activity;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String stored() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("identification_file_sources_v2", null);
	}

	private static ListView folders(Activity activity) {
		return (ListView) activity.findViewById(R.id.fragment_file_sources).findViewById(R.id.listview);
	}

	/** The text view textId of each row shown. */
	private static List<String> rows(ListView list, int textId) {
		List<String> rows = new ArrayList<String>();
		// Only laid-out children are read, not the whole adapter; a row without textId gives null.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(textId);
			rows.add(text == null ? null : text.getText().toString());
		}
		return rows;
	}

	private static void tap(ListView list, int textId, String text) {
		// The text must be among the laid-out rows, since the click goes to that child view.
		int position = rows(list, textId).indexOf(text);
		list.performItemClick(list.getChildAt(position), position, 0);
		idle();
	}

	@Test
	public void openingShowsTheStoredFolders() {
		for (String form : new String[] { null, TABLET }) {
			ListView list = folders(open(form, movies + "\n" + shows));
			// Rows keep the stored order, with the folder's name as title and its full path as
			// text1.
			assertEquals(List.of("Movies", "Shows"), rows(list, android.R.id.title));
			assertEquals(List.of(movies, shows), rows(list, android.R.id.text1));
		}
	}

	@Test
	public void tabletAddsTheFolderTheBrowserShows() {
		Activity activity = open(TABLET, movies);
		// The tablet form has no Add item with id 0; adding happens from the browser pane instead.
		assertNull(shadowOf(activity).getOptionsMenu().findItem(0));
		ListView browser = (ListView) activity.findViewById(R.id.fragment_file_browser);
		// The browser only browses folders: a video's row offers no actions.
		int clip = rows(browser, android.R.id.title).indexOf("clip.mp4");
		// Pressing button1 on the clip.mp4 row opens no popup menu.
		browser.getChildAt(clip).findViewById(android.R.id.button1).performClick();
		assertNull(ShadowPopupMenu.getLatestPopupMenu());

		tap(browser, android.R.id.title, "Shows");
		// Shows was tapped in the browser first, so the add button appends it after Movies.
		activity.findViewById(R.id.button_add_folder).performClick();
		idle();
		assertEquals(movies + "\n" + shows, stored());
		assertEquals(List.of(movies, shows), rows(folders(activity), android.R.id.text1));
	}

	@Test
	public void phoneAddPicksAFolderInTheDialog() {
		Activity activity = open(null, shows);
		// On a phone, item 0 is Add, and clicking it opens a FileBrowserDialog to pick a folder.
		assertEquals("Add", shadowOf(activity).getOptionsMenu().findItem(0).getTitle());
		shadowOf(activity).clickMenuItem(0);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof FileBrowserDialog);
		tap((ListView) dialog.findViewById(android.R.id.list), android.R.id.text1, "Movies");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The picked folder goes after the one already stored.
		assertEquals(shows + "\n" + movies, stored());
		assertEquals(List.of(shows, movies), rows(folders(activity), android.R.id.text1));
	}

	@Test
	public void removingAFolderSavesTheRest() {
		// Phone: the row's delete button; tablet: a tap on the row.
		ListView list = folders(open(null, movies + "\n" + shows));
		// button1 of the first row deletes Movies.
		list.getChildAt(0).findViewById(android.R.id.button1).performClick();
		idle();
		assertEquals(shows, stored());
		assertEquals(List.of(shows), rows(list, android.R.id.text1));

		list = folders(open(TABLET, movies + "\n" + shows));
		// On the tablet, tapping the Shows row deletes it, leaving Movies.
		tap(list, android.R.id.title, "Shows");
		assertEquals(movies, stored());
		assertEquals(List.of(movies), rows(list, android.R.id.text1));
	}

	@Test
	public void upFinishes() {
		for (String form : new String[] { null, TABLET }) {
			// An empty stored string opens the screen with no folders; home is the Up action in
			// either form.
			Activity activity = open(form, "");
			shadowOf(activity).clickMenuItem(android.R.id.home);
			assertTrue(activity.isFinishing());
		}
	}
}
