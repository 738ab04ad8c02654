package afzkl.development.mVideoPlayer.database;

import afzkl.development.mVideoPlayer.dataObjects.Playlist;
import afzkl.development.mVideoPlayer.dataObjects.PlaylistItem;
import afzkl.development.mVideoPlayer.pro.R;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

/**
 * Playlists (table_playlists). A user playlist is the rows sharing its name, in order_number
 * order, kept as 0..n-1 so list positions and order numbers agree. The automatic playlists (last
 * played, most played, recently added) are read from table_videos.
 */
public class PlaylistTable {

	private static final String TABLE = "table_playlists";

	/** The length of an automatic playlist. */
	private static final int AUTOMATIC_SIZE = 25;

	private static PlaylistTable mInstance;

	private final Context mContext;

	public static synchronized PlaylistTable getInstance(Context context) {
		if (mInstance == null)
			mInstance = new PlaylistTable(context.getApplicationContext());
		return mInstance;
	}

	private PlaylistTable(Context context) {
		mContext = context;
	}

	private SQLiteDatabase db() {
		return DatabaseHelper.getInstance(mContext).getWritableDatabase();
	}

	/**
	 * The automatic playlists first (when asked for), then the user ones in the order they were
	 * made, so a rename keeps a playlist's place.
	 */
	public ArrayList<Playlist> queryAllPlaylists(boolean includeAutomaticPlaylists) {
		ArrayList<Playlist> playlists = new ArrayList<Playlist>();
		if (includeAutomaticPlaylists) {
			playlists.add(new Playlist(mContext.getString(R.string.playlists_activity_last_played), 1, 0));
			playlists.add(new Playlist(mContext.getString(R.string.playlists_activity_most_played), 2, 0));
			playlists.add(new Playlist(mContext.getString(R.string.playlists_activity_recently_added), 3, 0));
		}
		Cursor c = db().rawQuery("SELECT playlist_name, COUNT(*) FROM " + TABLE
				+ " GROUP BY playlist_name ORDER BY MIN(_id)", null);
		while (c.moveToNext())
			playlists.add(new Playlist(c.getString(0), 0, c.getInt(1)));
		c.close();
		return playlists;
	}

	/**
	 * The items in order. An item whose video has left the library keeps its path, with the file
	 * name as its title.
	 */
	public ArrayList<PlaylistItem> queryUserPlaylist(Playlist playlist) {
		Cursor c = db().rawQuery("SELECT p._id AS _id, p.order_number AS order_number, p.path AS path,"
				+ " IFNULL(v.video_type, 2) AS video_type, v.title AS title, v.tv_season AS tv_season,"
				+ " v.tv_episode AS tv_episode, v.duration AS duration, v.last_played AS last_played,"
				+ " v.play_count AS play_count, v.date_added AS date_added FROM " + TABLE + " p"
				+ " LEFT JOIN table_videos v ON v.path = p.path WHERE p.playlist_name = ? ORDER BY p.order_number",
				new String[] { playlist.getName() });
		return readItems(c, playlist.getName());
	}

	/** Type 1 last played, 2 most played, 3 recently added; item ids are the videos' ids. */
	public ArrayList<PlaylistItem> queryAutomaticPlaylisl(Playlist playlist) {
		String where = null;
		String order = "date_added DESC";
		if (playlist.getType() == 1) {
			where = "last_played > 0";
			order = "last_played DESC";
		} else if (playlist.getType() == 2) {
			where = "play_count > 0";
			order = "play_count DESC, last_played DESC";
		}
		Cursor c = db().query("table_videos", new String[] { "_id", "0 AS order_number", "path", "video_type",
				"title", "tv_season", "tv_episode", "duration", "last_played", "play_count", "date_added" }, where,
				null, null, null, order, String.valueOf(AUTOMATIC_SIZE));
		return readItems(c, playlist.getName());
	}

	private static ArrayList<PlaylistItem> readItems(Cursor c, String playlistName) {
		ArrayList<PlaylistItem> items = new ArrayList<PlaylistItem>();
		while (c.moveToNext()) {
			PlaylistItem item = new PlaylistItem();
			item.id = c.getInt(c.getColumnIndex("_id"));
			item.orderNumber = c.getPosition();
			item.playlistName = playlistName;
			item.path = c.getString(c.getColumnIndex("path"));
			item.videoType = c.getInt(c.getColumnIndex("video_type"));
			item.title = c.getString(c.getColumnIndex("title"));
			if (item.title == null)
				item.title = new File(item.path).getName();
			item.tvSeason = c.getInt(c.getColumnIndex("tv_season"));
			item.tvEpisode = c.getInt(c.getColumnIndex("tv_episode"));
			item.duration = c.getLong(c.getColumnIndex("duration"));
			item.lastPlayed = c.getLong(c.getColumnIndex("last_played"));
			item.playCount = c.getInt(c.getColumnIndex("play_count"));
			item.dateAdded = c.getLong(c.getColumnIndex("date_added"));
			items.add(item);
		}
		c.close();
		return items;
	}

	/** Appends the video to the playlist, creating the playlist with its first video. */
	public synchronized void insert(String videoPath, String playlistName) {
		db().execSQL("INSERT INTO " + TABLE + " (order_number, playlist_name, path)"
				+ " SELECT IFNULL(MAX(order_number), -1) + 1, ?, ? FROM " + TABLE + " WHERE playlist_name = ?",
				new Object[] { playlistName, videoPath, playlistName });
	}

	public synchronized void deletePlaylist(Playlist playlist) {
		db().delete(TABLE, "playlist_name = ?", new String[] { playlist.getName() });
	}

	public synchronized void renamePlaylist(Playlist playlist, String newName) {
		ContentValues values = new ContentValues();
		values.put("playlist_name", newName);
		db().update(TABLE, values, "playlist_name = ?", new String[] { playlist.getName() });
	}

	/** Removes the item (its _id) and closes the gap in the order. */
	public synchronized void deleteRecord(String playlistName, String id) {
		db().delete(TABLE, "_id = ? AND playlist_name = ?", new String[] { id, playlistName });
		writeOrder(playlistName, queryIds(playlistName));
	}

	/**
	 * Moves the item (its _id) to list position to, as the list shows it after a drag from
	 * position from.
	 */
	public synchronized void moveRecord(String playlistName, int from, int to, int id) {
		ArrayList<Integer> ids = queryIds(playlistName);
		ids.remove(Integer.valueOf(id));
		ids.add(Math.min(to, ids.size()), id);
		writeOrder(playlistName, ids);
	}

	private ArrayList<Integer> queryIds(String playlistName) {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		Cursor c = db().query(TABLE, new String[] { "_id" }, "playlist_name = ?", new String[] { playlistName },
				null, null, "order_number, _id");
		while (c.moveToNext())
			ids.add(c.getInt(0));
		c.close();
		return ids;
	}

	private void writeOrder(String playlistName, ArrayList<Integer> ids) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			for (int i = 0; i < ids.size(); i++)
				db.execSQL("UPDATE " + TABLE + " SET order_number = ? WHERE _id = ?", new Object[] { i, ids.get(i) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
