/*
 * Identifies video files for a media library. A batch worker thread reads each new path's size,
 * subtitle presence, duration and thumbnail, and guesses whether it is a TV episode, a movie or
 * other. It then looks the video up online and writes rows to the video, movie-info and TV-info
 * tables. Single-video methods instead match one file to a caller-given IMDb id on their own
 * thread and write nothing. All progress and results reach the two listeners through one Handler,
 * so callbacks run on that Handler's thread, not the worker; video types are 0 movie, 1 TV show, 2
 * other throughout.
 */
package afzkl.development.mVideoPlayer.libraryscanner;

import afzkl.development.libmedia.DurationRetriver;
import afzkl.development.libmedia.mkv.MatroskaHeaderParser;
import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.database.MovieInfoTable;
import afzkl.development.mVideoPlayer.database.TvInfoTable;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.imdb.IMDbEpisode;
import afzkl.development.mVideoPlayer.imdb.IMDbEpisodeParser;
import afzkl.development.mVideoPlayer.imdb.IMDbSearchLink;
import afzkl.development.mVideoPlayer.imdb.IMDbSearchParser;
import afzkl.development.mVideoPlayer.imdb.IMDbTitle;
import afzkl.development.mVideoPlayer.imdb.IMDbTitleParser;
import afzkl.development.mVideoPlayer.tmdb.TMDbApi;
import afzkl.development.mVideoPlayer.tmdb.TMDbMovie;
import afzkl.development.mVideoPlayer.tmdb.TMDbSearchResult;
import afzkl.development.mVideoPlayer.utils.DataFolderUtils;
import afzkl.development.mVideoPlayer.utils.ThumbUtils;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;

public class VideoIdentifier {

	/**
	 * The first three codes are routed to mListener for batch runs, the last three to
	 * mSingleListener for single identifications; mHandler is the only place they are read.
	 */
	private static final int MESSAGE_STARTED = 0;
	private static final int MESSAGE_VIDEO = 1;
	private static final int MESSAGE_FINISHED = 2;
	private static final int MESSAGE_SINGLE_STARTED = 3;
	private static final int MESSAGE_SINGLE_FINISHED = 4;
	private static final int MESSAGE_SINGLE_ERROR = 5;
	private VideoTable mVideoTable;
	private MovieInfoTable mMovieInfoTable;
	private TvInfoTable mTvInfoTable;
	private Context mContext;
	private VideoIdentifierEventListener mListener;
	/**
	 * The latest batch thread; run() consults it so at most one batch is in progress at a time.
	 */
	private IdentifierThread mThread;
	private IdentifySingleVideoListener mSingleListener;

	public VideoIdentifier(Context applicationContext) {
		// Initialize member vars
		mContext = applicationContext;
		mVideoTable = VideoTable.getInstance(applicationContext);
		mMovieInfoTable = MovieInfoTable.getInstance(applicationContext);
		mTvInfoTable = TvInfoTable.getInstance(applicationContext);
	}

	public void setInfoRetrieverEventListener(VideoIdentifierEventListener listener) {
		mListener = listener;
	}

	public void setIdentifySingleVideoListener(IdentifySingleVideoListener listener) {
		mSingleListener = listener;
	}

	/**
	 * Starts retrieving the info.
	 * 
	 * @param videos
	 * @param identify
	 *            Set to false for not identifying
	 */
	public void run(String[] videos, boolean identify) {
		// A call made while a batch is still running returns at once and its paths are not queued,
		// so they are never processed unless run() is called again later.
		if (mThread != null && mThread.isRunning())
			return;

		// With identify false every new video is stored as type 2 without online lookups; paths
		// already in the table are refreshed the same way either way.
		mThread = new IdentifierThread(videos, identify);
		mThread.start();
	}

	// video types: 0 = movie, 1 = tv show, 2 = other
	public final VideoObject identifyAsVideo(String videoPath) {
		// For a path already in the video table only the file-name title and season/episode 0 are
		// set, leaving path, size and duration unset; a new path gets full basic info and a saved
		// thumbnail. The type is 2 in both cases and nothing is written to the database.
		VideoObject object = new VideoObject();

		if (mVideoTable.exists(videoPath)) {
			object.setTitle(VideoFileUtils.getTitle(videoPath, false));
			object.setTvSeason(0);
			object.setTvEpisode(0);
			object.setVideoType(2);
		} else {
			gatherBasicInfo(videoPath, object, false);
			ThumbUtils.saveVideoThumbnail(videoPath, mContext);
			object.setVideoType(2);
		}

		return object;
	}

	public final void identifyAsMovie(final String videoPath, final String imdbId) {
		// run on background thread to not block the UI
		new Thread(new Runnable() {

			public void run() {
				// Sent before any parsing so the listener sees a start event even when the lookup
				// fails immediately.
				mHandler.sendEmptyMessage(MESSAGE_SINGLE_STARTED);

				IMDbTitleParser parser = new IMDbTitleParser(mContext);

				// Runs here on the worker thread, so the MediaPlayer probe and thumbnail work do
				// not block the caller.
				VideoObject obj = identifyAsVideo(videoPath);

				IMDbTitle imdbTitle;

				// Any exception from the title parse is passed to onError through msg.obj, and no
				// finished message follows.
				try {
					imdbTitle = parser.parse(imdbId);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage();
					msg.obj = e;
					msg.what = MESSAGE_SINGLE_ERROR;
					mHandler.sendMessage(msg);
					return;
				}

				// An empty title counts as failure; this error message carries no exception, so
				// onError receives null.
				if (imdbTitle != null && !imdbTitle.getTitle().equals("")) {
					obj.setVideoType(0);
					obj.setTitle(imdbTitle.getTitle());
					obj.setImdbInfo(imdbTitle);

					// The poster download finishes before the result is posted, so a successfully
					// downloaded poster is already on disk when the listener runs.
					savePoster(obj);

					Message msg = mHandler.obtainMessage();
					msg.what = MESSAGE_SINGLE_FINISHED;
					msg.obj = obj;

					// No table is written here; the populated object goes only to the listener.
					mHandler.sendMessage(msg);
				} else
					mHandler.sendEmptyMessage(MESSAGE_SINGLE_ERROR);
			}
		}).start();

	}

	public final void identifyAsTvShow(final String videoPath, final String imdbId, final int season,
			final int episode) {
		// run on background thread to not block the UI
		new Thread(new Runnable() {

			public void run() {
				mHandler.sendEmptyMessage(MESSAGE_SINGLE_STARTED);

				IMDbTitleParser parser = new IMDbTitleParser(mContext);

				VideoObject obj = identifyAsVideo(videoPath);
				// Season and episode come from the caller, not the file name, and are set before
				// parsing because the episode lookup below reads them back from obj.
				obj.setTvSeason(season);
				obj.setTvEpisode(episode);

				IMDbTitle imdbTitle;

				try {
					imdbTitle = parser.parse(imdbId);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage();
					msg.obj = e;
					msg.what = MESSAGE_SINGLE_ERROR;
					mHandler.sendMessage(msg);
					return;
				}

				if (imdbTitle != null && !imdbTitle.getTitle().equals("")) {
					obj.setVideoType(1);
					obj.setTitle(imdbTitle.getTitle());
					obj.setImdbInfo(imdbTitle);

					savePoster(obj);

					IMDbEpisodeParser epParser = new IMDbEpisodeParser(mContext);

					IMDbEpisode imdbEpisode;
					// Only IOException is caught here; it aborts with an error even though the
					// show matched and its poster was already saved.
					try {
						imdbEpisode = epParser.parse(imdbTitle.getImdbID(), obj.getTvSeason(), obj.getTvEpisode());
					} catch (IOException e) {
						e.printStackTrace();
						Message msg = mHandler.obtainMessage();
						msg.obj = e;
						msg.what = MESSAGE_SINGLE_ERROR;
						mHandler.sendMessage(msg);
						return;
					}

					obj.setImdbEpisodeInfo(imdbEpisode);

					Message msg = mHandler.obtainMessage();
					msg.what = MESSAGE_SINGLE_FINISHED;
					msg.obj = obj;

					mHandler.sendMessage(msg);
				} else
					mHandler.sendEmptyMessage(MESSAGE_SINGLE_ERROR);
			}
		}).start();
	}

	/**
	 * Downloads poster link 1 to poster/<imdbId>.jpg in the external files folder, replacing any
	 * earlier file only once the download is complete. This does nothing without IMDb info or with
	 * an empty link, and download errors are only logged.
	 */
	private void savePoster(VideoObject obj) {
		if (obj.getImdbInfo() != null) {
			String imdbid = obj.getImdbInfo().getImdbID();
			String url = obj.getImdbInfo().getPosterLink(1);
			if (url != null && !url.equals("")) {
				File file = new File(DataFolderUtils.getExternalFilesDirectory(mContext, DataFolderUtils.TYPE_POSTERS), imdbid + ".jpg");
				// The download goes to "<imdbId>.jpg.part" and is renamed only after the stream is
				// fully written and closed.
				File part = new File(file.getPath() + ".part");
				InputStream sIn = null;
				BufferedOutputStream sOut = null;
				try {
					URLConnection connection = new URL(url).openConnection();
					sIn = connection.getInputStream();
					sOut = new BufferedOutputStream(new FileOutputStream(part));

					byte[] b = new byte[1024];
					int read;
					while ((read = sIn.read(b)) != -1)
						sOut.write(b, 0, read);

					sOut.close();
					part.renameTo(file);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						sIn.close();
						sOut.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// After a successful rename the .part file no longer exists, so this only
					// removes what a failed download left behind.
					part.delete();

					// drop files too small to be a real poster
					if (file.exists() && file.length() < 100)
						file.delete();
				}

			}
		}
	}

	/**
	 * Fills path, file name, folder path, folder name, size and subtitle flag; with veryBasic
	 * false it also probes duration, playback support and a file-name title. An external subtitle
	 * file sets the flag; otherwise an .mkv (matched case-insensitively, so "Film.MKV" counts) has
	 * its Matroska header checked for subtitle tracks, and a header error leaves the flag false.
	 */
	private void gatherBasicInfo(String path, VideoObject obj, boolean veryBasic) {
		File video = new File(path);
		File parentDir = video.getParentFile();
		long size = video.length();

		obj.setPath(path);
		obj.setFilename(video.getName());
		obj.setFolderPath(FilenameUtils.getFullPath(path));
		obj.setFolderName(parentDir.getName());
		obj.setSize(size);
		boolean subtitle = false;
		if (VideoFileUtils.getSubtitleFiles(path) != null)
			subtitle = true;
		if (path.toLowerCase(Locale.ENGLISH).endsWith(".mkv") && !subtitle)
			try {
				MatroskaHeaderParser headerParser = new MatroskaHeaderParser(path);
				headerParser.readFile();
				subtitle = headerParser.hasSubtitles();
			} catch (Exception e) {
				e.printStackTrace();
			}
		obj.setSubtitleExists(subtitle);

		if (!veryBasic) {
			// Try to get runtime of video
			long duration = 0L;
			boolean isSupported = false;

			// A duration above zero from a synchronously prepared MediaPlayer is what marks the
			// file as playable; the finally block releases the player even when setDataSource or
			// prepare throws.
			MediaPlayer mPlayer = new MediaPlayer();
			try {
				mPlayer.setDataSource(path);
				mPlayer.prepare();
				duration = mPlayer.getDuration();
				if (duration > 0)
					isSupported = true;
				else
					isSupported = false;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// release the player
				mPlayer.release();
			}

			// Fallback when the player gave no duration: a -1 from DurationRetriver becomes 0, so
			// a file the player cannot open may still get a duration while isSupported stays
			// false.
			if (duration <= 0) {
				long retrieved = DurationRetriver.tryGetDuration(new File(path));
				if (retrieved == -1)
					duration = 0;
				else duration = retrieved;
			}

			obj.setPlaybackSupported(isSupported);
			obj.setDuration(duration);
			// A provisional title from the file name; successful online identification later
			// replaces it with the IMDb title.
			obj.setTitle(VideoFileUtils.getTitle(path, false));
		}

	}

	/**
	 * Turns worker messages into listener callbacks; if the matching listener is null the event is
	 * dropped.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_STARTED:
					if (mListener != null)
						mListener.onIdentifyingStarted();
					break;

				case MESSAGE_VIDEO:
					if (mListener != null)
						mListener.onIdentifyingProgressUpdate(msg.arg1, msg.arg2);
					break;

				case MESSAGE_FINISHED:
					if (mListener != null)
						mListener.onIdentifyingFinished();
					break;

				case MESSAGE_SINGLE_STARTED:
					if (mSingleListener != null)
						mSingleListener.onIdentifyingStarted();
					break;

				case MESSAGE_SINGLE_FINISHED:
					if (mSingleListener != null)
						mSingleListener.onIdentifyingFinished((VideoObject) msg.obj);
					break;

				case MESSAGE_SINGLE_ERROR:
					// msg.obj is null when the failure was an empty title rather than an
					// exception.
					if (mSingleListener != null)
						mSingleListener.onError(msg.obj != null ? (Exception) msg.obj : null);
					break;

				default:

					break;
			}
		}

	};

	/**
	 * One batch pass over the given paths, inserting new videos and refreshing known ones.
	 */
	private class IdentifierThread extends Thread {

		private String[] videos;
		// Running from creation, so a second run() before this thread starts is still ignored.
		private volatile boolean isRunning = true;
		private boolean identify = true;

		public IdentifierThread(String[] videos, boolean identify) {
			this.videos = videos;
			this.identify = identify;
		}

		public boolean isRunning() {
			return isRunning;
		}

		@Override
		public void run() {
			isRunning = true;

			mHandler.sendEmptyMessage(MESSAGE_STARTED);

			// Existing paths are read once; each path is checked against this snapshot only, not
			// against rows inserted later in the loop.
			String[] exitingPaths = mVideoTable.queryVideoPaths(null);

			// Loop through all videos in the array
			for (int i = 0; i < videos.length; i++) {

				String path = videos[i];
				VideoObject videoObj = new VideoObject();
				// Known paths only get the veryBasic refresh and an update keyed by path: no
				// thumbnail, no lookup and no progress message.
				if (ArrayUtils.contains(exitingPaths, path)) {
					gatherBasicInfo(path, videoObj, true);
					mVideoTable.update(videoObj, path);
				} else {

					// Get Info for the video
					gatherBasicInfo(path, videoObj, false);

					// try to save thumbnail
					ThumbUtils.saveVideoThumbnail(path, mContext);

					// Type is guessed even when identify is false, but then forced to 2 so no
					// lookup runs.
					int videoType = tryDetermineVideoType(videoObj);
					if (!identify)
						videoType = 2;
					boolean isIdentified = false;

					switch (videoType) {
						case 0:

							isIdentified = identifyMovieWithTMDb(videoObj);

							// A failed lookup downgrades the video to type 2 but keeps its basic
							// info, so it is still inserted below.
							if (!isIdentified)
								videoObj.setVideoType(2);

							break;
						case 1:

							isIdentified = identifyTVWithIMDb(videoObj);

							if (!isIdentified)
								videoObj.setVideoType(2);

							break;
						case 2:
							videoObj.setVideoType(2);
							break;

						default:

							break;
					}

					mVideoTable.insert(videoObj);

					if (videoObj.getImdbInfo() != null)
						mMovieInfoTable.insert(videoObj.getImdbInfo());
					if (videoObj.getImdbEpisodeInfo() != null)
						mTvInfoTable.insert(videoObj.getImdbEpisodeInfo());

					// Progress uses the index over all paths, known ones included; for [known,
					// new] the only message is 2 of 2.
					Message msg = mHandler.obtainMessage();
					msg.what = MESSAGE_VIDEO;
					msg.arg1 = i + 1;
					msg.arg2 = videos.length;
					mHandler.sendMessage(msg);
				}
			}
			// Sent even for an empty array, so listeners always get started followed by finished.
			mHandler.sendEmptyMessage(MESSAGE_FINISHED);

			isRunning = false;
		}

		/**
		 * The TV check runs first, so an episode-like name longer than an hour is still type 1;
		 * duration exactly 3600000 is not a movie and falls to 2.
		 */
		private int tryDetermineVideoType(VideoObject obj) {
			String name = obj.getTitle();
			// first look if its a tv show
			if (FilenameDecoder.isProbablyTVShow(name))
				return 1;
			// then look if its a movie (longer than one hour)
			if (obj.getDuration() > 3600000)
				return 0;

			return 2;
		}

		@SuppressWarnings("unused")
		private boolean identifyMovieWithIMDb(VideoObject obj) {
			boolean success = false;
			String name = FilenameDecoder.decodeFilename(obj.getTitle());

			IMDbTitle imdbTitle = null;

			IMDbSearchParser parser = new IMDbSearchParser(mContext);

			int result;
			try {
				result = parser.search(name);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			// 1 = a list of search links was found
			if (result == 1) {
				List<IMDbSearchLink> list = parser.getSearchResultList();

				if (list != null) { // Decode results for movies
					IMDbSearchLink myLink = null;
					for (IMDbSearchLink link : list)
						if (!link.isTVShow()) {
							myLink = link;
							break;
						}

					if (myLink != null) {
						IMDbTitleParser titleParser = new IMDbTitleParser(mContext);

						try {
							imdbTitle = titleParser.parse(myLink.getIMDbId());
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						} finally {
							// Runs whether the parse succeeded or threw.
							titleParser.clearPage();
						}
					}
				}
			}

			if (imdbTitle != null && !imdbTitle.getTitle().equals("")) {
				obj.setVideoType(0);
				obj.setTitle(imdbTitle.getTitle());
				obj.setImdbInfo(imdbTitle);
				savePoster(obj);

				success = true;
			}

			return success;
		}

		/**
		 * TMDb only supplies the IMDb id of its first search hit; title and poster come from
		 * parsing that id on IMDb, and any parse exception gives false.
		 */
		private boolean identifyMovieWithTMDb(VideoObject obj) {
			String name = FilenameDecoder.decodeFilename(obj.getTitle());
			ArrayList<TMDbSearchResult> results = TMDbApi.search(name, false);
			Log.d("mVideoPlayer", "Results: " + results.size());
			if (!results.isEmpty()) {
				TMDbMovie movie = TMDbApi.getMovie(results.get(0).getId());
				if (movie != null) {
					IMDbTitle imdbTitle = null;

					IMDbTitleParser parser = new IMDbTitleParser(mContext);

					try {
						imdbTitle = parser.parse(movie.getImdbId());
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}

					if (imdbTitle != null && !imdbTitle.getTitle().equals("")) {
						obj.setVideoType(0);
						obj.setTitle(imdbTitle.getTitle());
						obj.setImdbInfo(imdbTitle);

						savePoster(obj);

						return true;
					}
				}
			}
			return false;
		}

		private boolean identifyTVWithIMDb(VideoObject obj) {
			boolean success = false;
			String name = obj.getTitle();
			// Season and episode are decoded from the raw title before decodeFilename produces the
			// search name; when none are found the object keeps its existing values.
			int[] seasonEpisode = FilenameDecoder.decodeSeasonEpisode(name);
			if (seasonEpisode != null) {
				obj.setTvSeason(seasonEpisode[0]);
				obj.setTvEpisode(seasonEpisode[1]);
			}
			name = FilenameDecoder.decodeFilename(name);
			App.debug("Decoded Filename: " + name);

			IMDbTitle imdbTitle = null;

			IMDbSearchParser parser = new IMDbSearchParser(mContext);

			int result;
			try {
				result = parser.search(name);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			// 1 = a list of search links, 2 = a direct title hit
			if (result == 1) { // Decode
				// results for tv shows
				List<IMDbSearchLink> list = parser.getSearchResultList();

				if (list != null) {
					IMDbSearchLink myLink = null;
					for (IMDbSearchLink link : list)
						if (link.isTVShow()) {
							myLink = link;
							break;
						}

					if (myLink != null) {
						IMDbTitleParser titleParser = new IMDbTitleParser(mContext);

						try {
							imdbTitle = titleParser.parse(myLink.getIMDbId());
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						} finally {
							titleParser.clearPage();
						}
					}
				}
			} else if (result == 2)
				imdbTitle = parser.getSearchResultTitle();

			if (imdbTitle != null && !imdbTitle.getTitle().equals("")) {
				obj.setVideoType(1);
				obj.setTitle(imdbTitle.getTitle());
				obj.setImdbInfo(imdbTitle);
				savePoster(obj);

				IMDbEpisodeParser episodeParser = new IMDbEpisodeParser(mContext);

				IMDbEpisode imdbEpisode = null;
				try {
					imdbEpisode = episodeParser.parse(imdbTitle.getImdbID(), obj.getTvSeason(), obj.getTvEpisode());
				} catch (IOException e) {
					// Episode failure is only logged: the show still counts as identified with
					// null episode info, so no TV-info row is written.
					e.printStackTrace();
				}
				obj.setImdbEpisodeInfo(imdbEpisode);

				success = true;
			}

			return success;
		}
	}

	/**
	 * Batch events, delivered on mHandler's thread; current and max come from the progress
	 * message's arg1 and arg2.
	 */
	public static interface VideoIdentifierEventListener {
		public void onIdentifyingStarted();

		public void onIdentifyingFinished();

		public void onIdentifyingProgressUpdate(int current, int max);
	}

	/**
	 * Single-video events; onError may receive null when the lookup found no title.
	 */
	public static interface IdentifySingleVideoListener {
		public void onIdentifyingStarted();

		public void onIdentifyingFinished(VideoObject video);

		public void onError(Exception e);
	}
}
