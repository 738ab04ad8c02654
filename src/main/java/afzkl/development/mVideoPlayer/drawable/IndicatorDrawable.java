/*
 * A solid-color drawable that only wraps ColorDrawable, with four opaque preset colors that
 * callers can pass to the constructor.
 */
package afzkl.development.mVideoPlayer.drawable;

import android.graphics.drawable.ColorDrawable;

public class IndicatorDrawable extends ColorDrawable {
	public static final int COLOR_GREEN = 0xFF85B02C;
	public static final int COLOR_ORANGE = 0xFFDB9B11;
	public static final int COLOR_BLUE = 0xFF0099CC;
	public static final int COLOR_RED = 0xFFCC0000;

	public IndicatorDrawable(int color) {
		super(color);
	}

}
