/*
 * Draws a pie-shaped arc filled with a two-color radial gradient, 16 density-independent pixels
 * square. The constructor sets the colors and then the bounds, and the bounds change builds the
 * gradient shader on the paint. setArcProgress then sets how much of the circle draw fills,
 * starting from the top.
 */
package afzkl.development.mVideoPlayer.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleDrawable extends Drawable {
	private static final float SIZE = 16f;
	private static final int MINIUM_ARC_SWEEP = 75;

	private Paint mPaint;
	private int mArcSweepAngle = 360;
	private int[] mArcColor = ArcColors.GREEN;

	public static final class ArcColors {
		public static final int[] GREEN = { 0xFFB6DE5F, 0xFF56721C };
		public static final int[] ORANGE = { 0xFFEDCA30, 0xFFB09418 };
		public static final int[] BLUE = { 0xFF33B5E5, 0xFF0086B2 };
		public static final int[] BLUE_OLD = { 0xFF589DD6, 0xFF2E78B4 };
	}

	public CircleDrawable(Resources res, int[] arcColor) {
		// The paint must exist and the colors must be set before setBounds, because the bounds
		// change builds the shader on mPaint from mArcColor.
		this.init();
		this.mArcColor = arcColor;
		int size = (int) (SIZE * res.getDisplayMetrics().density);
		this.setBounds(0, 0, size, size);
	}

	private void init() {
		// Init the paint.
		this.mPaint = new Paint();
		this.mPaint.setAntiAlias(true);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect r = this.getBounds();
		// Starts at -90 degrees (12 o'clock) and sweeps clockwise; useCenter true closes the arc
		// into a wedge.
		canvas.drawArc(new RectF(r), -90, this.mArcSweepAngle, true, mPaint);
	}

	public CircleDrawable setArcProgress(float progress) {
		this.mArcSweepAngle = (int) (360 * progress);
		// Progress maps to degrees and is floored: 0.1 gives 36, which is raised to 75, while 0.5
		// gives 180.
		this.mArcSweepAngle = Math.max(mArcSweepAngle, MINIUM_ARC_SWEEP);
		this.invalidateSelf();
		return this;
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getIntrinsicHeight() {
		return this.getBounds().height();
	}

	@Override
	public int getIntrinsicWidth() {
		return this.getBounds().width();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		final int centerX = bounds.width() / 2;
		final int centerY = bounds.height() / 2;
		// The radius is half the width, so the edge color reaches the sides: 32-pixel bounds give
		// center 16 and radius 16.
		RadialGradient gr = new RadialGradient(centerX, centerY, centerX,
				mArcColor[0], mArcColor[1], Shader.TileMode.CLAMP);
		this.mPaint.setShader(gr);
	}

}
