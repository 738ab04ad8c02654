/*
 * Shows one video's details from the library database and the file. setVideo stores a copy of the
 * path list, a position and a type, then calls loadInfo. loadInfo does nothing until both the view
 * and the activity exist. Once they do, readInfo builds an Info, showInfo rebuilds the scroll
 * view's content, and the listener is told. Every App refresh runs loadInfo again, and the options
 * popup's actions all work on the path at the current position.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.activities.FindSubtitleActivity;
import afzkl.development.mVideoPlayer.activities.IdentifyVideoActivity;
import afzkl.development.mVideoPlayer.activities.MediaBrowserActivity;
import afzkl.development.mVideoPlayer.activities.VideoInfoActivity;
import afzkl.development.mVideoPlayer.activities.VideoPlayerActivity;
import afzkl.development.mVideoPlayer.dataObjects.Info;
import afzkl.development.mVideoPlayer.dataObjects.MovieInfo;
import afzkl.development.mVideoPlayer.dataObjects.TvEpisodeInfo;
import afzkl.development.mVideoPlayer.dataObjects.TvShowInfo;
import afzkl.development.mVideoPlayer.dataObjects.VideoInfo;
import afzkl.development.mVideoPlayer.database.DatabaseHelper;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.dialog.DeleteDialog;
import afzkl.development.mVideoPlayer.dialog.PropertiesDialog;
import afzkl.development.mVideoPlayer.dialog.RenameDialog;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.CommonUtils;
import afzkl.development.mVideoPlayer.utils.DataFolderUtils;
import afzkl.development.mVideoPlayer.utils.ThumbUtils;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * Shows the details of one video of a list: a movie, a TV episode, a TV show or a plain video,
 * each with its own layout, read from the library (and from the file itself). It is the body of
 * VideoInfoActivity and the media browser's side pane; in the pane it has its own play and
 * options buttons. It reloads on every refresh, and tells its listener each new Info.
 */
public class VideoInfoFragment extends Fragment implements View.OnClickListener,
		PopupMenu.OnMenuItemClickListener {

	/**
	 * Key for registering this fragment's refresh listener with App; onDestroy removes it with the
	 * same key.
	 */
	private static final String FRAGMENT_TAG = "fragment_video_info";

	/** setVideo's type for a TV show row: the show of the given episode is shown. Any other type shows the file. */
	static final int TYPE_TV_SHOW = 1;

	/**
	 * Item ids for the options popup; onMenuItemClick switches on them, so they must stay
	 * distinct.
	 */
	private static final int MENU_MARK_WATCHED = 1, MENU_MARK_UNWATCHED = 2, MENU_ADD_TO_PLAYLIST = 3,
			MENU_IDENTIFY = 4, MENU_FIND_SUBTITLE = 5, MENU_RENAME_VIDEO = 6, MENU_DELETE_VIDEO = 7,
			MENU_CLEAR_RESUME_POSITION = 8, MENU_PROPERTIES = 9, MENU_OPEN_WITH = 10;

	/**
	 * The application context rather than the activity, so it stays valid across the activity
	 * recreations this retained fragment outlives.
	 */
	private Context mContext;
	/**
	 * A private copy of the caller's list; replacePathInList edits only this copy.
	 */
	private ArrayList<String> mPaths;
	/**
	 * Index into mPaths; when it is past the end, getCurrentVideoPath returns null and nothing is
	 * shown.
	 */
	private int mPosition;
	/**
	 * Compared with TYPE_TV_SHOW in readInfo.
	 */
	private int mType;
	/**
	 * Set by every loadInfo; null while the path is missing or the video no longer exists.
	 */
	private Info mInfo;
	/**
	 * Called after each load that finds the video, never when it is gone.
	 */
	private OnUpdateOptionsMenuListener mListener;

	/**
	 * The container that loadInfo empties and showInfo fills; it is null until onCreateView, so
	 * earlier loads return at once.
	 */
	private ViewGroup mScrollView;

	/**
	 * Lets the host rebuild its menu, for example the watched and unwatched items, from the Info
	 * just read.
	 */
	public static interface OnUpdateOptionsMenuListener {
		public void onUpdateOptionsMenu(Info info);
	}

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment.
	 */
	public VideoInfoFragment() {
	}

	public static VideoInfoFragment newInstance() {
		return new VideoInfoFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The video shown is kept over a configuration change: the activities set it only once.
		setRetainInstance(true);
		// getActivity is attached during onCreate, so this cannot be null here.
		mContext = getActivity().getApplicationContext();

		((App) mContext).addRefreshListener(FRAGMENT_TAG, new App.OnRefreshDataListener() {
			@Override
			public void onRefresh(boolean forceRefresh) {
				loadInfo();
			}
		});
	}

	@Override
	public void onDestroy() {
		((App) mContext).removeRefreshListener(FRAGMENT_TAG);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_video_info, container, false);
		// loadInfo and showInfo only work once this is set.
		mScrollView = (ViewGroup) v.findViewById(R.id.scrollview);

		// Only the side pane has its own buttons.
		View play = v.findViewById(R.id.video_info_button_play);
		// The layout used inside VideoInfoActivity has no play button, so there the host's own
		// menu gives the actions.
		if (play != null) {
			play.setOnClickListener(this);
			v.findViewById(R.id.video_info_button_options).setOnClickListener(this);
		}
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This is the first point where both the view and the activity exist, so a video passed to
		// setVideo before attach is shown here.
		loadInfo();
	}

	/**
	 * Shows paths[position]. Called before the fragment is attached too; it is then shown once the
	 * view exists. With reload false a video already shown is not read again.
	 */
	public void setVideo(ArrayList<String> paths, int position, int type, boolean reload) {
		// The path is null when paths is null or position is past its end.
		String path = paths != null && position < paths.size() ? paths.get(position) : null;
		// Compared before the fields are overwritten; afterwards getCurrentVideoPath would already
		// return the new path.
		boolean same = path != null && path.equals(getCurrentVideoPath());

		mPaths = paths != null ? new ArrayList<String>(paths) : null;
		mPosition = position;
		mType = type;
		// Example: the same path with reload false updates the list, position and type but reads
		// nothing.
		if (reload || !same)
			loadInfo();
	}

	/** null until a video is shown. */
	public Info getInfo() {
		return mInfo;
	}

	public String getCurrentVideoPath() {
		return mPaths != null && mPosition < mPaths.size() ? mPaths.get(mPosition) : null;
	}

	public boolean isCurrentlyShowing(String path) {
		return path != null && path.equals(getCurrentVideoPath());
	}

	public void replacePathInList(String oldPath, String newPath) {
		// indexOf finds the first match only; any later duplicate keeps the old path.
		int i = mPaths.indexOf(oldPath);
		if (i != -1)
			mPaths.set(i, newPath);
	}

	public void setOnUpdateOptionsMenuListener(OnUpdateOptionsMenuListener listener) {
		mListener = listener;
	}

	/** Plays the list from this video, resuming where it was left unless it is marked watched. */
	public void playVideo() {
		// Does nothing before a video is loaded; the long resume position is narrowed to int for
		// the player.
		if (mInfo != null)
			VideoPlayerActivity.playVideo(getActivity(), mPaths, mPosition, mInfo.markedWatched,
					(int) mInfo.resumePosition);
	}

	private void loadInfo() {
		// Covers calls before onCreateView and refreshes arriving while the fragment is detached.
		if (mScrollView == null || getActivity() == null)
			return;

		String path = getCurrentVideoPath();
		// Cleared first, so a vanished video leaves an empty pane.
		mScrollView.removeAllViews();
		// A video deleted meanwhile (no file, no library row) closes the info screen.
		if (path == null || !new File(path).exists() && !VideoTable.getInstance(mContext).exists(path)) {
			mInfo = null;
			// Only the info activity closes; the browser's pane just stays empty.
			if (path != null && getActivity() instanceof VideoInfoActivity)
				getActivity().finish();
			return;
		}

		mInfo = readInfo(path);
		showInfo();
		if (mListener != null)
			mListener.onUpdateOptionsMenu(mInfo);
	}

	/**
	 * By the library: a movie with its movie row, an episode with its episode row (when found), a
	 * show (for TV show rows) with its show row; anything else as a plain video.
	 */
	private Info readInfo(String path) {
		SQLiteDatabase db = DatabaseHelper.getInstance(mContext).getReadableDatabase();
		Cursor video = db.query("table_videos", null, "path = ?", new String[] { path }, null, null, null);
		try {
			boolean known = video.moveToFirst();
			// Defaults for a file with no row: type 2 and no IMDb id send it to readVideo, and
			// duration 0 gives no runtime.
			int videoType = known ? video.getInt(video.getColumnIndex("video_type")) : 2;
			String imdbId = known ? video.getString(video.getColumnIndex("imdb_id")) : null;
			long duration = known ? video.getLong(video.getColumnIndex("duration")) : 0;

			Info info = null;
			// A TV show row reads the title row as a show even when the video is an episode;
			// table_movie_info holds both shows and movies.
			if (imdbId != null && (mType == TYPE_TV_SHOW || videoType == 0)) {
				Cursor title = db.query("table_movie_info", null, "imdb_id = ?", new String[] { imdbId }, null,
						null, null);
				// With no matching title row, info stays null and the video falls back to a plain
				// video.
				if (title.moveToFirst())
					info = mType == TYPE_TV_SHOW ? readShow(title) : readMovie(title);
				title.close();
			} else if (imdbId != null && videoType == 1) {
				// readEpisode never returns null, so the runtime here always comes from the
				// video's own duration.
				info = readEpisode(db, video);
				info.runtime = runtime(duration);
			}

			if (info != null) {
				// Posters are keyed by the video row's imdb_id; for an episode that is the id of
				// the episode's own row.
				info.image = loadPoster(imdbId);
			} else {
				info = readVideo(path);
				info.runtime = runtime(duration);
			}
			// Also covers an identified video whose poster file is missing.
			if (info.image == null)
				info.image = ThumbUtils.loadVideoThumbnail(path, mContext);

			info.path = path;
			// Without a row, the resume position and watched flag keep whatever values the new
			// Info object starts with.
			if (known) {
				info.resumePosition = video.getLong(video.getColumnIndex("resume_position"));
				info.markedWatched = video.getInt(video.getColumnIndex("marked_watched")) == 1;
			}
			return info;
		} finally {
			video.close();
		}
	}

	private static MovieInfo readMovie(Cursor c) {
		MovieInfo info = new MovieInfo();
		info.title = c.getString(c.getColumnIndex("title"));
		info.year = c.getString(c.getColumnIndex("year"));
		info.genre = c.getString(c.getColumnIndex("genre"));
		info.director = c.getString(c.getColumnIndex("director"));
		info.rating = c.getDouble(c.getColumnIndex("rating"));
		info.description = c.getString(c.getColumnIndex("plot"));
		// The column holds minutes; for example 0 gives null, which setText shows as not
		// available.
		info.runtime = minutes(c.getInt(c.getColumnIndex("runtime")));
		return info;
	}

	private static TvShowInfo readShow(Cursor c) {
		TvShowInfo info = new TvShowInfo();
		info.title = c.getString(c.getColumnIndex("title"));
		info.year = c.getString(c.getColumnIndex("year"));
		info.genre = c.getString(c.getColumnIndex("genre"));
		info.creator = c.getString(c.getColumnIndex("creator"));
		info.rating = c.getDouble(c.getColumnIndex("rating"));
		info.description = c.getString(c.getColumnIndex("plot"));
		info.runtime = minutes(c.getInt(c.getColumnIndex("runtime")));
		return info;
	}

	/** An identified episode's title in the video row is its show's. */
	private static TvEpisodeInfo readEpisode(SQLiteDatabase db, Cursor video) {
		TvEpisodeInfo info = new TvEpisodeInfo();
		// Stays the title unless an episode row is found below.
		info.showName = video.getString(video.getColumnIndex("title"));
		info.title = info.showName;
		info.season = video.getInt(video.getColumnIndex("tv_season"));
		info.episode = video.getInt(video.getColumnIndex("tv_episode"));

		// Without an episode id, only the show name, season and episode are known; rating, air
		// date and plot stay empty.
		String episodeId = video.getString(video.getColumnIndex("imdb_episode_id"));
		if (episodeId != null) {
			Cursor c = db.query("table_tv_info", null, "imdb_episode_id = ?", new String[] { episodeId }, null,
					null, null);
			if (c.moveToFirst()) {
				info.title = c.getString(c.getColumnIndex("episode_title"));
				info.rating = c.getDouble(c.getColumnIndex("rating"));
				// The column is read as epoch milliseconds and formatted in the default locale.
				info.originalAirDate = DateFormat.getDateInstance().format(
						new Date(c.getLong(c.getColumnIndex("original_air_date"))));
				info.description = c.getString(c.getColumnIndex("plot"));
			}
			c.close();
		}
		return info;
	}

	private static VideoInfo readVideo(String path) {
		File file = new File(path);
		VideoInfo info = new VideoInfo();
		info.title = VideoFileUtils.getTitle(path, false);
		info.fileSize = VideoFileUtils.fileSizeToString(file.length());
		// FilenameUtils gives "" for a file without an extension, which setText shows as not
		// available.
		info.fileType = FilenameUtils.getExtension(path).toUpperCase(Locale.ENGLISH);
		info.lastModified = DateFormat.getDateTimeInstance().format(new Date(file.lastModified()));
		return info;
	}

	private static String minutes(int runtime) {
		// Example: 95 gives "95 min"; 0 or less gives null.
		return runtime > 0 ? runtime + " min" : null;
	}

	private static String runtime(long duration) {
		// The duration is narrowed to int before formatting; 0 or less gives null.
		return duration > 0 ? VideoFileUtils.formatDurationEasy((int) duration, true) : null;
	}

	/** The poster the identifier saved, or null. */
	private Bitmap loadPoster(String imdbId) {
		File poster = new File(DataFolderUtils.getExternalFilesDirectory(mContext, DataFolderUtils.TYPE_POSTERS),
				imdbId + ".jpg");
		// Decoded at full size, with no sampling.
		return poster.exists() ? BitmapFactory.decodeFile(poster.getPath()) : null;
	}

	private void showInfo() {
		// Movies and TV shows share the movie layout; only episodes and plain videos have their
		// own.
		int layout = mInfo instanceof TvEpisodeInfo ? R.layout.layout_video_info_tv_episode
				: mInfo instanceof VideoInfo ? R.layout.layout_video_info_video : R.layout.layout_video_info_movie;
		View v = LayoutInflater.from(getActivity()).inflate(layout, mScrollView, false);
		mScrollView.addView(v);

		ImageView image = (ImageView) v.findViewById(R.id.video_info_image);
		// Fallback images: no_thumb for a plain video, no_poster for titles.
		if (mInfo.image != null)
			image.setImageBitmap(mInfo.image);
		else
			image.setImageResource(mInfo instanceof VideoInfo ? R.drawable.no_thumb : R.drawable.no_poster);

		setText(v, R.id.video_info_title, mInfo.title);
		setText(v, R.id.video_info_runtime, mInfo.runtime);
		// Watched wins over a resume position; a position above 0 shows the resume time, and
		// anything else shows playback from the beginning.
		setText(v, R.id.video_info_playback_state, mInfo.markedWatched ? getString(R.string.info_sidepanel_playback_state_watched)
				: mInfo.resumePosition > 0 ? getString(R.string.info_sidepanel_playback_state_resume,
						VideoFileUtils.formatDuration((int) mInfo.resumePosition))
						: getString(R.string.info_sidepanel_playback_state_beginning));

		if (mInfo instanceof MovieInfo) {
			MovieInfo movie = (MovieInfo) mInfo;
			showTitle(v, movie.year, movie.genre, movie.rating, movie.description);
			showPeople(v, R.plurals.info_sidepanel_director, movie.director);
		} else if (mInfo instanceof TvShowInfo) {
			TvShowInfo show = (TvShowInfo) mInfo;
			showTitle(v, show.year, show.genre, show.rating, show.description);
			showPeople(v, R.plurals.info_sidepanel_creator, show.creator);
		} else if (mInfo instanceof TvEpisodeInfo) {
			TvEpisodeInfo episode = (TvEpisodeInfo) mInfo;
			// Example: season 2 and episode 5 give the season label, " 2, ", the episode label,
			// then " 5".
			setText(v, R.id.video_info_season_episode, getString(R.string.info_sidepanel_season) + " " + episode.season
					+ ", " + getString(R.string.info_sidepanel_episode) + " " + episode.episode);
			setText(v, R.id.video_info_rating, rating(episode.rating));
			setText(v, R.id.video_info_air_date, episode.originalAirDate);
			setText(v, R.id.video_info_description, episode.description);
		} else {
			VideoInfo video = (VideoInfo) mInfo;
			setText(v, R.id.video_info_size, video.fileSize);
			setText(v, R.id.video_info_type, video.fileType);
			setText(v, R.id.video_info_modified, video.lastModified);
			// Only plain videos show their path.
			setText(v, R.id.video_info_path, mInfo.path);
		}
	}

	private void showTitle(View v, String year, String genre, double rating, String description) {
		setText(v, R.id.video_info_year, year);
		setText(v, R.id.video_info_rating, rating(rating));
		setText(v, R.id.video_info_description, description);
		((TextView) v.findViewById(R.id.video_info_genre1)).setText(getResources().getQuantityString(
				R.plurals.info_sidepanel_genre, count(genre)));
		setText(v, R.id.video_info_genre2, genre);
	}

	private void showPeople(View v, int plural, String people) {
		((TextView) v.findViewById(R.id.video_info_director1)).setText(getResources().getQuantityString(plural,
				count(people)));
		setText(v, R.id.video_info_director2, people);
	}

	private String rating(double rating) {
		// The rating label, the rating with one decimal, then "/10".
		return getString(R.string.movies_item_rating) + " " + CommonUtils.formatDoubleWithOneDecimal(rating) + "/10";
	}

	/** Names are joined with ", ". */
	private static int count(String names) {
		// Example: "A, B, C" gives 3; null or empty gives 1, so the label stays singular.
		return names == null || names.length() == 0 ? 1 : names.split(", ").length;
	}

	private void setText(View v, int id, String text) {
		((TextView) v.findViewById(id)).setText(text == null || text.length() == 0 ? getString(R.string.info_sidepanel_not_available)
				: text);
	}

	/** The side pane's play and options buttons. */
	@Override
	public void onClick(View v) {
		// Before a video is loaded, or after it vanished, the buttons do nothing.
		if (mInfo == null)
			return;

		if (v.getId() == R.id.video_info_button_play) {
			playVideo();
			return;
		}

		// The same actions as VideoInfoActivity's menu.
		PopupMenu popup = new PopupMenu(getActivity(), v);
		Menu menu = popup.getMenu();
		menu.add(0, MENU_OPEN_WITH, 0, R.string.action_open_with);
		menu.add(0, MENU_IDENTIFY, 0, R.string.action_identify_video);
		// Only one of the two watched items is offered, the one opposite to the current state.
		if (!mInfo.markedWatched)
			menu.add(0, MENU_MARK_WATCHED, 0, R.string.action_mark_watched);
		else
			menu.add(0, MENU_MARK_UNWATCHED, 0, R.string.action_mark_unwatched);
		menu.add(0, MENU_FIND_SUBTITLE, 0, R.string.action_find_subtitle);
		menu.add(0, MENU_ADD_TO_PLAYLIST, 0, R.string.action_add_to_playlist);
		// Offered only when the playback state would show a resume time.
		if (mInfo.resumePosition > 0 && !mInfo.markedWatched)
			menu.add(0, MENU_CLEAR_RESUME_POSITION, 0, R.string.action_clear_resume_position);
		// Rename is offered only for plain videos, not for identified titles.
		if (mInfo instanceof VideoInfo)
			menu.add(0, MENU_RENAME_VIDEO, 0, R.string.action_rename_video);
		menu.add(0, MENU_DELETE_VIDEO, 0, R.string.action_delete_video);
		menu.add(0, MENU_PROPERTIES, 0, R.string.action_properties);
		popup.setOnMenuItemClickListener(this);
		popup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The path at the moment of the click, not when the popup was built.
		String path = getCurrentVideoPath();
		VideoTable videoTable = VideoTable.getInstance(mContext);
		switch (item.getItemId()) {
			case MENU_OPEN_WITH:
				Intent view = new Intent(Intent.ACTION_VIEW);
				// The MIME type is always video/mp4, whatever the file's extension.
				view.setDataAndType(Uri.parse("file://" + path), "video/mp4");
				startActivity(Intent.createChooser(view, getString(R.string.action_open_with)));
				break;
			case MENU_IDENTIFY:
				// In the browser the identify pane opens beside the list; anywhere else a separate
				// activity gets the path as the "path" extra.
				if (getActivity() instanceof MediaBrowserActivity)
					((MediaBrowserActivity) getActivity()).setIndetifyVideoFragmentVisible(path, true);
				else
					startActivity(new Intent(getActivity(), IdentifyVideoActivity.class).putExtra("path", path));
				break;
			case MENU_FIND_SUBTITLE:
				if (getActivity() instanceof MediaBrowserActivity)
					((MediaBrowserActivity) getActivity()).setFindSubtitleFragmentVisible(path, true);
				else
					startActivity(new Intent(getActivity(), FindSubtitleActivity.class).putExtra("path", path));
				break;
			case MENU_MARK_WATCHED:
			case MENU_MARK_UNWATCHED:
			case MENU_CLEAR_RESUME_POSITION:
				// Clearing passes 0 as the resume position; marking passes 1 or 0 as the watched
				// value.
				if (item.getItemId() == MENU_CLEAR_RESUME_POSITION)
					videoTable.updateWatchedResumePosition(-1, 0, path);
				else
					videoTable.updateWatchedResumePosition(item.getItemId() == MENU_MARK_WATCHED ? 1 : 0, -1, path);
				((App) mContext).notifyRefreshListeners(false, (String[]) null);
				break;
			case MENU_ADD_TO_PLAYLIST:
				// The dialog gets a one-element array holding the current path.
				AddToPlaylistDialog.newInstance(new String[] { path }).show(getFragmentManager(), "add_to_playlist_dialog");
				break;
			case MENU_RENAME_VIDEO:
				new RenameDialog(getActivity(), path).show();
				break;
			case MENU_DELETE_VIDEO:
				new DeleteDialog(getActivity(), path).show();
				break;
			case MENU_PROPERTIES:
				new PropertiesDialog(getActivity(), path).show();
				break;
		}
		// True for every item, including ids not handled above.
		return true;
	}
}
