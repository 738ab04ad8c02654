/*
 * Builds three children in the constructor, drawn in the order they are added. First comes a
 * centre-cropped image filling the view, then a single-line white label on a translucent black
 * strip at the bottom, then a fixed-size icon at the top right. Sizes are given in dp and sp and
 * turned into pixels from the display density. Callers load the picture through getImageView and
 * set the label and the icon through the setters.
 */
package afzkl.development.mVideoPlayer.views;

import afzkl.development.mVideoPlayer.App;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A picture filling the view, with a one-line label across its bottom and a small icon in its top
 * right corner. The children are built here; a layout only gives the view its size.
 */
public class LabelImageView extends FrameLayout {

	/**
	 * ARGB with alpha 0xAA, about two thirds opaque, so the picture shows through the label strip.
	 */
	private static final int LABEL_BACKGROUND = 0xAA000000;
	private static final int ICON_SIZE_DP = 20;
	private static final int MARGIN_DP = 4;

	private ImageView mImageView;
	private TextView mLabel;
	private ImageView mIcon;

	public LabelImageView(Context context) {
		this(context, null);
	}

	public LabelImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LabelImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final float density = getResources().getDisplayMetrics().density;
		final int margin = (int) (MARGIN_DP * density);

		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Added first, so the label and icon, added after it, draw over it.
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mLabel = new TextView(context);
		mLabel.setSingleLine(true);
		// Long titles are cut with an ellipsis at the end instead of wrapping over the picture.
		mLabel.setEllipsize(TextUtils.TruncateAt.END);
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		mLabel.setTextColor(0xFFFFFFFF);
		mLabel.setTypeface(App.MUSEOSANS_500);
		mLabel.setBackgroundColor(LABEL_BACKGROUND);
		mLabel.setPadding(margin, margin, margin, margin);
		addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		mIcon = new ImageView(context);
		// 20 dp becomes 40 px at density 2.
		final int iconSize = (int) (ICON_SIZE_DP * density);
		final LayoutParams iconParams = new LayoutParams(iconSize, iconSize, Gravity.TOP | Gravity.RIGHT);
		iconParams.setMargins(margin, margin, margin, margin);
		addView(mIcon, iconParams);
	}

	public ImageView getImageView() {
		return mImageView;
	}

	public void setText(CharSequence text) {
		mLabel.setText(text);
	}

	public void setIconDrawable(Drawable drawable) {
		mIcon.setImageDrawable(drawable);
	}
}
