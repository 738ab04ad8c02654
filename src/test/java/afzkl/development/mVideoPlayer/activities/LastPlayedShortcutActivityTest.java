/*
 * Checks the resume-last-video shortcut activity in both ways it is started. Asked to create a
 * shortcut, it returns RESULT_OK with a named shortcut intent. Started from that intent, it
 * launches the player on the most recently played video at its saved resume position and finishes.
 * With nothing played it shows a toast and starts nothing. Library rows come from
 * VideoTableTest.video.
 */
package afzkl.development.mVideoPlayer.activities;

import static afzkl.development.mVideoPlayer.database.VideoTableTest.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.database.VideoTable;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LastPlayedShortcutActivityTest {

    /**
     * The library table, fetched again after each singleton reset.
     */
    private VideoTable videos;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        videos = VideoTable.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theShortcutItMakesResumesTheLastPlayedVideo() throws Exception {
        videos.insert(video("/v/a.mkv", 2, 60000, 1));
        videos.insert(video("/v/b.mkv", 2, 60000, 1));
        videos.updateLastPlayedAndPlayCount("/v/a.mkv");
        // The sleep keeps the two last-played times apart, so b.mkv is played later than a.mkv
        // rather than at the same instant.
        Thread.sleep(5);
        videos.updateLastPlayedAndPlayCount("/v/b.mkv");
        // Only b.mkv gets a resume position, 42000 ms, which the play intent must carry as
        // resume_from.
        videos.updateWatchedResumePosition(0, 42000, "/v/b.mkv");

        Activity create = Robolectric.buildActivity(LastPlayedShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Intent result = shadowOf(create).getResultIntent();
        assertEquals("Resume Last Video", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        // The shortcut intent taken from the first result starts the activity the second time, as
        // a launcher would.
        Activity run = Robolectric.buildActivity(LastPlayedShortcutActivity.class, shortcut).setup().get();
        assertTrue(run.isFinishing());
        Intent play = shadowOf(run).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(Arrays.asList("/v/b.mkv"), play.getStringArrayListExtra("video_paths"));
        assertEquals(42000, play.getIntExtra("resume_from", -1));
    }

    @Test
    public void withNothingPlayedItSaysSoAndStartsNothing() {
        // a.mkv is in the library but never played, so there is no last video to resume.
        videos.insert(video("/v/a.mkv", 2, 60000, 1));
        Activity run = Robolectric.buildActivity(LastPlayedShortcutActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        assertNull(shadowOf(run).getNextStartedActivity());
        assertEquals("No video has been played yet", ShadowToast.getTextOfLatestToast());
    }
}
