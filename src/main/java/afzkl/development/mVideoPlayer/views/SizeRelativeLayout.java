/*
 * Passes each size change of the layout to a single listener, after the RelativeLayout has handled
 * it. Only the new width and height are passed on, not the old ones.
 */
package afzkl.development.mVideoPlayer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that tells its listener its new size whenever it changes.
 */
public class SizeRelativeLayout extends RelativeLayout {

	public interface OnSizeChangedListener {
		public void onSizeChanged(int width, int height);
	}

	private OnSizeChangedListener mListener;

	public SizeRelativeLayout(Context context) {
		super(context);
	}

	public SizeRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SizeRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The super call runs first, so the layout's own handling is done before the listener
		// hears of the change.
		super.onSizeChanged(w, h, oldw, oldh);
		// Without a listener the change is simply not reported.
		if (mListener != null) {
			mListener.onSizeChanged(w, h);
		}
	}
}
