/*
 * Exercises the actions behind rows of the preference screens. click opens PreferencesActivity on
 * one named sub-screen, finds the row holding the preference with the given key, clicks it through
 * the list and returns the latest dialog. Tests then answer that dialog with answer, or inspect
 * the started intent, the stored preference, a toast or files on disk. The tables filled before a
 * click are read back afterwards through VideoTable and PlaylistTable to see what an action
 * removed.
 */
package afzkl.development.mVideoPlayer.activities;

import static afzkl.development.mVideoPlayer.activities.PlaylistActivityTest.waitFor;
import static afzkl.development.mVideoPlayer.database.VideoTableTest.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.database.PlaylistTable;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.dialog.AppPickerDialog;
import afzkl.development.mVideoPlayer.dialog.GetProDialog;
import afzkl.development.mVideoPlayer.utils.DataFolderUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Each action is clicked in its own screen, as the list of that screen passes the click on. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActionsTest {

    private Context context;
    /**
     * Replaced by each click, so a test inspects started activities on the screen it opened last.
     */
    private PreferencesActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void fileSourcesOpensTheFileSourcesScreen() {
        click("PrefsIdentificationFragment", "identification_file_sources_v2");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FileSourcesActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anotherPlayerStoresTheChosenApp() throws Exception {
        ComponentName player = new ComponentName("org.example.player", "org.example.player.PlayActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("video/*");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(player, filter);
        // The choice is offered once another player is to be used.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("media_browser_use_other_player", true)
                .commit();

        // The dialog opened is the app picker; clicking the fake app's row stores its package name
        // and closes the picker.
        click("PrefsBrowserFragment", "media_browser_other_player");
        AppPickerDialog picker = (AppPickerDialog) ShadowDialog.getLatestDialog();
        ListView apps = (ListView) picker.findViewById(android.R.id.list);
        // The app's own player is offered too.
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            // Rows are matched by package name because the list also holds the app's own player.
            if (((ResolveInfo) apps.getAdapter().getItem(i)).activityInfo.packageName.equals("org.example.player"))
                apps.performItemClick(null, i, 0);
        }
        assertEquals("org.example.player",
                PreferenceManager.getDefaultSharedPreferences(context).getString("media_browser_other_player", null));
        assertFalse(picker.isShowing());
    }

    @Test
    public void tabsFontFolderAndRestoreAskForTheProVersion() {
        Dialog tabs = click("PrefsBrowserFragment", "media_browser_visible_tabs_v2");
        assertTrue(tabs instanceof GetProDialog);
        // Exactly one dialog, the Get Pro one, is showing at this point.
        assertEquals(1, showing());
        assertPro(tabs, "Showing and hiding tabs");
        // The other two locked actions, on other screens, must open the same kind of dialog naming
        // their own function.
        assertPro(click("PrefsPlayerFragment", "video_player_font_folder"), "Choosing a font folder");
        assertPro(click("PrefsAdvancedFragment", "advanced_restore_library"), "Restoring the library");
    }

    @Test
    public void backupSavesTheLibraryThenWipeVideoDataEmptiesIt() {
        VideoTable videos = VideoTable.getInstance(context);
        videos.insert(video("/v/a.mkv", 2, 60000, 1));
        videos.insert(video("/v/b.mkv", 2, 60000, 1));
        PlaylistTable.getInstance(context).insert("/v/a.mkv", "Fav");

        click("PrefsAdvancedFragment", "advanced_backup_library");
        // The backup reports by toast once done, so the test waits for one to appear.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String saved = ShadowToast.getTextOfLatestToast();
        assertTrue(saved, saved.startsWith("Library saved to: "));
        // The text after the fixed prefix is the archive's path, which must exist as a file.
        File zip = new File(saved.substring("Library saved to: ".length()));
        assertTrue(zip.isFile());

        // No keeps the data; Yes drops the videos but not the playlists.
        answer(click("PrefsAdvancedFragment", "advanced_wipe_video_data"), DialogInterface.BUTTON_NEGATIVE);
        // Declining the wipe confirmation keeps both videos.
        assertEquals(2, videos.queryVideoPaths(null).length);
        answer(click("PrefsAdvancedFragment", "advanced_wipe_video_data"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, videos.queryVideoPaths(null).length);
        // The wipe removes videos only; the Fav playlist survives.
        assertEquals(1, PlaylistTable.getInstance(context).queryAllPlaylists(false).size());
    }

    @Test
    public void clearDatabaseEmptiesTheLibraryAndThePlaylists() {
        VideoTable.getInstance(context).insert(video("/v/a.mkv", 2, 60000, 1));
        PlaylistTable.getInstance(context).insert("/v/a.mkv", "Fav");
        // Unlike the wipe, clearing the database also removes the playlists.
        answer(click("PrefsAdvancedFragment", "advanced_clear_database"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, VideoTable.getInstance(context).queryVideoPaths(null).length);
        assertEquals(0, PlaylistTable.getInstance(context).queryAllPlaylists(false).size());
    }

    @Test
    public void clearThumbnailCacheDeletesTheThumbnails() throws Exception {
        File thumbs = DataFolderUtils.getExternalFilesDirectory(context, DataFolderUtils.TYPE_THUMBNAILS);
        // A file is put in the thumbnails folder so the clear has something to delete.
        assertTrue(new File(thumbs, "a.jpg").createNewFile());
        answer(click("PrefsAdvancedFragment", "advanced_clear_thumb_cache"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, thumbs.list().length);
    }

    /** Opens the screen, clicks the preference's row and returns the dialog that opened, if any. */
    private Dialog click(String screen, String key) {
        // EXTRA_SHOW_FRAGMENT names a nested fragment class, for example
        // PreferencesActivity$PrefsAdvancedFragment, so the activity opens straight on that
        // sub-screen.
        Intent intent = new Intent(context, PreferencesActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferencesActivity.class.getName() + "$" + screen);
        // A new activity is built on every call, so one test can click rows on several screens.
        activity = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        // The shown sub-screen is taken to be the first fragment in the manager.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
        Preference preference = fragment.findPreference(key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The row is found by identity with the Preference object and clicked with a freshly built
        // row view, as the list would pass a tap on.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference)
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the most recent dialog Robolectric has recorded.
        return ShadowDialog.getLatestDialog();
    }

    private static void answer(Dialog confirm, int button) {
        ((AlertDialog) confirm).getButton(button).performClick();
        // Idling runs the work the button posts, so the caller can assert its effect right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertPro(Dialog dialog, String function) {
        assertTrue(dialog instanceof GetProDialog);
        assertTrue(dialog.isShowing());
        // The Get Pro message must mention the locked function in these words.
        assertTrue(shadowOf((AlertDialog) dialog).getMessage().toString().contains(function));
    }

    private static int showing() {
        // Counts only dialogs still showing, not ones shown earlier and since dismissed.
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                count++;
        return count;
    }
}
