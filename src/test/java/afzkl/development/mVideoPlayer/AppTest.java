/*
 * Checks App's refresh-listener registry, its static font fields and pro flag, and that sort
 * settings survive a restart. setUp registers listeners owned by "a" and "b" that append their
 * owner and the flag to calls, so each test reads which listeners fired and with what flag. The
 * restart test writes every sort and the video filter, then builds a second App on the same base
 * context and reads them back. It shows that sorts are kept while the filter comes back as 0.
 */
package afzkl.development.mVideoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.ContextWrapper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private App app;
    /**
     * One entry per notified listener: its owner followed by the flag, so notifying b with false
     * records "bfalse".
     */
    private final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // Each anonymous listener captures its own owner, so two distinct entries are registered.
        for (final String owner : new String[] { "a", "b" }) {
            app.addRefreshListener(owner, new App.OnRefreshDataListener() {
                @Override
                public void onRefresh(boolean forceRefresh) {
                    calls.add(owner + forceRefresh);
                }
            });
        }
    }

    @Test
    public void startsWithItsFontsAsTheFreeVersion() {
        assertNotNull(App.MUSEOSANS_500);
        assertNotNull(App.MUSEOSANS_700);
        assertFalse(App.isProVersion());
    }

    @Test
    public void nullOwnersNotifyEveryListener() {
        // The cast passes a null array rather than an array holding one null; a null array is the
        // case that reaches every listener, here two.
        app.notifyRefreshListeners(true, (String[]) null);
        assertEquals(2, calls.size());
    }

    @Test
    public void namedOwnersOnlyAndUnknownOnesSkipped() {
        // Only b is notified; "unknown" matches no listener and is passed over without error.
        app.notifyRefreshListeners(false, "b", "unknown");
        assertEquals(List.of("bfalse"), calls);

        calls.clear();
        // No owners makes an empty array, unlike null, so nothing fires.
        app.notifyRefreshListeners(false);
        assertEquals(0, calls.size());

        // Once it is removed, naming b reaches no listener.
        app.removeRefreshListener("b");
        app.notifyRefreshListeners(true, "b");
        assertEquals(0, calls.size());
    }

    @Test
    public void sortSettingsAreReadBackAfterARestart() throws Exception {
        app.setSortMovies(5);
        app.setSortTvShow(1);
        app.setSortTvEpisodes(9);
        app.setSortFolders(11);
        app.setSortVideos(7);
        app.setSortFiles(4);
        app.setFilterVideos(2);

        App fresh = restart();
        assertEquals(5, fresh.getSortMovies());
        assertEquals(1, fresh.getSortTvShows());
        assertEquals(9, fresh.getSortTvEpisodes());
        assertEquals(11, fresh.getSortFolders());
        assertEquals(7, fresh.getSortVideos());
        assertEquals(4, fresh.getSortFiles());
        // Filters live in memory only.
        assertEquals(0, fresh.getFilterVideos());
    }

    /** A second App over the same data, as a new process would create it. */
    private App restart() throws Exception {
        App fresh = new App();
        // A bare new App has no base context, and attachBaseContext is protected in
        // ContextWrapper, so it is called by reflection; it hands over the running app's base
        // context so both read the same stored settings.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(fresh, app.getBaseContext());
        // onCreate runs only after attaching, as in a started process, so it can read the saved
        // values.
        fresh.onCreate();
        return fresh;
    }
}
