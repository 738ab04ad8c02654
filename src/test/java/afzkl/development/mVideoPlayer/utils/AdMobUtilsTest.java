/*
 * Checks that the ad container ends up visible in three places: a fragment's view, an activity's
 * content, and a footer layout inflated on its own. Each test builds a plain Activity with
 * Robolectric and reads the visibility once setup is done.
 */
package afzkl.development.mVideoPlayer.utils;

import static org.junit.Assert.assertEquals;

import afzkl.development.mVideoPlayer.fragments.AdViewFragment;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdMobUtilsTest {

	/**
	 * A minimal AdViewFragment whose view is just layout_adview, so the only behaviour under test
	 * is what AdViewFragment adds.
	 */
	public static class BannerFragment extends AdViewFragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.layout_adview, container, false);
		}
	}

	/** Content fragments show their banner through AdViewFragment; the layouts keep it hidden. */
	@Test
	public void theFreeBuildShowsTheBannerOfAContentFragment() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BannerFragment fragment = new BannerFragment();
		// commitNow runs the transaction at once, so the fragment's view exists by the time of the
		// assertion below.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

		assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.adview_container).getVisibility());
	}

	@Test
	public void theFreeBuildShowsTheBannerOfAnActivityAndOfTheSettingsFooter() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.layout_adview);
		AdMobUtils.setUpAdView(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adview_container).getVisibility());

		LinearLayout footer = (LinearLayout) LayoutInflater.from(activity)
				.inflate(R.layout.layout_adview_extra_small_tablet, null);
		// The footer was inflated with a null root, so it has no parent and its own visibility is
		// the one asserted.
		AdMobUtils.setUpAdView((AdView) footer.findViewById(R.id.adView), footer);
		assertEquals(View.VISIBLE, footer.getVisibility());
	}
}
