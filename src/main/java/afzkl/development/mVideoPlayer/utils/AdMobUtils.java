package afzkl.development.mVideoPlayer.utils;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdView;

/**
 * Shows the ad banner of a screen. The layouts keep the banner's container (adview_container,
 * holding adView) hidden; the free build shows it and the pro build leaves it hidden. A screen
 * without a banner is left as it is.
 */
public class AdMobUtils {

	public static void setUpAdView(Activity activity) {
		setUpContainer(activity.findViewById(R.id.adview_container));
	}

	/** Needs the fragment's view, so it runs from onActivityCreated on. */
	public static void setUpAdView(Fragment fragment) {
		final View root = fragment.getView();
		if (root != null) {
			setUpContainer(root.findViewById(R.id.adview_container));
		}
	}

	public static void setUpAdView(AdView adView, LinearLayout container) {
		show(adView, container);
	}

	private static void setUpContainer(View container) {
		if (container != null) {
			show((AdView) container.findViewById(R.id.adView), container);
		}
	}

	private static void show(AdView adView, View container) {
		container.setVisibility(adView != null && !App.isProVersion() ? View.VISIBLE : View.GONE);
	}
}
