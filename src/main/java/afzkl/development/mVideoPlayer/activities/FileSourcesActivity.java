/*
 * Shows a fixed layout, runs the shared view setup helper and enables the action bar's up arrow;
 * that arrow finishes the activity, and every other menu item gets the default handling.
 */
package afzkl.development.mVideoPlayer.activities;

import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.AdMobUtils;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class FileSourcesActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_sources);

        AdMobUtils.setUpAdView(this);

        getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			handled = true;
			break;
		}

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

}
