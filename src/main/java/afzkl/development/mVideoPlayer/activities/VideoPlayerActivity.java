/*
 * Plays a list of videos full screen, one after another, with subtitles, a media bar and popup
 * fragments layered over the video surface. The list comes from intent extras or, failing that,
 * from a single URI in the intent data. Each item goes through startPlayback, which sets the path,
 * starts the title and subtitle-offset lookups and runs subtitle detection. onPrepared then seeks
 * to the pending startPlaybackAt, and onCompletion chooses between shuffle, repeat, next and exit.
 * A runnable that reposts itself every second hides the controls after a period without input,
 * measured from lastActionTime, and refreshes the position, clock and elapsed-time text. Touch
 * gestures seek and change volume or brightness, and controlsLocked blocks most input; resume
 * points, play counts and subtitle offsets are written to VideoTable on worker threads.
 */
package afzkl.development.mVideoPlayer.activities;

import afzkl.development.libmedia.VideoSurface;
import afzkl.development.libmedia.subtitle.LangaugeUtils;
import afzkl.development.libmedia.subtitle.SubtitleDetector;
import afzkl.development.libmedia.subtitle.SubtitleTrack;
import afzkl.development.libmedia.subtitle.SubtitleView;
import afzkl.development.libmedia.subtitle.font.FontUtils;
import afzkl.development.libmedia.subtitle.parser.MKVParser;
import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.dialog.FileBrowserDialog;
import afzkl.development.mVideoPlayer.dialog.GetProDialog;
import afzkl.development.mVideoPlayer.fragments.AdjustBrightnessFragment;
import afzkl.development.mVideoPlayer.fragments.AdjustVolumeFragment;
import afzkl.development.mVideoPlayer.fragments.BookmarksFragment;
import afzkl.development.mVideoPlayer.fragments.FileBrowserDialogFragment;
import afzkl.development.mVideoPlayer.fragments.MediaBarFragment;
import afzkl.development.mVideoPlayer.fragments.SubtitleOffsetFragment;
import afzkl.development.mVideoPlayer.fragments.SubtitleSettingsFragment;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.GestureListener;
import afzkl.development.mVideoPlayer.utils.NumberFormatUtils;
import afzkl.development.mVideoPlayer.utils.SnapshotUtils;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;
import afzkl.development.mVideoPlayer.views.SizeRelativeLayout;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FilenameUtils;

/**
 * The activity listens for its own prepare and completion events on the video surface; initViews
 * registers both. Most fields are package-private state that the anonymous listeners, the handlers
 * and the two AsyncTask inner classes read and write directly, so they are not final.
 */
public class VideoPlayerActivity extends Activity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	/**
	 * Values parsed from the string preference video_player_playback_complete_action. With
	 * PLAY_NEXT, onCompletion moves to the next item when there is one; with EXIT, only a playlist
	 * advances.
	 */
	private static final int COMPLETE_ACTION_EXIT = 0;
	private static final int COMPLETE_ACTION_PLAY_NEXT = 1;
	/**
	 * Extra keys read by extractVideoPaths. playVideo writes paths, start index and resume
	 * position, but never INTENT_IS_PLAYLIST, so callers of playVideo get mIsPlaylist false.
	 */
	public static final String INTENT_VIDEO_PATHS = "video_paths";
	public static final String INTENT_INDEX_START = "index_start";
	public static final String INTENT_RESUME_FROM = "resume_from";
	public static final String INTENT_IS_PLAYLIST = "is_playlist";

	private static final String FRAGMENT_ID_MEDIA_BAR = "media_bar";
	/**
	 * Repeat modes, cycled by the menu in the order NONE, ALL, CURRENT, NONE. The value is saved
	 * and restored with the instance state.
	 */
	private static final int REPEAT_MODE_NONE = 0;
	private static final int REPEAT_MODE_ALL = 1;
	private static final int REPEAT_MODE_CURRENT = 2;
	/**
	 * Values parsed from video_player_screen_orientation. onCreate and onRestart map them to
	 * ActivityInfo orientations, and any other number falls back to fixed landscape.
	 */
	private static final int ORIENTATION_LANDSCAPE = 0;
	private static final int ORIENTATION_LANDSCAPE_REVERSE = 1;
	private static final int ORIENTATION_LANDSCAPE_SENSOR = 2;
	private static final int ORIENTATION_PORTRAIT = 3;
	private static final int ORIENTATION_SENSOR_FULL = 4;

	// Menu Action ids.
	private static final int MENU_ACTION_VIEW_MODE = 0;
	private static final int MENU_ACTION_VIEW_MODE_NORMAL = 1;
	private static final int MENU_ACTION_VIEW_MODE_ZOOM = 2;
	private static final int MENU_ACTION_VIEW_MODE_STRETCH = 3;
	private static final int MENU_ACTION_VIEW_MODE_ORIGINAL_SIZE = 4;
	/**
	 * Also the leading decimal digit of every per-track menu id: the track at index i gets the id
	 * parsed from "6" + i, for example 60, 61 or 610. The default branch of onOptionsItemSelected
	 * strips that digit again, so the fixed ids in this list must stay below 60 to avoid being
	 * read as tracks.
	 */
	private static final int MENU_ACTION_SUBTITLE_TRACK = 6;
	private static final int MENU_ACTION_SUBTITLE_TRACK_OPEN = 7;
	private static final int MENU_ACTION_SUBTITLE_TRACK_DISABLE = 8;
	private static final int MENU_ACTION_BOOKMARKS = 9;
	private static final int MENU_ACTION_SNAPSHOT = 10;
	private static final int MENU_ACTION_SUBTITLE_OFFSET = 12;
	private static final int MENU_ACTION_PREFERENCES = 13;
	private static final int MENU_ACTION_SCREEN_LOCK = 14;
	private static final int MENU_ACTION_PLAYBACK_OPTIONS = 15;
	private static final int MENU_ACTION_PLAYBACK_OPTIONS_REPEAT = 16;
	private static final int MENU_ACTION_PLAYBACK_OPTIONS_SHUFFLE = 17;
	private static final int MENU_ACTION_SUBTITLE_SETTINGS = 18;
	private static final int MENU_ACTION_ADJUST_BRIGHTNESS = 19;
	private static final int MENU_ACTION_ADJUST_VOLUME = 20;
	private static final int MENU_ACTION_SUBTITLE_OPTIONS = 21;
	/**
	 * onKeyUp opens this submenu in code when the hardware menu key is released while the action
	 * bar is showing.
	 */
	private static final int MENU_ACTION_OVERFLOW = 22;

	/**
	 * Replaced wholesale by extractVideoPaths and restoreInstanceState. mCurrentVideoIndex indexes
	 * into this list and is bounds-checked before most reads.
	 */
	ArrayList<String> mVideoPaths = new ArrayList<String>();
	int mCurrentVideoIndex = 0;
	/**
	 * When true, no resume position or watched flag is written to VideoTable, and a completed
	 * video advances to the next one whatever completeAction says.
	 */
	boolean mIsPlaylist = false;
	/**
	 * Tracks for the current video only; every index change clears it. currentSubtitleTrack
	 * indexes into it, and -1 means subtitles are off.
	 */
	ArrayList<SubtitleTrack> mSubtitleTracks = new ArrayList<SubtitleTrack>();
	/**
	 * Used only by shuffleNext to pick the next index.
	 */
	Random mRnd = new Random();
	// Views
	private SizeRelativeLayout mRootView;
	private VideoSurface mVideoView;
	private SubtitleView mSubtitleView;
	private TextView mInfoView1;
	private TextView mInfoView2;
	private TextView mInfoView3;
	private TextSwitcher mInfoViewCenter;
	private TextView mLargeInfoView1;
	private TextView mLargeInfoView2;

	/**
	 * Captured in onCreateOptionsMenu, so it is null until the menu is first built. onKeyUp checks
	 * for that, and onOptionsItemSelected looks up the view-mode items through it.
	 */
	Menu mOptionsMenu;
	// Fragments
	private MediaBarFragment mBarFragment;
	private BookmarksFragment mBookmarksFragment;
	private SubtitleSettingsFragment mSubtitleSettingsFragment;
	private SubtitleOffsetFragment mSubtitleOffsetFragment;
	private AdjustBrightnessFragment mBrightnessFragment;
	private AdjustVolumeFragment mVolumeFragment;

	// Date Formats
	private SimpleDateFormat mDateFormat24Hr = new SimpleDateFormat("HH:mm");
	/**
	 * The tick chooses between the two formats on every run, following the system 24-hour setting.
	 */
	private SimpleDateFormat mDateFormat12Hr = new SimpleDateFormat("h:mm a");

	/**
	 * startPlayback sets this to true, and onRestart calls startPlayback only while it is still
	 * false.
	 */
	boolean isPreparingPlayback = false;

	/**
	 * Position in milliseconds that onPrepared seeks to once the video is ready; -1 starts from
	 * the beginning. It is filled from the intent's resume extra, from saved state or from
	 * onPause, and cleared whenever another item is started.
	 */
	int startPlaybackAt = -1;
	int currentSubtitleTrack = -1;

	/**
	 * While true, a touch only brings back the action bar, the back key is ignored, scroll and
	 * fling gestures do nothing and most menu items are disabled.
	 */
	boolean controlsLocked = false;

	int repeatMode = REPEAT_MODE_NONE;
	boolean shuffle = false;

	/**
	 * elapsedRealtime of the last touch, menu selection or explicit call. onEverySecond hides the
	 * controls 5 s after it and forgets an open menu after 10 s.
	 */
	long lastActionTime = 0;

	/**
	 * Set when an item that opens a submenu is chosen, so the idle timer leaves the action bar
	 * showing while that menu is likely open.
	 */
	boolean optionsMenuShowing = false;

	/**
	 * Milliseconds of seeking per pixel of horizontal drag, set by calculateSeekMultiplicator once
	 * the duration and width are known.
	 */
	long gestureSeekMultiplicator = 15L;

	GestureListener mGestureDetector;
	AudioManager mAudioManager;
	VideoTable mVideoTable;
	Handler mHandler;
	Handler mInformationTextHandler;
	/**
	 * Records in onPause whether playback was already paused before onPause paused it.
	 */
	boolean wasPaused = false;

	/**
	 * Updated from the system UI visibility callback in initViews.
	 */
	boolean statusBarVisible = true;
	/**
	 * While true, onCreateOptionsMenu marks the top-level items SHOW_AS_ACTION_NEVER.
	 * onConfigurationChanged sets it around two invalidateOptionsMenu calls so the items are
	 * placed again.
	 */
	boolean hackActionBarReset = false;

	// Preferences
	private int displayWidth = 0;
	private int displayHeight = 0;
	private boolean pauseOnClick = false;
	private boolean swipeToSeek = true;
	/**
	 * Percentage applied in calculateSeekMultiplicator; with 25, a quarter of the
	 * milliseconds-per-pixel ratio is used.
	 */
	private int swipeToSeekSpeed = 25;
	private boolean swipeVolumeBrightness = true;
	private boolean autoMarkWatched = true;
	private int completeAction = COMPLETE_ACTION_EXIT;
	private boolean forceFullscreen = false;
	private boolean disableButtonBacklight = false;
	private boolean invertVolumeButtons = false;
	private boolean volumeScreenLockToggle = false;
	private int screenOrientation = ORIENTATION_LANDSCAPE;
	/**
	 * Milliseconds jumped by seekForward and seekBackward; the default 20000 is 20 seconds.
	 */
	private int ffRwSpeed = 20000;
	/**
	 * loadPreferences overwrites these with preference defaults of false.
	 */
	private boolean showInfoView1 = true;
	private boolean showInfoView2 = true;
	private boolean showInfoView3 = true;
	private boolean autoHideInfoView = false;

	/**
	 * Subtitle style. loadPreferences(true) loads these values and pushes them into mSubtitleView;
	 * subtitleLocation is passed as the distance from the bottom in pixels.
	 */
	private String subtitleFont = null;
	private String subtitleFontFolder = null;
	private int subtitleSize = 17;
	private int subtitleColor = 0xFFFFFFFF;
	private boolean subtitleShadow = true;
	private boolean subtitleBorder = true;
	private int borderThickness = 40;
	private int borderColor = 0xFF000000;
	private int subtitleLocation = 40;

	/**
	 * Posted on mVideoView and reposted at its own end. onStart removes any pending copy before
	 * posting, and onStop removes it, so only one chain runs while the activity is visible.
	 */
	private Runnable onEverySecond = new Runnable() {
		@Override
		public void run() {
			long realTime = SystemClock.elapsedRealtime();

			// After 10 s without input, the menu is treated as closed so the action bar can be
			// hidden again.
			if (optionsMenuShowing
					&& realTime - lastActionTime > 10 * 1000) {
				optionsMenuShowing = false;
			}

			// The controls hide only after 5 s idle and not while the seek bar is held. The action
			// bar stays up while any popup fragment or the options menu is open, so their controls
			// remain reachable.
			if ((!mBarFragment.isHidden() || getActionBar().isShowing())
					&& !mBarFragment.getSeekBar().isPressed()
					&& (realTime - lastActionTime) > 5 * 1000) {
				hideMediaController();
				if (!isSubtitleOffsetVisible()
						&& !isSubtitleSettingsVisible()
						&& !isBookmarksVisible()
						&& !isAdjustBrightnessVisible()
						&& !isAdjustVolumeVisible()
						&& !optionsMenuShowing) {
					hideActionBar();
				}
			}
			// The bar is refreshed only while playing, visible and untouched. Otherwise this tick
			// would overwrite the preview position that a drag-seek in mGestureListener is
			// showing.
			if (mVideoView.isPlaying()
					&& !mBarFragment.getSeekBar().isPressed()
					&& !mBarFragment.isHidden()
					&& !mGestureDetector.isTouching()) {
				mBarFragment.setSeekBarProgress(mVideoView
						.getCurrentPosition());
				mBarFragment.setCurrentPosition(mVideoView
						.getCurrentPosition());

			}
			// The clock is refreshed only when its info view is enabled. The battery view is
			// filled separately by mBatteryInfoReciever.
			if (showInfoView3) {
				if (DateFormat
						.is24HourFormat(VideoPlayerActivity.this)) {
					mInfoView3
							.setText(mDateFormat24Hr.format(System
									.currentTimeMillis()));
				} else {
					mInfoView3
							.setText(mDateFormat12Hr.format(System
									.currentTimeMillis()));
				}
			}
			// Shows elapsed time against the total, both formatted by
			// VideoFileUtils.formatDuration.
			if (showInfoView1) {
				mInfoView1
						.setText(VideoFileUtils.formatDuration(mVideoView
								.getCurrentPosition())
								+ " / "
								+ VideoFileUtils
										.formatDuration(mVideoView
												.getDuration()));
			}
			// Reposting at the end keeps a period of roughly one second measured from the end of
			// each run.
			mVideoView.postDelayed(onEverySecond, 1000);
		}
	};

	public static void playVideo(Context context, ArrayList<String> paths,
			int startPosition, boolean watched, int resume) {
		if (paths != null && !paths.isEmpty()) {
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			final boolean useOtherPlayer = prefs.getBoolean(
					"media_browser_use_other_player", false);
			final String otherPlayer = prefs.getString(
					"media_browser_other_player", null);

			if (useOtherPlayer && otherPlayer != null
					&& !otherPlayer.equals("")) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setPackage(otherPlayer);
				viewIntent
						.setDataAndType(
								Uri.parse("file://"
										+ paths.get(startPosition)),
								"video/mp4");

				// Check if there is an Activity that can handle this Intent
				PackageManager pm = context.getPackageManager();
				List<ResolveInfo> list = pm.queryIntentActivities(viewIntent,
						PackageManager.MATCH_DEFAULT_ONLY);
				// The intent is sent only when some activity resolves it; when none does, nothing
				// is shown. The catch covers the case where the activity disappears between the
				// query and the start.
				if (list != null && list.size() > 0) {
					try {
					context.startActivity(viewIntent);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(
								context,
								context.getString(R.string.info_sidepanel_play_video_app_not_found)
										+ "\n" + otherPlayer,
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				final Intent play = new Intent(context,
						VideoPlayerActivity.class);
				play.putStringArrayListExtra(INTENT_VIDEO_PATHS, paths);
				play.putExtra(INTENT_INDEX_START, startPosition);
				if (!watched) {
					play.putExtra(INTENT_RESUME_FROM, resume);
				}
				context.startActivity(play);
			}
		}
	}

	/**
	 * The order matters here. loadPreferences(false) runs before any view field is assigned, which
	 * is why it skips the view-dependent part, and it applies window brightness and the
	 * orientation preference early. init then builds the views and reads the intent. Saved state
	 * is applied after init so it overrides the intent, and a restored session starts paused,
	 * while a fresh one plays at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Content View
		setContentView(R.layout.activity_video_player);

		// Load preferences to have brightness & orientation in restart state.
		loadPreferences(false);

		switch (screenOrientation) {
		case ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case ORIENTATION_LANDSCAPE_REVERSE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		case ORIENTATION_LANDSCAPE_SENSOR:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		case ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case ORIENTATION_SENSOR_FULL:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}

		init();

		// mVideoPaths is null when the extras carry no list and the intent has no usable data.
		// Nothing can be played then, so the activity closes.
		if (mVideoPaths != null && !mVideoPaths.isEmpty()) {
			if (savedInstanceState != null) {
				restoreInstanceState(savedInstanceState);
				startPlayback(false); // Don't auto start
			} else {
				startPlayback(true); // Auto start playback
			}
		} else {
			finish();
		}
	}

	/**
	 * Runs when the activity returns from the stopped state, for example after PreferencesActivity
	 * opened from the menu. Preferences are read again, including the view-dependent ones, and the
	 * orientation is reapplied.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		loadPreferences(true);

		switch (screenOrientation) {
		case ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case ORIENTATION_LANDSCAPE_REVERSE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		case ORIENTATION_LANDSCAPE_SENSOR:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			break;
		case ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case ORIENTATION_SENSOR_FULL:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
		// startPlayback(false) reloads the current item paused; startPlaybackAt, stored by
		// onPause, becomes the seek target in onPrepared.
		if (!isPreparingPlayback) {
			startPlayback(false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Removing first avoids a second chain when onStart runs while a post is still pending.
		mVideoView.removeCallbacks(onEverySecond);
		mVideoView.postDelayed(onEverySecond, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered on each resume and unregistered in onPause. ACTION_BATTERY_CHANGED is a
		// sticky broadcast, so the receiver gets the current level right after registering.
		registerReceiver(mBatteryInfoReciever, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		if (disableButtonBacklight) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// A buttonBrightness of 0 turns off the hardware button backlight for this window
			// only; showMediaController sets it back to 1.
			lp.buttonBrightness = 0;
			getWindow().setAttributes(lp);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Read before pausePlayback below, which would otherwise make every pause look user-made.
		wasPaused = !mVideoView.isPlaying();
		pausePlayback(false, false);
		// unregisterReceiver throws when the receiver is not registered, so a failure is only
		// logged.
		try {
			unregisterReceiver(mBatteryInfoReciever);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The pending position is overwritten only when the player reports one, so pausing before
		// preparation finishes keeps an earlier resume target.
		if (mVideoView.getCurrentPosition() > 0) {
			startPlaybackAt = mVideoView.getCurrentPosition();
		}
		// Single videos get their resume position saved on a worker thread, with -1 as the watched
		// argument, the same value onCompletion uses when auto-marking is off. The App refresh
		// listeners are then notified back on the main thread through mHandler.
		if (!mIsPlaylist) {
			if (mVideoView.getDuration() > 0
					&& mVideoView.getCurrentPosition() > 0) {
				// Copied into finals because the thread runs later, when startPlaybackAt or
				// mCurrentVideoIndex may already have changed.
				final int position = startPlaybackAt;
				final String path = mVideoPaths.get(mCurrentVideoIndex);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Update resume position.
							mVideoTable.updateWatchedResumePosition(-1,
									position, path);

						} catch (Exception e) {
							e.printStackTrace();
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								App app = getApp();
								if (app != null) {
									app.notifyRefreshListeners(false, null);
								}
							}
						});
					}
				}).start();
			}
		}
		// Open popups are closed so none survives into the stopped state; closing the offset popup
		// also saves its value.
		if (isSubtitleOffsetVisible()) {
			hideSubtitleOffset();
		}
		if (isSubtitleSettingsVisible()) {
			hideSubtitleSettings();
		}
		if (isBookmarksVisible()) {
			hideBookmarks();
		}
		if (isAdjustBrightnessVisible()) {
			hideAdjustBrightness();
		}
		if (isAdjustVolumeVisible()) {
			hideAdjustVolume();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		mVideoView.removeCallbacks(onEverySecond);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// If the player reports no position (below 1 ms), for example before preparation, the
		// pending startPlaybackAt is saved instead. A rotation just after opening with a resume
		// point of 90000 saves 90000, not 0.
		int resume = mVideoView.getCurrentPosition();
		if (resume < 1 && startPlaybackAt > -1) {
			resume = startPlaybackAt;
		}
		outState.putInt("resume_position", resume);
		outState.putParcelableArrayList("subtitle_tracks", mSubtitleTracks);
		outState.putInt("subtitle_track_nr", currentSubtitleTrack);
		outState.putStringArrayList("video_paths", mVideoPaths);
		outState.putInt("current_video", mCurrentVideoIndex);
		outState.putBoolean("controls_locked", controlsLocked);
		outState.putInt("repeat_mode", repeatMode);
		outState.putBoolean("shuffle", shuffle);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The keys must match those written in onSaveInstanceState. restoreInstanceState runs after
	 * init, so the saved list and index replace the ones extractVideoPaths took from the intent.
	 */
	private void restoreInstanceState(Bundle oldState) {
		startPlaybackAt = oldState.getInt("resume_position");
		mSubtitleTracks = oldState.getParcelableArrayList("subtitle_tracks");
		currentSubtitleTrack = oldState.getInt("subtitle_track_nr");
		mVideoPaths = oldState.getStringArrayList("video_paths");
		mCurrentVideoIndex = oldState.getInt("current_video");
		controlsLocked = oldState.getBoolean("controls_locked");
		repeatMode = oldState.getInt("repeat_mode");
		shuffle = oldState.getBoolean("shuffle");
	}

	/**
	 * Reacts to a configuration change without recreating the activity: both layouts are requested
	 * again and every popup is closed. The media bar is detached and reattached so its views are
	 * rebuilt for the new configuration; saveState runs first, and commitAllowingStateLoss lets
	 * this happen after state has been saved.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mRootView.requestLayout();
		mVideoView.requestLayout();

		if (isSubtitleOffsetVisible()) {
			hideSubtitleOffset();
		}
		if (isSubtitleSettingsVisible()) {
			hideSubtitleSettings();
		}
		if (isBookmarksVisible()) {
			hideBookmarks();
		}
		if (isAdjustBrightnessVisible()) {
			hideAdjustBrightness();
		}
		if (isAdjustVolumeVisible()) {
			hideAdjustVolume();
		}
		// Force Media Bar Recreation
		mBarFragment.saveState();
		getFragmentManager().beginTransaction().detach(mBarFragment)
				.attach(mBarFragment).commitAllowingStateLoss();

		// The flag is true for the first invalidate and false for the second, so the action items
		// are laid out again.
		hackActionBarReset = true;
		invalidateOptionsMenu();
		hackActionBarReset = false;
		invalidateOptionsMenu();
	}

	/**
	 * The order matters. The media bar fragment must exist before anything calls mBarFragment, and
	 * the handlers, gesture detector and audio manager must exist before the views wire their
	 * listeners. loadPreferences(true) comes last because it writes into mVideoView, mSubtitleView
	 * and the info views.
	 */
	private void init() {
		// Hardware volume keys then change the music stream, the same stream volumeUp, volumeDown
		// and the swipe gesture adjust.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		initFragments();

		// Get any video paths handed to this activity.
		extractVideoPaths(getIntent());

		// Starts the idle clock at creation, so the first auto-hide happens 5 s after launch.
		setLastActionTimeNow();

		mVideoTable = VideoTable.getInstance(getApplicationContext());

		mGestureDetector = new GestureListener(this, mGestureListener);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mHandler = new Handler();

		mInformationTextHandler = new Handler();

		initActionBar();
		initViews();
		loadPreferences(true);
	}

	private void initFragments() {
		// The transaction commits asynchronously, so the fragment's views may not exist yet when
		// init continues.
		mBarFragment = new MediaBarFragment();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.video_player_root, mBarFragment);
		ft.commit();
	}

	private void initActionBar() {
		ActionBar bar = getActionBar();
		BitmapDrawable background = new BitmapDrawable(
				getResources(),
				BitmapFactory.decodeResource(getResources(),
						R.drawable.background_actionbar_bitmap));
		// Tiles the bitmap across the action bar. Alpha 200 of 255 leaves the bar partly
		// see-through over the video.
		background.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		background.setAlpha(200);
		bar.setBackgroundDrawable(background);
		bar.setDisplayHomeAsUpEnabled(true);
	}

	private void initViews() {

		mRootView = (SizeRelativeLayout) findViewById(R.id.video_player_root);
		mRootView
				.setOnSizeChangedListener(new SizeRelativeLayout.OnSizeChangedListener() {

					@Override
					public void onSizeChanged(int width, int height) {
						displayWidth = width;
						displayHeight = height;
						App.debug("onSizeChanged() Dimen: " + displayWidth
								+ "x" + displayHeight);
						// Each new width changes the milliseconds covered by one dragged pixel, so
						// the seek multiplicator is recomputed.
						calculateSeekMultiplicator(mVideoView.getDuration());
					}
				});

		mVideoView = (VideoSurface) findViewById(R.id.videoview);
		mSubtitleView = (SubtitleView) findViewById(R.id.subtitleview);
		mInfoView1 = (TextView) findViewById(R.id.video_player_info_view_1);
		mInfoView2 = (TextView) findViewById(R.id.video_player_info_view_2);
		mInfoView3 = (TextView) findViewById(R.id.video_player_info_view_3);
		mInfoViewCenter = (TextSwitcher) findViewById(R.id.video_player_info_center);
		mLargeInfoView1 = (TextView) findViewById(R.id.video_player_large_info_view_1);
		mLargeInfoView2 = (TextView) findViewById(R.id.video_player_large_info_view_2);

		mInfoViewCenter.setInAnimation(getApplicationContext(),
				android.R.anim.fade_in);
		mInfoViewCenter.setOutAnimation(getApplicationContext(),
				android.R.anim.fade_out);
		// The TextSwitcher builds its two child views with mViewFactory and cross-fades between
		// them on each setText.
		mInfoViewCenter.setFactory(mViewFactory);

		mLargeInfoView1.setTypeface(App.MUSEOSANS_700);
		mLargeInfoView2.setTypeface(App.MUSEOSANS_700);

		// The subtitle view receives the video surface as its media player, which it can use for
		// its own timing.
		mSubtitleView.setMediaPlayer(mVideoView);
		mSubtitleView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);

		mVideoView
				.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// Only a value exactly equal to SYSTEM_UI_FLAG_VISIBLE (0) counts as
						// visible; any set flag, such as low profile, counts as hidden.
						statusBarVisible = (visibility == View.SYSTEM_UI_FLAG_VISIBLE);
						// Force video view recalculation.
						mVideoView.requestLayout();
					}
				});
	}

	/**
	 * Reads the list, playlist flag, start index and resume point from the extras. Without a list,
	 * the intent data is used as a single item: http and rtsp URIs as they are, file URIs when the
	 * file exists, MediaStore video URIs through their _data column, and other content URIs when
	 * their path exists. If none of these yields a path, the raw data string is used.
	 */
	@SuppressWarnings("deprecation")
	private void extractVideoPaths(final Intent intent) {
		final Bundle extras = intent.getExtras();
		if (extras != null) {
			mVideoPaths = extras.getStringArrayList(INTENT_VIDEO_PATHS);
			mIsPlaylist = extras.getBoolean(INTENT_IS_PLAYLIST, false);
			// An absent start index reads as 0, the first item.
			mCurrentVideoIndex = extras.getInt(INTENT_INDEX_START);
			// The resume extra is taken only when no position is pending yet and the
			// media_browser_resume preference is on, which it is by default.
			if (startPlaybackAt == -1
					&& PreferenceManager.getDefaultSharedPreferences(this)
							.getBoolean("media_browser_resume",
									true)) {
				startPlaybackAt = extras.getInt(INTENT_RESUME_FROM);
			}
		}
		if (mVideoPaths == null || mVideoPaths.isEmpty()) {
			if (intent.getData() != null && intent.getScheme() != null) {
				String filePath = null;
				if (intent.getScheme().equals("http")) {
					filePath = intent.getDataString();
				} else if (intent.getScheme().equals("rtsp")) {
					filePath = intent.getDataString();
				} else if (intent.getScheme().equals("file")) {
					if (new File(getIntent().getData().getPath()).exists()) {
						filePath = getIntent().getData().getPath();
					}
				} else if (intent.getScheme().equals("content")) {
					UriMatcher uriMatcher = new UriMatcher(
							UriMatcher.NO_MATCH);
					uriMatcher.addURI("media", "*/video/media/#", 1);
					switch (uriMatcher.match(getIntent().getData())) {
					case 1:
						App.debug(getIntent().getDataString());
						Cursor c = null;
						try {
							c = getContentResolver().query(
									getIntent().getData(),
									new String[] { "_data" }, null, null,
									null);
							// With an empty cursor the column read throws, and the catch leaves
							// filePath null, so the raw data string is used below.
							c.moveToFirst();
							final int idx = c.getColumnIndex("_data");
							filePath = c.getString(idx);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (c != null) {
								c.close();
							}
						}
						break;

					default:
						App.debug("Uri Type: Unknown");
						// try last resort.
						if (new File(getIntent().getData().getPath())
								.exists()) {
							filePath = getIntent().getData().getPath();
						}
						break;
					}

				}

				// This branch always produces a one-element list.
				mVideoPaths = new ArrayList<String>();
				if (filePath != null) {
					mVideoPaths.add(filePath);
				} else {
					mVideoPaths.add(getIntent().getDataString());
				}
			}
		}
	}

	/**
	 * With initialized false, only plain fields and the window brightness override are set, which
	 * is safe before the views exist. With true, it also applies the saved view mode, the subtitle
	 * styling and charset, and the info-view visibility.
	 */
	@SuppressWarnings("deprecation")
	private void loadPreferences(boolean initialized) {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		autoMarkWatched = prefs.getBoolean(
				"media_browser_auto_mark_watched", true);

		// General Settings
		swipeToSeek = prefs.getBoolean(
				"video_player_swipe", true);
		swipeToSeekSpeed = prefs.getInt(
				"video_player_swipe_speed", 25);
		swipeVolumeBrightness = prefs
				.getBoolean(
						"video_player_swipe_volume_brightness",
						true);
		// List-style preferences are stored as strings, so these values are parsed into the
		// numeric constants compared elsewhere.
		completeAction = Integer.parseInt(prefs
				.getString(
						"video_player_playback_complete_action",
						"0"));
		forceFullscreen = prefs.getBoolean(
				"video_player_force_fullscreen", false);
		screenOrientation = Integer.parseInt(prefs
				.getString(
						"video_player_screen_orientation",
						"0"));
		disableButtonBacklight = prefs
				.getBoolean(
						"video_player_disable_backlight",
						false);
		pauseOnClick = prefs.getBoolean(
				"video_player_pause_on_click", false);
		ffRwSpeed = Integer
				.valueOf(prefs
						.getString(
								"video_player_ff_rw_speed",
								"20000"));
		invertVolumeButtons = prefs
				.getBoolean(
						"video_player_invert_volume_buttons",
						false);
		volumeScreenLockToggle = prefs
				.getBoolean(
						"video_player_volume_screen_lock_toggle",
						false);
		showInfoView1 = prefs.getBoolean(
				"video_player_info_elapsed_time", false);
		showInfoView2 = prefs.getBoolean(
				"video_player_info_battery", false);
		showInfoView3 = prefs.getBoolean(
				"video_player_info_clock", false);

		// Apply screen brightness override
		if (prefs.getBoolean("fragment_adjust_brightness_use_system_default",
				true) == false) {
			float brightness = (float) Float.valueOf(prefs.getInt(
					"fragment_adjust_brightness_value", 100)) / 100;
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.screenBrightness = brightness;
			getWindow().setAttributes(lp);
		}

		if (initialized) {
			// Set View Mode
			String viewMode = prefs.getString(
					"video_view_mode",
					VideoSurface.ViewMode.NORMAL.toString());
			// A string matching none of the four modes leaves the surface's current mode
			// unchanged.
			if (viewMode.equals(VideoSurface.ViewMode.NORMAL.toString())) {
				mVideoView.setViewMode(VideoSurface.ViewMode.NORMAL);
			} else if (viewMode.equals(VideoSurface.ViewMode.ZOOM.toString())) {
				mVideoView.setViewMode(VideoSurface.ViewMode.ZOOM);
			} else if (viewMode.equals(VideoSurface.ViewMode.STRETCH.toString())) {
				mVideoView.setViewMode(VideoSurface.ViewMode.STRETCH);
			} else if (viewMode.equals(VideoSurface.ViewMode.ORIGINAL_SIZE.toString())) {
				mVideoView.setViewMode(VideoSurface.ViewMode.ORIGINAL_SIZE);
			}
			String subtitleEncoding = prefs.getString(
					"video_player_subtitle_encoding",
					"Auto Detect");

			subtitleFont = prefs.getString(
					"video_player_subtitle_font", null);

			subtitleFontFolder = prefs.getString(
					"video_player_font_folder", null);

			// The default subtitle size depends on the layout: 17 on the mobile layout, 35 on
			// others.
			subtitleSize = prefs.getInt(
					"video_player_subtitle_size",
					isMobileLayout() ? 17 : 35);

			subtitleColor = prefs.getInt(
					"video_player_subtitle_color",
					0xFFFFFFFF);

			subtitleShadow = prefs
					.getBoolean(
							"video_player_subtitle_shadow",
							true);

			subtitleBorder = prefs
					.getBoolean(
							"video_player_subtitle_border",
							true);

			borderThickness = prefs
					.getInt("video_player_subtitle_border_thickness",
							40);

			borderColor = prefs.getInt(
					"video_player_subtitle_border_color",
					0xFF000000);

			subtitleLocation = prefs
					.getInt("video_player_subtitle_location",
							40);

			// FontUtils looks the font up by name and folder; the typeface it returns styles every
			// subtitle line.
			mSubtitleView.setTypeface(FontUtils.getFontByName(
					subtitleFont, this, subtitleFontFolder).getTypeface());
			mSubtitleView.setTextColor(subtitleColor);
			mSubtitleView.setShadowEnabled(subtitleShadow);
			mSubtitleView.setBorderEnabled(subtitleBorder);
			mSubtitleView.setBorderThickness(borderThickness);
			mSubtitleView.setBorderColor(borderColor);
			mSubtitleView.setLocationBottomPx(subtitleLocation);
			mSubtitleView.setTextSize(subtitleSize);
			// The value "Auto Detect" clears any forced charset so the subtitle view picks one
			// itself.
			if (!subtitleEncoding.equals("Auto Detect")) {
				mSubtitleView.setForcedCharset(subtitleEncoding);
			} else {
				mSubtitleView.setForcedCharset(null);
			}

			mInfoView1.setVisibility(showInfoView1 ? View.VISIBLE : View.GONE);
			mInfoView2.setVisibility(showInfoView2 ? View.VISIBLE : View.GONE);
			mInfoView3.setVisibility(showInfoView3 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Loads mVideoPaths[mCurrentVideoIndex] into the surface. It also starts the title and offset
	 * lookups and bumps the play count on a worker thread. It then starts or pauses and finally
	 * starts subtitles. The actual seek to startPlaybackAt waits for onPrepared. An index past the
	 * end does nothing except set isPreparingPlayback.
	 */
	private void startPlayback(boolean start) {

		App.debug("startPlayback(" + start + ")");

		isPreparingPlayback = true;

		if (mVideoPaths != null && mCurrentVideoIndex < mVideoPaths.size()) {

			if (mVideoPaths.get(mCurrentVideoIndex).toLowerCase()
					.startsWith("http://")) {
				// HTTP Stream
			} else if (!mVideoPaths.get(mCurrentVideoIndex).toLowerCase()
					.startsWith("rtsp://")) {
				// Local File
			}

			// Both tasks run off the UI thread and apply their results later, so the title and
			// subtitle offset appear after playback begins.
			new UpdateActionbarTitleTask()
					.execute(mVideoPaths.get(mCurrentVideoIndex));

			new FetchSubtitleOffsetTask()
					.execute(mVideoPaths.get(mCurrentVideoIndex));

			mVideoView.setVideoPath(mVideoPaths.get(mCurrentVideoIndex));

			// Update last played & play count in database.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The index is read when the thread runs, not when it is created.
					mVideoTable
							.updateLastPlayedAndPlayCount(mVideoPaths
									.get(mCurrentVideoIndex));
				}
			}).start();

			// start is false for restored or restarted sessions, so the video waits paused at its
			// resume point.
			if (start) {
				resumePlayback(false);
			} else {
				pausePlayback(false, false);
			}
			startSubtitle();
		}
	}

	/**
	 * When no tracks are known, detection runs for the current path. Its callback sorts the
	 * tracks, selects the first and calls this method again, and that second call finds the list
	 * non-empty and starts the view. Whenever the list is non-empty and the selected index is
	 * valid, the subtitle view starts on that track.
	 */
	private void startSubtitle() {
		if (mSubtitleTracks.isEmpty()) {
			SubtitleDetector detector = new SubtitleDetector(
					new SubtitleDetector.SubtitleDetectorListener() {

						@Override
						public void onTracksDetected(
								ArrayList<SubtitleTrack> tracks) {
							mSubtitleTracks = tracks;
							Collections.sort(mSubtitleTracks);
							if (!mSubtitleTracks.isEmpty()) {
								// After the sort, index 0 is whichever track sorts first under
								// SubtitleTrack's own ordering.
								currentSubtitleTrack = 0; // Activate first
															// track.
							}
							startSubtitle();
							// Rebuilds the menu so the track list and the disable check reflect
							// the detection result.
							invalidateOptionsMenu();
						}

						@Override
						public void onNoTracksDetected() {
							invalidateOptionsMenu();
						}
					});
			detector.detectTracks(mVideoPaths.get(mCurrentVideoIndex));
		}
		if (!mSubtitleTracks.isEmpty() && currentSubtitleTrack >= 0
				&& currentSubtitleTrack < mSubtitleTracks.size()) {
			mSubtitleView.start(mSubtitleTracks.get(currentSubtitleTrack));
		}
	}

	public boolean isPlaying() {
		return mVideoView.isPlaying();
	}

	private void performHapticFeedback() {
		try {
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern waits 0 ms and vibrates for 30 ms, and -1 means it plays once without
			// repeating.
			long[] pattern = { 0, 30 };
			v.vibrate(pattern, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setLastActionTimeNow() {
		lastActionTime = SystemClock.elapsedRealtime();
	}

	/**
	 * Shows a centered locked or unlocked notice on request, and rebuilds the menu so the lock
	 * check and the enabled states follow the new value.
	 */
	public void setControlsLocked(boolean locked, boolean showInfo) {
		controlsLocked = locked;
		if (showInfo) {
			showInformationText(getString(controlsLocked ? R.string.video_player_activity_information_locked
					: R.string.video_player_activity_information_unlocked));
		}

		invalidateOptionsMenu(); // Force Options menu update.
	}

	/**
	 * A null text leaves that view unchanged. With autoHide, both views hide after 1 s.
	 * mInformationTextHandler is shared with showInformationText, so clearing it here also cancels
	 * a pending hide of the centered text.
	 */
	public void showLargeInfoViews(String infoText1, String infoText2,
			boolean autoHide) {
		if (infoText1 != null) {
			if (!mLargeInfoView1.isShown()) {
				mLargeInfoView1.setVisibility(View.VISIBLE);
			}
			mLargeInfoView1.setText(infoText1);
		}
		if (infoText2 != null) {
			if (!mLargeInfoView2.isShown()) {
				mLargeInfoView2.setVisibility(View.VISIBLE);
			}
			mLargeInfoView2.setText(infoText2);
		}
		if (autoHide) {
			mInformationTextHandler.removeCallbacksAndMessages(null);
			mInformationTextHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideLargeInfoViews();
				}
			}, 1000);
		}
	}

	/**
	 * Called on every ACTION_UP, so a gesture's preview text disappears when the finger lifts. The
	 * fade-out plays on the view while it becomes GONE.
	 */
	public void hideLargeInfoViews() {
		if (mLargeInfoView1.isShown()) {
			mLargeInfoView1.startAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out));
			mLargeInfoView1.setVisibility(View.GONE);
		}
		if (mLargeInfoView2.isShown()) {
			mLargeInfoView2.startAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_out));
			mLargeInfoView2.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides the media bar with its custom animators, and turns the button backlight off again when
	 * that preference is set.
	 */
	private void hideMediaController() {
		if (!mBarFragment.isHidden()) {
			FragmentTransaction f = getFragmentManager().beginTransaction();
			f.setCustomAnimations(R.animator.media_bar_show,
					R.animator.media_bar_hide);
			f.hide(mBarFragment);
			f.commit();
			if (disableButtonBacklight) {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.buttonBrightness = 0;
				getWindow().setAttributes(lp);
			}
		}
	}

	/**
	 * Shows the media bar again and relights the hardware buttons, the reverse of
	 * hideMediaController.
	 */
	private void showMediaController() {
		if (mBarFragment.isHidden()) {
			FragmentTransaction f = getFragmentManager().beginTransaction();
			f.setCustomAnimations(R.animator.media_bar_show,
					R.animator.media_bar_hide);
			f.show(mBarFragment);
			f.commit();
			if (disableButtonBacklight) {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.buttonBrightness = 1;
				getWindow().setAttributes(lp);
			}
		}
	}

	/**
	 * The system UI is hidden together with the action bar, and showActionBar restores both, so
	 * they stay in step.
	 */
	private void hideActionBar() {
		ActionBar bar = getActionBar();
		if (bar.isShowing()) {
			bar.hide();
			hideSystemUi();
		}
	}

	private void showActionBar() {
		ActionBar bar = getActionBar();
		if (!bar.isShowing()) {
			bar.show();
			showSystemUi();
		}
	}

	private void showSystemUi() {
		mVideoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	/**
	 * forceFullscreen hides the navigation bar; otherwise the system bars are only dimmed with low
	 * profile.
	 */
	private void hideSystemUi() {
		if (forceFullscreen) {
			mVideoView
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else {
			mVideoView
					.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	/**
	 * Cancels any pending hide on the shared handler, so the latest message gets its full 2.5 s.
	 */
	private void showInformationText(String text) {
		mInformationTextHandler.removeCallbacksAndMessages(null);
		mInfoViewCenter.setText(text);
		mInformationTextHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideInformationText();
			}
		}, 2500);
	}

	private void hideInformationText() {
		mInfoViewCenter.setText("");
	}

	/**
	 * Pauses before opening, since the settings panel covers the video.
	 */
	private void showSubtitleSettings() {
		if (!isSubtitleSettingsVisible()) {
			pausePlayback(false, false);
			mSubtitleSettingsFragment = new SubtitleSettingsFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.animator.grow_fade_in,
					R.animator.shrink_fade_out);
			ft.add(R.id.video_player_root, mSubtitleSettingsFragment);
			ft.commit();
		}
	}

	/**
	 * Callers check visibility first. Clearing the field makes isSubtitleSettingsVisible false at
	 * once, before the asynchronous removal finishes.
	 */
	private void hideSubtitleSettings() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.animator.grow_fade_in,
				R.animator.shrink_fade_out);
		ft.remove(mSubtitleSettingsFragment);
		ft.commit();
		mSubtitleSettingsFragment = null;
	}

	/**
	 * The popup starts at the subtitle view's current offset. Each change is applied live, but it
	 * reaches the database only in hideSubtitleOffset.
	 */
	private void showSubtitleOffset() {
		if (!isSubtitleOffsetVisible()) {
			mSubtitleOffsetFragment = new SubtitleOffsetFragment();
			mSubtitleOffsetFragment.setOffsetMilli(mSubtitleView
					.getSubtitleOffset());
			mSubtitleOffsetFragment
					.setOnOffsetChangedListner(new SubtitleOffsetFragment.OnOffsetChangedListener() {
						@Override
						public void onOffsetChanged(int offsetMs) {
							mSubtitleView.setSubtitleOffset(offsetMs);
						}
					});
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.animator.grow_fade_in,
					R.animator.shrink_fade_out);
			ft.add(R.id.video_player_root, mSubtitleOffsetFragment);
			ft.commit();
		}
	}

	/**
	 * Saves the offset for the current path on a worker thread, then removes the popup. The offset
	 * must be read before the field is cleared below.
	 */
	private void hideSubtitleOffset() {

		final int subtitleOffset = mSubtitleOffsetFragment.getOffsetMilli();
		new Thread(new Runnable() {
			@Override
			public void run() {
				mVideoTable.updateSubtitleOffset(subtitleOffset,
						mVideoPaths.get(mCurrentVideoIndex));
			}
		}).start();

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.animator.grow_fade_in,
				R.animator.shrink_fade_out);
		ft.remove(mSubtitleOffsetFragment);
		ft.commit();
		mSubtitleOffsetFragment = null;
	}

	/**
	 * The fragment receives the path and the current position through its arguments. Picking a
	 * bookmark seeks there, resumes and closes the popup.
	 */
	private void showBookmarks() {
		if (!isBookmarksVisible()) {
			pausePlayback(false, false);
			mBookmarksFragment = new BookmarksFragment();
			Bundle b = new Bundle();
			b.putString("path", mVideoPaths.get(mCurrentVideoIndex));
			b.putInt("position", mVideoView.getCurrentPosition());
			mBookmarksFragment.setArguments(b);
			mBookmarksFragment
					.setOnBookmarkSelectedListener(new BookmarksFragment.OnBookmarkSelectedListener() {

						@Override
						public void onBookmarkSelected(int position) {
							seekTo(position);
							resumePlayback(false);
							hideBookmarks();
						}
					});
			getFragmentManager().beginTransaction()
					.setCustomAnimations(R.animator.grow_fade_in, R.animator.shrink_fade_out)
					.add(R.id.video_player_root, mBookmarksFragment).commit();
		}
	}

	private void hideBookmarks() {
		getFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.grow_fade_in, R.animator.shrink_fade_out)
				.remove(mBookmarksFragment).commit();
		mBookmarksFragment = null;
	}

	/**
	 * Unlike the settings and bookmarks panels, the brightness and volume popups leave playback
	 * running.
	 */
	private void showAdjustBrightness() {
		if (!isAdjustBrightnessVisible()) {
			mBrightnessFragment = new AdjustBrightnessFragment();
			getFragmentManager().beginTransaction()
					.setCustomAnimations(R.animator.grow_fade_in, R.animator.shrink_fade_out)
					.add(R.id.video_player_root, mBrightnessFragment).commit();
		}
	}

	private void hideAdjustBrightness() {
		getFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.grow_fade_in, R.animator.shrink_fade_out)
				.remove(mBrightnessFragment).commit();
		mBrightnessFragment = null;
	}

	private void showAdjustVolume() {
		if (!isAdjustVolumeVisible()) {
			mVolumeFragment = new AdjustVolumeFragment();
			getFragmentManager().beginTransaction()
					.setCustomAnimations(R.animator.grow_fade_in, R.animator.shrink_fade_out)
					.add(R.id.video_player_root, mVolumeFragment).commit();
		}
	}

	private void hideAdjustVolume() {
		getFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.grow_fade_in, R.animator.shrink_fade_out)
				.remove(mVolumeFragment).commit();
		mVolumeFragment = null;
	}

	/**
	 * False on the last item, and for a one-item list.
	 */
	private boolean hasNext() {
		return mCurrentVideoIndex < mVideoPaths.size() - 1;
	}

	private boolean hasPrev() {
		return mCurrentVideoIndex > 0;
	}

	/**
	 * Past the last item, it resets the same state as playNext and starts again from index 0.
	 */
	private void repeatAll() {
		if (hasNext()) {
			playNext();
		} else {
			mVideoView.stopPlayback();
			mBarFragment.setSeekBarProgress(0);
			startPlaybackAt = -1;
			mSubtitleView.stop();
			currentSubtitleTrack = -1;
			mSubtitleTracks.clear();
			mCurrentVideoIndex = 0; // Reset index to zero play first !
			startPlayback(true);
		}
	}

	/**
	 * Restarts the current item in place without reloading, so its subtitle track stays selected.
	 */
	private void repeatCurrent() {
		mVideoView.pause();
		seekTo(0);
		mVideoView.start();
	}

	/**
	 * Draws random indexes until one differs from the current one; with three items and current 1,
	 * it stops on 0 or 2. With a single item the loop never runs, and the video repeats instead.
	 */
	private void shuffleNext() {
		int index = mCurrentVideoIndex;
		while (index == mCurrentVideoIndex && mVideoPaths.size() > 1) {
			// Loop Until Index Is Different Than Current.
			index = mRnd.nextInt(mVideoPaths.size());
		}
		if (index == mCurrentVideoIndex) {
			repeatCurrent();
		} else {
			mVideoView.stopPlayback();
			mBarFragment.setSeekBarProgress(0);
			startPlaybackAt = -1;
			mSubtitleView.stop();
			currentSubtitleTrack = -1;
			mSubtitleTracks.clear();
			mCurrentVideoIndex = index;
			startPlayback(true);
		}
	}

	/**
	 * Steps the music stream down by one step without a beep or vibration, then shows the level as
	 * a percentage of the maximum; 7 of 15 shows 46%.
	 */
	private void volumeDown() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		final int max = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		final int current = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		final int p = (current * 100) / max;
		showLargeInfoViews(
				getString(R.string.video_player_activity_information_volume),
				p + "%", true);
	}

	/**
	 * Same as volumeDown, stepping up; both are used by the hardware keys, swapped when
	 * invertVolumeButtons is set.
	 */
	private void volumeUp() {
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
				AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		final int max = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		final int current = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		final int p = (current * 100) / max;
		showLargeInfoViews(
				getString(R.string.video_player_activity_information_volume),
				p + "%", true);
	}

	/**
	 * Each popup check needs the field to be non-null and the fragment visible; hide methods null
	 * the field, so a closed popup is reported hidden at once.
	 */
	private boolean isSubtitleOffsetVisible() {
		return mSubtitleOffsetFragment != null
				&& mSubtitleOffsetFragment.isVisible();
	}

	private boolean isSubtitleSettingsVisible() {
		return mSubtitleSettingsFragment != null
				&& mSubtitleSettingsFragment.isVisible();
	}

	private boolean isBookmarksVisible() {
		return mBookmarksFragment != null && mBookmarksFragment.isVisible();
	}

	private boolean isAdjustBrightnessVisible() {
		return mBrightnessFragment != null && mBrightnessFragment.isVisible();
	}

	private boolean isAdjustVolumeVisible() {
		return mVolumeFragment != null && mVolumeFragment.isVisible();
	}

	private App getApp() {
		return (App) getApplication();
	}

	/**
	 * The layout flag comes from a boolean resource, so its value can differ between resource
	 * configurations.
	 */
	private boolean isMobileLayout() {
		return getResources().getBoolean(R.bool.is_mobile_layout);
	}

	/**
	 * Ignored while locked. Otherwise each press closes one open popup in this fixed order, and
	 * only a press with nothing open finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		if (!controlsLocked) {
			if (isAdjustBrightnessVisible()) {
				hideAdjustBrightness();
			} else if (isBookmarksVisible()) {
				hideBookmarks();
			} else if (isSubtitleOffsetVisible()) {
				hideSubtitleOffset();
			} else if (isSubtitleSettingsVisible()) {
				hideSubtitleSettings();
			} else if (isAdjustVolumeVisible()) {
				hideAdjustVolume();
			} else {
				finish();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The bar's range is set from the now-known duration before any seek moves its thumb.
		mBarFragment.setDuration(mVideoView.getDuration());
		mBarFragment.setSeekBarMax(mVideoView.getDuration());
		// Restores the pending start point: the resume position, or the saved one after a restart.
		// -1 (next, previous, shuffle) leaves the start untouched.
		if (startPlaybackAt > -1) {
			mBarFragment.setSeekBarProgress(startPlaybackAt);
			mBarFragment.setCurrentPosition(startPlaybackAt);
			seekTo(startPlaybackAt);
		}
		// The duration is known only now, so the per-pixel seek step is computed here as well as
		// on resize.
		calculateSeekMultiplicator(mp.getDuration());
	}

	/**
	 * For single videos, writes the watched state and a resume position of 0 on a worker thread,
	 * then chooses what plays next.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Auto Mark watched
		if (!mIsPlaylist) {
			if (mp.getDuration() > 0) {
				final String path = mVideoPaths.get(mCurrentVideoIndex);
				new Thread(new Runnable() {
					@Override
					public void run() {
						// autoMarkWatched is read when the thread runs; 1 is passed when it is on
						// and -1 when off.
						if (autoMarkWatched) {
							mVideoTable.updateWatchedResumePosition(1, 0, path);
						} else {
							mVideoTable.updateWatchedResumePosition(-1, 0, path);
						}
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								App app = getApp();
								if (app != null) {
									app.notifyRefreshListeners(false, null);
								}
							}
						});
					}
				}).start();
			}
		}

		// Shuffle takes precedence over repeat, and either takes precedence over completeAction.
		if (shuffle) {
			shuffleNext();
		} else if (repeatMode != REPEAT_MODE_NONE) {
			// Repeat Modes
			switch (repeatMode) {
			case REPEAT_MODE_ALL:
				repeatAll();
				break;
			case REPEAT_MODE_CURRENT:
				repeatCurrent();
			default:
				break;
			}
		} else if (hasNext()
				&& (mIsPlaylist || completeAction == COMPLETE_ACTION_PLAY_NEXT)) {
			// Advance to next Video.
			playNext();
		} else {
			mVideoView.stopPlayback();
			finish();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		setLastActionTimeNow();
		// Any new touch means the options menu was dismissed, so the idle timer may hide the
		// action bar again.
		if (event.getAction() == MotionEvent.ACTION_DOWN && optionsMenuShowing) {
			Log.d("mVideoPlayer", "optionsMenuShowing = false");
			optionsMenuShowing = false;

		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			hideLargeInfoViews();
		}
		// While locked, the touch is consumed and only the action bar appears, so the lock item in
		// the menu stays reachable.
		if (controlsLocked) {
			showActionBar();
			return true;
		} else {
			return mGestureDetector.onTouchEvent(event);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Center pad, camera, or volume up when volumeScreenLockToggle is set all toggle the lock.
		// With a popup open, the key goes to super.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
				|| keyCode == KeyEvent.KEYCODE_CAMERA || (volumeScreenLockToggle && keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			if (!isAdjustBrightnessVisible() && !isBookmarksVisible()
					&& !isSubtitleOffsetVisible() && !isSubtitleSettingsVisible()
					&& !isAdjustVolumeVisible()) {
				setControlsLocked(!controlsLocked, true);
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (invertVolumeButtons) {
				volumeDown();
				return true;
			} else {
				volumeUp();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			// With volumeScreenLockToggle on, volume down is consumed and does nothing, and volume
			// up serves as the lock key instead.
			if (!volumeScreenLockToggle) {
				if (invertVolumeButtons) {
					volumeUp();
				} else {
					volumeDown();
				}
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Opens the overflow submenu only while the action bar is shown; otherwise the key goes to
		// super.
		if (keyCode == KeyEvent.KEYCODE_MENU && mOptionsMenu != null
				&& getActionBar().isShowing()) {
			mOptionsMenu.performIdentifierAction(MENU_ACTION_OVERFLOW, 0);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Rebuilds the whole menu on each invalidate. Checked and enabled states come from the current
	 * fields, such as view mode, selected track, lock, repeat and shuffle. That is why those
	 * fields are changed first and the menu invalidated afterwards.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		mOptionsMenu = menu;
		SubMenu group = menu
				.addSubMenu(Menu.NONE, MENU_ACTION_VIEW_MODE, Menu.NONE,
						R.string.action_view_mode)
				.setIcon(R.drawable.ic_action_full_screen);
		group.add(Menu.NONE, MENU_ACTION_VIEW_MODE_NORMAL, Menu.NONE,
				R.string.action_view_mode_normal)
				.setCheckable(true)
				.setChecked(mVideoView.getViewMode() == VideoSurface.ViewMode.NORMAL);
		group.add(Menu.NONE, MENU_ACTION_VIEW_MODE_ZOOM, Menu.NONE,
				R.string.action_view_mode_zoom)
				.setCheckable(true)
				.setChecked(mVideoView.getViewMode() == VideoSurface.ViewMode.ZOOM);
		group.add(Menu.NONE, MENU_ACTION_VIEW_MODE_STRETCH, Menu.NONE,
				R.string.action_view_mode_stretch)
				.setCheckable(true)
				.setChecked(mVideoView.getViewMode() == VideoSurface.ViewMode.STRETCH);
		group.add(Menu.NONE, MENU_ACTION_VIEW_MODE_ORIGINAL_SIZE, Menu.NONE,
				R.string.action_view_mode_original_size).setCheckable(true)
				.setChecked(mVideoView.getViewMode() == VideoSurface.ViewMode.ORIGINAL_SIZE);
		MenuItem menuItem = menu.findItem(MENU_ACTION_VIEW_MODE);
		menuItem.setShowAsAction((hackActionBarReset ? MenuItem.SHOW_AS_ACTION_NEVER
				: MenuItem.SHOW_AS_ACTION_ALWAYS)
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menuItem.setEnabled(!controlsLocked);

		group = menu
				.addSubMenu(Menu.NONE, MENU_ACTION_SUBTITLE_TRACK, Menu.NONE,
						R.string.action_subtitle).setIcon(R.drawable.ic_action_chat);
		SubMenu subtitleOptions = group.addSubMenu(Menu.NONE,
				MENU_ACTION_SUBTITLE_OPTIONS, Menu.NONE,
				R.string.action_subtitle_options);
		subtitleOptions.add(Menu.NONE, MENU_ACTION_SUBTITLE_OFFSET, Menu.NONE,
				R.string.action_subtitle_offset);
		subtitleOptions.add(Menu.NONE, MENU_ACTION_SUBTITLE_SETTINGS,
				Menu.NONE, R.string.action_subtitle_settings);
		group.add(Menu.NONE, MENU_ACTION_SUBTITLE_TRACK_OPEN, Menu.NONE,
				R.string.video_player_activity_subtitle_track_open_file)
				.setCheckable(false);
		group.add(Menu.NONE, MENU_ACTION_SUBTITLE_TRACK_DISABLE, Menu.NONE,
				R.string.video_player_activity_subtitle_track_disable)
				.setCheckable(true).setChecked(currentSubtitleTrack == -1);
		// One checkable entry per track, titled by its 1-based number. MKV and VobSub tracks show
		// language and codec, external files show their extension.
		if (mSubtitleTracks != null && !mSubtitleTracks.isEmpty()) {
			// Add all sub tracks to menu
			for (int trackIndex = 0; trackIndex < mSubtitleTracks.size(); trackIndex++) {
				// For trackIndex 3 this parses "63", giving id 63.
				int id = Integer.parseInt(MENU_ACTION_SUBTITLE_TRACK + ""
						+ trackIndex);
				SubtitleTrack t = mSubtitleTracks.get(trackIndex);
				String title = "";

				// Add track number
				title += getString(R.string.video_player_activity_subtitle_track_track)
						+ " ";
				title += String.valueOf(trackIndex + 1) + " - ";

				if (t.subtitleFormat == SubtitleTrack.FORMAT_MKV) {
					// Add language input
					title += "["
							+ LangaugeUtils.languageCodeToName(t.languageCode)
							+ "]";

					// Add codec input
					title += " (" + MKVParser.subCodecToString(t.codecID) + ")";
				} else if (t.subtitleFormat == SubtitleTrack.FORMAT_VOBSUB) {
					// Add language input
					title += "["
							+ LangaugeUtils.languageCodeToName(t.languageCode)
							+ "]";
					title += " (SUB/IDX)";
				} else if (t.subtitlePath != null) {
					title += "[External]";
					// Add file extension
					title += " (" + FilenameUtils.getExtension(t.subtitlePath).toUpperCase() + ")";
				}

				group.add(Menu.NONE, id, Menu.NONE, title).setCheckable(true)
						.setChecked(currentSubtitleTrack == trackIndex);
			}
		}
		menuItem = menu.findItem(MENU_ACTION_SUBTITLE_TRACK);
		menuItem.setShowAsAction((hackActionBarReset ? MenuItem.SHOW_AS_ACTION_NEVER
				: MenuItem.SHOW_AS_ACTION_ALWAYS)
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menuItem.setEnabled(!controlsLocked);

		// The overflow entry has an empty title and shows only its icon.
		SubMenu overflow = menu
				.addSubMenu(Menu.NONE, MENU_ACTION_OVERFLOW, Menu.NONE, "")
				.setIcon(R.drawable.ic_action_overflow);
		menuItem = menu.findItem(MENU_ACTION_OVERFLOW);
		menuItem.setShowAsAction(hackActionBarReset ? MenuItem.SHOW_AS_ACTION_NEVER
				: MenuItem.SHOW_AS_ACTION_ALWAYS);
		overflow.add(Menu.NONE, MENU_ACTION_SCREEN_LOCK, Menu.NONE,
				R.string.action_screen_lock).setCheckable(true)
				.setChecked(controlsLocked);

		group = overflow.addSubMenu(Menu.NONE, MENU_ACTION_PLAYBACK_OPTIONS,
				Menu.NONE, R.string.action_playback_options);
		// The title names the current repeat mode, and it is checked in every mode except NONE.
		switch (repeatMode) {
		case REPEAT_MODE_NONE:
			group.add(Menu.NONE, MENU_ACTION_PLAYBACK_OPTIONS_REPEAT,
					Menu.NONE, R.string.action_playback_options_repeat)
					.setCheckable(true).setChecked(false);
			break;
		case REPEAT_MODE_ALL:
			group.add(Menu.NONE, MENU_ACTION_PLAYBACK_OPTIONS_REPEAT,
					Menu.NONE, R.string.action_playback_options_repeat_all)
					.setCheckable(true).setChecked(true);
			break;
		case REPEAT_MODE_CURRENT:
			group.add(Menu.NONE, MENU_ACTION_PLAYBACK_OPTIONS_REPEAT,
					Menu.NONE,
					R.string.action_playback_options_repeat_current)
					.setCheckable(true).setChecked(true);
		default:
			break;
		}
		group.add(Menu.NONE, MENU_ACTION_PLAYBACK_OPTIONS_SHUFFLE, Menu.NONE,
				R.string.action_playback_options_shuffle).setCheckable(true)
				.setChecked(shuffle);

		// The volume popup is offered only when the swipe gesture for volume is turned off.
		if (!swipeVolumeBrightness) {
			// Add volume menu
			group.add(Menu.NONE, MENU_ACTION_ADJUST_VOLUME, Menu.NONE,
					R.string.action_volume).setEnabled(!controlsLocked);
		}
		group.add(Menu.NONE, MENU_ACTION_ADJUST_BRIGHTNESS, Menu.NONE,
				R.string.action_adjust_brightness).setEnabled(!controlsLocked);
		menuItem = menu.findItem(MENU_ACTION_PLAYBACK_OPTIONS);
		menuItem.setEnabled(!controlsLocked);

		overflow.add(Menu.NONE, MENU_ACTION_BOOKMARKS, Menu.NONE,
				R.string.action_bookmarks).setEnabled(!controlsLocked);

		overflow.add(Menu.NONE, MENU_ACTION_SNAPSHOT, Menu.NONE,
				R.string.action_snapshot).setEnabled(!controlsLocked);

		overflow.add(Menu.NONE, MENU_ACTION_PREFERENCES, Menu.NONE,
				R.string.action_preferences).setEnabled(!controlsLocked);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Offset and style settings are greyed out while subtitles are off.
		menu.findItem(MENU_ACTION_SUBTITLE_OPTIONS).setEnabled(
				currentSubtitleTrack != -1);
		return super.onPrepareOptionsMenu(menu);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		setLastActionTimeNow();

		// These ids only open submenus. Marking the menu as showing keeps the idle timer from
		// hiding the action bar under it.
		if (item.getItemId() == MENU_ACTION_OVERFLOW
				|| item.getItemId() == MENU_ACTION_PLAYBACK_OPTIONS
				|| item.getItemId() == MENU_ACTION_SUBTITLE_TRACK
				|| item.getItemId() == MENU_ACTION_VIEW_MODE
				|| item.getItemId() == MENU_ACTION_SUBTITLE_OPTIONS) {
			optionsMenuShowing = true;
		} else {

			optionsMenuShowing = false;
		}

		// Every selection hides the bar and closes all popups first. The toggle cases below
		// therefore find their popup closed and open it.
		hideMediaController();
		if (isSubtitleOffsetVisible()) {
			hideSubtitleOffset();
		}
		if (isSubtitleSettingsVisible()) {
			hideSubtitleSettings();
		}
		if (isBookmarksVisible()) {
			hideBookmarks();
		}
		if (isAdjustBrightnessVisible()) {
			hideAdjustBrightness();
		}
		if (isAdjustVolumeVisible()) {
			hideAdjustVolume();
		}

		// The four view-mode items are fetched so exactly one can be checked. The chosen mode is
		// saved with a synchronous commit before the surface switches.
		MenuItem viewModeNormal = mOptionsMenu
				.findItem(MENU_ACTION_VIEW_MODE_NORMAL);
		MenuItem viewModeZoom = mOptionsMenu
				.findItem(MENU_ACTION_VIEW_MODE_ZOOM);
		MenuItem viewModeStretch = mOptionsMenu
				.findItem(MENU_ACTION_VIEW_MODE_STRETCH);
		MenuItem viewModeOriginal = mOptionsMenu
				.findItem(MENU_ACTION_VIEW_MODE_ORIGINAL_SIZE);

		SharedPreferences customSharedPreference = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = customSharedPreference.edit();
		switch (item.getItemId()) {
		case MENU_ACTION_VIEW_MODE_NORMAL:
			viewModeNormal.setChecked(true);
			viewModeZoom.setChecked(false);
			viewModeStretch.setChecked(false);
			viewModeOriginal.setChecked(false);
			editor.putString("video_view_mode",
					VideoSurface.ViewMode.NORMAL.toString());
			editor.commit();
			mVideoView.setViewMode(VideoSurface.ViewMode.NORMAL);
			return true;
		case MENU_ACTION_VIEW_MODE_ZOOM:
			viewModeNormal.setChecked(false);
			viewModeZoom.setChecked(true);
			viewModeStretch.setChecked(false);
			viewModeOriginal.setChecked(false);
			editor.putString("video_view_mode",
					VideoSurface.ViewMode.ZOOM.toString());
			editor.commit();
			mVideoView.setViewMode(VideoSurface.ViewMode.ZOOM);
			return true;
		case MENU_ACTION_VIEW_MODE_STRETCH:
			viewModeNormal.setChecked(false);
			viewModeZoom.setChecked(false);
			viewModeStretch.setChecked(true);
			viewModeOriginal.setChecked(false);
			editor.putString("video_view_mode",
					VideoSurface.ViewMode.STRETCH.toString());
			editor.commit();
			mVideoView.setViewMode(VideoSurface.ViewMode.STRETCH);
			return true;

		case MENU_ACTION_VIEW_MODE_ORIGINAL_SIZE:
			viewModeNormal.setChecked(false);
			viewModeZoom.setChecked(false);
			viewModeStretch.setChecked(false);
			viewModeOriginal.setChecked(true);
			editor.putString("video_view_mode",
					VideoSurface.ViewMode.ORIGINAL_SIZE.toString());
			editor.commit();
			mVideoView.setViewMode(VideoSurface.ViewMode.ORIGINAL_SIZE);
			return true;
		// Pauses and removes any earlier file dialog. The browser opens in the current video's
		// folder and lists files with the known subtitle extensions.
		case MENU_ACTION_SUBTITLE_TRACK_OPEN:
			pausePlayback(false, false);

			// DialogFragment.show() will take care of adding the fragment
			// in a transaction. We also want to remove any currently showing
			// dialog, so make our own transaction and take care of that here.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager()
					.findFragmentByTag("file_dialog");
			if (prev != null) {
				ft.remove(prev);
			}

			String parentDir = null;
			if (mCurrentVideoIndex != -1
					&& mCurrentVideoIndex < mVideoPaths.size()) {
				parentDir = new File(mVideoPaths.get(mCurrentVideoIndex))
						.getParent();
			}
			FileBrowserDialogFragment dialog = new FileBrowserDialogFragment(
					SubtitleDetector.SUB_EXTENSIONS,
					FileBrowserDialog.MODE_FILE, parentDir);
			dialog.setOnFileSelectedListener(new FileBrowserDialog.OnFileSelectedListener() {
				@Override
				public void onNothingSelected() {
				}

				@Override
				public void onFileSelected(File f) {
					ArrayList<SubtitleTrack> tracks = SubtitleDetector
							.fileToSubtitleTracks(f.getPath(),
									mVideoPaths.get(mCurrentVideoIndex));
					// New tracks are sorted and appended after the existing ones, and the first of
					// them is selected: with 2 tracks present, the first new one gets index 2.
					if (!tracks.isEmpty()) {
						Collections.sort(tracks);
						int index = mSubtitleTracks.size();
						mSubtitleTracks.addAll(tracks);
						currentSubtitleTrack = index;
						startSubtitle();
						invalidateOptionsMenu();
					} else {
						App.debug("No new subtitle tracks identified.");
					}
				}
			});
			dialog.show(ft, "file_dialog");
			return true;

		case MENU_ACTION_SUBTITLE_TRACK_DISABLE:
			// The track list is kept, so a later pick from the menu can turn subtitles back on
			// without detecting again.
			mSubtitleView.stop();
			currentSubtitleTrack = -1;
			invalidateOptionsMenu();
			return true;
		case MENU_ACTION_BOOKMARKS:
			if (!isBookmarksVisible()) {
				showBookmarks();
			} else {
				hideBookmarks();
			}
			return true;
		case MENU_ACTION_SNAPSHOT:
			// Snapshots exist only in the pro version; otherwise the upgrade dialog is shown. The
			// snapshot uses the current path and position, and the listener reports the saved path
			// or an error.
			if (App.isProVersion()) {
				final SnapshotUtils snap = new SnapshotUtils();
				snap.setOnSnapshotSavedListener(new SnapshotUtils.OnSnaphotSavedListener() {

					@Override
					public void onSnapshotSaved(boolean success, String path) {
						if (success) {
							Toast.makeText(
									VideoPlayerActivity.this.getApplication(),
									getResources().getString(
											R.string.toast_snapshot_saved_as,
											path), Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(
									VideoPlayerActivity.this.getApplication(),
									R.string.toast_snapshot_error,
									Toast.LENGTH_LONG).show();
						}
					}
				});
				if (mCurrentVideoIndex != -1
						&& mCurrentVideoIndex < mVideoPaths.size()) {
					Toast.makeText(getApplicationContext(),
							R.string.toast_snapshot_in_progress,
							Toast.LENGTH_SHORT).show();
					snap.snapshot(getApplicationContext(),
							mVideoPaths.get(mCurrentVideoIndex),
							mVideoView.getCurrentPosition());
				}
			} else {
				new GetProDialog(VideoPlayerActivity.this,
						1).show();
			}

			return true;
		case MENU_ACTION_SUBTITLE_OFFSET:
			if (isSubtitleOffsetVisible()) {
				hideSubtitleOffset();
			} else {
				showSubtitleOffset();
			}

			return true;
		case MENU_ACTION_SUBTITLE_SETTINGS:
			showSubtitleSettings();
			return true;
		case MENU_ACTION_PREFERENCES:
			Intent intent = new Intent(this, PreferencesActivity.class);
			startActivity(intent);
			return true;
		case android.R.id.home:
			// The up button finishes unless the controls are locked.
			if (!controlsLocked) {
				finish();
			}
			return true;
		case MENU_ACTION_SCREEN_LOCK:
			// The check is toggled by hand, and the lock follows it without the centered notice.
			item.setChecked(!item.isChecked());
			setControlsLocked(item.isChecked(), false);
			return true;
		case MENU_ACTION_PLAYBACK_OPTIONS_REPEAT:
			// Moves to the next repeat mode, announces it with a toast and rebuilds the menu so
			// the item's title changes.
			int toastId = -1;
			switch (repeatMode) {
			case REPEAT_MODE_NONE:
				repeatMode = REPEAT_MODE_ALL;
				toastId = R.string.toast_playback_options_repeat_all;
				break;
			case REPEAT_MODE_ALL:
				repeatMode = REPEAT_MODE_CURRENT;
				toastId = R.string.toast_playback_options_repeat_current;
				break;
			case REPEAT_MODE_CURRENT:
				repeatMode = REPEAT_MODE_NONE;
				toastId = R.string.toast_playback_options_repeat_disabled;
				break;
			default:
				break;
			}
			if (toastId != -1) {
				Toast.makeText(this, toastId, Toast.LENGTH_SHORT).show();
			}
			invalidateOptionsMenu();
			return true;
		case MENU_ACTION_PLAYBACK_OPTIONS_SHUFFLE:
			// Shuffle follows the toggled check; it takes effect at the next completion or
			// playNext.
			item.setChecked(!item.isChecked());
			shuffle = item.isChecked();
			return true;

		case MENU_ACTION_ADJUST_BRIGHTNESS:
			if (isAdjustBrightnessVisible()) {
				hideAdjustBrightness();
			} else {
				showAdjustBrightness();
			}
			return true;
		case MENU_ACTION_ADJUST_VOLUME:
			if (isAdjustVolumeVisible()) {
				hideAdjustVolume();
			} else {
				showAdjustVolume();
			}
			return true;
		default:
			// Track ids start at 60, per MENU_ACTION_SUBTITLE_TRACK. Dropping the first digit
			// gives the index, so 63 gives 3 and 610 gives 10. Re-selecting the active track does
			// nothing.
			if (item.getItemId() >= Integer.parseInt(MENU_ACTION_SUBTITLE_TRACK
					+ "0")) {
				int index = Integer.valueOf(String.valueOf(item.getItemId())
						.substring(1));
				if (currentSubtitleTrack != index) {
					currentSubtitleTrack = index;
					startSubtitle();
					invalidateOptionsMenu();
				}
			}
		}
		// Submenu parents and unhandled ids return false, so the system still opens submenus.
		return false;
	}

	/**
	 * Delegates to shuffleNext when shuffle is on. Otherwise it clears the seek bar, the pending
	 * position and the subtitle state, so onPrepared does not seek and the next item gets fresh
	 * detection.
	 */
	public void playNext() {
		if (shuffle) {
			shuffleNext();
		} else if (hasNext()) {
			mVideoView.stopPlayback();
			mBarFragment.setSeekBarProgress(0);
			startPlaybackAt = -1;
			mSubtitleView.stop();
			currentSubtitleTrack = -1;
			mSubtitleTracks.clear();
			mCurrentVideoIndex++;
			startPlayback(true);
		}
	}

	/**
	 * The mirror of playNext for the previous item; it does nothing on the first one.
	 */
	public void playPrev() {
		if (hasPrev()) {
			mVideoView.stopPlayback();
			mBarFragment.setSeekBarProgress(0);
			startPlaybackAt = -1;
			mSubtitleView.stop();
			currentSubtitleTrack = -1;
			mSubtitleTracks.clear();
			mCurrentVideoIndex--;
			startPlayback(true);
		}
	}

	/**
	 * Shows "Paused" and vibrates only on request; the media bar's play state is updated either
	 * way.
	 */
	public void pausePlayback(boolean showInfo, boolean hapticFeedback) {
		if (hapticFeedback) {
			performHapticFeedback();
		}
		if (showInfo) {
			showInformationText(getString(R.string.video_player_activity_information_paused));
		}
		mVideoView.pause();
		mBarFragment.setIsPlaying(false);
	}

	public void resumePlayback(boolean hapticFeedback) {
		if (hapticFeedback) {
			performHapticFeedback();
		}
		mVideoView.start();
		mBarFragment.setIsPlaying(true);
	}

	/**
	 * Brings up the controls if hidden, then jumps ffRwSpeed ahead. It returns the position before
	 * the jump.
	 */
	public int seekForward() {
		if (mBarFragment.isHidden()) {
			showMediaController();
			showActionBar();
		}
		int cPosition = mVideoView.getCurrentPosition();
		seekTo(cPosition + ffRwSpeed);
		return cPosition;
	}

	/**
	 * Same as seekForward, jumping ffRwSpeed back.
	 */
	public int seekBackward() {
		if (mBarFragment.isHidden()) {
			showMediaController();
			showActionBar();
		}
		int cPosition = mVideoView.getCurrentPosition();
		seekTo(cPosition - ffRwSpeed);
		return cPosition;
	}

	public void seekTo(int position) {
		// Old subtitle lines are cleared before the jump so text from the old position does not
		// linger; the subtitle view then resyncs to the new position.
		mSubtitleView.clearLines();
		mVideoView.seekTo(position);
		mBarFragment.setSeekBarProgress(position);
		mSubtitleView.seekTo(position);
	}

	public int getCurrentPosition() {
		return mVideoView.getCurrentPosition();
	}

	public SubtitleView getSubtitleView() {
		return mSubtitleView;
	}

	/**
	 * Milliseconds of duration per pixel of width, truncated to a whole number, times the speed
	 * percentage. For 3,600,000 ms on 1280 px that is 2812, and at 25% it gives 703 ms per dragged
	 * pixel. A result below 1 becomes 2.
	 */
	private final long calculateSeekMultiplicator(long duration) {
		float p = (int) ((float) duration / displayWidth);
		gestureSeekMultiplicator = (long) (swipeToSeekSpeed / 100.0f * p);
		if (gestureSeekMultiplicator < 1) {
			gestureSeekMultiplicator = 2L;
		}
		App.debug("Gesture seek multiplicator: " + gestureSeekMultiplicator);
		return gestureSeekMultiplicator;
	}

	/**
	 * Builds the two children of the centered TextSwitcher: white, 12sp, centered horizontally.
	 */
	private ViewSwitcher.ViewFactory mViewFactory = new ViewSwitcher.ViewFactory() {

		@Override
		public View makeView() {
			TextView v = new TextView(VideoPlayerActivity.this);
			v.setGravity(Gravity.CENTER_HORIZONTAL);
			v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			v.setTextColor(getResources().getColor(R.color.white));
			return v;
		}
	};

	/**
	 * A gesture chooses one operation on its first scroll and keeps it until onUp. A seek is only
	 * previewed while dragging and applied once at finger up.
	 */
	private GestureListener.OnGestureListener mGestureListener = new GestureListener.OnGestureListener() {

		private static final int OPERATION_NO_OPERTATION = -1;
		private static final int OPERATION_SEEK_VIDEO = 1;
		private static final int OPERATION_ADJUST_VOLUME = 2;
		private static final int OPERATION_ADJUST_BRIGHTNESS = 3;

		private int mCurrentOperation = OPERATION_NO_OPERTATION;

		// Seek To postion on gesture up event.
		private int seekTo = -1;

		// Update the position text only if there is 1 second
		// difference
		private int lastUpdateValue = 0;

		// Brightness 0 to 1
		private float brightness = -1;

		// Volume 0 to 1
		private float volume = -1;

		@Override
		public boolean onUp(MotionEvent e) {

			// Resets the latched operation and the start levels, so the next gesture reads the
			// volume and brightness afresh.
			mCurrentOperation = OPERATION_NO_OPERTATION;
			brightness = -1;
			volume = -1;

			if (seekTo != -1) {
				seekTo(seekTo);
				seekTo = -1;
				return true;
			}

			return false;
		}

		// A tap closes the first open popup. With none open, it pauses or resumes when
		// pauseOnClick is set, or otherwise toggles the media bar and action bar together.
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (isSubtitleSettingsVisible()) {
				hideSubtitleSettings();
			} else if (isSubtitleOffsetVisible()) {
				hideSubtitleOffset();
			} else if (isBookmarksVisible()) {
				hideBookmarks();
			} else if (isAdjustBrightnessVisible()) {
				hideAdjustBrightness();
			} else if (isAdjustVolumeVisible()) {
				hideAdjustVolume();
			} else if (pauseOnClick) {
				if (mVideoView.isPlaying()) {
					pausePlayback(true, true);
				} else {
					resumePlayback(true);
					// Resuming cancels the pending hide of the "Paused" text and clears it at
					// once.
					mInformationTextHandler.removeCallbacksAndMessages(null);
					hideInformationText();
				}
			} else {
				if (!mBarFragment.isHidden()) {
					hideMediaController();
					hideActionBar();
				} else {
					showMediaController();
					showActionBar();
				}
			}
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (controlsLocked) {
				return true;
			}
			// GestureDetector reports distance as previous minus current position, so a drag to
			// the right gives a negative distanceX and a drag upward a positive distanceY.
			float disX = Math.abs(distanceX);
			float disY = Math.abs(distanceY);
			boolean leftPartOfScreen = false;
			boolean rightPartOfScreen = false;

			if (swipeVolumeBrightness) {
				// The edge zones are each 15% of the width: on 1280 px, left is below 192 and
				// right is above 1088. They count only when swipe volume and brightness is on.
				leftPartOfScreen = (e1.getX() < displayWidth * 0.15f);
				rightPartOfScreen = (e1.getX() > displayWidth * 0.85f);
			}

			if (mCurrentOperation == OPERATION_NO_OPERTATION) {
				// A mostly horizontal move anywhere seeks; a mostly vertical one adjusts volume at
				// the right edge and brightness at the left.
				if (swipeToSeek && disX > disY) {
					mCurrentOperation = OPERATION_SEEK_VIDEO;
				} else if (swipeVolumeBrightness && rightPartOfScreen
						&& disY > disX) {
					mCurrentOperation = OPERATION_ADJUST_VOLUME;
				} else if (swipeVolumeBrightness && leftPartOfScreen
						&& disY > disX) {
					mCurrentOperation = OPERATION_ADJUST_BRIGHTNESS;
				}
			}

			if (mCurrentOperation == OPERATION_SEEK_VIDEO) {
				if (!pauseOnClick) {
					showMediaController();
					showActionBar();
				}
				if (seekTo == -1) {
					seekTo = mVideoView.getCurrentPosition();
				}
				int move = (int) distanceX;
				final int multiplicator = (int) gestureSeekMultiplicator;

				move = move * multiplicator;
				// Subtracting distanceX moves forward on a rightward drag. With a multiplicator of
				// 700, a 10 px drag right gives distanceX -10 and adds 7000 ms, clamped to 0 and
				// the duration.
				seekTo -= move;
				if (seekTo < 0) {
					seekTo = 0;
				} else if (seekTo > mVideoView.getDuration()) {
					seekTo = mVideoView.getDuration();
				}
				int delta = seekTo - lastUpdateValue;
				// The large time text is refreshed only after the preview moves more than 1 s from
				// the last value shown.
				if (delta > 1000 || delta < -1000) {
					lastUpdateValue = seekTo;
					final String position = VideoFileUtils
							.formatDuration(seekTo);
					showLargeInfoViews(position, null, false);
					mBarFragment.setCurrentPosition(position);
				}
				mBarFragment.setSeekBarProgress(seekTo);
			} else if (mCurrentOperation == OPERATION_ADJUST_VOLUME) {
				final int max = mAudioManager
						.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				if (volume == -1) {
					// The drag starts from the stream's current fraction of its maximum.
					volume = (float) mAudioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
				}
				// Dragging across 75% of the height covers the full range: on 720 px, 540 px goes
				// from 0 to 1.
				volume += distanceY / (displayHeight * 0.75f);
				if (volume > 1) {
					volume = 1;
				} else if (volume < 0) {
					volume = 0;
				}
				showLargeInfoViews(
						getString(R.string.video_player_activity_information_volume),
						String.valueOf((int) (volume * 100)) + "%", false);
				// The fraction is rounded to a stream step: 0.5 of a maximum of 15 gives 8.
				final int v = Math.round(volume * max);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v,
						AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
			} else if (mCurrentOperation == OPERATION_ADJUST_BRIGHTNESS) {
				final WindowManager.LayoutParams params = getWindow().getAttributes();

				if (brightness == -1) {
					// A window that follows the system brightness reports a negative value here, so
					// the drag starts from the system's own brightness (0..255).
					brightness = params.screenBrightness >= 0 ? params.screenBrightness : android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
				}
				brightness += distanceY / (displayHeight * 0.75f);
				if (brightness > 1) {
					brightness = 1;
				} else if (brightness < 0) {
					brightness = 0;
				}
				showLargeInfoViews(
						getString(R.string.video_player_activity_information_brightness),
						String.valueOf((int) (brightness * 100)) + "%", false);
				float value = brightness;
				// The percentage shown can reach 0, but the window brightness set here does not go
				// below 0.05.
				if (value < 0.05f) {
					value = 0.05f;
				}
				params.screenBrightness = value;
				getWindow().setAttributes(params);
			} else {
				return false;
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		// A fling is ignored while locked or when either event is missing. Flings starting in an
		// edge zone are consumed when swipe volume and brightness is on. A mostly vertical fling
		// more than 20 px downward toggles the media bar and action bar.
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			if (controlsLocked) {
				return false;
			}
			if (e1 == null || e2 == null) {
				return false;
			}

			boolean leftPartOfScreen = (e1.getX() < displayWidth * 0.15f);
			boolean rightPartOfScreen = (e1.getX() > displayWidth * 0.85f);

			if (swipeVolumeBrightness && (leftPartOfScreen || rightPartOfScreen)) {
				// Volume or brigthness, just bail out.
				return true;
			}

			int y1 = (int) e1.getY();
			int y2 = (int) e2.getY();
			int x1 = (int) e1.getX();
			int x2 = (int) e2.getX();

			int distanceX = x2 - x1;
			int distanceY = y2 - y1;
			// Swipe down to toggle actionbar & media bar:
			if (Math.abs(distanceY) > Math.abs(distanceX)) {
				if (y2 - y1 > 20) {
					// Swipe Down
					if (!mBarFragment.isHidden()) {
						hideMediaController();
						hideActionBar();
					} else {
						showMediaController();
						showActionBar();
					}
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Clears any pending seek, so a new touch never applies the previous gesture's target.
			seekTo = -1;
			return true;
		}
	};

	/**
	 * Shows the battery charge as a percentage, level times 100 divided by scale: level 45 of
	 * scale 100 shows 45%. It updates only while the battery info view is enabled.
	 */
	private BroadcastReceiver mBatteryInfoReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				final int level = intent.getIntExtra("level", 0);
				final int scale = intent.getIntExtra("scale", 100);
				if (showInfoView2) {
					mInfoView2.setText(String.valueOf((level * 100) / scale)
							+ "%");
				}
			}
		}
	};

	/**
	 * Looks the path up in VideoTable on a background thread and titles the action bar with the
	 * stored title, or with the file name when no row exists. Rows whose video_type is 1 get
	 * season and episode numbers appended after s and e.
	 */
	private class UpdateActionbarTitleTask extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			final String videoPath = params[0];
			final Cursor c = mVideoTable.queryVideo(videoPath);
			String title;
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				final int videoType = c.getInt(c
						.getColumnIndex("video_type"));
				title = c.getString(c.getColumnIndex("title"));
				if (videoType == 1) {
					title += " s"
							+ NumberFormatUtils.formatInt(
									c.getInt(c
											.getColumnIndex("tv_season")),
									2)
							+ "e"
							+ NumberFormatUtils.formatInt(
									c.getInt(c
											.getColumnIndex("tv_episode")),
									2);
				}
			} else {
				title = new File(videoPath).getName();
			}
			if (c != null) {
				c.close();
			}
			return title;
		}

		@Override
		protected void onPostExecute(String name) {
			getActionBar().setTitle(name);
			// The subtitle reads "position of total", for example 2 of 5, using the index at the
			// time the result arrives.
			getActionBar()
					.setSubtitle(
							String.valueOf(mCurrentVideoIndex + 1)
									+ " "
									+ getString(R.string.video_player_activity_information_video_count_of)
									+ " " + mVideoPaths.size());
		}
	}

	/**
	 * Reads the saved subtitle offset for the current index, ignoring its parameter, and applies
	 * it to the subtitle view on the UI thread.
	 */
	private class FetchSubtitleOffsetTask extends
			AsyncTask<String, Void, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			return mVideoTable.querySubtitleOffset(mVideoPaths
					.get(mCurrentVideoIndex));
		}

		@Override
		protected void onPostExecute(Integer subtitleOffset) {
			mSubtitleView.setSubtitleOffset(subtitleOffset);
		}

	}
}
