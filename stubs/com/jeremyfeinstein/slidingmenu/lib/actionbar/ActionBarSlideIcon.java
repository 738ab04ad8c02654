package com.jeremyfeinstein.slidingmenu.lib.actionbar;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Stands in for the SlidingMenu library's action bar icon
 * (com.jeremyfeinstein.slidingmenu.lib.actionbar), which no registry serves. It makes the home
 * icon clickable, shows the given drawable as its indicator, and describes it as opening or
 * closing the menu. The activity handles the click (android.R.id.home).
 */
public class ActionBarSlideIcon {

	private final ActionBar mActionBar;
	private final int mOpenContentDescRes;
	private final int mCloseContentDescRes;

	public ActionBarSlideIcon(Activity activity, int drawableRes, int openContentDescRes, int closeContentDescRes) {
		mActionBar = activity.getActionBar();
		mOpenContentDescRes = openContentDescRes;
		mCloseContentDescRes = closeContentDescRes;
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setHomeAsUpIndicator(drawableRes);
		setMenuShowing(false);
	}

	/** Called by SlidingMenu when the menu opens or closes. */
	public void setMenuShowing(boolean showing) {
		mActionBar.setHomeActionContentDescription(showing ? mCloseContentDescRes : mOpenContentDescRes);
	}
}
