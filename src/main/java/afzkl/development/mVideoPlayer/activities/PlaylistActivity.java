/*
 * Lets the user pick a playlist from the action bar's list navigation and shows it in a single
 * fragment. Playlists are read from the playlist table on a background task and wrapped in an
 * adapter, and choosing an item loads that playlist, with the names of the manual playlists, into
 * the fragment. The list and selected index are saved with the instance state, so recreation
 * rebuilds the spinner without a database read. mIsRestoringState marks a navigation callback
 * caused by a restore or refresh, so that callback does not reload the fragment. The fragment asks
 * for a reload through its refresh listener, which reruns the loader.
 */
package afzkl.development.mVideoPlayer.activities;

import afzkl.development.mVideoPlayer.dataObjects.Playlist;
import afzkl.development.mVideoPlayer.database.PlaylistTable;
import afzkl.development.mVideoPlayer.fragments.PlaylistFragment;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.AdMobUtils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaylistActivity extends Activity implements ActionBar.OnNavigationListener {
    /**
     * Tag used both to add the fragment and to find it again after recreation.
     */
    private static final String FRAGMENT_ID_VIEW_PLAYLIST = "view_playlist";

    private PlaylistsAdapter mAdapter;

    private View mPlayButton;

    private PlaylistFragment mFragment;

    /**
     * Set just before the spinner is rebuilt and selected in code; onNavigationItemSelected clears
     * it after skipping one load.
     */
    private boolean mIsRestoringState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlists);

        init(savedInstanceState);
    }

    private void init(Bundle savedInstanceState) {

        AdMobUtils.setUpAdView(this);

        // Makes the hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Assigned before any loader can start, because doInBackground reads this field.
        mPlaylistTable = PlaylistTable.getInstance(this);

        // Find or add fragment
        mFragment = (PlaylistFragment)getFragmentManager().findFragmentByTag(FRAGMENT_ID_VIEW_PLAYLIST);
        if (mFragment == null) {
            mFragment = new PlaylistFragment();
            getFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, mFragment, FRAGMENT_ID_VIEW_PLAYLIST).commit();
        }
        // Set listener
        mFragment.setOnRefreshDataListener(new PlaylistFragment.OnRefreshDataListener() {
            @Override
            public void onRefreshData() {
                // Every refresh request from the fragment starts a new loader task, whose result
                // replaces the adapter in onPostExecute.
                new PlaylistLoaderTask().execute();
            }
        });

        initActionBar(savedInstanceState);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until the first load has built the adapter, and a recreated activity
        // then falls back to the database.
        if (mAdapter != null) {
            outState.putInt("navigation_index", getActionBar().getSelectedNavigationIndex());
            outState.putParcelableArrayList("playlists", mAdapter.getPlaylists());
        }
    }

    private void initActionBar(Bundle savedInstanceState) {

        // List mode turns the action bar's title area into the playlist spinner fed by
        // setListNavigationCallbacks.
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mPlayButton = findViewById(android.R.id.button1);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment != null) mFragment.play(0);
            }
        });

        // The button's parent must be a LinearLayout; in landscape, as judged by getOrientation,
        // the whole parent is hidden.
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            ((LinearLayout)mPlayButton.getParent()).setVisibility(View.GONE);
        }

        // Restore from bundle
        if (savedInstanceState != null) {
            // An empty or missing saved list falls through to the database load below.
            final ArrayList<Playlist> playlists = savedInstanceState.getParcelableArrayList("playlists");
            final int index = savedInstanceState.getInt("navigation_index");
            if (playlists != null && !playlists.isEmpty()) {
                // The selection made below fires onNavigationItemSelected, and this flag makes
                // that call skip loading the fragment again.
                mIsRestoringState = true;

                mAdapter = new PlaylistsAdapter(this, playlists);

                // Hides the activity title so the spinner alone takes that space.
                getActionBar().setDisplayShowTitleEnabled(false);
                getActionBar().setListNavigationCallbacks(mAdapter, this);

                // Set selected item
                getActionBar().setSelectedNavigationItem(index);
            }
        }

        // Otherwise fetch playlist data from db
        if (mAdapter == null) {
            // Runs only when nothing was restored; onPostExecute then builds the adapter.
            new PlaylistLoaderTask().execute();
        }

    }

    private PlaylistTable mPlaylistTable;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept for onKeyUp, which opens the overflow item through it; it stays null until the menu
        // has been created.
        mMainMenu = menu;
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

    private Menu mMainMenu;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        // On devices with a hardware menu key, releasing it opens the overflow menu instead of the
        // default handling. Without such a key, or before the menu exists, the event passes
        // through.
        if (keyCode == KeyEvent.KEYCODE_MENU && mMainMenu != null
                && ViewConfiguration.get(this).hasPermanentMenuKey()) {
            mMainMenu.performIdentifierAction(PlaylistFragment.MENU_ACTION_OVERFLOW_WRAPPER, 0);
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // mAdapter is non-null here because the callbacks are only registered together with a new
        // adapter. For example, a restore to index 2 skips this load once, and the user's next
        // pick loads normally.
        if (mFragment != null && !mIsRestoringState) {
            mFragment.loadPlaylist(mAdapter.getItem(itemPosition), mAdapter.getPlaylistNames());
        }
        // Cleared on every callback, so only the first callback after a rebuild is skipped.
        mIsRestoringState = false;
        return true;
    }

    /**
     * Decides by the current pixel size rather than the configuration: 1280 wide by 800 high gives
     * landscape, and a square screen counts as portrait.
     */
    public int getOrientation() {
        return getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    protected class PlaylistLoaderTask extends AsyncTask<Void, Void, ArrayList<Playlist>> {
        @Override
        protected ArrayList<Playlist> doInBackground(Void... params) {
            // Runs on a worker thread; the result is used only in onPostExecute on the main
            // thread.
            return mPlaylistTable.queryAllPlaylists(true);
        }

        @Override
        protected void onPostExecute(ArrayList<Playlist> result) {
            if (mAdapter != null) {
                final int oldSize = mAdapter.getCount();
                final int newSize = result != null ? result.size() : 0;
                // An unchanged count is treated as the same list, so the selection is kept. With 5
                // playlists and index 2 selected, a refresh that still returns 5 rebuilds the
                // adapter and reselects index 2, and the flag stops the fragment from reloading. A
                // changed count, say 5 to 6, falls through and the spinner is rebuilt without
                // restoring the selection.
                if (oldSize == newSize) {
                    final int selectedNav = getActionBar().getSelectedNavigationIndex();
                    mIsRestoringState = true;
                    mAdapter = new PlaylistsAdapter(PlaylistActivity.this, result);
                    getActionBar().setListNavigationCallbacks(mAdapter, PlaylistActivity.this);
                    getActionBar().setSelectedNavigationItem(selectedNav);
                    return;
                }
            }
            // Reached on the first load or after a change in count; result may be null, and the
            // adapter then reports zero items.
            mAdapter = new PlaylistsAdapter(PlaylistActivity.this, result);
            getActionBar().setListNavigationCallbacks(mAdapter, PlaylistActivity.this);
            getActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    protected class PlaylistsAdapter extends BaseAdapter implements SpinnerAdapter {

        private LayoutInflater mInflater;
        private ArrayList<Playlist> mPlaylists;

        public PlaylistsAdapter(Context context, ArrayList<Playlist> items) {
            mInflater = LayoutInflater.from(context);
            mPlaylists = items;
        }

        /**
         * Only type 0 playlists are named, and this array goes to the fragment with each loaded
         * playlist. Returns null when the adapter has no list.
         */
        public String[] getPlaylistNames() {
            if (mPlaylists != null) {
                final ArrayList<String> names = new ArrayList<String>();
                for (Playlist p : mPlaylists) {
                    // Only manual playlists (type 0)
                    if (p.getType() == 0) names.add(p.getName());
                }
                return names.toArray(new String[names.size()]);
            }
            return null;
        }

        public ArrayList<Playlist> getPlaylists() {
            return mPlaylists;
        }

        /**
         * Observers are dropped, so the spinner never hears of changes; new data is shown by
         * replacing the whole adapter, as the loader does.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {

        }

        @Override
        public int getCount() {
            return mPlaylists == null ? 0 : mPlaylists.size();
        }

        @Override
        public Playlist getItem(int position) {
            return mPlaylists == null ? null : mPlaylists.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item has id 0 and ids are not stable, so the itemId passed to
            // onNavigationItemSelected tells nothing and selection goes by position.
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            // -1 equals Adapter.IGNORE_ITEM_VIEW_TYPE.
            return -1;
        }

        @Override
        public boolean isEmpty() {
            return mPlaylists == null ? true : mPlaylists.isEmpty();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            if (row == null) {
                row = mInflater.inflate(R.layout.item_spinner_playlists, parent, false);
            }

            // getItem returns null only when the list is null, and getCount is then 0, so no row
            // is requested.
            final Playlist pl = getItem(position);

            final TextView title = (TextView)row.findViewById(android.R.id.title);
            final TextView text1 = (TextView)row.findViewById(android.R.id.text1);

            // Types 1 to 3 get fixed labels; any other type shows the stored name.
            switch (pl.getType()) {
                case 1:
                    title.setText(R.string.playlists_activity_last_played);
                    break;
                case 2:
                    title.setText(R.string.playlists_activity_most_played);
                    break;
                case 3:
                    title.setText(R.string.playlists_activity_recently_added);
                    break;
                default:
                    title.setText(pl.getName());
                    break;
            }

            // Only type 0 shows a video count, with the plural form chosen by that count: 3 videos
            // gives "3 " followed by the quantity string for 3. Every other type, including types
            // above 3, shows the automatic-playlist label.
            if (pl.getType() == 0) {
                text1.setText(new StringBuilder().append(pl.getVideoCount()).append(" ")
                        .append(getResources().getQuantityString(R.plurals.folder_list_videos, pl.getVideoCount())));
            } else {
                text1.setText(R.string.playlists_activity_automatic_playlist);
            }

            return row;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            if (row == null) {
                row = mInflater.inflate(R.layout.item_spinner_dropdown_playlists, parent, false);
            }

            final Playlist pl = getItem(position);

            // The dropdown row is cast straight to TextView, so that layout's root view must be a
            // TextView.
            final TextView title = (TextView)row;

            switch (pl.getType()) {
                case 1:
                    title.setText(R.string.playlists_activity_last_played);
                    break;
                case 2:
                    title.setText(R.string.playlists_activity_most_played);
                    break;
                case 3:
                    title.setText(R.string.playlists_activity_recently_added);
                    break;
                default:
                    title.setText(pl.getName());
                    break;
            }

            return row;
        }

    }
}
