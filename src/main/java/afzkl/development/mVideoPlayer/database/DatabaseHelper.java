/*
 * Creates and migrates the app's SQLite database of videos, movie and TV metadata and playlists
 * through the SQLiteOpenHelper lifecycle. getInstance hands out one shared helper.
 * SQLiteOpenHelper calls onCreate on first open and onUpgrade when the stored version is below
 * DATABASE_VERSION. dropTable and deleteDatabase reset the stored data, and escapeQuery prepares
 * text values for SQL that callers build themselves.
 */
package afzkl.development.mVideoPlayer.database;

import afzkl.development.mVideoPlayer.App;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper
{
    public static final String DATABASE_NAME = "mvp_database.db";

    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs. onUpgrade
     * must then reach the new value, or it wipes every table.
     */
    public static final int DATABASE_VERSION = 5;
    
    private Context mContext;

	private static DatabaseHelper mInstance = null;

	/**
	 * Creates the helper on the first call only. Later calls ignore their context and return the
	 * same instance.
	 */
	public static DatabaseHelper getInstance(Context context)
	{
		if (mInstance == null)
			mInstance = new DatabaseHelper(context);
		return mInstance;
	}
    
    private DatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null,DATABASE_VERSION);
        this.mContext = context;
    }
    
    /**
     * Doubles each single quote so the value can sit inside a single-quoted SQL literal: it's
     * becomes it''s.
     */
    public static String escapeQuery(String query)
	{
		if (query == null)
			return null;
		query = query.replaceAll("'", "''");
		return query;
	}
    
    /**
     * Closes open connections first, then deletes the database file through the context. Returns
     * whether the file was removed.
     */
    public boolean deleteDatabase()
    {
    	close();
    	return mContext.deleteDatabase(DATABASE_NAME);
    }

    /**
     * After the drop, onCreate rebuilds the table empty if it is one of the four known tables.
     * Tables that still exist are skipped because every CREATE uses IF NOT EXISTS. tableName goes
     * into the SQL unquoted.
     */
    public boolean dropTable(String tableName)
    {
        try
        {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DROP TABLE IF EXISTS "+tableName);
            onCreate(db);
            this.close();
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    private static final String CREATE_TABLE_MOVIE_INFO =
            "CREATE TABLE IF NOT EXISTS table_movie_info ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "imdb_id TEXT NOT NULL, title TEXT NOT NULL, year TEXT, genre TEXT, " +
            "director TEXT, creator TEXT, rating REAL, votes INTEGER, " +
            "runtime INTEGER, tagline TEXT, plot TEXT );";

    private static final String CREATE_TABLE_TV_INFO =
            "CREATE TABLE IF NOT EXISTS table_tv_info ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "imdb_show_id TEXT NOT NULL, imdb_episode_id TEXT NOT NULL, season INTEGER, " +
            "episode INTEGER, rating REAL, episode_title TEXT, " +
            "original_air_date INTEGER, plot TEXT );";

    /**
     * Columns added by later versions (play_count, hidden_file) are already here, so fresh
     * installs never need onUpgrade.
     */
    private static final String CREATE_TABLE_VIDEO =
            "CREATE TABLE IF NOT EXISTS table_videos ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "date_added INTEGER, path TEXT NOT NULL, filename TEXT NOT NULL," +
            " title TEXT NOT NULL, tv_season INTEGER, tv_episode INTEGER," +
            " folder TEXT NOT NULL, folder_name TEXT NOT NULL, has_subtitle BOOLEAN," +
            " marked_watched BOOLEAN, resume_position INTEGER, file_size INTEGER," +
            " hidden_file INTEGER, subtitle_offset INTEGER, duration INTEGER, last_played INTEGER," +
            " play_count INTEGER DEFAULT 0, is_playback_supported BOOLEAN, video_type INTEGER," +
            " imdb_id TEXT, imdb_episode_id TEXT );";

    private static final String CREATE_TABLE_PLAYLISTS =
            "CREATE TABLE IF NOT EXISTS table_playlists ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "order_number INTEGER DEFAULT 0, playlist_name TEXT NOT NULL, path TEXT NOT NULL );";
    

    @Override
    public void onCreate(SQLiteDatabase database)
    {
        App.debug("Create Database");
        
        database.execSQL(CREATE_TABLE_MOVIE_INFO);
        database.execSQL(CREATE_TABLE_TV_INFO);
        database.execSQL(CREATE_TABLE_VIDEO);

        database.execSQL(CREATE_TABLE_PLAYLISTS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    	App.debug("Upgrade Database");
        App.debug("onUpgrade() from " + oldVersion + " to " + newVersion);
        // upgradeTo holds the version reached by the last step that succeeded. A step whose SQL
        // throws leaves it unchanged.
        int upgradeTo = oldVersion;

        // Each step falls through to the next one
        switch (upgradeTo)
        {
            // Version 0 starts at the same step as version 2. Version 1 has no case, so it goes
            // straight to default and ends up dropped and recreated below.
            case 0:
            case 2:
                String upgradeQuery = "ALTER TABLE table_videos ADD COLUMN play_count INTEGER DEFAULT 0;";
                try
                {
                    db.execSQL(upgradeQuery);
                    upgradeTo = 3;
                } catch (SQLException ex)
                {
                    ex.printStackTrace();
                }
            case 3:
                try
                {
                    db.execSQL(CREATE_TABLE_PLAYLISTS);
                    upgradeTo = 4;
                } catch (SQLException ex)
                {
                    ex.printStackTrace();
                }
            case 4:
            {
                try
                {
                    db.execSQL("ALTER TABLE table_videos ADD COLUMN hidden_file INTEGER DEFAULT 0;");
                    upgradeTo = 5;
                } catch (SQLException e)
                {
                    e.printStackTrace();
                }
            }
            default:
                break;
        }
        
        App.debug("After upgrade logic, at version " + upgradeTo);

        // Example, 3 to 5: the playlists table and the hidden_file column are added, upgradeTo
        // becomes 5, and existing rows are kept.
        if (upgradeTo == DATABASE_VERSION) {
            return;
        }

        // Any other result discards all stored data and rebuilds the current schema from scratch.
        Log.w("mVideoPlayer", "Destroying old data during upgrade");
        db.execSQL("DROP TABLE IF EXISTS table_videos");
        db.execSQL("DROP TABLE IF EXISTS table_movie_info");
        db.execSQL("DROP TABLE IF EXISTS table_tv_info");
        db.execSQL("DROP TABLE IF EXISTS table_playlists");

        onCreate(db);
    }
}
