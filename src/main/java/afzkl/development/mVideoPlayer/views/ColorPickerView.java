/*
 * Draws an HSV colour picker and turns touches back into hue, saturation and value. onSizeChanged
 * splits the view into the square and the hue bar and builds the bar's gradient. onDraw rebuilds
 * the square's shaders from the current hue each time and places both markers from the three HSV
 * fields. onTouchEvent writes those fields from the touch position, redraws and reports the
 * colour. setColor and getColor convert between the fields and a packed ARGB int, so touches keep
 * the alpha that was set last.
 */
package afzkl.development.mVideoPlayer.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour in HSV: a square of saturation (left to right) and value (top to bottom) for the
 * current hue, and a hue bar on its right. A touch moves the marker of the part it went down in,
 * and every move is told to the listener. The alpha of the colour last set is kept.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		public void onColorChanged(int color);
	}

	private static final float HUE_BAR_WIDTH_DP = 30f;
	private static final float SPACING_DP = 10f;
	private static final float MARKER_RADIUS_DP = 5f;

	private final float mDensity;
	private final Paint mSatValPaint = new Paint();
	private final Paint mHuePaint = new Paint();
	private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mSatValRect = new RectF();
	private final RectF mHueRect = new RectF();

	/**
	 * Hue is in degrees from 0 to 360, and saturation and value run from 0 to 1. These fields, not
	 * an int colour, hold the state, so a drag in the square keeps the hue even at zero
	 * saturation.
	 */
	private float mHue = 0f;
	private float mSat = 0f;
	private float mVal = 0f;
	private int mAlpha = 0xFF;
	/**
	 * The part the current touch went down in, or null. A drag keeps editing that part even after
	 * it leaves it.
	 */
	private RectF mStartTouchRect;
	private OnColorChangedListener mListener;

	public ColorPickerView(Context context) {
		this(context, null);
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDensity = getResources().getDisplayMetrics().density;
		mMarkerPaint.setStyle(Paint.Style.STROKE);
		mMarkerPaint.setStrokeWidth(2 * mDensity);
		mMarkerPaint.setColor(Color.WHITE);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	public void setColor(int color) {
		final float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		mAlpha = Color.alpha(color);
		mHue = hsv[0];
		mSat = hsv[1];
		mVal = hsv[2];
		invalidate();
	}

	public int getColor() {
		return Color.HSVToColor(mAlpha, new float[] { mHue, mSat, mVal });
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Unless its height is fixed, the view is as high as the square is wide.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// The square's width is the total width minus the bar and the gap: 1080 px at density 3
		// leaves 1080 - 120 = 960 px.
		int height = width - (int) ((HUE_BAR_WIDTH_DP + SPACING_DP) * mDensity);
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			height = Math.min(height, heightSize);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		final float hueWidth = HUE_BAR_WIDTH_DP * mDensity;
		final float spacing = SPACING_DP * mDensity;
		mSatValRect.set(0, 0, w - hueWidth - spacing, h);
		mHueRect.set(w - hueWidth, 0, w, h);
		// Seven stops from hue 360 down to 0 in steps of 60, top to bottom. Index 0 gives 360 %
		// 360 = 0 and index 6 gives 0, so both ends are red.
		final int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++) {
			hues[i] = Color.HSVToColor(new float[] { (360f - i * 60f) % 360f, 1f, 1f });
		}
		mHuePaint.setShader(new LinearGradient(0, mHueRect.top, 0, mHueRect.bottom, hues, null,
				Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int hueColor = Color.HSVToColor(new float[] { mHue, 1f, 1f });
		final Shader value = new LinearGradient(0, mSatValRect.top, 0, mSatValRect.bottom, Color.WHITE,
				Color.BLACK, Shader.TileMode.CLAMP);
		final Shader saturation = new LinearGradient(mSatValRect.left, 0, mSatValRect.right, 0, Color.WHITE,
				hueColor, Shader.TileMode.CLAMP);
		// MULTIPLY of the white-to-black value gradient and the white-to-hue saturation gradient.
		// The top-left corner is white, the top-right corner is the pure hue and the bottom row is
		// black.
		mSatValPaint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(mSatValRect, mSatValPaint);
		canvas.drawRect(mHueRect, mHuePaint);

		final float x = mSatValRect.left + mSat * mSatValRect.width();
		// Value 1 is at the top, so y is flipped: value 0.25 on a 400 px square puts the marker
		// 300 px down.
		final float y = mSatValRect.top + (1f - mVal) * mSatValRect.height();
		canvas.drawCircle(x, y, MARKER_RADIUS_DP * mDensity, mMarkerPaint);
		final float hueY = mHueRect.top + (1f - mHue / 360f) * mHueRect.height();
		canvas.drawLine(mHueRect.left, hueY, mHueRect.right, hueY, mMarkerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX();
		final float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A touch that starts in the gap or outside both parts leaves this null, and the view
			// then declines the gesture.
			mStartTouchRect = mSatValRect.contains(x, y) ? mSatValRect : mHueRect.contains(x, y) ? mHueRect : null;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mStartTouchRect = null;
			// Lifting the finger ends the drag without another update; the last move has already
			// set the colour.
			return true;
		}
		if (mStartTouchRect == null) {
			return false;
		}
		if (mStartTouchRect == mSatValRect) {
			// The fraction is clamped, so dragging past an edge pins the value at 0 or 1.
			mSat = fraction(x, mSatValRect.left, mSatValRect.width());
			mVal = 1f - fraction(y, mSatValRect.top, mSatValRect.height());
		} else {
			// The bar's top gives hue 360 and its bottom gives 0, and both are red.
			mHue = 360f * (1f - fraction(y, mHueRect.top, mHueRect.height()));
		}
		invalidate();
		if (mListener != null) {
			mListener.onColorChanged(getColor());
		}
		return true;
	}

	/**
	 * The position as a fraction of the span, clamped to 0..1: pos 250 with start 50 and length
	 * 400 gives 0.5.
	 */
	private static float fraction(float pos, float start, float length) {
		return Math.max(0f, Math.min(1f, (pos - start) / length));
	}
}
