package afzkl.development.libmedia.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SubtitleViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SubtitleView startedView() throws Exception {
        File srt = folder.newFile("v.srt");
        FileUtils.writeStringToFile(srt, "1\n00:00:01,000 --> 00:00:02,000\nFirst\n\n"
                + "2\n00:00:03,000 --> 00:00:04,000\nSecond\n", "UTF-8");
        SubtitleView view = new SubtitleView(RuntimeEnvironment.getApplication(), null);
        view.start(new SubtitleTrack(SubtitleTrack.FORMAT_TEXT, srt.getPath(), null, null, 0));
        return view;
    }

    private static void awaitLoad(SubtitleView view) throws InterruptedException {
        for (int i = 0; i < 200 && view.mCues == null; i++) {
            Thread.sleep(10);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showsCueOfPositionAndOffsetDelaysIt() throws Exception {
        SubtitleView view = startedView();
        awaitLoad(view);

        view.seekTo(3500);
        assertEquals("Second", view.mText);
        view.seekTo(2500);
        assertEquals("", view.mText);

        // A positive offset shows each line later: at 3.5 s the line of 1.5 s.
        view.setSubtitleOffset(2000);
        view.seekTo(3500);
        assertEquals("First", view.mText);
        view.setSubtitleOffset(-500);
        view.seekTo(2600);
        assertEquals("Second", view.mText);
        view.seekTo(3500);
        assertEquals("", view.mText);

        view.clearLines();
        assertEquals("", view.mText);
    }

    @Test
    public void stopBeforeLoadDropsTheTrack() throws Exception {
        SubtitleView view = startedView();
        view.stop();
        Thread.sleep(200);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.mCues);
        view.seekTo(1500);
        assertEquals("", view.mText);
    }
}
