/*
 * Drives AddToPlaylistDialog through a bare activity's FragmentManager, with two playlists already
 * stored. It adds two paths either to an existing playlist or to a newly named one. Results are
 * polled with waitFor rather than checked at once, because the list fills and the writes land some
 * time after the click. Each test starts from a dialog with a create row followed by one row per
 * stored playlist.
 */
package afzkl.development.mVideoPlayer.fragments;

import static afzkl.development.mVideoPlayer.activities.PlaylistActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.dataObjects.Playlist;
import afzkl.development.mVideoPlayer.dataObjects.PlaylistItem;
import afzkl.development.mVideoPlayer.database.PlaylistTable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddToPlaylistDialogTest {

    private static final String[] PATHS = { "/v/c.mkv", "/v/d.mkv" };

    private PlaylistTable playlists;
    private Activity activity;
    private AlertDialog dialog;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        playlists = PlaylistTable.getInstance(RuntimeEnvironment.getApplication());
        playlists.insert("/v/a.mkv", "Fav");
        // Taking the name New playlist 1 makes the dialog's suggestion move on to New playlist 2.
        playlists.insert("/v/b.mkv", "New playlist 1");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = show(AddToPlaylistDialog.newInstance(PATHS), "add");
        // Row 0 creates a new playlist, then one row per playlist.
        waitFor(() -> list().getAdapter().getCount() == 3);
    }

    @Test
    public void choosingAPlaylistAppendsTheVideos() {
        // Position 1 is Fav, the first stored playlist after the create row.
        list().performItemClick(null, 1, 0);
        // The videos are appended after the playlist's existing item, in the order they were
        // passed.
        waitFor(() -> paths("Fav").equals("/v/a.mkv,/v/c.mkv,/v/d.mkv"));
    }

    @Test
    public void aNewPlaylistGetsAFreeNameRefusesATakenOneAndHoldsTheVideos() {
        list().performItemClick(null, 0, 0);
        AlertDialog create = dialog("new_playlist_dialog");
        EditText input = (EditText) create.findViewById(android.R.id.input);
        assertEquals("New playlist 2", input.getText().toString());

        input.setText("Fav");
        // A name already taken disables the positive button and shows the message view.
        assertFalse(create.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(View.VISIBLE, create.findViewById(android.R.id.message).getVisibility());

        input.setText("Trip");
        assertTrue(create.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> paths("Trip").equals("/v/c.mkv,/v/d.mkv"));
    }

    private AlertDialog show(DialogFragment fragment, String tag) {
        fragment.show(activity.getFragmentManager(), tag);
        return dialog(tag);
    }

    private AlertDialog dialog(String tag) {
        // Idling the main looper runs the pending fragment transaction, so the fragment and its
        // dialog exist before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private ListView list() {
        return dialog.getListView();
    }

    private String paths(String playlist) {
        List<String> paths = new ArrayList<String>();
        for (PlaylistItem item : playlists.queryUserPlaylist(new Playlist(playlist, 0, 0)))
            paths.add(item.path);
        return String.join(",", paths);
    }
}
