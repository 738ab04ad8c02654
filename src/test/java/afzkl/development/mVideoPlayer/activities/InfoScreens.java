package afzkl.development.mVideoPlayer.activities;

import static org.junit.Assert.assertEquals;

import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.libraryscanner.VideoObject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Videos in a folder of the app, the library rows of them, and the screens the info screen opens. */
final class InfoScreens {

    private InfoScreens() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A video file of 20 minutes as the device's player knows it; not in the library. */
    static String video(String name) throws IOException {
        File file = new File(context().getFilesDir(), "videos/" + name);
        FileUtils.writeByteArrayToFile(file, new byte[64]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1200000, 0));
        return file.getPath();
    }

    /** The video in the library as a plain video. */
    static String libraryVideo(String name) throws IOException {
        String path = video(name);
        File file = new File(path);
        VideoObject video = new VideoObject();
        video.setPath(path);
        video.setFilename(file.getName());
        video.setFolderPath(file.getParent() + "/");
        video.setFolderName(file.getParentFile().getName());
        video.setTitle(file.getName().substring(0, file.getName().lastIndexOf('.')));
        video.setDuration(1200000);
        video.setVideoType(2);
        VideoTable.getInstance(context()).insert(video);
        return path;
    }

    static String column(String path, String column) {
        Cursor c = VideoTable.getInstance(context()).queryVideo(path);
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        } finally {
            c.close();
        }
    }

    /** The info screen of the video, as the video lists open it. */
    static VideoInfoActivity open(String path) {
        ArrayList<String> paths = new ArrayList<String>(Collections.singletonList(path));
        Intent intent = new Intent(context(), VideoInfoActivity.class).putStringArrayListExtra("video_paths", paths)
                .putExtra("position", 0).putExtra("type", 4);
        return Robolectric.buildActivity(VideoInfoActivity.class, intent).setup().get();
    }

    /** The screen that the info screen's menu item starts, started. */
    static <T extends Activity> T start(VideoInfoActivity info, int menuItem, Class<T> screen) {
        Shadows.shadowOf(info).clickMenuItem(menuItem);
        Intent intent = Shadows.shadowOf(info).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A site address where nothing answers. */
    static String closedSite() throws IOException {
        ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** Runs the main looper until the condition holds (work comes back from worker threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(true, condition.call());
    }
}
