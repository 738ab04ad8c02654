/*
 * Exercises VideoTable's grouped queries and partial updates on a fresh database per test. The
 * static video helper builds a VideoObject the way the scanner fills it, and PlaylistTableTest
 * shares it. show and episode reproduce what an identified episode leaves in the videos and movie
 * info tables. The folder and TV show queries return one cursor row per group carrying totals.
 * update is expected to change only the fields set on the object passed, with playlist rows
 * following a renamed path.
 */
package afzkl.development.mVideoPlayer.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.dataObjects.Playlist;
import afzkl.development.mVideoPlayer.imdb.IMDbTitle;
import afzkl.development.mVideoPlayer.imdb.TestTitles;
import afzkl.development.mVideoPlayer.libraryscanner.VideoObject;

import android.content.Context;
import android.database.Cursor;

import org.apache.commons.io.FilenameUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTableTest {

    private Context context;
    private VideoTable table;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        table = VideoTable.getInstance(context);
    }

    /** A new video as the scanner fills it before VideoTable.insert. */
    public static VideoObject video(String path, int type, long duration, long size) {
        VideoObject v = new VideoObject();
        v.setPath(path);
        // The path is split by File and FilenameUtils: /sd/Movies/a.mkv gives filename a.mkv,
        // folder /sd/Movies/ with its trailing slash, folder name Movies and title a.
        v.setFilename(new File(path).getName());
        v.setFolderPath(FilenameUtils.getFullPath(path));
        v.setFolderName(new File(path).getParentFile().getName());
        v.setSize(size);
        v.setSubtitleExists(false);
        v.setPlaybackSupported(true);
        v.setDuration(duration);
        v.setTitle(FilenameUtils.getBaseName(path));
        v.setVideoType(type);
        return v;
    }

    @Test
    public void folderListHasOneRowPerFolderWithItsTotals() {
        table.insert(video("/sd/Movies/b.mkv", 2, 1000, 1));
        table.insert(video("/sd/Movies/a.mkv", 2, 2000, 1));
        table.insert(video("/sd/clips/c.mp4", 2, 500, 1));
        // The dot-prefixed folder and the type 0 video below are the two rows the first folder
        // query must leave out.
        table.insert(video("/sd/.private/d.mp4", 2, 500, 1));
        table.insert(video("/sd/films/m.mkv", 0, 9000, 1));
        table.updateLastPlayedAndPlayCount("/sd/Movies/a.mkv");

        // As FolderListFragment asks with the default settings (unidentified only, no hidden files).
        Cursor c = table.queryFolders(0, 10, true, false);
        // Folders sort by name ignoring case. A binary order would put Movies before clips, since
        // uppercase letters sort first.
        assertEquals(List.of("clips", "Movies"), column(c, "folder_name"));
        c.moveToPosition(1);
        assertTrue(c.getColumnIndexOrThrow("_id") >= 0);
        assertEquals("/sd/Movies/", c.getString(c.getColumnIndex("folder")));
        assertEquals(2, c.getInt(c.getColumnIndex("video_count")));
        // The folder's duration is the sum over its videos: 1000 for b.mkv plus 2000 for a.mkv
        // gives 3000.
        assertEquals(3000, c.getInt(c.getColumnIndex("duration")));
        // last_played is taken over the folder's videos, so the single play of a.mkv makes Movies
        // nonzero while clips, never played, stays 0.
        assertTrue(c.getLong(c.getColumnIndex("last_played")) > 0);
        // path holds one of the folder's video paths, not the folder itself.
        assertTrue(c.getString(c.getColumnIndex("path")).startsWith("/sd/Movies/"));
        c.moveToPosition(0);
        assertEquals(0, c.getLong(c.getColumnIndex("last_played")));

        // Hidden folders and identified videos when the settings ask for them.
        assertEquals(List.of(".private", "clips", "films", "Movies"),
                column(table.queryFolders(0, 2, false, true), "folder_name"));
    }

    @Test
    public void aWatchedVideoKeepsItsResumePointButIsNoLongerUnfinished() {
        table.insert(video("/v/c.mkv", 2, 100, 200));
        // Storing a resume point on an unwatched video puts it in the list that queryVideos
        // returns for these arguments.
        table.updateWatchedResumePosition(-1, 50, "/v/c.mkv");
        assertEquals("c", names(table.queryVideos("/v/", 2, 2, true, false)));
        // A resume position of -1 leaves the stored one untouched, as the final check reading 50
        // shows.
        table.updateWatchedResumePosition(1, -1, "/v/c.mkv");
        // Once marked watched, the video drops out of that list even though its resume position
        // remains.
        assertEquals("", names(table.queryVideos("/v/", 2, 2, true, false)));
        Cursor c = table.queryVideo("/v/c.mkv");
        c.moveToFirst();
        assertEquals(50, c.getInt(c.getColumnIndex("resume_position")));
    }

    @Test
    public void tvShowListHasOneRowPerShow() {
        IMDbTitle lost = show("tt1", "Lost", "2004", 8.3);
        IMDbTitle alias = show("tt2", "Alias", "2001", 7.6);
        episode("/tv/Lost.S01E01.mkv", lost);
        episode("/tv/Lost.S01E02.mkv", lost);
        episode("/tv/Alias.S01E01.mkv", alias);
        // A type 0 film with no show info must not appear among the TV shows.
        table.insert(video("/films/Heat.mkv", 0, 9000000, 1));

        Cursor c = table.queryTvShows(0, 0, false);
        // Shows sort by title, so Alias precedes Lost, and video_count counts each show's
        // episodes.
        assertEquals(List.of("Alias", "Lost"), column(c, "title"));
        c.moveToPosition(1);
        assertTrue(c.getColumnIndexOrThrow("_id") >= 0);
        assertEquals("tt1", c.getString(c.getColumnIndex("imdb_id")));
        assertEquals(2, c.getInt(c.getColumnIndex("video_count")));
        assertEquals("2004", c.getString(c.getColumnIndex("year")));
        assertEquals(8.3, c.getDouble(c.getColumnIndex("rating")), 0.001);
        assertTrue(c.getString(c.getColumnIndex("path")).startsWith("/tv/Lost"));

        // The scanner stores the show once per episode; the info table keeps one row.
        Cursor info = DatabaseHelper.getInstance(context).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM table_movie_info WHERE imdb_id = 'tt1'", null);
        info.moveToFirst();
        assertEquals(1, info.getInt(0));
    }

    @Test
    public void updateWritesOnlyTheFieldsThatWereSet() {
        VideoObject v = video("/tv/Lost.S01E02.mkv", 1, 5000, 1);
        v.setTitle("Lost");
        v.setTvSeason(1);
        v.setTvEpisode(2);
        v.setImdbInfo(show("tt1", "Lost", "2004", 8.3));
        table.insert(v);
        // The playlist row refers to the video by path, so the rename below must carry it over.
        PlaylistTable.getInstance(context).insert("/tv/Lost.S01E02.mkv", "Fav");

        // As RenameDialog renames a video.
        VideoObject renamed = new VideoObject();
        renamed.setPath("/tv/lost-1-2.mkv");
        renamed.setFilename("lost-1-2.mkv");
        // renamed sets only path and filename. Title, type, episode, duration and IMDb id are
        // expected to survive unchanged.
        table.update(renamed, "/tv/Lost.S01E02.mkv");

        // -1 from queryVideoType means no row has the old path any longer.
        assertEquals(-1, table.queryVideoType("/tv/Lost.S01E02.mkv"));
        Cursor c = table.queryVideo("/tv/lost-1-2.mkv");
        c.moveToFirst();
        assertEquals("lost-1-2.mkv", c.getString(c.getColumnIndex("filename")));
        assertEquals("Lost", c.getString(c.getColumnIndex("title")));
        assertEquals(1, c.getInt(c.getColumnIndex("video_type")));
        assertEquals(2, c.getInt(c.getColumnIndex("tv_episode")));
        assertEquals(5000, c.getLong(c.getColumnIndex("duration")));
        assertEquals("tt1", c.getString(c.getColumnIndex("imdb_id")));
        // The playlist follows the renamed video.
        assertEquals("/tv/lost-1-2.mkv",
                PlaylistTable.getInstance(context).queryUserPlaylist(new Playlist("Fav", 0, 1)).get(0).path);

        // Identified again as a plain video: the IMDb id no longer applies.
        VideoObject clip = new VideoObject();
        clip.setTitle("lost-1-2");
        clip.setVideoType(2);
        // Type 2 clears imdb_id. duration, never set on clip, keeps its 5000.
        table.update(clip, "/tv/lost-1-2.mkv");
        c = table.queryVideo("/tv/lost-1-2.mkv");
        c.moveToFirst();
        assertNull(c.getString(c.getColumnIndex("imdb_id")));
        assertEquals(5000, c.getLong(c.getColumnIndex("duration")));
        // With a null argument the single stored path comes back, so the two updates neither
        // duplicated nor lost the row.
        assertArrayEquals(new String[] { "/tv/lost-1-2.mkv" }, table.queryVideoPaths(null));
    }

    static IMDbTitle show(String id, String title, String year, double rating) {
        return TestTitles.title(id, title, year, rating);
    }

    /** As the scanner stores an identified episode. */
    private void episode(String path, IMDbTitle show) {
        // The video row takes the show's title and id, and each call inserts the show into the
        // movie info table again.
        VideoObject v = video(path, 1, 1000, 1);
        v.setTitle(show.getTitle());
        v.setImdbInfo(show);
        table.insert(v);
        MovieInfoTable.getInstance(context).insert(show);
    }

    static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<String>();
        // Rewinding to -1 reads the whole cursor whatever position earlier checks left it at, so
        // the same cursor can be read more than once.
        c.moveToPosition(-1);
        while (c.moveToNext())
            values.add(c.getString(c.getColumnIndexOrThrow(name)));
        return values;
    }

    private static String names(Cursor c) {
        List<String> names = new ArrayList<String>();
        for (String filename : column(c, "filename"))
            names.add(FilenameUtils.getBaseName(filename));
        return String.join(",", names);
    }
}
