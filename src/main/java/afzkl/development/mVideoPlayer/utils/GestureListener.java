package afzkl.development.mVideoPlayer.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The platform's gesture detector plus the end of every gesture: onUp is called when the finger
 * lifts and when the gesture is cancelled, after the detector has seen the event. isTouching()
 * is true from the finger going down until then.
 */
public class GestureListener {

	public interface OnGestureListener extends GestureDetector.OnGestureListener {
		public boolean onUp(MotionEvent e);
	}

	private final GestureDetector mDetector;
	private final OnGestureListener mListener;
	private boolean mTouching = false;

	public GestureListener(Context context, OnGestureListener listener) {
		mListener = listener;
		mDetector = new GestureDetector(context, listener);
	}

	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouching = true;
		}
		boolean handled = mDetector.onTouchEvent(event);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouching = false;
			handled = mListener.onUp(event) || handled;
		}
		return handled;
	}

	public boolean isTouching() {
		return mTouching;
	}
}
