/*
 * Checks that ImageThumbnailLoader makes a thumbnail for a video that has none yet, stores it, and
 * serves a second view from the memory cache. Robolectric's ShadowMediaMetadataRetriever supplies
 * the size, duration and a frame for the path, so no real video file is needed. The loader works
 * in the background and delivers to the main looper. The test therefore alternates short sleeps
 * with idling the looper until the 320-pixel-wide frame appears.
 */
package afzkl.development.mVideoPlayer.imagecache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.ThumbUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageThumbnailLoaderTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @Test
    public void aVideoNeverScannedGetsItsThumbnailMadeAndCached() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String path = new File(context.getCacheDir(), "clip.mp4").getPath();
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        // The frame is registered at 5,000,000 microseconds, the midpoint of the 10000 ms
        // duration.
        ShadowMediaMetadataRetriever.addFrame(path, 5000000, frame);
        // No stored thumbnail exists before loading, which is the case under test.
        assertNull(ThumbUtils.loadVideoThumbnail(path, context));

        // As FileBrowserFragment sets up its loader.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(null);
        // A tenth of the memory class in bytes. For example, a class of 16 gives 16 * 1048576 / 10
        // = 1677721 after integer division.
        params.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(activity) / 10;
        ImagePosterLoader loader = new ImageThumbnailLoader(activity, 100, 75);
        loader.setLoadingImage(R.drawable.ic_mobile_no_thumb);
        loader.setImageCache(ImageCache.findOrCreateCache(activity, params));

        ImageView view = new ImageView(activity);
        loader.loadImage(path, view);
        // Right after loadImage the view holds the loading image, not the 320-wide frame.
        assertNotEquals(320, shown(view).getWidth());
        // Up to 100 rounds of 20 ms each, about two seconds, before the final assertion gives up.
        for (int i = 0; i < 100 && shown(view).getWidth() != 320; i++) {
            Thread.sleep(20);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(320, shown(view).getWidth());
        // The loader also saved the thumbnail where ThumbUtils looks for it.
        assertNotNull(ThumbUtils.loadVideoThumbnail(path, context));

        // Another row of the same video takes it from the memory cache at once.
        ImageView again = new ImageView(activity);
        loader.loadImage(path, again);
        // assertSame requires the very same Bitmap object, so the second view must have been
        // served from the memory cache rather than by a second decode.
        assertSame(shown(view), shown(again));
    }

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
