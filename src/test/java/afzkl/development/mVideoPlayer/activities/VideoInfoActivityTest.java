/*
 * Checks the video info screen opened on one library video, Home.mp4. setUp opens the screen. Each
 * test then drives it through menu item ids, buttons or dialogs and reads the result back from the
 * screen's views, the video's database row via column, files on disk, or the next started
 * activity. Menu actions all go through the click helper, which runs posted work before anything
 * is read. The nested MediaStore provider is registered only by showsTheProperties and answers the
 * properties dialog's query with a fixed row.
 */
package afzkl.development.mVideoPlayer.activities;

import static afzkl.development.mVideoPlayer.activities.InfoScreens.column;
import static afzkl.development.mVideoPlayer.activities.InfoScreens.context;
import static afzkl.development.mVideoPlayer.activities.InfoScreens.libraryVideo;
import static afzkl.development.mVideoPlayer.activities.InfoScreens.open;
import static afzkl.development.mVideoPlayer.activities.InfoScreens.text;
import static afzkl.development.mVideoPlayer.activities.InfoScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The jobs of a video's info screen, on a video of the library. */
@RunWith(RobolectricTestRunner.class)
public class VideoInfoActivityTest {
    /**
     * Path of the library video each test acts on; row lookups through column and file checks are
     * keyed by it.
     */
    private String mPath;
    private VideoInfoActivity mScreen;

    @Before
    public void setUp() throws Exception {
        // Called before the video is added and the screen is opened, so whatever it resets is
        // cleared before this test's data goes in.
        TestSupport.resetSingletons();
        mPath = libraryVideo("Home.mp4");
        mScreen = open(mPath);
    }

    /**
     * Clicks the menu item with the given id, then idles the main looper so work the click posted
     * runs before the caller reads the screen. Returns the activity the click started, or null
     * when it started none.
     */
    private Intent click(int item) {
        Shadows.shadowOf(mScreen).clickMenuItem(item);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return Shadows.shadowOf(mScreen).getNextStartedActivity();
    }

    @Test
    public void showsThePlainVideo() {
        assertEquals("Home", mScreen.getActionBar().getTitle());
        assertEquals("Home", text(mScreen, R.id.video_info_title));
        assertEquals("MP4", text(mScreen, R.id.video_info_type));
        assertEquals("20m", text(mScreen, R.id.video_info_runtime));
        assertEquals(mPath, text(mScreen, R.id.video_info_path));
    }

    @Test
    public void playsTheVideo() {
        mScreen.findViewById(R.id.video_info_button_play).performClick();
        Intent play = Shadows.shadowOf(mScreen).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(mPath, play.getStringArrayListExtra("video_paths").get(0));
    }

    @Test
    public void opensWithAnotherApp() {
        // Item 10 starts an intent that carries the real view intent in EXTRA_INTENT; that inner
        // intent must name the file URI and the MP4 MIME type.
        Intent view = click(10).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("file://" + mPath, view.getDataString());
        assertEquals("video/mp4", view.getType());
    }

    @Test
    public void marksWatchedAndUnwatched() {
        // Item 1 sets marked_watched to "1" in the row and updates the playback-state label; item
        // 2 sets it back to "0".
        click(1);
        assertEquals("1", column(mPath, "marked_watched"));
        assertEquals(mScreen.getString(R.string.info_sidepanel_playback_state_watched),
                text(mScreen, R.id.video_info_playback_state));
        click(2);
        assertEquals("0", column(mPath, "marked_watched"));
    }

    @Test
    public void clearsTheResumePosition() {
        // Writes a 65000 ms resume point, then reopens the screen, because the one from setUp was
        // opened before the row changed; 65000 ms is 65 s, which is shown as 1:05.
        VideoTable.getInstance(context()).updateWatchedResumePosition(-1, 65000, mPath);
        mScreen = open(mPath);
        assertEquals("Resumes at 1:05", text(mScreen, R.id.video_info_playback_state));
        // Item 8 stores 0 as the resume position, and the label switches to the from-the-beginning
        // text.
        click(8);
        assertEquals("0", column(mPath, "resume_position"));
        assertEquals(mScreen.getString(R.string.info_sidepanel_playback_state_beginning),
                text(mScreen, R.id.video_info_playback_state));
    }

    @Test
    public void addsToAPlaylist() {
        click(3);
        // Item 3 shows its dialog as a fragment under this tag rather than starting an activity.
        assertNotNull(mScreen.getFragmentManager().findFragmentByTag("add_to_playlist_dialog"));
    }

    @Test
    public void renamesTheVideoWithItsSubtitleAndBookmarks() throws Exception {
        // Sibling .srt and .bookmarks files with the same base name must be renamed along with the
        // video.
        new File(mPath.replace(".mp4", ".srt")).createNewFile();
        new File(mPath.replace(".mp4", ".bookmarks")).createNewFile();
        click(6);
        // Item 6 opens an alert dialog whose edit text takes the new file name, extension
        // included.
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.dialog_rename_edittext)).setText("Holiday.mp4");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The assertions wait for the title to change because the rename completes after the
        // button click returns.
        waitFor(() -> "Holiday".equals(text(mScreen, R.id.video_info_title)));
        assertFalse(new File(mPath).exists());
        // The row is looked up under the new path, so a filename found there shows the database
        // row moved with the file.
        assertEquals("Holiday.mp4", column(mPath.replace("Home", "Holiday"), "filename"));
        assertTrue(new File(mPath.replace("Home.mp4", "Holiday.srt")).exists());
        assertTrue(new File(mPath.replace("Home.mp4", "Holiday.bookmarks")).exists());
    }

    @Test
    public void deletesTheVideo() throws Exception {
        click(7);
        // Item 7 asks for confirmation; after the positive button the screen finishes, and by then
        // the file and its row are gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(mScreen::isFinishing);
        assertFalse(new File(mPath).exists());
        // column gives null here because no row remains for the old path.
        assertNull(column(mPath, "path"));
    }

    /** The media provider, which knows the video's type. */
    public static class MediaStore extends ContentProvider {
        /**
         * Kept static so the test can check, after the dialog is done, that the cursor it was
         * given was closed.
         */
        static MatrixCursor answer;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Builds the cursor from whatever projection the caller asks for. addRow needs exactly
            // as many values as there are columns, so only a three-column projection gets this
            // row.
            answer = new MatrixCursor(projection);
            answer.addRow(new Object[] { 1, 1200000, "video/x-test" });
            return answer;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void showsTheProperties() {
        // Registers the provider under the "media" authority before item 9 opens the properties
        // dialog, whose type line must come from this provider's row.
        Robolectric.setupContentProvider(MediaStore.class, "media");
        click(9);
        assertEquals("Home.mp4", ((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_properties_textview_name)).getText().toString());
        assertEquals("video/x-test", ((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.dialog_properties_textview_type)).getText().toString());
        // The dialog must close the cursor it read.
        assertTrue(MediaStore.answer.isClosed());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void sidePaneOffersTheSameActions() {
        // Opens a fresh screen under the sw600dp qualifier, where the info lives in a fragment
        // tagged fragment_video_info that has its own options button.
        mScreen = open(mPath);
        View options = mScreen.getFragmentManager().findFragmentByTag("fragment_video_info").getView()
                .findViewById(R.id.video_info_button_options);
        options.performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Invokes the popup's listener with item id 1, the same id the menu uses for marking
        // watched, so the side pane must route it to the same action.
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
        assertEquals("1", column(mPath, "marked_watched"));
    }
}
