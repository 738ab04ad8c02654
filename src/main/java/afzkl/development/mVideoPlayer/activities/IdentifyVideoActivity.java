/*
 * Hosts the video identification fragment for the path passed in the "path" extra and shows a
 * title built from that path as a subtitle. A search action in the action bar opens the search box
 * prefilled with the fragment's last query, and submitted queries return through onNewIntent to
 * the fragment's search method. The fragment is created once and reused by tag after recreation.
 */
package afzkl.development.mVideoPlayer.activities;

import afzkl.development.mVideoPlayer.fragments.IdentifyVideoFragment;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.AdMobUtils;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class IdentifyVideoActivity extends Activity {

    /**
     * Menu id for the search action added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_ACTION_SEARCH = 0;

    private IdentifyVideoFragment mFragment;

    private String mPath;

    private TextView mSubTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identify_video);

        init(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String query = intent.getStringExtra(SearchManager.QUERY);
        if (mFragment != null) {
            mFragment.search(query);
        }
    }

    @Override
    public boolean onSearchRequested() {
        startSearch(mFragment.getLastQuery(), true, null, false);
        return true;
    }

    private void init(Bundle savedInstanceState) {

        AdMobUtils.setUpAdView(this);

        mSubTitle = (TextView)findViewById(android.R.id.text1);

        final Bundle extra = getIntent().getExtras();
        if (extra != null) {
            mPath = extra.getString("path");
        }

        // Without a path the subtitle keeps its layout text and the fragment is created with a
        // null path.
        if (mPath != null) {
            mSubTitle.setText(VideoFileUtils.getTitle(mPath, true));
        }

        // Looking the fragment up by tag first keeps a restored fragment instead of stacking a new
        // one on each recreation.
        mFragment = (IdentifyVideoFragment)getFragmentManager().findFragmentByTag("identify_video");
        if (mFragment == null) {
            mFragment = IdentifyVideoFragment.newInstance(mPath);
            getFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, mFragment, "identify_video").commit();
        }

        setUpActionBar();
    }

    private void setUpActionBar() {

        getActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Shown in the action bar at all times, with its text where there is room.
        menu.add(0, MENU_ACTION_SEARCH, 0, R.string.action_search).setIcon(R.drawable.ic_action_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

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
            // Same route as the search key: onSearchRequested reopens the box with the last query.
            case MENU_ACTION_SEARCH: {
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
