package afzkl.development.libmedia;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DurationRetriverTest {

    @Test
    public void statedDurationOrMinusOne() {
        ShadowMediaMetadataRetriever.addMetadata("/videos/a.avi",
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5400000");
        assertEquals(5400000L, DurationRetriver.tryGetDuration(new File("/videos/a.avi")));
        assertEquals(-1L, DurationRetriver.tryGetDuration(new File("/videos/unknown.avi")));
    }
}
