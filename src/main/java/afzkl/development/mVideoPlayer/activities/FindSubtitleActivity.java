/*
 * Hosts a subtitle search fragment for one video whose path arrives in the "path" extra, and shows
 * that file's name above it. The fragment is created once and found again by tag after recreation.
 * Submitted queries come back through onNewIntent and are forwarded to it, while the search menu
 * item and onSearchRequested reopen the search box prefilled with the fragment's last query.
 */
package afzkl.development.mVideoPlayer.activities;

import afzkl.development.mVideoPlayer.fragments.FindSubtitleFragment;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.AdMobUtils;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;

public class FindSubtitleActivity extends Activity {

    TextView mVideoName;

    FindSubtitleFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_subtitle);

        mVideoName = (TextView) findViewById(android.R.id.text1);

        init(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // getIntent still returns the launch intent after this, so the path read in init is
        // unaffected; only the query is passed on.
        String query = intent.getStringExtra(SearchManager.QUERY);
        if (mFragment != null) {
            mFragment.doNewSearch(query);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Passes the fragment's last query with selectInitialQuery true so it is highlighted, and
        // false for an app-local search rather than a global one. Relies on init having set
        // mFragment.
        startSearch(mFragment.getLastQuery(), true, null, false);
        return true;
    }

    private void init(Bundle savedInstanceState) {

        AdMobUtils.setUpAdView(this);

        // Stays empty when there are no extras, and the fragment is still created with the empty
        // path.
        String path = "";
        final Bundle extra = getIntent().getExtras();
        if (extra != null) {
            path = extra.getString("path");
            mVideoName.setText(new File(path).getName());
        }

        setUpActionBar();

        // After a configuration change the fragment manager restores the fragment, so looking it
        // up by tag avoids adding a second copy.
        mFragment = (FindSubtitleFragment)getFragmentManager().findFragmentByTag("find_subtitle");
        if (mFragment == null) {
            mFragment = FindSubtitleFragment.newInstance(path);
            getFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, mFragment, "find_subtitle").commit();
        }
    }

    private void setUpActionBar() {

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
            case android.R.id.home:
                finish();
                handled = true;
                break;
            case FindSubtitleFragment.MENU_SEARCH: {
                onSearchRequested();
                handled = true;
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
