package afzkl.development.mVideoPlayer.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.database.VideoTableTest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AutoDeleteVideosDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void yesTakesOnlyTheVideosWhoseFilesAreGoneOutOfTheLibrary() throws Exception {
		TestSupport.resetSingletons();
		Context context = RuntimeEnvironment.getApplication();
		VideoTable table = VideoTable.getInstance(context);
		File kept = tmp.newFile("kept.mp4");
		String gone = new File(tmp.getRoot(), "gone.mp4").getPath();
		table.insert(VideoTableTest.video(kept.getPath(), 2, 1000, 1));
		assertFalse(AutoDeleteVideosDialog.neeedsToBeShown(context));
		table.insert(VideoTableTest.video(gone, 2, 1000, 1));
		assertTrue(AutoDeleteVideosDialog.neeedsToBeShown(context));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		new AutoDeleteVideosDialog().show(activity.getFragmentManager(), "auto_delete_dialog");
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertArrayEquals(new String[] { kept.getPath() }, table.queryVideoPaths(null));
		assertFalse(AutoDeleteVideosDialog.neeedsToBeShown(context));
	}
}
