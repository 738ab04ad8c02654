package afzkl.development.mVideoPlayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.database.VideoTableTest;

import android.content.Intent;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VideoTable table;
    private ArrayList<String> paths = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        table = VideoTable.getInstance(RuntimeEnvironment.getApplication());
        for (String name : new String[] { "one.mp4", "two.mp4" }) {
            File f = folder.newFile(name);
            paths.add(f.getPath());
            table.insert(VideoTableTest.video(f.getPath(), 2, 60000, 1));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    @Test
    public void playsFirstFromResumePoint() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putStringArrayListExtra(VideoPlayerActivity.INTENT_VIDEO_PATHS, paths)
                .putExtra(VideoPlayerActivity.INTENT_RESUME_FROM, 10000);
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity a = c.get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(a.isPlaying());
        assertTrue(a.getCurrentPosition() >= 10000 && a.getCurrentPosition() <= 12500);
    }
}
