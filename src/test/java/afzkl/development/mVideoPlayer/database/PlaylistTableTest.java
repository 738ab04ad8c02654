/*
 * Checks how PlaylistTable joins playlist rows to the video library for user playlists, and how it
 * builds the three automatic playlists from play and insert times. Both tables come from the same
 * freshly reset singletons, so videos inserted through VideoTable are what the playlist queries
 * see.
 */
package afzkl.development.mVideoPlayer.database;

import static afzkl.development.mVideoPlayer.database.VideoTableTest.video;
import static org.junit.Assert.assertEquals;

import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.dataObjects.Playlist;
import afzkl.development.mVideoPlayer.dataObjects.PlaylistItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTableTest {

    private PlaylistTable playlists;
    private VideoTable videos;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        playlists = PlaylistTable.getInstance(RuntimeEnvironment.getApplication());
        videos = VideoTable.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void anItemWhoseVideoIsNotInTheLibraryShowsItsFileName() {
        videos.insert(video("/v/a.mkv", 0, 1000, 1));
        playlists.insert("/v/a.mkv", "Fav");
        // /v/d.mkv is never inserted into the videos table, so its item falls back to the file
        // name with its extension, and type 2.
        playlists.insert("/v/d.mkv", "Fav");
        List<PlaylistItem> items = playlists.queryUserPlaylist(new Playlist("Fav", 0, 2));
        assertEquals("a", items.get(0).title);
        assertEquals(0, items.get(0).videoType);
        assertEquals("d.mkv", items.get(1).title);
        assertEquals(2, items.get(1).videoType);
    }

    @Test
    public void automaticPlaylistsFollowPlaysAndAdditions() throws Exception {
        for (String name : new String[] { "a", "b", "c" }) {
            videos.insert(video("/v/" + name + ".mkv", 2, 1000, 1));
            // The short sleeps keep the timestamps of successive inserts and plays distinct, so
            // ordering by them is deterministic.
            Thread.sleep(5);
        }
        // a is played twice and then b once. That gives b the latest last_played and a the higher
        // play count: the recent list reads b,a and the most played list reads a,b.
        videos.updateLastPlayedAndPlayCount("/v/a.mkv");
        videos.updateLastPlayedAndPlayCount("/v/a.mkv");
        Thread.sleep(5);
        videos.updateLastPlayedAndPlayCount("/v/b.mkv");

        List<Playlist> all = playlists.queryAllPlaylists(true);
        assertEquals(1, all.get(0).getType());
        assertEquals(2, all.get(1).getType());
        assertEquals(3, all.get(2).getType());
        assertEquals("b,a", paths(playlists.queryAutomaticPlaylisl(all.get(0))));
        assertEquals("a,b", paths(playlists.queryAutomaticPlaylisl(all.get(1))));
        assertEquals(2, playlists.queryAutomaticPlaylisl(all.get(1)).get(0).playCount);
        // The third list holds every video, newest added first, so c, inserted last, leads.
        assertEquals("c,b,a", paths(playlists.queryAutomaticPlaylisl(all.get(2))));
    }

    private static String paths(List<PlaylistItem> items) {
        List<String> names = new ArrayList<String>();
        for (PlaylistItem item : items)
            names.add(item.path.substring(3, 4));
        return String.join(",", names);
    }
}
