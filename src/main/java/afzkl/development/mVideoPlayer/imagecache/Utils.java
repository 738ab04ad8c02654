package afzkl.development.mVideoPlayer.imagecache;

import android.app.ActivityManager;
import android.content.Context;

public final class Utils {

	private Utils() {
	}

	/** The memory an app may use on this device, in MB. */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}
}
