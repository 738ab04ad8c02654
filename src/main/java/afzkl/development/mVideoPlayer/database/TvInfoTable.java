/*
 * Stores one TV episode's IMDb details in table_tv_info through a singleton built lazily on the
 * application context. insert deletes any row with the same episode id and then adds the new one
 * inside one transaction. If anything throws before setTransactionSuccessful, endTransaction rolls
 * back and the old row stays.
 */
package afzkl.development.mVideoPlayer.database;

import afzkl.development.mVideoPlayer.imdb.IMDbEpisode;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * What IMDb tells of a TV episode (table_tv_info), one row per episode IMDb id.
 */
public class TvInfoTable {

	private static TvInfoTable mInstance;

	private final Context mContext;

	/**
	 * Synchronized so that two threads calling at once cannot each build an instance.
	 */
	public static synchronized TvInfoTable getInstance(Context context) {
		if (mInstance == null)
			mInstance = new TvInfoTable(context.getApplicationContext());
		return mInstance;
	}

	private TvInfoTable(Context context) {
		mContext = context;
	}

	/** Replaces the row of the same episode. */
	public void insert(IMDbEpisode episode) {
		ContentValues values = new ContentValues();
		values.put("imdb_show_id", episode.getShowImdbId());
		values.put("imdb_episode_id", episode.getEpisodeImdbId());
		values.put("season", episode.getSeason());
		values.put("episode", episode.getEpisode());
		values.put("rating", episode.getRating());
		values.put("episode_title", episode.getEpisodeTitle());
		values.put("original_air_date", episode.getOriginalAirDate());
		values.put("plot", episode.getPlot());
		// The database is fetched from DatabaseHelper on every insert rather than kept in a field.
		SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getWritableDatabase();
		db.beginTransaction();
		try {
			// Deleting first means repeated inserts of one episode leave only the latest row.
			db.delete("table_tv_info", "imdb_episode_id = ?", new String[] { episode.getEpisodeImdbId() });
			db.insert("table_tv_info", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
