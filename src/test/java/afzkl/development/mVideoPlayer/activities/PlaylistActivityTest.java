/*
 * Drives the playlist screen through Robolectric against a seeded library. setUp fills the video
 * and playlist tables, builds the activity and waits until its action-bar navigation list is
 * populated; each test then picks a navigation entry with choose and acts on the list or the
 * options menu. Checks compare two views of the same data: rows reads the titles the list adapter
 * shows, while order reads Fav back from the database, so a test can tell whether a change reached
 * storage as well as the screen. Loading runs on the app's own threads, so every wait goes through
 * waitFor, which pumps the main looper until a condition holds.
 */
package afzkl.development.mVideoPlayer.activities;

import static afzkl.development.mVideoPlayer.database.VideoTableTest.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.dataObjects.Playlist;
import afzkl.development.mVideoPlayer.dataObjects.PlaylistItem;
import afzkl.development.mVideoPlayer.database.PlaylistTable;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** A tall screen: every row fits, so a drag never starts the list's auto-scroll. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class PlaylistActivityTest {

    /**
     * Shared with order(), which queries the Fav playlist straight from this table.
     */
    private PlaylistTable playlists;
    private ActivityController<PlaylistActivity> screen;
    private PlaylistActivity activity;

    @Before
    public void setUp() {
        // Resets the shared singletons before each test so the tables are not carried over between
        // tests.
        TestSupport.resetSingletons();
        VideoTable videos = VideoTable.getInstance(RuntimeEnvironment.getApplication());
        playlists = PlaylistTable.getInstance(RuntimeEnvironment.getApplication());
        // Four videos a to d; a, b and c go into Fav in that order and d alone into Other, giving
        // the name list [Fav, Other] the tests start from.
        for (String name : new String[] { "a", "b", "c", "d" })
            videos.insert(video("/v/" + name + ".mkv", 2, 60000, 1));
        for (String name : new String[] { "a", "b", "c" })
            playlists.insert("/v/" + name + ".mkv", "Fav");
        playlists.insert("/v/d.mkv", "Other");
        // Marks d as played so the last-played entry at navigation index 0 lists exactly d.
        videos.updateLastPlayedAndPlayCount("/v/d.mkv");
        screen = Robolectric.buildActivity(PlaylistActivity.class, new Intent()).setup();
        activity = screen.get();
        // The navigation entries are filled asynchronously; without this wait, choose could select
        // an index that does not exist yet.
        waitFor(() -> activity.getActionBar().getNavigationItemCount() > 0);
    }

    @Test
    public void choosingAPlaylistInTheActionBarListsItsItems() {
        assertEquals("[Fav, Other]", names());
        // Five entries: the user playlists sit at indexes 3 and 4, after three other entries,
        // which is why Fav is chosen with 3 and Other with 4 throughout.
        assertEquals(5, activity.getActionBar().getNavigationItemCount());
        choose(3);
        assertEquals("a,b,c", rows());
        choose(0); // last played
        assertEquals("d", rows());
    }

    @Test
    public void tappingAnItemPlaysThePlaylistFromThereAndPlayFromTheStart() {
        choose(3);
        // Clicking position 1 (b) starts the player on the whole playlist with index_start 1.
        list().performItemClick(null, 1, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Arrays.asList("/v/a.mkv", "/v/b.mkv", "/v/c.mkv"), play.getStringArrayListExtra("video_paths"));
        assertEquals(1, play.getIntExtra("index_start", -1));
        assertTrue(play.getBooleanExtra("is_playlist", false));

        // button1 starts the same playlist from the first item, so index_start becomes 0.
        activity.findViewById(android.R.id.button1).performClick();
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("index_start", -1));
    }

    @Test
    public void draggingAnItemReordersThePlaylist() {
        choose(3);
        // Moving row 0 (a) two places down gives b,c,a; waiting on order() checks that the new
        // order was stored before the list itself is compared.
        drag(0, 2);
        waitFor(() -> order().equals("b,c,a"));
        assertEquals("b,c,a", rows());
    }

    @Test
    public void removingSelectedItemsKeepsTheRestInOrderAndRemovingAllDeletesThePlaylist() {
        choose(3);
        // The opposite direction: row 2 (c) moved to the top gives c,a,b.
        drag(2, 0);
        waitFor(() -> order().equals("c,a,b"));
        list().setItemChecked(1, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The first child of the checked row's view must be drawn as selected, tested with the
        // same helper the browser tests use.
        assertTrue(BrowserLibrary.drawnSelected(((ViewGroup) list().getChildAt(1)).getChildAt(0)));
        // Position 1 holds a after the drag, so removing it must leave c,b both stored and shown.
        removeRows(1);
        waitFor(() -> order().equals("c,b") && rows().equals("c,b"));

        // Removing every remaining row deletes Fav itself, so the names shrink to [Other] and the
        // navigation list to four entries.
        removeRows(0, 1);
        waitFor(() -> names().equals("[Other]"));
        assertEquals(4, activity.getActionBar().getNavigationItemCount());
    }

    @Test
    public void renameRefusesATakenNameAndRenamesThePlaylist() {
        choose(3);
        // Menu item 2 opens the rename dialog, prefilled with the current name.
        AlertDialog dialog = menuDialog(2, "rename_dialog");
        EditText input = (EditText) dialog.findViewById(android.R.id.input);
        assertEquals("Fav", input.getText().toString());

        // Other is already taken, so the positive button is disabled and the warning message
        // shown; a free name hides the message again.
        input.setText("Other");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(android.R.id.message).getVisibility());

        input.setText("Trip");
        assertEquals(View.GONE, dialog.findViewById(android.R.id.message).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The renamed playlist keeps its place and stays shown.
        waitFor(() -> names().equals("[Trip, Other]"));
        assertEquals("a,b,c", rows());
    }

    @Test
    public void deleteRemovesThePlaylistAfterConfirming() {
        choose(4);
        menuDialog(1, "delete_dialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> names().equals("[Fav]"));
        assertEquals(4, activity.getActionBar().getNavigationItemCount());
    }

    @Test
    public void leavingWhileAPlaylistLoadsIsQuiet() throws InterruptedException {
        // Selecting Fav directly and destroying the activity at once leaves the load running; the
        // real sleep lets it finish and the idle delivers its result to the destroyed screen, so
        // the test passes only if nothing throws.
        activity.onNavigationItemSelected(3, 0);
        screen.pause().stop().destroy();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuOpensPreferencesAndUpCloses() {
        choose(3);
        // Menu item 3 starts the preferences screen; the home item then finishes the activity.
        shadowOf(activity).clickMenuItem(3);
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    private AlertDialog menuDialog(int menuId, String tag) {
        shadowOf(activity).clickMenuItem(menuId);
        // Idling lets the dialog fragment's transaction commit so findFragmentByTag can see it.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Checks the rows, which opens the selection mode, and presses its delete action. */
    private void removeRows(int... positions) {
        for (int position : positions)
            list().setItemChecked(position, true);
        // The list keeps its selection-mode ActionMode in a private field; id 1 in that mode's
        // menu is the delete action.
        ActionMode mode = ReflectionHelpers.getField(list(), "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(1, 0);
    }

    /** Drags the row by its handle, as a finger does, and lets the drop animation end. */
    private void drag(int from, int to) {
        ListView list = list();
        View handle = list.getChildAt(from).findViewById(R.id.item_drag_handle);
        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        // Aims at the centre of the drag handle, in screen coordinates.
        float x = at[0] + handle.getWidth() / 2f;
        float y = at[1] + handle.getHeight() / 2f;
        // Goes 10% past the exact row distance so the drop lands clearly inside the target row;
        // with 100 px rows, 0 to 2 gives 220 px sent as ten moves of 22 px, and 2 to 0 gives -220
        // px, moving up.
        float distance = (to - from) * list.getChildAt(0).getHeight() * 1.1f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++)
            touch(MotionEvent.ACTION_MOVE, x, y + distance * i / 10);
        touch(MotionEvent.ACTION_UP, x, y + distance);
    }

    private void touch(int action, float x, float y) {
        ListView list = list();
        int[] at = new int[2];
        list.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // The event must be in the list's own coordinates, so the list's screen origin is
        // subtracted from the screen position.
        event.offsetLocation(-at[0], -at[1]);
        list.dispatchTouchEvent(event);
        event.recycle();
        // Moves the fake clock 10 ms per step so the moves read as one continuous drag, and a full
        // second after release so the drop animation ends before the next check.
        ShadowSystemClock.advanceBy(Duration.ofMillis(action == MotionEvent.ACTION_UP ? 1000 : 10));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(int index) {
        activity.getActionBar().setSelectedNavigationItem(index);
        // Switching playlists hides the list while it loads; waiting for it to be visible with an
        // adapter makes rows() read the new playlist.
        waitFor(() -> list().getVisibility() == View.VISIBLE && list().getAdapter() != null);
    }

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private String names() {
        // Reads the activity's private navigation adapter for the playlist names it offers right
        // now.
        PlaylistActivity.PlaylistsAdapter adapter = ReflectionHelpers.getField(activity, "mAdapter");
        return Arrays.toString(adapter.getPlaylistNames());
    }

    private String rows() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list().getAdapter().getCount(); i++)
            titles.add(((PlaylistItem) list().getAdapter().getItem(i)).title);
        return String.join(",", titles);
    }

    private String order() {
        List<String> titles = new ArrayList<String>();
        // Always reads Fav, the playlist the drag and removal tests change.
        for (PlaylistItem item : playlists.queryUserPlaylist(new Playlist("Fav", 0, 0)))
            titles.add(item.title);
        return String.join(",", titles);
    }

    /** Runs posted work until the condition holds; the app's own threads and tasks run meanwhile. */
    public static void waitFor(Callable<Boolean> condition) {
        // The five-second limit uses real time, since the shadow clock moves only when a test
        // advances it.
        long end = System.currentTimeMillis() + 5000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                // The AssertionError thrown here is an Error, not an Exception, so it escapes the
                // catch and fails the test with "timed out".
                assertTrue("timed out", System.currentTimeMillis() < end);
                // The real sleep gives the app's background threads time to progress between
                // looper pumps.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition, or an interrupted sleep, become test failures.
            throw new AssertionError(e);
        }
    }
}
