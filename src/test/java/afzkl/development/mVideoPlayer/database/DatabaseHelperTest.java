/*
 * Exercises DatabaseHelper's upgrade path. Each test plants an older database file under the
 * helper's name with a chosen version number, then opens it through the singleton so the upgrade
 * runs. A version 2 file must keep its rows and gain the play_count and hidden_file columns plus
 * table_playlists. A version 1 file is expected to come back empty with the current schema.
 * Singletons are reset before and after each test, so every test gets a fresh helper bound to the
 * planted file.
 */
package afzkl.development.mVideoPlayer.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import afzkl.development.mVideoPlayer.TestSupport;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * The videos table as a version 2 database held it, without play_count or hidden_file, so the
     * upgrade has something to add.
     */
    private static final String VIDEOS_V2 = "CREATE TABLE table_videos ( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "date_added INTEGER, path TEXT NOT NULL, filename TEXT NOT NULL, title TEXT NOT NULL, "
            + "tv_season INTEGER, tv_episode INTEGER, folder TEXT NOT NULL, folder_name TEXT NOT NULL, "
            + "has_subtitle BOOLEAN, marked_watched BOOLEAN, resume_position INTEGER, file_size INTEGER, "
            + "subtitle_offset INTEGER, duration INTEGER, last_played INTEGER, is_playback_supported BOOLEAN, "
            + "video_type INTEGER, imdb_id TEXT, imdb_episode_id TEXT );";

    private Context context;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Closing before the reset means no open connection is left on a helper instance that the
        // next test can no longer reach.
        DatabaseHelper.getInstance(context).close();
        TestSupport.resetSingletons();
    }

    @Test
    public void versionTwoKeepsItsRowsAndGainsTheNewParts() {
        SQLiteDatabase old = oldDatabase(2);
        old.execSQL(VIDEOS_V2);
        old.execSQL("INSERT INTO table_videos (path, filename, title, folder, folder_name) VALUES ('/v/a.mkv', 'a.mkv', 'a', '/v', 'v')");
        // The planted connection is closed before the helper opens the same file, so the helper
        // reads the version set above.
        old.close();

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        assertTrue(columns(db, "table_videos").containsAll(List.of("play_count", "hidden_file")));
        assertTrue(tables(db).contains("table_playlists"));
        Cursor c = db.rawQuery("SELECT path, play_count, hidden_file FROM table_videos", null);
        assertTrue(c.moveToFirst());
        assertEquals("/v/a.mkv", c.getString(0));
        // Android cursors return 0 from getInt for NULL too, so these checks hold whether the new
        // columns default to 0 or to NULL.
        assertEquals(0, c.getInt(1));
        assertEquals(0, c.getInt(2));
        c.close();
    }

    @Test
    public void versionOneIsRebuiltEmpty() {
        SQLiteDatabase old = oldDatabase(1);
        old.execSQL(VIDEOS_V2);
        old.execSQL("INSERT INTO table_videos (path, filename, title, folder, folder_name) VALUES ('/v/a.mkv', 'a.mkv', 'a', '/v', 'v')");
        old.close();

        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM table_videos", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
        assertTrue(columns(db, "table_videos").contains("play_count"));
        // Only names starting with the table_ prefix are counted, which leaves out
        // android_metadata and sqlite_sequence. The underscore in the LIKE pattern matches any one
        // character.
        assertEquals(4, tables(db).size());
    }

    private SQLiteDatabase oldDatabase(int version) {
        // openOrCreateDatabase creates the file at the path the helper later opens. setVersion
        // writes SQLite's user_version, which the open helper compares with its own version.
        SQLiteDatabase db = context.openOrCreateDatabase(DatabaseHelper.DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.setVersion(version);
        return db;
    }

    private static List<String> tables(SQLiteDatabase db) {
        List<String> names = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name LIKE 'table_%' ORDER BY name", null);
        while (c.moveToNext()) names.add(c.getString(0));
        c.close();
        return names;
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (c.moveToNext()) names.add(c.getString(1));
        c.close();
        return names;
    }
}
