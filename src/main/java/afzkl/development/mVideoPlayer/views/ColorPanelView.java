/*
 * Draws a colour swatch by filling the whole view grey and then painting the colour over it, inset
 * by one dp, so the grey shows as a border. setColor only repaints, while setMaxWidthDp makes the
 * view measure again and then narrows it in onMeasure.
 */
package afzkl.development.mVideoPlayer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A swatch of one colour inside a thin grey border. Its width can be capped in dp.
 */
public class ColorPanelView extends View {

	private static final int BORDER_COLOR = 0xFF6E6E6E;

	private final Paint mBorderPaint = new Paint();
	private final Paint mColorPaint = new Paint();
	private final float mDensity;
	private int mColor = Color.BLACK;
	/**
	 * -1 means no cap, and onMeasure leaves the size alone until a cap is set.
	 */
	private int mMaxWidthPx = -1;

	public ColorPanelView(Context context) {
		this(context, null);
	}

	public ColorPanelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDensity = getResources().getDisplayMetrics().density;
		mBorderPaint.setColor(BORDER_COLOR);
	}

	public void setColor(int color) {
		mColor = color;
		invalidate();
	}

	/** The panel is never wider than this, whatever its layout asks. */
	public void setMaxWidthDp(int dp) {
		// dp to pixels: 100 dp at density 2 gives 200 px.
		mMaxWidthPx = (int) (dp * mDensity);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Only the width is narrowed; the measured height stays as the parent allowed it.
		if (mMaxWidthPx >= 0 && getMeasuredWidth() > mMaxWidthPx) {
			setMeasuredDimension(mMaxWidthPx, getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// One dp, but never under one pixel: density 0.75 still gives a 1 px border.
		final float border = Math.max(1, mDensity);
		canvas.drawRect(0, 0, getWidth(), getHeight(), mBorderPaint);
		mColorPaint.setColor(mColor);
		canvas.drawRect(border, border, getWidth() - border, getHeight() - border, mColorPaint);
	}
}
