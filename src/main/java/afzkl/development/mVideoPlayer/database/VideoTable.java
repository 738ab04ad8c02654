package afzkl.development.mVideoPlayer.database;

import afzkl.development.mVideoPlayer.libraryscanner.VideoObject;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The videos of the library (table_videos). Times are milliseconds since the epoch, durations and
 * positions milliseconds. The database is asked for on every call, because DatabaseHelper may
 * have been closed meanwhile (dropTable, close()).
 *
 * Sort codes: 0/1 and 2/3 title (the file name for videos) A-Z/Z-A, 4/5 size, 6/7 duration,
 * 10/11 folder name. Filter codes: 0 all, 1 unwatched, 2 unfinished (started, not watched).
 */
public class VideoTable {

	private static final String TABLE = "table_videos";

	private static VideoTable mInstance;

	private final Context mContext;

	public static synchronized VideoTable getInstance(Context context) {
		if (mInstance == null)
			mInstance = new VideoTable(context.getApplicationContext());
		return mInstance;
	}

	private VideoTable(Context context) {
		mContext = context;
	}

	private SQLiteDatabase db() {
		return DatabaseHelper.getInstance(mContext).getWritableDatabase();
	}

	/** Later calls reopen the database. */
	public void close() {
		DatabaseHelper.getInstance(mContext).close();
	}

	/**
	 * One row per folder: _id, folder, folder_name, video_count, duration (total), last_played
	 * and date_added (latest), path (one of its videos).
	 */
	public Cursor queryFolders(int filter, int sort, boolean unidentifiedOnly, boolean showHiddenFiles) {
		return db().rawQuery("SELECT MIN(_id) AS _id, folder, folder_name, COUNT(*) AS video_count,"
				+ " SUM(duration) AS duration, MAX(last_played) AS last_played, MAX(date_added) AS date_added, path"
				+ " FROM " + TABLE + where(null, filter, unidentifiedOnly, showHiddenFiles)
				+ " GROUP BY folder ORDER BY folder_name COLLATE NOCASE " + (sort == 11 ? "DESC" : "ASC"), null);
	}

	/** The videos of a folder (all folders when null). */
	public Cursor queryVideos(String folder, int sort, int filter, boolean unidentifiedOnly, boolean showHiddenFiles) {
		return db().rawQuery("SELECT _id, path, filename, title, marked_watched, resume_position, duration,"
				+ " date_added, file_size, last_played FROM " + TABLE
				+ where(folder, filter, unidentifiedOnly, showHiddenFiles) + " ORDER BY " + order(sort, "filename"),
				folder == null ? null : new String[] { folder });
	}

	/**
	 * One row per show (grouped by the show's IMDb id): _id, imdb_id, video_count (episodes),
	 * last_played, date_added, title, year and rating of the show, path (one of its episodes).
	 */
	public Cursor queryTvShows(int filter, int sort, boolean showHiddenFiles) {
		return db().rawQuery("SELECT MIN(v._id) AS _id, v.imdb_id AS imdb_id, COUNT(DISTINCT v._id) AS video_count,"
				+ " MAX(v.last_played) AS last_played, MAX(v.date_added) AS date_added,"
				+ " IFNULL(m.title, v.title) AS title, m.year AS year, m.rating AS rating, v.path AS path"
				+ " FROM " + TABLE + " v LEFT JOIN table_movie_info m ON m.imdb_id = v.imdb_id"
				+ where(null, filter, false, showHiddenFiles) + " AND video_type = 1"
				+ " GROUP BY v.imdb_id ORDER BY title COLLATE NOCASE " + (sort == 1 ? "DESC" : "ASC"), null);
	}

	/**
	 * One row per movie: _id, path, filename, imdb_id, marked_watched, resume_position, duration,
	 * date_added, file_size, last_played, and the movie's title (the video's own when it has no
	 * info), year and rating. Sort codes 0/1 title, 4/5 size, 6/7 duration.
	 */
	public Cursor queryMovies(int filter, int sort, boolean showHiddenFiles) {
		return db().rawQuery("SELECT v._id AS _id, v.path AS path, v.filename AS filename, v.imdb_id AS imdb_id,"
				+ " marked_watched, resume_position, duration, date_added, file_size, last_played,"
				+ " IFNULL(m.title, v.title) AS title, m.year AS year, m.rating AS rating"
				+ " FROM " + TABLE + " v LEFT JOIN table_movie_info m ON m.imdb_id = v.imdb_id"
				+ where(null, filter, false, showHiddenFiles) + " AND video_type = 0 ORDER BY " + order(sort, "title"), null);
	}

	/**
	 * The episodes of one show, by season and episode (sort 8 oldest first, 9 newest first): _id,
	 * path, filename, tv_season, tv_episode, marked_watched, resume_position, duration, last_played,
	 * date_added, episode_title (the video's title when the episode has no info), and the show's
	 * show_title, year, genre and rating.
	 */
	public Cursor queryTvEpisodes(String imdbId, int sort, int filter, boolean showHiddenFiles) {
		final String order = sort == 9 ? "DESC" : "ASC";
		return db().rawQuery("SELECT v._id AS _id, v.path AS path, v.filename AS filename, tv_season, tv_episode,"
				+ " marked_watched, resume_position, duration, last_played, date_added,"
				+ " IFNULL(t.episode_title, v.title) AS episode_title, m.title AS show_title, m.year AS year,"
				+ " m.genre AS genre, m.rating AS rating"
				+ " FROM " + TABLE + " v LEFT JOIN table_tv_info t ON t.imdb_episode_id = v.imdb_episode_id"
				+ " LEFT JOIN table_movie_info m ON m.imdb_id = v.imdb_id"
				+ where(null, filter, false, showHiddenFiles) + " AND video_type = 1 AND v.imdb_id = ?"
				+ " ORDER BY tv_season " + order + ", tv_episode " + order, new String[] { imdbId });
	}

	/** Sort codes 1/3 by the title column Z-A, 4/5 size, 6/7 duration, any other A-Z. */
	private static String order(int sort, String title) {
		switch (sort) {
			case 1:
			case 3:
				return title + " COLLATE NOCASE DESC";
			case 4:
				return "file_size ASC";
			case 5:
				return "file_size DESC";
			case 6:
				return "duration ASC";
			case 7:
				return "duration DESC";
			default:
				return title + " COLLATE NOCASE ASC";
		}
	}

	private static String where(String folder, int filter, boolean unidentifiedOnly, boolean showHiddenFiles) {
		StringBuilder where = new StringBuilder(" WHERE 1");
		if (folder != null)
			where.append(" AND folder = ?");
		if (unidentifiedOnly)
			where.append(" AND video_type = 2");
		if (!showHiddenFiles)
			where.append(" AND IFNULL(hidden_file, 0) = 0");
		if (filter == 1 || filter == 2)
			where.append(" AND IFNULL(marked_watched, 0) = 0");
		if (filter == 2)
			where.append(" AND resume_position > 0");
		return where.toString();
	}

	/** Every column of the video, or no row. */
	public Cursor queryVideo(String path) {
		return db().query(TABLE, null, "path = ?", new String[] { path }, null, null, null);
	}

	public Cursor queryLastPlayedVideo() {
		return db().query(TABLE, new String[] { "_id", "path", "resume_position" }, "last_played > 0", null, null,
				null, "last_played DESC", "1");
	}

	/** -1 when the path is not in the library. */
	public int queryVideoType(String path) {
		return queryInt("video_type", path, -1);
	}

	/** 0 when none is stored. */
	public int querySubtitleOffset(String path) {
		return queryInt("subtitle_offset", path, 0);
	}

	private int queryInt(String column, String path, int unknown) {
		Cursor c = db().query(TABLE, new String[] { column }, "path = ?", new String[] { path }, null, null, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : unknown;
		} finally {
			c.close();
		}
	}

	/** The paths of a folder's videos, or of all videos when folder is null. */
	public String[] queryVideoPaths(String folder) {
		Cursor c = db().query(TABLE, new String[] { "path" }, folder == null ? null : "folder = ?",
				folder == null ? null : new String[] { folder }, null, null, null);
		try {
			String[] paths = new String[c.getCount()];
			while (c.moveToNext())
				paths[c.getPosition()] = c.getString(0);
			return paths;
		} finally {
			c.close();
		}
	}

	public boolean exists(String path) {
		return queryVideoType(path) != -1;
	}

	/** Drops the video, or every video under the folder, with their playlist entries. */
	public void delete(String path) {
		String where = "path = ? OR substr(path, 1, ?) = ?";
		String[] args = { path, String.valueOf(path.length() + 1), path + "/" };
		SQLiteDatabase db = db();
		db.delete(TABLE, where, args);
		db.delete("table_playlists", where, args);
	}

	/** Adds the video as new: unplayed, unwatched, added now. */
	public void insert(VideoObject video) {
		ContentValues values = values(video);
		values.put("date_added", System.currentTimeMillis());
		values.put("marked_watched", 0);
		values.put("resume_position", 0);
		values.put("subtitle_offset", 0);
		values.put("last_played", 0);
		values.put("play_count", 0);
		db().insert(TABLE, null, values);
	}

	/**
	 * Writes the fields that were set on the video into the row of path. A new path also moves the
	 * video's playlist entries.
	 */
	public void update(VideoObject video, String path) {
		SQLiteDatabase db = db();
		db.update(TABLE, values(video), "path = ?", new String[] { path });
		if (video.getPath() != null && !video.getPath().equals(path)) {
			ContentValues moved = new ContentValues();
			moved.put("path", video.getPath());
			db.update("table_playlists", moved, "path = ?", new String[] { path });
		}
	}

	/**
	 * The set fields of the video. Setting the type also sets the IMDb ids from the video's IMDb
	 * info, so a video identified anew as another kind keeps no stale ids.
	 */
	private static ContentValues values(VideoObject video) {
		ContentValues values = new ContentValues();
		if (video.getPath() != null) {
			values.put("path", video.getPath());
			values.put("hidden_file", video.getPath().contains("/.") ? 1 : 0);
		}
		if (video.getFilename() != null)
			values.put("filename", video.getFilename());
		if (video.getFolderPath() != null)
			values.put("folder", video.getFolderPath());
		if (video.getFolderName() != null)
			values.put("folder_name", video.getFolderName());
		if (video.getSize() != null)
			values.put("file_size", video.getSize());
		if (video.isSubtitleExists() != null)
			values.put("has_subtitle", video.isSubtitleExists() ? 1 : 0);
		if (video.isPlaybackSupported() != null)
			values.put("is_playback_supported", video.isPlaybackSupported() ? 1 : 0);
		if (video.getDuration() != null)
			values.put("duration", video.getDuration());
		if (video.getTitle() != null)
			values.put("title", video.getTitle());
		if (video.getTvSeason() != null)
			values.put("tv_season", video.getTvSeason());
		if (video.getTvEpisode() != null)
			values.put("tv_episode", video.getTvEpisode());
		if (video.getVideoType() != null) {
			values.put("video_type", video.getVideoType());
			values.put("imdb_id", video.getImdbInfo() != null ? video.getImdbInfo().getImdbID() : null);
			values.put("imdb_episode_id", video.getImdbEpisodeInfo() != null
					? video.getImdbEpisodeInfo().getEpisodeImdbId() : null);
		}
		return values;
	}

	/** -1 leaves that column as it is. watched is 0 or 1, resumePosition in milliseconds. */
	public void updateWatchedResumePosition(int watched, long resumePosition, String path) {
		ContentValues values = new ContentValues();
		if (watched != -1)
			values.put("marked_watched", watched);
		if (resumePosition != -1)
			values.put("resume_position", resumePosition);
		db().update(TABLE, values, "path = ?", new String[] { path });
	}

	/** Played now, once more. */
	public void updateLastPlayedAndPlayCount(String path) {
		db().execSQL("UPDATE " + TABLE + " SET last_played = ?, play_count = IFNULL(play_count, 0) + 1 WHERE path = ?",
				new Object[] { System.currentTimeMillis(), path });
	}

	public void updateSubtitleOffset(int offsetMs, String path) {
		ContentValues values = new ContentValues();
		values.put("subtitle_offset", offsetMs);
		db().update(TABLE, values, "path = ?", new String[] { path });
	}
}
