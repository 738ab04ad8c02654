package afzkl.development.mVideoPlayer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.activities.IdentifyVideoActivity;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.pro.R;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class IdentifyVideoFragmentTest {
    private SiteServer mServer;
    private Context mContext;

    @Before
    public void setUp() throws IOException {
        TestSupport.resetSingletons();
        mServer = SiteServer.start();
        mContext = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void movie() throws Exception {
        File video = new File(mContext.getFilesDir(), "v/The.Matrix.1999.720p.mkv");
        FileUtils.writeStringToFile(video, "x");
        IdentifyVideoActivity a = Robolectric.buildActivity(IdentifyVideoActivity.class,
                new Intent(mContext, IdentifyVideoActivity.class).putExtra("path", video.getPath())).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() { public Boolean call() { return list.getAdapter().getCount() > 1; } });
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        final IdentifyVideoActivity act = a;
        waitFor(new Callable<Boolean>() { public Boolean call() { return act.isFinishing(); } });
        Cursor c = VideoTable.getInstance(mContext).queryVideo(video.getPath());
        assertTrue(c.moveToFirst());
        assertEquals("The Matrix", c.getString(c.getColumnIndex("title")));
        assertEquals(0, c.getInt(c.getColumnIndex("video_type")));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }
}
