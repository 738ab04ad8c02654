package afzkl.development.mVideoPlayer.database;

import afzkl.development.mVideoPlayer.imdb.IMDbTitle;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * What IMDb tells of a movie or a TV show (table_movie_info), one row per IMDb id.
 */
public class MovieInfoTable {

	private static MovieInfoTable mInstance;

	private final Context mContext;

	public static synchronized MovieInfoTable getInstance(Context context) {
		if (mInstance == null)
			mInstance = new MovieInfoTable(context.getApplicationContext());
		return mInstance;
	}

	private MovieInfoTable(Context context) {
		mContext = context;
	}

	/** Replaces the row of the same IMDb id: the scanner inserts a show once per episode. */
	public void insert(IMDbTitle title) {
		ContentValues values = new ContentValues();
		values.put("imdb_id", title.getImdbID());
		values.put("title", title.getTitle());
		values.put("year", title.getYear());
		values.put("genre", title.getGenre());
		values.put("director", title.getDirector());
		values.put("creator", title.getCreator());
		values.put("rating", title.getRating());
		values.put("votes", title.getVotes());
		values.put("runtime", title.getRuntime());
		values.put("tagline", title.getTagline());
		values.put("plot", title.getPlot());
		SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete("table_movie_info", "imdb_id = ?", new String[] { title.getImdbID() });
			db.insert("table_movie_info", null, values);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
