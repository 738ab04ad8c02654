/*
 * Exercises the video player end to end on two empty files that are both registered in VideoTable
 * and in ShadowMediaPlayer as 60000 ms media. Each test builds an intent listing both paths and
 * starts the activity through an ActivityController. It then drives the player by menu titles,
 * view clicks, synthetic touch strokes and direct listener calls, and checks the activity's
 * fields, the database rows, the preferences and files written beside the videos. The main looper
 * is paused, so time passes only through idle. Work done on the player's own threads is awaited by
 * polling.
 */
package afzkl.development.mVideoPlayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import afzkl.development.libmedia.VideoSurface;
import afzkl.development.libmedia.subtitle.SubtitleView;
import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.database.VideoTableTest;
import afzkl.development.mVideoPlayer.dialog.GetProDialog;
import afzkl.development.mVideoPlayer.pro.R;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The player started as the app starts it, on two 60 s videos of the library the decoder knows. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    /**
     * Holds the videos and any subtitle or bookmark files; files placed in its root sit beside the
     * videos, so one.srt pairs with one.mp4 by name.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context ctx;
    private SharedPreferences prefs;
    private VideoTable table;
    /**
     * Index 0 is one.mp4 and index 1 is two.mp4; the video argument of column and the player's
     * mCurrentVideoIndex both count in this order.
     */
    private final ArrayList<String> paths = new ArrayList<String>();
    /**
     * Kept so lifecycle tests can pause, stop or restart the same activity instance after start.
     */
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity a;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        table = VideoTable.getInstance(ctx);
        for (String name : new String[] { "one.mp4", "two.mp4" }) {
            // Each file gets a library row and a 60000 ms duration in the shadow player, so
            // seeking and end-of-video tests have a fixed length to work against.
            File f = folder.newFile(name);
            paths.add(f.getPath());
            table.insert(VideoTableTest.video(f.getPath(), 2, 60000, 1));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    private Intent intent() {
        return new Intent(ctx, VideoPlayerActivity.class).putStringArrayListExtra(VideoPlayerActivity.INTENT_VIDEO_PATHS, paths);
    }

    private VideoPlayerActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible. Calling start
        // again replaces both controller and activity, which lets tests check what a new instance
        // reads from stored state.
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        a = controller.get();
        idle(0);
        return a;
    }

    /**
     * Advances the paused main looper's clock by ms and runs everything due by then. The shadow
     * media player's position follows that clock, so idle(2000) moves playback about 2 s. idle(0)
     * only runs what is already due and moves no time.
     */
    private static void idle(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the player's worker threads (database, subtitle loading) and what they post. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms real sleep, about 5 s in all, before failing. Each round idles
        // first so callbacks a worker posted to the main thread run before the check. Sleeping
        // does not move the looper clock, so the playback position stays put while waiting.
        for (int i = 0; i < 500; i++) {
            idle(0);
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Depth-first search through items and their submenus for an exact title match; returns null
     * when no item has that title.
     */
    private static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                return item;
            }
            MenuItem found = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Idles before reading mOptionsMenu so queued work has run, then idles after so whatever the
     * selection posted has run too.
     */
    private void select(int title) {
        idle(0);
        a.onOptionsItemSelected(find(a.mOptionsMenu, a.getString(title)));
        idle(0);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    /**
     * Sends DOWN at the start point, four MOVE events each a quarter of the way at 10 ms steps,
     * and UP at the end at 50 ms. For example, 100 to 200 in x moves through 125, 150, 175 and
     * 200. Equal start and end points make a tap.
     */
    private void touch(float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 4; i++) {
            a.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        }
        a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y2, 0));
        idle(0);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The view of the panel opened last. */
    private android.view.View panel(int id) {
        // Looks up the fragment currently attached to the player's root container, so only the
        // most recently shown panel is found.
        return a.getFragmentManager().findFragmentById(R.id.video_player_root).getView().findViewById(id);
    }

    private int column(String column, int video) {
        // Reads the first row of the video's query and closes the cursor before returning; it
        // assumes the row exists.
        Cursor c = table.queryVideo(paths.get(video));
        c.moveToFirst();
        int value = c.getInt(c.getColumnIndex(column));
        c.close();
        return value;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private String cue() throws Exception {
        // The text the subtitle view currently shows; an empty string means no cue is active.
        return (String) field(a.getSubtitleView(), "mText");
    }

    /** "one.srt" beside the first video: "Hello" from 1 s to 3 s, "World" from 5 s to 7 s. */
    private void writeSrt(String name) throws Exception {
        // Standard SRT blocks: a counter, a time range with comma-separated milliseconds, the
        // text, then a blank line between entries.
        FileUtils.writeStringToFile(new File(folder.getRoot(), name), "1\n00:00:01,000 --> 00:00:03,000\nHello\n\n"
                + "2\n00:00:05,000 --> 00:00:07,000\nWorld\n", "UTF-8");
    }

    private void awaitSubtitles() throws Exception {
        await(() -> {
            try {
                // Ready once a track is selected and its cues are parsed; the checked exception
                // from field is rethrown because BooleanSupplier cannot throw one.
                return a.currentSubtitleTrack >= 0 && field(a.getSubtitleView(), "mCues") != null;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    // Starting

    @Test
    public void playsTheFirstVideoFromItsResumePointAndCountsThePlay() throws Exception {
        start(intent().putExtra(VideoPlayerActivity.INTENT_RESUME_FROM, 10000));
        // Two seconds after starting at 10000 ms the position must lie in 10000 to 12500, which
        // leaves 500 ms of slack over the expected 12000.
        idle(2000);
        assertTrue(a.isPlaying());
        assertTrue(a.getCurrentPosition() >= 10000 && a.getCurrentPosition() <= 12500);
        assertEquals("one", a.getActionBar().getTitle());
        assertEquals("1 of 2", a.getActionBar().getSubtitle());
        // The play count is written off the main thread, so it is polled rather than asserted at
        // once.
        await(() -> column("play_count", 0) == 1);
    }

    @Test
    public void resumeIsIgnoredWhenTheResumePreferenceIsOff() {
        prefs.edit().putBoolean("media_browser_resume", false).commit();
        // INDEX_START 1 selects two.mp4. With the preference off, a position under 2000 after 1 s
        // shows playback began at 0, not at 10000.
        start(intent().putExtra(VideoPlayerActivity.INTENT_RESUME_FROM, 10000).putExtra(VideoPlayerActivity.INTENT_INDEX_START, 1));
        idle(1000);
        assertEquals("two", a.getActionBar().getTitle());
        assertTrue(a.getCurrentPosition() < 2000);
    }

    @Test
    public void viewIntentPlaysTheFileItNames() {
        // A VIEW intent with a file URI yields a one-entry path list holding that file.
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(paths.get(1)))));
        idle(1000);
        assertTrue(a.isPlaying());
        assertEquals("1 of 1", a.getActionBar().getSubtitle());
        assertEquals(paths.get(1), a.mVideoPaths.get(0));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletFormPlaysWithItsOwnLayout() {
        start(intent());
        assertTrue(a.isPlaying());
        // The tablet layout sets the large info text to 64 sp, which is 64 times scaledDensity in
        // pixels, compared within 0.1.
        assertEquals(64f * a.getResources().getDisplayMetrics().scaledDensity,
                ((TextView) a.findViewById(R.id.video_player_large_info_view_1)).getTextSize(), 0.1f);
    }

    // Media bar

    @Test
    public void playPauseButtonPausesAndResumes() {
        start(intent());
        click(R.id.btn_play_pause);
        assertFalse(a.isPlaying());
        click(R.id.btn_play_pause);
        assertTrue(a.isPlaying());
    }

    @Test
    public void seekBarSeeksWhereItIsReleased() {
        start(intent());
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = Shadows.shadowOf(bar).getOnSeekBarChangeListener();
        // Progress is in milliseconds. With fromUser true both time labels update to 0:30 while
        // dragging, but the seek only happens on onStopTrackingTouch.
        bar.setProgress(30000);
        listener.onProgressChanged(bar, 30000, true);
        assertEquals("0:30", text(android.R.id.text1));
        assertEquals("0:30", text(R.id.video_player_large_info_view_1));
        listener.onStopTrackingTouch(bar);
        idle(0);
        assertTrue(a.getCurrentPosition() >= 30000 && a.getCurrentPosition() < 30500);
    }

    @Test
    public void fastForwardAndRewindMoveTwentySeconds() {
        start(intent().putExtra(VideoPlayerActivity.INTENT_RESUME_FROM, 30000));
        click(R.id.btn_ff);
        // 30000 + 20000 = 50000 after fast forward; two rewinds give 50000 − 40000 = 10000.
        assertTrue(a.getCurrentPosition() >= 50000 && a.getCurrentPosition() < 50500);
        click(R.id.btn_rw);
        click(R.id.btn_rw);
        assertTrue(a.getCurrentPosition() >= 10000 && a.getCurrentPosition() < 10500);
    }

    @Test
    public void nextAndPreviousSwitchTheVideo() {
        start(intent());
        click(R.id.btn_next);
        // Lets the second video load and start before its state is checked.
        idle(500);
        assertEquals(1, a.mCurrentVideoIndex);
        assertTrue(a.isPlaying());
        assertEquals("2 of 2", a.getActionBar().getSubtitle());
        click(R.id.btn_prev);
        assertEquals(0, a.mCurrentVideoIndex);
    }

    // Gestures

    @Test
    public void swipingSidewaysSeeksOnRelease() {
        start(intent());
        int before = a.getCurrentPosition();
        touch(100, 200, 200, 200);
        // 100 px of a 320 px screen at speed 25: a quarter of 100/320 of 60 s.
        assertTrue(a.getCurrentPosition() - before > 4000);
    }

    @Test
    public void swipingTheRightEdgeSetsVolumeAndTheLeftEdgeBrightness() {
        start(intent());
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // x = 310 is near the right edge and x = 10 near the left; an upward stroke raises the
        // volume and a downward stroke lowers the brightness.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        touch(310, 300, 310, 200);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        // From the system brightness (full here) down, not from nothing.
        touch(10, 200, 10, 300);
        float brightness = a.getWindow().getAttributes().screenBrightness;
        assertTrue(brightness > 0.5f && brightness < 0.9f);
    }

    @Test
    public void tapsToggleTheControlsWhichHideByThemselves() {
        start(intent());
        // Six seconds without input lets the controls hide on their own.
        idle(6000);
        assertFalse(a.getActionBar().isShowing());
        assertFalse(a.findViewById(R.id.seekbar).isShown());
        touch(160, 200, 160, 200);
        assertTrue(a.getActionBar().isShowing());
        assertTrue(a.findViewById(R.id.seekbar).isShown());
        touch(160, 200, 160, 200);
        assertFalse(a.findViewById(R.id.seekbar).isShown());
    }

    @Test
    public void tapPausesWithTheTapToPausePreference() {
        prefs.edit().putBoolean("video_player_pause_on_click", true).commit();
        start(intent());
        touch(160, 200, 160, 200);
        assertFalse(a.isPlaying());
        assertEquals("Paused", ((TextView) ((TextSwitcher) a.findViewById(R.id.video_player_info_center)).getCurrentView()).getText());
    }

    @Test
    public void screenLockSwallowsGesturesAndBack() {
        start(intent());
        // Locking sets controlsLocked. After that a sideways swipe moves the position less than
        // 500 ms, back does not finish the activity, and DPAD_CENTER unlocks.
        select(R.string.action_screen_lock);
        assertTrue(a.controlsLocked);
        int before = a.getCurrentPosition();
        touch(100, 200, 200, 200);
        assertTrue(a.getCurrentPosition() - before < 500);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(a.controlsLocked);
    }

    @Test
    public void viewModeIsAppliedAndKeptForTheNextVideo() {
        start(intent());
        select(R.string.action_view_mode_zoom);
        assertEquals(VideoSurface.ViewMode.ZOOM, ((VideoSurface) a.findViewById(R.id.videoview)).getViewMode());
        // A new activity instance still opens in zoom, so the mode outlives the instance that set
        // it.
        start(intent());
        assertEquals(VideoSurface.ViewMode.ZOOM, ((VideoSurface) a.findViewById(R.id.videoview)).getViewMode());
    }

    // Subtitles

    @Test
    public void subtitleBesideTheVideoShowsEachCueInItsTime() throws Exception {
        writeSrt("one.srt");
        start(intent());
        awaitSubtitles();
        // awaitSubtitles moves no time, so the position is near 0. After 2 s it is inside Hello (1
        // to 3 s), after 4 s it is between cues, and after 5.5 s it is inside World (5 to 7 s).
        idle(2000);
        assertEquals("Hello", cue());
        idle(2000);
        assertEquals("", cue());
        idle(1500);
        assertEquals("World", cue());
    }

    @Test
    public void offsetPanelMovesTheCuesAndIsSavedForThatVideo() throws Exception {
        writeSrt("one.srt");
        start(intent());
        awaitSubtitles();
        select(R.string.action_subtitle_offset);
        // Five presses show +1.0 sec, so each press adds 0.2 s.
        for (int i = 0; i < 5; i++) {
            click(R.id.button_plus);
        }
        assertEquals("+1.0 sec", ((TextView) panel(android.R.id.text1)).getText().toString());
        idle(3500);
        // At 3.5 s the line of 2.5 s.
        assertEquals("Hello", cue());
        a.onBackPressed();
        // Closing the panel stores 1000 ms for one.mp4 only; two.mp4 keeps 0, and a new start
        // reads 1000 back.
        await(() -> column("subtitle_offset", 0) == 1000);
        assertEquals(0, column("subtitle_offset", 1));
        start(intent());
        await(() -> a.getSubtitleView().getSubtitleOffset() == 1000);
    }

    @Test
    public void openingASubtitleFileAddsItsTrackAndShowsIt() throws Exception {
        writeSrt("other.srt");
        start(intent());
        select(R.string.video_player_activity_subtitle_track_open_file);
        // Opening the file picker pauses playback, which resumePlayback(false) undoes once the
        // track is loaded.
        assertFalse(a.isPlaying());
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The picker's adapter items are File objects, and only the other.srt row is clicked.
            if (((File) list.getAdapter().getItem(i)).getName().equals("other.srt")) {
                list.performItemClick(null, i, 0);
            }
        }
        awaitSubtitles();
        assertEquals(1, a.mSubtitleTracks.size());
        // The added track appears in the menu under the track label, its 1-based number and the
        // External and SRT tags.
        assertNotNull(find(a.mOptionsMenu, a.getString(R.string.video_player_activity_subtitle_track_track) + " 1 - [External] (SRT)"));
        a.resumePlayback(false);
        idle(2000);
        assertEquals("Hello", cue());
    }

    @Test
    public void disablingSubtitlesClearsThem() throws Exception {
        writeSrt("one.srt");
        start(intent());
        awaitSubtitles();
        select(R.string.video_player_activity_subtitle_track_disable);
        // At 2 s Hello would otherwise be showing, so the empty cue shows the track is cleared.
        idle(2000);
        assertEquals(-1, a.currentSubtitleTrack);
        assertEquals("", cue());
    }

    @Test
    public void settingsPanelStylesTheSubtitlesAndKeepsTheStyle() throws Exception {
        start(intent());
        select(R.string.action_subtitle_settings);
        SeekBar size = (SeekBar) a.findViewById(R.id.subtitle_settings_subtitle_size);
        // The size the player uses when none is stored (17), less the smallest size (12).
        assertEquals(5, size.getProgress());
        // Progress 20 plus the smallest size 12 gives the text size 32 checked below.
        Shadows.shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 20, true);
        // Clicking the shadow checkbox turns the shadow off, which back stores as false.
        click(R.id.subtitle_settings_shadow_enabled);
        click(R.id.subtitle_settings_subtitle_color);
        ((afzkl.development.mVideoPlayer.views.ColorPickerView) a.findViewById(R.id.subtitle_settings_color_picker_view)).setColor(0xFFFFFF00);
        click(R.id.subtitle_settings_color_ok_button);
        assertEquals(32, field(a.getSubtitleView(), "mTextSize"));
        assertEquals(0xFFFFFF00, ((android.graphics.Paint) field(a.getSubtitleView(), "mTextPaint")).getColor());
        // The size, color and shadow are written to preferences when the panel closes.
        a.onBackPressed();
        idle(0);
        assertEquals(32, prefs.getInt("video_player_subtitle_size", 0));
        assertEquals(0xFFFFFF00, prefs.getInt("video_player_subtitle_color", 0));
        assertFalse(prefs.getBoolean("video_player_subtitle_shadow", true));
    }

    @Test
    public void subtitleEncodingSetInPreferencesAppliesOnReturnAndCanBeUndone() throws Exception {
        prefs.edit().putString("video_player_subtitle_encoding", "windows-1251").commit();
        start(intent());
        assertEquals("windows-1251", field(a.getSubtitleView(), "mForcedCharset"));
        prefs.edit().putString("video_player_subtitle_encoding", "Auto Detect").commit();
        // Cycling through stop and restart makes the player read the preference again, and "Auto
        // Detect" leaves no forced charset.
        controller.pause().stop().restart().start().resume();
        assertEquals(null, field(a.getSubtitleView(), "mForcedCharset"));
    }

    // Overflow menu

    @Test
    public void bookmarkIsKeptBesideTheVideoAndJumpsBack() throws Exception {
        start(intent());
        // Five seconds in, the bookmark is saved at about 5000 ms.
        idle(5000);
        select(R.string.action_bookmarks);
        assertFalse(a.isPlaying());
        ((TextView) panel(android.R.id.input)).setText("Intro");
        panel(android.R.id.button1).performClick();
        File file = new File(folder.getRoot(), "one.bookmarks");
        // The file holds the position in milliseconds, a tab and the name; the pattern accepts
        // 5000 to 5099.
        assertTrue(FileUtils.readFileToString(file, "UTF-8").matches("50\\d\\d\tIntro\\s*"));
        // Seeking away to 40000 first shows that picking the bookmark jumps back to about 5000,
        // resumes playback and closes the panel.
        a.seekTo(40000);
        ((ListView) panel(android.R.id.list)).performItemClick(null, 0, 0);
        idle(0);
        assertTrue(a.isPlaying());
        assertTrue(a.getCurrentPosition() >= 5000 && a.getCurrentPosition() < 5500);
        assertTrue(a.findViewById(android.R.id.input) == null);
    }

    @Test
    public void snapshotNeedsTheProVersion() {
        start(intent());
        select(R.string.action_snapshot);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GetProDialog);
    }

    @Test
    public void brightnessPanelSetsTheBrightnessTheNextStartUses() {
        start(intent());
        select(R.string.action_adjust_brightness);
        // The checkbox enables manual brightness, and progress 40 of 100 gives a window brightness
        // of 0.4, which the next start applies again.
        click(android.R.id.checkbox);
        ((SeekBar) a.findViewById(android.R.id.progress)).setProgress(40);
        assertEquals(0.4f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        a.onBackPressed();
        idle(0);
        start(intent());
        assertEquals(0.4f, a.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void volumePanelIsOfferedWithoutSwipeVolumeAndKeepsTheVolumeOnOpening() {
        prefs.edit().putBoolean("video_player_swipe_volume_brightness", false).commit();
        start(intent());
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // 7 of 15 is 46 %, which must lead back to 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        select(R.string.action_volume);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ((SeekBar) a.findViewById(android.R.id.progress)).setProgress(100);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("100%", ((TextView) panel(android.R.id.text1)).getText().toString());
    }

    @Test
    public void repeatCyclesThroughItsModes() {
        start(intent());
        // Each selection moves to the next mode, repeat all then repeat current, and the third
        // turns repeat off (repeatMode 0). The menu title changes with the mode, which is why each
        // select uses a different string.
        select(R.string.action_playback_options_repeat);
        assertEquals(a.getString(R.string.toast_playback_options_repeat_all), ShadowToast.getTextOfLatestToast());
        select(R.string.action_playback_options_repeat_all);
        assertEquals(a.getString(R.string.toast_playback_options_repeat_current), ShadowToast.getTextOfLatestToast());
        select(R.string.action_playback_options_repeat_current);
        assertEquals(0, a.repeatMode);
    }

    @Test
    public void preferencesOpenFromThePlayer() {
        start(intent());
        select(R.string.action_preferences);
        assertEquals(PreferencesActivity.class.getName(),
                Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // End of a video

    @Test
    public void atTheEndTheVideoIsWatchedAndThePlayerExits() throws Exception {
        start(intent().putExtra(VideoPlayerActivity.INTENT_RESUME_FROM, 50000));
        // Starting at 50000 and idling 11 s passes the 60000 ms end; by default the player then
        // exits, marks the video watched and resets its resume point.
        idle(11000);
        assertTrue(a.isFinishing());
        await(() -> column("marked_watched", 0) == 1);
        assertEquals(0, column("resume_position", 0));
    }

    @Test
    public void withoutAutoMarkWatchedOnlyTheResumePointIsCleared() throws Exception {
        prefs.edit().putBoolean("media_browser_auto_mark_watched", false).commit();
        // A stored 50000 resume point makes the later reset to 0 observable.
        table.updateWatchedResumePosition(-1, 50000, paths.get(0));
        start(intent().putExtra(VideoPlayerActivity.INTENT_RESUME_FROM, 50000));
        idle(11000);
        await(() -> column("resume_position", 0) == 0);
        assertEquals(0, column("marked_watched", 0));
    }

    @Test
    public void playNextPreferencePlaysTheNextVideoAtTheEndAndMarksTheOneThatEnded() throws Exception {
        // The value "1" switches the end action to playing the next video; only the video that
        // ended gets marked.
        prefs.edit().putString("video_player_playback_complete_action", "1").commit();
        start(intent().putExtra(VideoPlayerActivity.INTENT_RESUME_FROM, 50000));
        idle(11000);
        assertFalse(a.isFinishing());
        assertEquals(1, a.mCurrentVideoIndex);
        assertTrue(a.isPlaying());
        await(() -> column("marked_watched", 0) == 1);
        assertEquals(0, column("marked_watched", 1));
    }

    @Test
    public void playlistAdvancesAndKeepsNoWatchedState() throws Exception {
        start(intent().putExtra(VideoPlayerActivity.INTENT_IS_PLAYLIST, true).putExtra(VideoPlayerActivity.INTENT_RESUME_FROM, 50000));
        idle(11000);
        assertEquals(1, a.mCurrentVideoIndex);
        // Pausing, sleeping and idling gives background writes time to land before the rows are
        // checked; a playlist marks nothing and stores no resume point for the video it moved on
        // to.
        controller.pause();
        Thread.sleep(100);
        idle(0);
        assertEquals(0, column("marked_watched", 0));
        assertEquals(0, column("resume_position", 1));
    }

    @Test
    public void repeatAllWrapsToTheFirstAndRepeatCurrentReplays() {
        start(intent().putExtra(VideoPlayerActivity.INTENT_INDEX_START, 1).putExtra(VideoPlayerActivity.INTENT_RESUME_FROM, 50000));
        // Repeat all at the last video wraps to index 0. Repeat current then replays index 0 once
        // its end at 60000 passes, so the position is back under 2000.
        select(R.string.action_playback_options_repeat);
        idle(11000);
        assertEquals(0, a.mCurrentVideoIndex);
        select(R.string.action_playback_options_repeat_all);
        a.seekTo(55000);
        idle(6000);
        assertEquals(0, a.mCurrentVideoIndex);
        assertTrue(a.isPlaying());
        assertTrue(a.getCurrentPosition() < 2000);
    }

    @Test
    public void shufflePlaysTheOtherVideo() {
        start(intent().putExtra(VideoPlayerActivity.INTENT_RESUME_FROM, 50000));
        select(R.string.action_playback_options_shuffle);
        assertTrue(a.shuffle);
        idle(11000);
        // With two videos and the first playing, the shuffled next video can only be index 1.
        assertEquals(1, a.mCurrentVideoIndex);
        assertTrue(a.isPlaying());
    }

    // Leaving, on-screen information

    @Test
    public void leavingKeepsTheResumePositionThoughTheSurfaceGoesAtOnce() throws Exception {
        start(intent());
        idle(5000);
        controller.pause();
        ((VideoSurface) field(a, "mVideoView")).surfaceDestroyed(null);
        await(() -> column("resume_position", 0) >= 5000);
        assertTrue(column("resume_position", 0) < 5500);
        assertFalse(a.isPlaying());
    }

    @Test
    public void onScreenInformationShowsTimeBatteryAndClock() {
        prefs.edit().putBoolean("video_player_info_elapsed_time", true).putBoolean("video_player_info_battery", true)
                .putBoolean("video_player_info_clock", true).commit();
        start(intent());
        // Level 45 of scale 50 is 90%.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        idle(2100);
        // After 2.1 s the elapsed time reads 0:01 or 0:02 of 1:00; the clock pattern accepts both
        // 24-hour and AM/PM formats.
        assertTrue(text(R.id.video_player_info_view_1).matches("0:0[12] / 1:00"));
        assertEquals("90%", text(R.id.video_player_info_view_2));
        assertTrue(text(R.id.video_player_info_view_3).matches("\\d{1,2}:\\d\\d( [AP]M)?"));
    }
}
