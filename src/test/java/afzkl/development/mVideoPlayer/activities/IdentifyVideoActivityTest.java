/*
 * Drives the identify screen end to end under Robolectric. Each test makes a video file through
 * InfoScreens, opens its info screen, starts the identify screen from that screen's menu and picks
 * a search result. It then checks both the library row and the labels of the info screen that is
 * still open. Singletons are reset and a SiteServer is started before every test and stopped after
 * it, so each test starts from a fresh library and its own server. One test instead points the
 * lookup address at a port where nothing answers.
 */
package afzkl.development.mVideoPlayer.activities;

import static afzkl.development.mVideoPlayer.activities.InfoScreens.column;
import static afzkl.development.mVideoPlayer.activities.InfoScreens.libraryVideo;
import static afzkl.development.mVideoPlayer.activities.InfoScreens.open;
import static afzkl.development.mVideoPlayer.activities.InfoScreens.start;
import static afzkl.development.mVideoPlayer.activities.InfoScreens.text;
import static afzkl.development.mVideoPlayer.activities.InfoScreens.video;
import static afzkl.development.mVideoPlayer.activities.InfoScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.fragments.VideoInfoFragment;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SiteServer;

/** Identifying a video from its info screen, against the stand-in sites. */
@RunWith(RobolectricTestRunner.class)
public class IdentifyVideoActivityTest {
    /**
     * Started in setUp and stopped in tearDown, so each test has its own server.
     */
    private SiteServer mServer;

    @Before
    public void setUp() throws IOException {
        // Runs before the server starts so that state held by singletons from an earlier test is
        // not carried into this one.
        TestSupport.resetSingletons();
        mServer = SiteServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Searches come back from worker threads, so reading the list at once could find it hidden or
     * short. This waits through InfoScreens.waitFor until the list is visible with exactly count
     * rows, and fails after the wait's rounds run out. For a named video here, 2 is one found
     * title plus the trailing 'as clip' row.
     */
    private static ListView results(IdentifyVideoActivity screen, int count) throws Exception {
        final ListView list = (ListView) screen.findViewById(R.id.listview);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() == count);
        return list;
    }

    /**
     * Clicks menu item 4 of the info screen, checks that the started intent targets
     * IdentifyVideoActivity, and builds the activity from that very intent, so it gets the extras
     * the info screen sent.
     */
    private static IdentifyVideoActivity identify(VideoInfoActivity info) {
        return start(info, 4, IdentifyVideoActivity.class);
    }

    @Test
    public void plainVideoBecomesAMovie() throws Exception {
        String path = video("The.Matrix.1999.720p.mp4");
        VideoInfoActivity info = open(path);
        // Before identification the info screen shows what the file itself gives, here its
        // container type.
        assertEquals("MP4", text(info, R.id.video_info_type));
        IdentifyVideoActivity screen = identify(info);
        // The file's name finds the one title of that name; "as clip" comes last.
        results(screen, 2).performItemClick(null, 0, 0);
        // The pick leads to a lookup off the main thread, so the test waits for the screen to
        // finish; the toast then shows it ended in success rather than failure.
        waitFor(screen::isFinishing);
        assertEquals(screen.getString(R.string.identify_video_success), ShadowToast.getTextOfLatestToast());

        // The tests below expect video_type 0 for a movie, 1 for an episode and 2 for a clip.
        assertEquals("0", column(path, "video_type"));
        assertEquals("The Matrix", column(path, "title"));
        assertEquals("tt0133093", column(path, "imdb_id"));
        // The info screen that started the identify screen is updated in place, without being
        // reopened, down to the poster image held by its fragment.
        assertEquals("The Matrix", info.getActionBar().getTitle());
        assertEquals("1999", text(info, R.id.video_info_year));
        assertEquals("Genres", text(info, R.id.video_info_genre1));
        assertEquals("Action, Sci-Fi", text(info, R.id.video_info_genre2));
        assertEquals("Lana Wachowski, Lilly Wachowski", text(info, R.id.video_info_director2));
        assertEquals("Rating: 8.7/10", text(info, R.id.video_info_rating));
        assertEquals("136 min", text(info, R.id.video_info_runtime));
        assertNotNull(((VideoInfoFragment) info.getFragmentManager().findFragmentByTag("fragment_video_info"))
                .getInfo().image);
    }

    @Test
    public void plainVideoBecomesAnEpisode() throws Exception {
        // A library row, so before identification its type is 2, as libraryVideo inserts it.
        String path = libraryVideo("Some.Show.S01E02.mp4");
        VideoInfoActivity info = open(path);
        IdentifyVideoActivity screen = identify(info);
        // For a file named with an S01E02 pattern, picking the show asks for season and episode
        // before anything is saved.
        results(screen, 2).performItemClick(null, 0, 0);

        // Season and episode are asked, starting from what the name tells.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker season = (NumberPicker) dialog.findViewById(R.id.numberpicker_1);
        NumberPicker episode = (NumberPicker) dialog.findViewById(R.id.numberpicker_2);
        assertEquals(1, season.getValue());
        assertEquals(2, episode.getValue());
        // Changing the episode from 2 to 3 before confirming shows that the saved row follows the
        // dialog, not the file name: tv_episode becomes 3 and that episode's own id is stored.
        episode.setValue(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(screen::isFinishing);

        assertEquals("1", column(path, "video_type"));
        assertEquals("Some Show", column(path, "title"));
        assertEquals("3", column(path, "tv_episode"));
        assertEquals("tt9900103", column(path, "imdb_episode_id"));
        assertEquals("Some Show", info.getActionBar().getTitle());
        // The episode's title and description fill the info labels, while the action bar keeps the
        // show's name.
        assertEquals("Third Time", text(info, R.id.video_info_title));
        assertEquals("Season 1, Episode 3", text(info, R.id.video_info_season_episode));
        assertEquals("The third secret.", text(info, R.id.video_info_description));
    }

    @Test
    public void movieBecomesAClip() throws Exception {
        // The video is first identified as a movie, so that choosing the clip row afterwards has a
        // movie id to clear.
        String path = video("The.Matrix.1999.720p.mp4");
        VideoInfoActivity info = open(path);
        IdentifyVideoActivity screen = identify(info);
        results(screen, 2).performItemClick(null, 0, 0);
        waitFor(screen::isFinishing);

        // Opens identify again from the same info screen; row 1 is the trailing 'as clip' entry.
        screen = identify(info);
        results(screen, 2).performItemClick(null, 1, 1);
        // The checks follow with no wait, so the clip choice is expected to take effect at once.
        // The title falls back to the file name without its extension, and imdb_id is cleared to
        // null.
        assertEquals("2", column(path, "video_type"));
        assertEquals("The.Matrix.1999.720p", column(path, "title"));
        assertNull(column(path, "imdb_id"));
        assertEquals("The.Matrix.1999.720p", info.getActionBar().getTitle());
    }

    @Test
    public void noResultLeavesOnlyTheClip() throws Exception {
        // A made-up query finds no title, so the list holds only the 'as clip' row and the empty
        // view is shown as well.
        IdentifyVideoActivity screen = identify(open(video("Home.mp4")));
        ((SearchView) screen.findViewById(R.id.search_view)).setQuery("xyzzy", true);
        results(screen, 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyview).getVisibility());
    }

    @Test
    public void siteThatFailsLeavesTheVideoAsItWas() throws Exception {
        String path = libraryVideo("The.Matrix.1999.720p.mp4");
        IdentifyVideoActivity screen = identify(open(path));
        ListView list = results(screen, 2);
        // The address is switched only after the results are listed, so the search has already
        // succeeded and only the lookup for the pick meets the closed port.
        System.setProperty("mvideoplayer.imdb.url", InfoScreens.closedSite());
        list.performItemClick(null, 0, 0);
        waitFor(() -> screen.getString(R.string.identify_video_fail).equals(ShadowToast.getTextOfLatestToast()));
        // On failure the screen stays open and the row keeps the type 2 it had before.
        assertFalse(screen.isFinishing());
        assertEquals("2", column(path, "video_type"));

        ((SearchView) screen.findViewById(R.id.search_view)).setQuery("matrix", true);
        results(screen, 1);
    }
}
