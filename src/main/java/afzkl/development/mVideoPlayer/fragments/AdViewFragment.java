/*
 * A fragment whose only job is to pass itself to AdMobUtils.setUpAdView once its activity is
 * created, before the superclass call runs.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.utils.AdMobUtils;

import android.app.Fragment;
import android.os.Bundle;

public class AdViewFragment extends Fragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		AdMobUtils.setUpAdView(this);
		super.onActivityCreated(savedInstanceState);
	}
}
