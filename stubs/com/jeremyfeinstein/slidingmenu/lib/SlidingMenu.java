package com.jeremyfeinstein.slidingmenu.lib;

import com.jeremyfeinstein.slidingmenu.lib.actionbar.ActionBarSlideIcon;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stands in for the SlidingMenu library's menu view (com.jeremyfeinstein.slidingmenu.lib), which no
 * registry serves; written from the calls of the app's media browser. The content lies above the
 * menu; opening slides the content to the right so that the menu shows on the left, the width
 * less the behind offset wide. A tap on the strip of content still showing closes the menu. The
 * menu moves behind the content at the behind scroll scale (0: it stays still). No dragging.
 */
public class SlidingMenu extends ViewGroup {

	private static final int ANIMATION_MS = 250;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private int mBehindOffset = 0;
	private float mBehindScrollScale = 0.33f;
	private Drawable mShadowDrawable;
	private int mShadowWidth = 0;
	private ActionBarSlideIcon mSlideIcon;
	private boolean mMenuShowing = false;
	/** 0 closed, 1 open. */
	private float mOpenFraction = 0f;
	private ValueAnimator mAnimator;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		mAbove = new FrameLayout(context);
		// The content hides the menu below it, so it gets the window's background.
		final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		mAbove.setBackground(a.getDrawable(0));
		a.recycle();
		addView(mBehind);
		addView(mAbove);
	}

	/** Used by SlidingActivity. */
	public void setMenu(int layoutResId) {
		mBehind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, true);
	}

	/** Used by SlidingActivity. */
	public void setContent(int layoutResId) {
		mAbove.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, mAbove, true);
	}

	/** Used by SlidingActivity. */
	public void setContent(View view, ViewGroup.LayoutParams params) {
		mAbove.removeAllViews();
		mAbove.addView(view, params);
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	@SuppressWarnings("deprecation")
	public void setShadowDrawable(int resId) {
		mShadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	/** How much of the content stays in sight while the menu shows, in pixels. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
		applyOpenFraction(mOpenFraction);
	}

	public void setActionBarSlideIcon(ActionBarSlideIcon icon) {
		mSlideIcon = icon;
		mSlideIcon.setMenuShowing(mMenuShowing);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/** Opens a closed menu and closes an open one. Without a menu there is nothing to open. */
	public void toggle(boolean animate) {
		if (mMenuShowing) {
			showContent(animate);
		} else if (mBehind.getChildCount() > 0) {
			setMenuShowing(true, animate);
		}
	}

	public void showContent(boolean animate) {
		setMenuShowing(false, animate);
	}

	private void setMenuShowing(boolean showing, boolean animate) {
		mMenuShowing = showing;
		if (mSlideIcon != null) {
			mSlideIcon.setMenuShowing(showing);
		}
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		final float target = showing ? 1f : 0f;
		if (!animate) {
			applyOpenFraction(target);
			return;
		}
		mAnimator = ValueAnimator.ofFloat(mOpenFraction, target);
		mAnimator.setDuration(ANIMATION_MS);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				applyOpenFraction((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	private int getBehindWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	private void applyOpenFraction(float fraction) {
		mOpenFraction = fraction;
		final int behindWidth = getBehindWidth();
		mAbove.setTranslationX(fraction * behindWidth);
		mBehind.setTranslationX(-(1f - fraction) * behindWidth * mBehindScrollScale);
		mBehind.setVisibility(fraction > 0f ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = getDefaultSize(0, widthMeasureSpec);
		final int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), heightSpec);
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mBehind.layout(0, 0, mBehind.getMeasuredWidth(), b - t);
		mAbove.layout(0, 0, r - l, b - t);
		applyOpenFraction(mOpenFraction);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mShadowDrawable != null && mOpenFraction > 0f) {
			final int left = (int) mAbove.getTranslationX();
			mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mMenuShowing && ev.getX() >= getBehindWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mMenuShowing) {
			return false;
		}
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			showContent(true);
		}
		return true;
	}
}
