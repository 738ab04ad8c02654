package afzkl.development.mVideoPlayer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

	/** The preference screen acts only on which == 0: Yes must give 0, No anything else. */
	@Test
	public void yesReportsZeroAndNoDoesNot() {
		assertEquals(0, click(DialogInterface.BUTTON_POSITIVE));
		assertNotEquals(0, click(DialogInterface.BUTTON_NEGATIVE));
	}

	private int click(int button) {
		final List<Integer> which = new ArrayList<Integer>();
		ConfirmDialog dialog = new ConfirmDialog(Robolectric.buildActivity(Activity.class).setup().get());
		dialog.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int w) {
				which.add(w);
			}
		});
		dialog.show();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, which.size());
		return which.get(0);
	}
}
