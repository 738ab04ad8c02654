/*
 * Lists the videos of one folder, whose path and action bar title come from the launching intent,
 * in a VideoFragment hosted under a fixed tag. The action bar offers filter and sort submenus
 * whose checked items mirror the filter and sort codes stored on the App. Picking a different code
 * stores it on the App, rebuilds the menu and notifies refresh listeners by fragment tag. Other
 * items open playlists, preferences or the about dialog, or close the screen.
 */
package afzkl.development.mVideoPlayer.activities;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.dialog.AboutDialog;
import afzkl.development.mVideoPlayer.fragments.VideoFragment;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.AdMobUtils;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

public class VideosActivity extends Activity {

	/**
	 * Taken from the "folder" and "name" extras; both stay null when the intent has no extras.
	 */
	private String mFolderPath, mFolderName;

	private VideoFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videos);

		init(savedInstanceState);
	}

	private void init(Bundle savedInstanceState) {
		AdMobUtils.setUpAdView(this);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			mFolderPath = extras.getString("folder");
			mFolderName = extras.getString("name");
		}

		setUpActionBar();

		// A fragment restored after recreation is found by this tag and reused instead of being
		// replaced.
		mFragment = (VideoFragment) getFragmentManager().findFragmentByTag(
				"fragment_videos");

		if (mFragment == null) {
			mFragment = new VideoFragment();
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_placeholder, mFragment,
							"fragment_videos").commit();
		}

		// The folder is loaded only on a first start; when the activity is recreated from saved
		// state, loadFolder is not called again.
		if (savedInstanceState == null && mFragment != null) {
			mFragment.loadFolder(mFolderPath, false);
		}
	}

	private void setUpActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);

		getActionBar().setTitle(mFolderName);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Filter codes 0 to 2 and sort codes 2 to 7 match the values written in
		// onOptionsItemSelected, and only the item whose code equals the App's current value is
		// checked. Codes 0 and 1 are not offered as sort choices here.
		SubMenu filterMenu = menu
				.addSubMenu(0, MediaBrowserActivity.MENU_ACTION_FILTER, 0, R.string.action_filter)
				.setIcon(R.drawable.ic_action_filter);

		filterMenu.add(0, MediaBrowserActivity.MENU_ACTION_FILTER_SHOW_ALL, 0,
				R.string.action_filter_show_all)
				.setCheckable(true)
				.setChecked(getApp().getFilterVideos() == 0);
		filterMenu.add(0, MediaBrowserActivity.MENU_ACTION_FILTER_UNWATCHED_ONLY, 0,
				R.string.action_filter_unwatched_only)
				.setCheckable(true)
				.setChecked(getApp().getFilterVideos() == 1);
		filterMenu.add(0, MediaBrowserActivity.MENU_ACTION_FILTER_UNFINISHED_ONLY, 0,
				R.string.action_filter_unfinished_only)
				.setCheckable(true)
				.setChecked(getApp().getFilterVideos() == 2);

		SubMenu sortMenu = menu
				.addSubMenu(0, MediaBrowserActivity.MENU_ACTION_SORT, 0, R.string.action_sort)
				.setIcon(R.drawable.ic_action_sort);

		sortMenu.add(0, MediaBrowserActivity.MENU_ACTION_SORT_TITLE_AZ, 0,
				R.string.action_sort_title_az)
				.setCheckable(true)
				.setChecked(getApp().getSortVideos() == 2);
		sortMenu.add(0, MediaBrowserActivity.MENU_ACTION_SORT_TITLE_ZA, 0,
				R.string.action_sort_title_za)
				.setCheckable(true)
				.setChecked(getApp().getSortVideos() == 3);
		sortMenu.add(0, MediaBrowserActivity.MENU_ACTION_SORT_SIZE_09, 0,
				R.string.action_sort_size_09)
				.setCheckable(true)
				.setChecked(getApp().getSortVideos() == 4);
		sortMenu.add(0, MediaBrowserActivity.MENU_ACTION_SORT_SIZE_90, 0,
				R.string.action_sort_size_90)
				.setCheckable(true)
				.setChecked(getApp().getSortVideos() == 5);
		sortMenu.add(0, MediaBrowserActivity.MENU_ACTION_SORT_DURATION_09, 0,
				R.string.action_sort_duration_09)
				.setCheckable(true)
				.setChecked(getApp().getSortVideos() == 6);
		sortMenu.add(0, MediaBrowserActivity.MENU_ACTION_SORT_DURATION_90, 0,
				R.string.action_sort_duration_90)
				.setCheckable(true)
				.setChecked(getApp().getSortVideos() == 7);

		// Both submenu items show on the action bar with their text when there is room.
		MenuItem filterItem = menu.findItem(MediaBrowserActivity.MENU_ACTION_FILTER);
		filterItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		MenuItem sortItem = menu.findItem(MediaBrowserActivity.MENU_ACTION_SORT);
		sortItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(0, MediaBrowserActivity.MENU_ACTION_PLAYLISTS, 0, R.string.action_playlists);
		menu.add(0, MediaBrowserActivity.MENU_ACTION_PREFERENCES, 0, R.string.action_preferences);
		menu.add(0, MediaBrowserActivity.MENU_ACTION_ABOUT, 0, R.string.action_about);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sort and filter items only record a code here, with -1 meaning none chosen. Navigation
		// items return true at once, and an id not handled here returns false.
		boolean itemSelected = true;

		int sort = -1, filter = -1;

		switch (item.getItemId()) {
		case MediaBrowserActivity.MENU_ACTION_SORT_TITLE_AZ:
			sort = 2;
			break;
		case MediaBrowserActivity.MENU_ACTION_SORT_TITLE_ZA:
			sort = 3;
			break;
		case MediaBrowserActivity.MENU_ACTION_SORT_SIZE_09:
			sort = 4;
			break;
		case MediaBrowserActivity.MENU_ACTION_SORT_SIZE_90:
			sort = 5;
			break;
		case MediaBrowserActivity.MENU_ACTION_SORT_DURATION_09:
			sort = 6;
			break;
		case MediaBrowserActivity.MENU_ACTION_SORT_DURATION_90:
			sort = 7;
			break;
		case MediaBrowserActivity.MENU_ACTION_FILTER_SHOW_ALL:
			filter = 0;
			break;
		case MediaBrowserActivity.MENU_ACTION_FILTER_UNWATCHED_ONLY:
			filter = 1;
			break;
		case MediaBrowserActivity.MENU_ACTION_FILTER_UNFINISHED_ONLY:
			filter = 2;
			break;
		case MediaBrowserActivity.MENU_ACTION_PREFERENCES:
			Intent preferences = new Intent(this, PreferencesActivity.class);
			startActivity(preferences);
			return itemSelected;
		case MediaBrowserActivity.MENU_ACTION_ABOUT: {
			new AboutDialog(this).show();
			return itemSelected;
		}
		case MediaBrowserActivity.MENU_ACTION_PLAYLISTS:
			Intent playlists = new Intent(this, PlaylistActivity.class);
			startActivity(playlists);
			return itemSelected;
		// Up simply finishes this activity.
		case android.R.id.home:
			finish();
			return itemSelected;
		default:
			itemSelected = false;
			break;
		}
		// A change is applied only when the chosen code differs from the stored one; choosing the
		// already checked item leaves the state alone and returns false. A sort change refreshes
		// only fragment_videos, a filter change also refreshes fragment_folders, and
		// invalidateOptionsMenu redraws the check marks.
		if (sort != -1 && sort != getApp().getSortVideos()) {
			getApp().setSortVideos(sort);
			invalidateOptionsMenu();

			getApp().notifyRefreshListeners(true, "fragment_videos");
		} else if (filter != -1 && filter != getApp().getFilterVideos()) {
			getApp().setFilterVideos(filter);

			invalidateOptionsMenu();

			getApp().notifyRefreshListeners(true, "fragment_videos",
					"fragment_folders");
		} else {
			itemSelected = false;
		}

		return itemSelected;
	}

	private App getApp() {
		return (App) getApplication();
	}

}
