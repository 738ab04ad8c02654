package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stands in for the ad service's banner view (the legacy AdMob SDK's com.google.ads.AdView), which
 * no registry serves. It loads nothing: a grey box saying "Ad" shows where the banner sits. The
 * service's own XML attributes are ignored.
 */
public class AdView extends TextView {

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(Color.GRAY);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setText("Ad");
	}
}
