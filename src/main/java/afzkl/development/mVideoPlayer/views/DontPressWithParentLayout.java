package afzkl.development.mVideoPlayer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A clickable layout inside a list row that is not drawn pressed when the row is: it shows the
 * press only when it is pressed itself.
 */
public class DontPressWithParentLayout extends LinearLayout {

	public DontPressWithParentLayout(Context context) {
		super(context);
	}

	public DontPressWithParentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DontPressWithParentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setPressed(boolean pressed) {
		// The row passes its pressed state on to its children; that press is not ours.
		if (pressed && getParent() instanceof View && ((View) getParent()).isPressed()) {
			return;
		}
		super.setPressed(pressed);
	}
}
