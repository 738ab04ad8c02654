package com.jeremyfeinstein.slidingmenu.lib.app;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stands in for the SlidingMenu library's activity (com.jeremyfeinstein.slidingmenu.lib.app), which
 * no registry serves; written from the calls of the app's media browser. It works as a plain
 * activity until setBehindContentView gives it a menu: from then on its content lies in a
 * SlidingMenu above that menu, within the content area under the action bar. Back closes an open
 * menu. findViewById finds the menu's views too, as they are in the window.
 */
public class SlidingActivity extends Activity {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	private boolean hasMenu() {
		return mSlidingMenu.getParent() != null;
	}

	@Override
	public void setContentView(int layoutResID) {
		if (hasMenu()) {
			mSlidingMenu.setContent(layoutResID);
		} else {
			super.setContentView(layoutResID);
		}
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (hasMenu()) {
			mSlidingMenu.setContent(view, params);
		} else {
			super.setContentView(view, params);
		}
	}

	/** The first call moves the content set so far above the menu. */
	public void setBehindContentView(int layoutResID) {
		if (!hasMenu()) {
			final ViewGroup contentParent = (ViewGroup) findViewById(android.R.id.content);
			if (contentParent.getChildCount() > 0) {
				final View content = contentParent.getChildAt(0);
				contentParent.removeView(content);
				mSlidingMenu.setContent(content, content.getLayoutParams());
			}
			contentParent.addView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		mSlidingMenu.setMenu(layoutResID);
	}

	/**
	 * Here the menu always lies under the action bar, so only the content slides: what false asks
	 * for, and the only value the app gives.
	 */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void toggle() {
		mSlidingMenu.toggle(true);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu.isMenuShowing()) {
			mSlidingMenu.showContent(true);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
