/*
 * Hosts the media library browser in one of two layouts, chosen by resource flags. In the mobile
 * layout a sliding menu picks which list fragment fills a single container. In the tablet layout
 * action bar tabs attach and detach fragments in one main container or in two side-by-side
 * containers. The field selectedTab is shared state that tab selection, menu building, sort and
 * filter handling, and back navigation all read and update. Sort and filter choices are stored on
 * the App object and pushed to fragments through notifyRefreshListeners with fragment tags, while
 * identify-video and find-subtitle screens temporarily replace the current tab's content.
 */
package afzkl.development.mVideoPlayer.activities;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.dialog.AboutDialog;
import afzkl.development.mVideoPlayer.dialog.AutoDeleteVideosDialog;
import afzkl.development.mVideoPlayer.dialog.NoFileSourcesDialog;
import afzkl.development.mVideoPlayer.fragments.FileBrowserFragment;
import afzkl.development.mVideoPlayer.fragments.FindSubtitleFragment;
import afzkl.development.mVideoPlayer.fragments.FolderListFragment;
import afzkl.development.mVideoPlayer.fragments.IdentifyVideoFragment;
import afzkl.development.mVideoPlayer.fragments.MoviesFragment;
import afzkl.development.mVideoPlayer.fragments.SlidingMenuFragment;
import afzkl.development.mVideoPlayer.fragments.TvEpisodeListFragment;
import afzkl.development.mVideoPlayer.fragments.TvShowsFragment;
import afzkl.development.mVideoPlayer.fragments.VideoFragment;
import afzkl.development.mVideoPlayer.fragments.VideoInfoFragment;
import afzkl.development.mVideoPlayer.fragments.WhatIsNewDialogFragment;
import afzkl.development.mVideoPlayer.libraryscanner.ScannerService;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.AdMobUtils;
import afzkl.development.mVideoPlayer.utils.ShakeDetector;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.actionbar.ActionBarSlideIcon;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as listener for the sliding menu, the TV show list and the folder list, so those fragments
 * drive mobile navigation by calling back into this activity.
 */
public class MediaBrowserActivity extends SlidingActivity implements
		SlidingMenuFragment.OnMenuActionListener, TvShowsFragment.OnTvShowSelectedListener,
		FolderListFragment.OnFolderSelectedListener {

	/**
	 * Tab ids 0 to 3 match the strings stored in the visible-tabs and default-tab preferences,
	 * which setUpActionBar compares as "0" to "3". The two single ids are mobile drill-down states
	 * reached from a show or a folder, not tabs of their own. createTabletOptionsMenu relies on
	 * this order when it offers filters only while selectedTab is at most TAB_VIDEOS.
	 */
	public static final int TAB_MOVIES = 0;
	public static final int TAB_TV_SHOWS = 1;
	public static final int TAB_VIDEOS = 2;
	public static final int TAB_BROWSE = 3;
	public static final int TAB_SINGLE_TV_SHOW = 4;
	public static final int TAB_SINGLE_FOLDER = 5;

	/**
	 * Menu item ids. The sort ids are not the sort codes stored on App; onOptionsItemSelected maps
	 * them, so MENU_ACTION_SORT_SIZE_09 (3) becomes sort code 4 and MENU_ACTION_SORT_NEWEST_FIRST
	 * (7) becomes code 9.
	 */
	public static final int MENU_ACTION_SORT = 0;

	public static final int MENU_ACTION_SORT_TITLE_AZ = 1;
	public static final int MENU_ACTION_SORT_TITLE_ZA = 2;
	public static final int MENU_ACTION_SORT_SIZE_09 = 3;
	public static final int MENU_ACTION_SORT_SIZE_90 = 4;
	public static final int MENU_ACTION_SORT_DURATION_09 = 5;
	public static final int MENU_ACTION_SORT_DURATION_90 = 6;
	public static final int MENU_ACTION_SORT_NEWEST_FIRST = 7;
	public static final int MENU_ACTION_SORT_OLDEST_FIRST = 8;
	public static final int MENU_ACTION_FILTER = 9;

	/**
	 * Filter item ids map to App filter codes 0, 1 and 2, in this order.
	 */
	public static final int MENU_ACTION_FILTER_SHOW_ALL = 10;
	public static final int MENU_ACTION_FILTER_UNWATCHED_ONLY = 11;
	public static final int MENU_ACTION_FILTER_UNFINISHED_ONLY = 12;

	public static final int MENU_ACTION_RESCAN = 13;
	public static final int MENU_ACTION_PREFERENCES = 14;
	public static final int MENU_ACTION_WHAT_IS_NEW = 15;
	public static final int MENU_ACTION_ABOUT = 16;
	public static final int MENU_ACTION_PLAYLISTS = 17;
	public static final int MENU_ACTION_SEARCH = 18;

	// only visible if hardware menu key is present
	public static final int MENU_ACTION_OVERFLOW_WRAPPER = 19;

	/**
	 * Holds -1 until a tab is first shown. After that it names the content currently visible,
	 * including the two mobile drill-down states, and it is saved across recreation in
	 * onSaveInstanceState.
	 */
	private int selectedTab = -1;
	/**
	 * Container views looked up in setUpViews. findViewById gives null for any view the current
	 * layout lacks, so the main, left and right containers are used only along the tab and overlay
	 * paths that add fragments to them.
	 */
	private LinearLayout mFragmentContainerMain;
	private FrameLayout mFragmentContainerLeft, mFragmentContainerRight;

	/**
	 * Breadcrumb view, looked up only in the mobile layout. While it is null, setBreadCrumbTitle
	 * does nothing and getBreadCrumbTitle returns null.
	 */
	private TextView mMobileTitleView;

	/**
	 * Tablet tab listeners. The movie, TV and video listeners exist only when their tab is
	 * visible, so hideTabContent and showTabContent null-check every listener.
	 */
	private BrowseTabListener mBrowseTabListener;

	private MovieTabListener mMovieTabListener;

	private VideoTabListener mVideoTabListener;

	private TvTabListener mTvTabListener;

	/**
	 * Mobile-only content container; whether it was found is what onSaveInstanceState records as
	 * was_mobile_layout.
	 */
	private FrameLayout mMobileFragmentContainer;

	/**
	 * The overlay fragments are kept so the hide paths can test and remove the same instances they
	 * added.
	 */
	private IdentifyVideoFragment mIdentifyVideoFragment = null;
	private FindSubtitleFragment mFindSubtitleFragment = null;
	private SlidingMenuFragment mSlidingMenuFragment = null;

	/**
	 * True while the matching overlay is shown. createTabletOptionsMenu drops the sort and filter
	 * menus while either flag is set, and onBackPressed closes the overlay before any other back
	 * handling.
	 */
	private boolean mIdentifyVideoVisible = false;
	private boolean mFindSubitleVisible = false;
	/**
	 * Consulted by onBackPressed only while the browse tab is selected; a listener returning true
	 * consumes the back press.
	 */
	private OnBackPressedListener mOnBackPressedListener;

	private ShakeDetector mShakeDetector;

	/**
	 * Set only when the mobile menu is built, so that onKeyUp can open the overflow wrapper; it
	 * stays null in the tablet layout.
	 */
	private Menu mMainMenu;

	/**
	 * Reloaded from preferences on every onResume by loadPreferences.
	 */
	private boolean shakeToResumeLastVideo = false;

	/**
	 * Registered in init and removed in onDestroy; the anonymous class holds a reference to this
	 * activity, which is why the removal matters. Each progress update asks every refresh listener
	 * for a non-forced refresh, passing no fragment tags.
	 */
	private ScannerService.ScannerListener mScannerListener = new ScannerService.ScannerListener() {

		@Override
		public void onStarted() {
		}

		@Override
		public void onProgressUpdate(int progress) {
			((App) getApplication()).notifyRefreshListeners(false, null);
		}

		@Override
		public void onFinished() {
		}
	};

	private ShakeDetector.OnShakeListener mShakeListener = new ShakeDetector.OnShakeListener() {

		@Override
		public void onShake() {
			// resumeLastVideo reports whether anything was resumed. The toast appears only on
			// success, so a shake with no last video shows nothing.
			boolean success = LastPlayedShortcutActivity
					.resumeLastVideo(MediaBrowserActivity.this);
			if (success) {
				Toast.makeText(MediaBrowserActivity.this,
						R.string.last_played_resuming, Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On tablets the activity is locked to sensor landscape. If the screen is currently
		// portrait by getOrientation's pixel comparison, onCreate returns before setContentView
		// and init, so this instance has no views, scanner listener or detector.
		if (getResources().getBoolean(R.bool.is_tablet)) {
			boolean isLandscape = getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			if (!isLandscape) {
				App.debug("Orientation is not landscape, can only open in landscape. Killing activity.");
				return;
			}
		}

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// The advanced debug preference also makes the window dismiss the keyguard and turn the
		// screen on when shown.
		final boolean debug = prefs.getBoolean("advanced_print_debug", false);

		if (debug) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}

		// setContentView has to come before init, because setUpViews looks up the views and
		// fragment containers of this layout.
		setContentView(R.layout.activity_media_browser);
		init(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent delivered to the running instance triggers a non-forced refresh of all
		// listeners rather than rebuilding the UI.
		super.onNewIntent(intent);

		((App) getApplication()).notifyRefreshListeners(false, null);
	}

	@Override
	protected void onDestroy() {
		// Closes the shared VideoTable instance and unregisters the scanner listener before the
		// superclass tears the activity down.
		VideoTable.getInstance(getApplicationContext()).close();
		ScannerService.removeScannerListener(mScannerListener);

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		loadPreferences();

		// The flag is read in onResume and not changed in between, so onPause pauses only a
		// detector that was resumed. A tablet pass that returned before init has no detector.
		if (shakeToResumeLastVideo && mShakeDetector != null) {
			mShakeDetector.resume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (shakeToResumeLastVideo && mShakeDetector != null) {
			mShakeDetector.pause();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These three values feed setUpActionBar on recreation: whether the old layout was mobile,
		// the selected tab, and the breadcrumb text. The breadcrumb text is null on tablets,
		// because getBreadCrumbTitle returns null without the title view.
		outState.putBoolean("was_mobile_layout",
				mMobileFragmentContainer != null);
		outState.putInt("selected_tab", selectedTab);
		outState.putString("breadcrumb_title", getBreadCrumbTitle());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs once per created instance, after the layout is set. Views and action bar come first,
	 * then the scanner listener and the shake detector, then at most one first-run dialog chain.
	 * The shake listener is attached last, and the detector is resumed later in onResume.
	 */
	@SuppressWarnings("deprecation")
	public void init(Bundle savedInstanceState) {

		AdMobUtils.setUpAdView(this);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setUpViews(savedInstanceState);

		ScannerService.addScannerListener(mScannerListener);

		mShakeDetector = new ShakeDetector(this);

		// Show dialogs
		final Handler handler = new Handler();

		// The what's-new dialog takes priority, and the no-file-sources dialog is chained from its
		// click listener. When nothing is new, the no-file-sources dialog is shown directly. The
		// auto-delete check runs only when neither of the other two is needed, so at most one
		// chain starts per created instance.
		if (WhatIsNewDialogFragment.needsToBeShown(getApplicationContext())) {
			final WhatIsNewDialogFragment frag = WhatIsNewDialogFragment
					.newInstance();
			frag.setOnClickListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (NoFileSourcesDialog
							.needsToBeShown(getApplicationContext())) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// show the no file sources dialog
								new NoFileSourcesDialog(MediaBrowserActivity.this)
										.show();
							}
						}, 500);
					}
				}
			});
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();
					// An earlier fragment with the same tag is removed in the same transaction, so
					// two what's-new dialogs cannot stack. commitAllowingStateLoss lets the
					// delayed commit go through even if state was saved during the 500 ms wait,
					// where a plain commit would throw.
					Fragment prev = getFragmentManager().findFragmentByTag(
							"what_is_new");
					if (prev != null) {
						ft.remove(prev);
					}
					ft.add(frag, "what_is_new");
					ft.commitAllowingStateLoss();
				}
			}, 500);
		} else if (NoFileSourcesDialog.needsToBeShown(getApplicationContext())) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// show the no file sources dialog
					new NoFileSourcesDialog(MediaBrowserActivity.this).show();
				}
			}, 500);
		} else {
			// Only the auto delete check runs off the UI thread. The dialog itself is added back
			// on the UI thread through handler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (AutoDeleteVideosDialog
							.neeedsToBeShown(MediaBrowserActivity.this
									.getApplicationContext())) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Same stale-tag removal and state-loss-tolerant commit as the
								// what's-new dialog, here under the auto_delete_dialog tag and
								// with the add recorded on the back stack.
								FragmentTransaction ft = getFragmentManager()
										.beginTransaction();
								Fragment prev = getFragmentManager()
										.findFragmentByTag(
												"auto_delete_dialog");
								if (prev != null) {
									ft.remove(prev);
								}
								ft.addToBackStack(null);

								AutoDeleteVideosDialog dialog = new AutoDeleteVideosDialog();
								ft.add(dialog, "auto_delete_dialog");
								ft.commitAllowingStateLoss();
							}
						}, 500);
					}
				}
			}).start();
		}

		// Attached after construction; the detector is not resumed here, only in onResume when the
		// shake preference is on.
		mShakeDetector.setOnShakeListener(mShakeListener);
	}

	@SuppressWarnings("deprecation")
	private void setUpViews(Bundle savedInstanceState) {
		// The video info placeholder exists only in some layouts. An info fragment restored by the
		// FragmentManager is found by its tag and reused, so a new one is created only when none
		// exists.
		FrameLayout infoFrameLayout = (FrameLayout) findViewById(R.id.fragment_video_info_placeholder);
		if (infoFrameLayout != null) {
			// create fragment
			VideoInfoFragment infoFragment = (VideoInfoFragment) getFragmentManager()
					.findFragmentByTag("fragment_video_info");
			if (infoFragment == null) {
				infoFragment = VideoInfoFragment.newInstance();

				getFragmentManager().beginTransaction()
						.replace(R.id.fragment_video_info_placeholder, infoFragment, "fragment_video_info").commit();
			}
		}

		if (isMobileLayout()) {
			mMobileTitleView = (TextView) findViewById(R.id.title_breadcrumb);

			// create sliding menu fragment
			setBehindContentView(R.layout.layout_sliding_menu);
			// Like the info fragment, the sliding menu fragment is reused by tag after recreation.
			// The action listener is set on every pass, whether the fragment is new or restored.
			mSlidingMenuFragment = (SlidingMenuFragment) getFragmentManager()
					.findFragmentByTag("sliding_menu");
			if (mSlidingMenuFragment == null) {
				mSlidingMenuFragment = new SlidingMenuFragment();

				getFragmentManager().beginTransaction()
						.replace(R.id.frame, mSlidingMenuFragment, "sliding_menu").commit();
			}
			mSlidingMenuFragment.setOnMenuActionListener(this);

			setSlidingActionBarEnabled(false);
			getSlidingMenu().setShadowWidthRes(R.dimen.sliding_menu_shadow_width);
			getSlidingMenu().setShadowDrawable(R.drawable.sliding_menu_shadow);
			// The behind offset comes from calculateSlidingMenuWidth. A behind scroll scale of 0
			// keeps the menu still while the content slides over it.
			getSlidingMenu().setBehindOffset(calculateSlidingMenuWidth());
			getSlidingMenu().setBehindScrollScale(0.0f);

			getSlidingMenu().setActionBarSlideIcon(
					new ActionBarSlideIcon(this, R.drawable.ic_drawer,
							R.string.app_name, R.string.app_name));
		}

		// setUpActionBar runs after these lookups because tablet tab selection adds fragments to
		// the main, left and right containers.
		mMobileFragmentContainer = (FrameLayout) findViewById(R.id.fragment_content_mobile);
		mFragmentContainerMain = (LinearLayout) findViewById(R.id.fragment_content);
		mFragmentContainerLeft = (FrameLayout) findViewById(R.id.fragment_content_left);
		mFragmentContainerRight = (FrameLayout) findViewById(R.id.fragment_content_right);

		setUpActionBar(savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	private void setUpActionBar(Bundle savedInstanceState) {
		ActionBar bar = getActionBar();

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Default for the visible-tabs preference: every value from the show/hide tabs array
		// joined with commas, so all tabs are visible until the user changes it.
		String allTabs = "";
		for (String t : getResources().getStringArray(
				R.array.preference_array_values_show_hide_tabs)) {
			allTabs += t + ",";
		}
		if (allTabs.endsWith(",")) {
			allTabs.substring(0, allTabs.length() - 1);
		}
		// get all visible tabs
		ArrayList<String> tabs = new ArrayList<String>();
		String tabsString = prefs.getString("media_browser_visible_tabs_v2",
				allTabs).trim();
		String defaultTab = prefs.getString("media_browser_default_tab", "0");

		if (tabsString != null && !tabsString.equals("")) {
			// String.split drops trailing empty strings, so a trailing comma adds no empty entry;
			// an empty preference leaves the list empty.
			tabs.addAll(Arrays.asList(tabsString.split(",")));
		}

		// if the default tab is not visible, make it the minimum visible tab id
		if (!tabs.contains(defaultTab)) {
			int min = 4;
			for (String tabId : tabs.toArray(new String[tabs.size()])) {
				if (Integer.valueOf(tabId) < min) {
					min = Integer.valueOf(tabId);
				}
			}

			defaultTab = String.valueOf(min);
		}

		// In the mobile layout the sliding menu shows an entry for each visible tab. The default
		// tab is opened only on a fresh start; after recreation the saved tab is restored further
		// down instead.
		if (isMobileLayout()) {
			if (tabs.contains(String.valueOf(TAB_MOVIES))) {
				mSlidingMenuFragment.setTabVisible(TAB_MOVIES, true);
			}
			if (tabs.contains(String.valueOf(TAB_TV_SHOWS))) {
				mSlidingMenuFragment.setTabVisible(TAB_TV_SHOWS, true);
			}
			if (tabs.contains(String.valueOf(TAB_VIDEOS))) {
				mSlidingMenuFragment.setTabVisible(TAB_VIDEOS, true);
			}
			if (tabs.contains(String.valueOf(TAB_BROWSE))) {
				mSlidingMenuFragment.setTabVisible(TAB_BROWSE, true);
			}

			if (savedInstanceState == null) {
				setVisibleTab(Integer.parseInt(defaultTab));
			}
		} else {
			// Tablet: tabs navigation with the title hidden. Each listener constructor first
			// removes a stale fragment under its tag. Adding the default tab with setSelected true
			// makes the action bar call that listener's onTabSelected, which adds the tab's
			// fragments.
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

			mBrowseTabListener = new BrowseTabListener();

			if (tabs.contains("0")) {
				boolean isDefaultTab = defaultTab.equals("0");
				mMovieTabListener = new MovieTabListener(isDefaultTab);
				ActionBar.Tab tab = bar.newTab().setText(R.string.tab_movies)
						.setTabListener(mMovieTabListener);

				bar.addTab(tab, isDefaultTab);
			}
			if (tabs.contains("1")) {
				boolean isDefaultTab = defaultTab.equals("1");
				mTvTabListener = new TvTabListener(isDefaultTab);
				ActionBar.Tab tab = bar.newTab().setText(R.string.tab_tvshows)
						.setTabListener(mTvTabListener);
				bar.addTab(tab, isDefaultTab);
			}
			if (tabs.contains("2")) {
				boolean isDefaultTab = defaultTab.equals("2");
				mVideoTabListener = new VideoTabListener(isDefaultTab);
				ActionBar.Tab tab = bar.newTab().setText(R.string.tab_videos)
						.setTabListener(mVideoTabListener);
				bar.addTab(tab, defaultTab.equals("2"));
			}
			if (tabs.contains("3")) {
				boolean isDefaultTab = defaultTab.equals("3");
				mBrowseTabListener = new BrowseTabListener();
				ActionBar.Tab tab = bar.newTab().setText(R.string.tab_browse)
						.setTabListener(mBrowseTabListener);
				bar.addTab(tab, isDefaultTab);
			}
		}

		// Saved state applies here only when the new layout is mobile. Coming from a tablet
		// layout, only the tab is restored (getInt gives 0 if it is missing). Mobile to mobile
		// also restores the breadcrumb, which the drill-down branches of setVisibleTab never set.
		// Tablet recreation keeps the default tab chosen above.
		if (savedInstanceState != null) {
			boolean wasMobileLayout = savedInstanceState
					.getBoolean("was_mobile_layout");
			int tab = savedInstanceState.getInt("selected_tab");
			if (isMobileLayout() && !wasMobileLayout) {
				setVisibleTab(tab);
			} else if (isMobileLayout()) {
				App.debug("setVisibleTab: " + tab);
				setVisibleTab(tab);

				setBreadCrumbTitle(savedInstanceState
						.getString("breadcrumb_title"));
			}
		}
	}

	/**
	 * Returns the screen width minus 220 dp, in pixels, which setUpViews passes as the sliding
	 * menu's behind offset. Example: 1080 px at density 3.0 is 360 dp; 360 - 220 = 140 dp, and 140
	 * × 3.0 = 420 px. The division runs in float because density is a float, and the final cast
	 * truncates.
	 */
	private int calculateSlidingMenuWidth() {
		Display display = getWindowManager().getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		Point size = new Point();
		display.getSize(size);

		int width = size.x;

		final int sideWidth = 220;

		return (int) (((width / metrics.density) - sideWidth) * metrics.density);
	}

	/**
	 * Only the shake preference is reloaded. onResume calls this before deciding whether to resume
	 * the detector, so a change made in the preferences screen takes effect on return.
	 */
	private void loadPreferences() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		shakeToResumeLastVideo = prefs.getBoolean(
				"media_browser_shake_to_resume", false);
	}

	// Mobile layout only
	@SuppressWarnings("deprecation")
	private void setVisibleTab(int tab) {
		// Switches the mobile container to the given tab inside one faded transaction and records
		// it in selectedTab. The sliding menu's highlighted entry is updated first, for every id
		// including the drill-down ones.
		mSlidingMenuFragment.setSelectedTab(tab, false);

		FragmentManager mgr = getFragmentManager();
		FragmentTransaction ft = mgr.beginTransaction();

		// Root tabs clear the whole back stack first, so any show or folder drill-down pushed by
		// onTvShowSelected or onFolderSelected is discarded before the new root replaces the
		// content.
		if (tab == TAB_MOVIES || tab == TAB_TV_SHOWS || tab == TAB_VIDEOS
				|| tab == TAB_BROWSE) {
			// pop back stack until root tab in mobile layout
			mgr.popBackStackImmediate(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			App.debug("In Back Stack:" + mgr.getBackStackEntryCount());
		}

		MoviesFragment moviesFragment;
		TvShowsFragment tvShowsFragment;
		FolderListFragment foldersFragment;
		FileBrowserFragment browserFragment;
		TvEpisodeListFragment tvEpisodeListFragment;
		VideoFragment videoFragment;

		// Each root branch reuses a fragment that the FragmentManager still holds under its tag,
		// or creates one, then sets the breadcrumb to the tab name.
		if (tab == TAB_MOVIES) {
			moviesFragment = (MoviesFragment) mgr
					.findFragmentByTag("fragment_movies");
			if (moviesFragment == null) {
				App.debug("No movies fragment found!");
				moviesFragment = MoviesFragment.newInstance(false);
			}

			// add movies tab
			ft.replace(R.id.fragment_content_mobile, moviesFragment,
					"fragment_movies");
			setBreadCrumbTitle(getString(R.string.tab_movies));

			selectedTab = TAB_MOVIES;
		} else if (tab == TAB_TV_SHOWS) {
			tvShowsFragment = (TvShowsFragment) mgr
					.findFragmentByTag("fragment_tv_shows");
			if (tvShowsFragment == null) {
				tvShowsFragment = TvShowsFragment.newInstance(false);
			}

			// add show list
			ft.replace(R.id.fragment_content_mobile, tvShowsFragment,
					"fragment_tv_shows");
			setBreadCrumbTitle(getString(R.string.tab_tvshows));

			selectedTab = TAB_TV_SHOWS;
		} else if (tab == TAB_VIDEOS) {
			foldersFragment = (FolderListFragment) mgr
					.findFragmentByTag("fragment_folders");
			if (foldersFragment == null) {
				foldersFragment = FolderListFragment.newInstance(false);
			}

			// add folder list
			ft.replace(R.id.fragment_content_mobile, foldersFragment,
					"fragment_folders");
			setBreadCrumbTitle(getString(R.string.tab_videos));

			selectedTab = TAB_VIDEOS;
		} else if (tab == TAB_BROWSE) {
			browserFragment = (FileBrowserFragment) mgr
					.findFragmentByTag("fragment_browse");
			if (browserFragment == null) {
				browserFragment = FileBrowserFragment.newInstance();
			}

			// add browse tab
			ft.replace(R.id.fragment_content_mobile, browserFragment,
					"fragment_browse");
			setBreadCrumbTitle(getString(R.string.tab_browse));

			selectedTab = TAB_BROWSE;
		} else if (tab == TAB_SINGLE_TV_SHOW) {
			tvEpisodeListFragment = (TvEpisodeListFragment) mgr
					.findFragmentByTag("fragment_tv_episodes");
			// A drill-down can be shown only if its fragment still exists; otherwise the call
			// recurses to the parent list tab and returns. These branches leave the breadcrumb
			// alone, so the caller restores it.
			if (tvEpisodeListFragment == null) {
				setVisibleTab(TAB_TV_SHOWS);
				return;
			}

			// add single tv episode tab
			ft.replace(R.id.fragment_content_mobile,
					tvEpisodeListFragment, "fragment_tv_episodes");

			selectedTab = TAB_SINGLE_TV_SHOW;
		} else if (tab == TAB_SINGLE_FOLDER) {
			videoFragment = (VideoFragment) mgr
					.findFragmentByTag("fragment_videos");

			if (videoFragment == null) {
				setVisibleTab(TAB_VIDEOS);
				return;
			}

			// add single folder tab
			ft.replace(R.id.fragment_content_mobile, videoFragment,
					"fragment_videos");

			selectedTab = TAB_SINGLE_FOLDER;
		}

		// An id matching no branch commits an empty transaction and leaves selectedTab unchanged.
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

		ft.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The layout flag picks the builder, and returning true makes the menu display. Both
		// builders read selectedTab, so the tab listeners, overlay methods and sort or filter
		// changes call invalidateOptionsMenu after changing that state.
		if (isMobileLayout()) {
			createMobileOptionsMenu(menu);
		} else {
			createTabletOptionsMenu(menu);
		}

		return true;
	}

	private void createMobileOptionsMenu(Menu menu) {
		// The mobile menu carries no sort or filter items; those reach the activity from the
		// sliding menu through onSortApplied and onFilterApplied. The menu is remembered for
		// onKeyUp.
		App.debug("onCreateOptionsMenu(): selectedTab: " + selectedTab);
		mMainMenu = menu;

		menu.add(0, MENU_ACTION_RESCAN, 0, R.string.action_rescan)
				.setIcon(R.drawable.ic_action_refresh)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		// With a hardware menu key, the secondary items go into a submenu with an empty title and
		// an overflow icon, pinned to the action bar; without one they are added as plain items.
		if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
			// wrap these menu items inside a submenu
			// the submenu is then visible in the actionbar,
			// and the user can see these items by pressing MENU or
			// clicking the overflow
			// button!

			App.debug("Has hardware menu key!");

			SubMenu wrapper = menu
					.addSubMenu(0, MENU_ACTION_OVERFLOW_WRAPPER, 0, "")
					.setIcon(R.drawable.ic_action_overflow);

			wrapper.add(0, MENU_ACTION_PLAYLISTS, 0, R.string.action_playlists);
			wrapper.add(0, MENU_ACTION_PREFERENCES, 0,
					R.string.action_preferences);
			wrapper.add(0, MENU_ACTION_WHAT_IS_NEW, 0,
					R.string.action_what_is_new);
			wrapper.add(0, MENU_ACTION_ABOUT, 0, R.string.action_about);

			menu.findItem(MENU_ACTION_OVERFLOW_WRAPPER).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			menu.add(0, MENU_ACTION_PLAYLISTS, 0, R.string.action_playlists);
			menu.add(0, MENU_ACTION_PREFERENCES, 0,
					R.string.action_preferences);
			menu.add(0, MENU_ACTION_WHAT_IS_NEW, 0,
					R.string.action_what_is_new);
			menu.add(0, MENU_ACTION_ABOUT, 0, R.string.action_about);
		}
	}

	private void createTabletOptionsMenu(Menu menu) {
		// The tablet menu adds sort and filter submenus for the selected tab, with the item
		// matching the App's current code checked. While an overlay is visible, only rescan,
		// preferences, what's-new and about remain.
		App.debug("selectedTab: " + selectedTab);

		menu.add(0, MENU_ACTION_RESCAN, 0, R.string.action_rescan)
				.setIcon(R.drawable.ic_action_refresh)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		if (!mFindSubitleVisible && !mIdentifyVideoVisible) {
			if (selectedTab <= TAB_VIDEOS) {
				SubMenu subMenu = menu
						.addSubMenu(0, MENU_ACTION_FILTER,
								0, R.string.action_filter)
						.setIcon(R.drawable.ic_action_filter);
				MenuItem item = menu.findItem(MENU_ACTION_FILTER);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

				// The three filter entries map to codes 0 (show all), 1 (unwatched only) and 2
				// (unfinished only), read from the App setting for the selected tab.
				switch (selectedTab) {
				case TAB_MOVIES:
					subMenu.add(0, MENU_ACTION_FILTER_SHOW_ALL, 0,
							R.string.action_filter_show_all).setCheckable(true)
							.setChecked(getApp().getFilterMovies() == 0);
					subMenu.add(0, MENU_ACTION_FILTER_UNWATCHED_ONLY, 0,
							R.string.action_filter_unwatched_only)
							.setCheckable(true)
							.setChecked(getApp().getFilterMovies() == 1);
					subMenu.add(0, MENU_ACTION_FILTER_UNFINISHED_ONLY, 0,
							R.string.action_filter_unfinished_only)
							.setCheckable(true)
							.setChecked(getApp().getFilterMovies() == 2);
					break;

				case TAB_TV_SHOWS:
					subMenu.add(0, MENU_ACTION_FILTER_SHOW_ALL, 0,
							R.string.action_filter_show_all).setCheckable(true)
							.setChecked(getApp().getFilterTvShows() == 0);
					subMenu.add(0, MENU_ACTION_FILTER_UNWATCHED_ONLY, 0,
							R.string.action_filter_unwatched_only)
							.setCheckable(true)
							.setChecked(getApp().getFilterTvShows() == 1);
					subMenu.add(0, MENU_ACTION_FILTER_UNFINISHED_ONLY, 0,
							R.string.action_filter_unfinished_only)
							.setCheckable(true)
							.setChecked(getApp().getFilterTvShows() == 2);
					break;

				case TAB_VIDEOS:
					subMenu.add(0, MENU_ACTION_FILTER_SHOW_ALL, 0,
							R.string.action_filter_show_all).setCheckable(true)
							.setChecked(getApp().getFilterVideos() == 0);
					subMenu.add(0, MENU_ACTION_FILTER_UNWATCHED_ONLY, 0,
							R.string.action_filter_unwatched_only)
							.setCheckable(true)
							.setChecked(getApp().getFilterVideos() == 1);
					subMenu.add(0, MENU_ACTION_FILTER_UNFINISHED_ONLY, 0,
							R.string.action_filter_unfinished_only)
							.setCheckable(true)
							.setChecked(getApp().getFilterVideos() == 2);
					break;

				default:
					break;
				}
			}

			SubMenu subMenu = menu.addSubMenu(0, MENU_ACTION_SORT, 0,
					R.string.action_sort).setIcon(R.drawable.ic_action_sort);
			MenuItem item = menu.findItem(MENU_ACTION_SORT);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			// Checked-state codes differ per list. Movies use 0, 1 and 4 to 7. The TV tab offers
			// only codes 8 and 9, stored as the episode sort. Videos use 2 and 3 for the title
			// sorts plus 4 to 7, and files use 0, 1, 4 and 5.
			switch (selectedTab) {
			case TAB_MOVIES:
				subMenu.add(0, MENU_ACTION_SORT_TITLE_AZ, 0,
						R.string.action_sort_title_az)
						.setCheckable(true)
						.setChecked(getApp().getSortMovies() == 0);
				subMenu.add(0, MENU_ACTION_SORT_TITLE_ZA, 0,
						R.string.action_sort_title_za)
						.setCheckable(true)
						.setChecked(getApp().getSortMovies() == 1);
				subMenu.add(0, MENU_ACTION_SORT_SIZE_09, 0,
						R.string.action_sort_size_09)
						.setCheckable(true)
						.setChecked(getApp().getSortMovies() == 4);
				subMenu.add(0, MENU_ACTION_SORT_SIZE_90, 0,
						R.string.action_sort_size_90)
						.setCheckable(true)
						.setChecked(getApp().getSortMovies() == 5);
				subMenu.add(0, MENU_ACTION_SORT_DURATION_09, 0,
						R.string.action_sort_duration_09)
						.setCheckable(true)
						.setChecked(getApp().getSortMovies() == 6);
				subMenu.add(0, MENU_ACTION_SORT_DURATION_90, 0,
						R.string.action_sort_duration_90)
						.setCheckable(true)
						.setChecked(getApp().getSortMovies() == 7);
				break;

			case TAB_TV_SHOWS:
				subMenu.add(0, MENU_ACTION_SORT_OLDEST_FIRST, 0,
						R.string.action_sort_oldest)
						.setCheckable(true)
						.setChecked(getApp().getSortTvEpisodes() == 8);
				subMenu.add(0, MENU_ACTION_SORT_NEWEST_FIRST, 0,
						R.string.action_sort_newest)
						.setCheckable(true)
						.setChecked(getApp().getSortTvEpisodes() == 9);
				break;

			case TAB_VIDEOS:
				subMenu.add(0, MENU_ACTION_SORT_TITLE_AZ, 0,
						R.string.action_sort_title_az)
						.setCheckable(true)
						.setChecked(getApp().getSortVideos() == 2);
				subMenu.add(0, MENU_ACTION_SORT_TITLE_ZA, 0,
						R.string.action_sort_title_za)
						.setCheckable(true)
						.setChecked(getApp().getSortVideos() == 3);
				subMenu.add(0, MENU_ACTION_SORT_SIZE_09, 0,
						R.string.action_sort_size_09)
						.setCheckable(true)
						.setChecked(getApp().getSortVideos() == 4);
				subMenu.add(0, MENU_ACTION_SORT_SIZE_90, 0,
						R.string.action_sort_size_90)
						.setCheckable(true)
						.setChecked(getApp().getSortVideos() == 5);
				subMenu.add(0, MENU_ACTION_SORT_DURATION_09, 0,
						R.string.action_sort_duration_09)
						.setCheckable(true)
						.setChecked(getApp().getSortVideos() == 6);
				subMenu.add(0, MENU_ACTION_SORT_DURATION_90, 0,
						R.string.action_sort_duration_90)
						.setCheckable(true)
						.setChecked(getApp().getSortVideos() == 7);
				break;

			case TAB_BROWSE:
				subMenu.add(0, MENU_ACTION_SORT_TITLE_AZ, 0,
						R.string.action_sort_title_az)
						.setCheckable(true)
						.setChecked(getApp().getSortFiles() == 0);
				subMenu.add(0, MENU_ACTION_SORT_TITLE_ZA, 0,
						R.string.action_sort_title_za)
						.setCheckable(true)
						.setChecked(getApp().getSortFiles() == 1);
				subMenu.add(0, MENU_ACTION_SORT_SIZE_09, 0,
						R.string.action_sort_size_09)
						.setCheckable(true)
						.setChecked(getApp().getSortFiles() == 4);
				subMenu.add(0, MENU_ACTION_SORT_SIZE_90, 0,
						R.string.action_sort_size_90)
						.setCheckable(true)
						.setChecked(getApp().getSortFiles() == 5);
				break;

			default:
				break;
			}
		}

		// These three items end every tablet menu, after the sort and filter submenus.
		menu.add(0, MENU_ACTION_PREFERENCES, 0, R.string.action_preferences);
		menu.add(0, MENU_ACTION_WHAT_IS_NEW, 0, R.string.action_what_is_new);
		menu.add(0, MENU_ACTION_ABOUT, 0, R.string.action_about);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Action items return at once. Sort and filter items only set a code in the switch; the
		// second half applies that code to the App setting of the selected tab. Only a real change
		// invalidates the menu and refreshes the fragments with the listed tags.
		int sort = -1;
		int filter = -1;

		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button opens or closes the sliding menu.
			getSlidingMenu().toggle(true);

			return true;
		case MENU_ACTION_PLAYLISTS: {
			Intent pl = new Intent(this, PlaylistActivity.class);
			startActivity(pl);

			return true;
		}

		case MENU_ACTION_SEARCH: {
			Toast.makeText(getApplicationContext(), "Coming Soon...",
					Toast.LENGTH_LONG).show();
			return true;
		}

		case MENU_ACTION_ABOUT: {
			new AboutDialog(this).show();

			return true;
		}
		case MENU_ACTION_PREFERENCES: {
			Intent pref = new Intent(this, PreferencesActivity.class);
			startActivity(pref);

			return true;
		}

		case MENU_ACTION_WHAT_IS_NEW: {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag(
					"what_is_new");
			if (prev != null) {
				ft.remove(prev);
				ft.commit();
			}

			WhatIsNewDialogFragment.newInstance().show(getFragmentManager(),
					"what_is_new");

			return true;
		}

		case MENU_ACTION_RESCAN: {
			final Intent service = new Intent(getApplicationContext(),
					ScannerService.class);
			// With a connected network the scan starts directly. Otherwise a warning asks the
			// user: Yes starts the same service intent anyway, and Cancel does nothing.
			if (isNetworkAvailable()) {
				startService(service);
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.dialog_title_warning);
				dialog.setMessage(R.string.dialog_message_no_connection);
				dialog.setPositiveButton(R.string.button_yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								startService(service);
							}
						});
				dialog.setNegativeButton(R.string.button_cancel, null);
				dialog.show();
			}
			return true;
		}

		case MENU_ACTION_FILTER_SHOW_ALL:
			filter = 0;
			break;
		case MENU_ACTION_FILTER_UNWATCHED_ONLY:
			filter = 1;
			break;
		case MENU_ACTION_FILTER_UNFINISHED_ONLY:
			filter = 2;
			break;

		case MENU_ACTION_SORT_TITLE_AZ:
			sort = 0;
			break;
		case MENU_ACTION_SORT_TITLE_ZA:
			sort = 1;
			break;
		case MENU_ACTION_SORT_SIZE_09:
			sort = 4;
			break;
		case MENU_ACTION_SORT_SIZE_90:
			sort = 5;
			break;
		case MENU_ACTION_SORT_DURATION_09:
			sort = 6;
			break;
		case MENU_ACTION_SORT_DURATION_90:
			sort = 7;
			break;
		case MENU_ACTION_SORT_NEWEST_FIRST:
			sort = 9;
			break;
		case MENU_ACTION_SORT_OLDEST_FIRST:
			sort = 8;
			break;
		}

		// handled becomes true whenever one of the four root tabs is selected, even for an item id
		// that matched no case. In a drill-down state, or before any tab is shown, the item goes
		// to the superclass.
		boolean handled = false;

		if (selectedTab == TAB_MOVIES) {
			if (sort != -1 && sort != getApp().getSortMovies()) {
				getApp().setSortMovies(sort);
				invalidateOptionsMenu();
				getApp().notifyRefreshListeners(true,
						"fragment_movies");
			}
			if (filter != -1 && filter != getApp().getFilterMovies()) {
				getApp().setFilterMovies(filter);
				invalidateOptionsMenu();
				getApp().notifyRefreshListeners(true,
						"fragment_movies");
			}

			handled = true;

		} else if (selectedTab == TAB_TV_SHOWS) {
			// On the TV tab the options-menu sort goes to the episode sort, while a filter change
			// refreshes both the episode list and the show list.
			if (sort != -1 && sort != getApp().getSortTvEpisodes()) {
				getApp().setSortTvEpisodes(sort);
				invalidateOptionsMenu();
				getApp().notifyRefreshListeners(true,
						"fragment_tv_episodes");
			}
			if (filter != -1 && filter != getApp().getFilterTvShows()) {
				getApp().setFilterTvShows(filter);
				invalidateOptionsMenu();
				getApp().notifyRefreshListeners(true,
						"fragment_tv_episodes",
						"fragment_tv_shows");
			}

			handled = true;

		} else if (selectedTab == TAB_VIDEOS) {
			if (sort != -1 && sort != getApp().getSortVideos()) {
				// title sorts map to their video specific variants
				if (sort == 0) {
					sort = 2;
				} else if (sort == 1) {
					sort = 3;
				}
				getApp().setSortVideos(sort);
				invalidateOptionsMenu();
				getApp().notifyRefreshListeners(true,
						"fragment_videos");
			}
			if (filter != -1 && filter != getApp().getFilterVideos()) {
				getApp().setFilterVideos(filter);
				invalidateOptionsMenu();
				getApp().notifyRefreshListeners(true,
						"fragment_videos",
						"fragment_folders");
			}
			handled = true;

		} else if (selectedTab == TAB_BROWSE) {
			if (sort != -1 && sort != getApp().getSortFiles()) {
				getApp().setSortFiles(sort);
				invalidateOptionsMenu();
				getApp().notifyRefreshListeners(true,
						"fragment_browse");
			}

			handled = true;

		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;

		// On devices with a hardware menu key, releasing MENU opens the overflow wrapper built by
		// createMobileOptionsMenu. In the tablet layout mMainMenu is null, so the key falls
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mMainMenu != null
					&& ViewConfiguration.get(this).hasPermanentMenuKey()) {

				// open the overflow menu

				mMainMenu.performIdentifierAction(MENU_ACTION_OVERFLOW_WRAPPER,
						0);
				handled = true;
			}
		}

		if (!handled) {
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}

	//
	// Fragment Listeners
	//

	@Override
	public void onActionMediaSelected(int tab) {
		// Called by the sliding menu. The tab switches right away, and the menu is toggled 200 ms
		// later through the mobile container's message queue.
		setVisibleTab(tab);

		mMobileFragmentContainer.postDelayed(new Runnable() {

			@Override
			public void run() {
				toggle();
			}
		}, 200);
	}

	@Override
	public void onSortApplied(int sort) {
		// apply sort to currently visible fragment

		switch (selectedTab) {
		// The code from the sliding menu is stored unchanged, without the video title remapping
		// done in onOptionsItemSelected. The TV tab sets the show sort and the video tab the
		// folder sort, while the drill-down states set the episode and video sorts. An unchanged
		// code refreshes nothing.
		case TAB_MOVIES:
			if (sort != getApp().getSortMovies()) {
				getApp().setSortMovies(sort);
				getApp().notifyRefreshListeners(true,
						"fragment_movies");
			}
			break;
		case TAB_TV_SHOWS:
			if (sort != getApp().getSortTvShows()) {
				getApp().setSortTvShow(sort);
				getApp().notifyRefreshListeners(true,
						"fragment_tv_shows");
			}
			break;
		case TAB_VIDEOS:
			if (sort != getApp().getSortFolders()) {
				getApp().setSortFolders(sort);
				getApp().notifyRefreshListeners(true,
						"fragment_folders");
			}
			break;
		case TAB_BROWSE:
			if (sort != getApp().getSortFiles()) {
				getApp().setSortFiles(sort);
				getApp().notifyRefreshListeners(true,
						"fragment_browse");
			}
			break;
		case TAB_SINGLE_TV_SHOW:
			if (sort != getApp().getSortTvEpisodes()) {
				getApp().setSortTvEpisodes(sort);
				getApp().notifyRefreshListeners(true,
						"fragment_tv_episodes");
			}
			break;
		case TAB_SINGLE_FOLDER:
			if (sort != getApp().getSortVideos()) {
				getApp().setSortVideos(sort);
				getApp().notifyRefreshListeners(true,
						"fragment_videos");
			}
			break;
		}

	}

	@Override
	public void onFilterApplied(int filter) {
		// apply filter to currently visible fragment

		switch (selectedTab) {
		// Each list and its drill-down share one filter: TV shows and a single show use the TV
		// filter and refresh both tags, and videos and a single folder do the same with the video
		// filter.
		case TAB_MOVIES:
			if (filter != getApp().getFilterMovies()) {
				getApp().setFilterMovies(filter);
				getApp().notifyRefreshListeners(true,
						"fragment_movies");
			}
			break;
		case TAB_TV_SHOWS:
		case TAB_SINGLE_TV_SHOW:
			if (filter != getApp().getFilterTvShows()) {
				getApp().setFilterTvShows(filter);
				getApp().notifyRefreshListeners(true,
						"fragment_tv_episodes",
						"fragment_tv_shows");
			}
			break;
		case TAB_VIDEOS:
		case TAB_SINGLE_FOLDER:
			if (filter != getApp().getFilterVideos()) {
				getApp().setFilterVideos(filter);
				getApp().notifyRefreshListeners(true,
						"fragment_videos",
						"fragment_folders");
			}
			break;
		}
	}

	//
	// Back press
	//

	@Override
	public void onBackPressed() {
		// Back handling order: an open overlay closes first, then the browse fragment may consume
		// the press, then a mobile drill-down steps back to its list. Only if none of these apply
		// does the default behaviour run.
		if (mIdentifyVideoVisible) {
			setIndetifyVideoFragmentVisible(null, false);
		} else if (mFindSubitleVisible) {
			setFindSubtitleFragmentVisible(null, false);
		} else if (selectedTab == TAB_BROWSE && mOnBackPressedListener != null
				&& mOnBackPressedListener.onBackPressed()) {
			// do nothing
		} else if (isMobileLayout() && selectedTab == TAB_SINGLE_TV_SHOW) {
			// go back to tv shows
			selectedTab = TAB_TV_SHOWS;

			setBreadCrumbTitle(getString(R.string.tab_tvshows));
			mSlidingMenuFragment.setSelectedTab(selectedTab, false);

			// Pops the replace that onTvShowSelected pushed, restoring the show list. selectedTab,
			// the breadcrumb and the menu highlight are reset by hand because the pop does not
			// touch them.
			getFragmentManager().popBackStackImmediate();
		} else if (isMobileLayout() && selectedTab == TAB_SINGLE_FOLDER) {
			// go back to folder
			selectedTab = TAB_VIDEOS;

			setBreadCrumbTitle(getString(R.string.tab_videos));
			mSlidingMenuFragment.setSelectedTab(selectedTab, false);

			// Same step back for the folder drill-down pushed by onFolderSelected.
			getFragmentManager().popBackStackImmediate();
		} else {
			super.onBackPressed();
		}
	}

	public void setOnBackPressedListener(OnBackPressedListener listener) {
		// Replaces any previous listener; passing null stops the browse tab from consuming back
		// presses.
		mOnBackPressedListener = listener;
	}

	public void setBreadCrumbTitle(String title) {
		if (mMobileTitleView != null) {
			mMobileTitleView.setText(title);
		}
	}

	public String getBreadCrumbTitle() {
		return mMobileTitleView != null ? mMobileTitleView.getText().toString()
				: null;
	}

	//
	// Identify Video and Find Subtitle
	//

	public void setIndetifyVideoFragmentVisible(String path, boolean visible) {
		// Showing does nothing if the fragment is already added. Otherwise it first closes the
		// subtitle overlay, so at most one overlay is open. It then switches the action bar to
		// standard navigation titled with the file's name and collapses the side panels. In one
		// transaction it detaches the current tab's fragments and adds the overlay to the main
		// container.
		FragmentManager mgr = getFragmentManager();
		FragmentTransaction ft = mgr.beginTransaction();

		if (visible) {
			if (mIdentifyVideoFragment == null
					|| !mIdentifyVideoFragment.isAdded()) {
				if (mFindSubitleVisible) {
					setFindSubtitleFragmentVisible(null, false);
				}

				getActionBar().setDisplayShowTitleEnabled(true);
				getActionBar().setTitle(R.string.identify_video_title);
				getActionBar().setSubtitle(
						VideoFileUtils.getTitle(path, true));
				getActionBar().setNavigationMode(
						ActionBar.NAVIGATION_MODE_STANDARD);

				// disable two panel layout
				setTwoPanelLayoutEnabled(false);

				// hide tabs
				hideTabContent(ft);

				mIdentifyVideoFragment = IdentifyVideoFragment.newInstance(path);
				ft.add(mFragmentContainerMain.getId(),
						mIdentifyVideoFragment, "identify_video");

				ft.commit();

				mIdentifyVideoVisible = true;
				invalidateOptionsMenu();
			}
		} else {
			// Hiding always restores tabs navigation and clears the flag, even when there is
			// nothing to remove. showTabContent reattaches the tab content in the same transaction
			// that removes the overlay.
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_TABS);

			if (mIdentifyVideoFragment != null
					&& mIdentifyVideoFragment.isAdded()) {
				// show tabs
				showTabContent(ft);

				ft.remove(mIdentifyVideoFragment);

				ft.commit();
			}

			mIdentifyVideoVisible = false;
			invalidateOptionsMenu();
		}
	}

	public void setFindSubtitleFragmentVisible(String path, boolean visible) {
		// Mirrors setIndetifyVideoFragmentVisible for the subtitle search: the same exclusion
		// check, action bar changes, tab hiding and restore, under the tag find_subtitle.
		FragmentManager mgr = getFragmentManager();
		FragmentTransaction ft = mgr.beginTransaction();

		if (visible) {
			if (mFindSubtitleFragment == null
					|| !mFindSubtitleFragment.isAdded()) {
				if (mIdentifyVideoVisible) {
					setIndetifyVideoFragmentVisible(null, false);
				}

				getActionBar().setDisplayShowTitleEnabled(true);
				getActionBar().setTitle(R.string.find_subtitle_title);
				getActionBar().setSubtitle(
						VideoFileUtils.getTitle(path, true));
				getActionBar().setNavigationMode(
						ActionBar.NAVIGATION_MODE_STANDARD);

				// disable two panel layout
				setTwoPanelLayoutEnabled(false);

				// hide tabs
				hideTabContent(ft);

				// add fragment
				mFindSubtitleFragment = FindSubtitleFragment.newInstance(path);

				ft.add(mFragmentContainerMain.getId(), mFindSubtitleFragment,
						"find_subtitle");

				ft.commit();

				mFindSubitleVisible = true;
				invalidateOptionsMenu();
			}
		} else {
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_TABS);

			if (mFindSubtitleFragment != null
					&& mFindSubtitleFragment.isAdded()) {
				// show tabs
				showTabContent(ft);

				ft.remove(mFindSubtitleFragment);

				ft.commit();
			}

			mFindSubitleVisible = false;
			invalidateOptionsMenu();
		}
	}

	//
	// Util
	//

	private void hideTabContent(FragmentTransaction ft) {
		// Passes a null tab because the listeners use only the transaction. Only the four root
		// tabs map to a listener, so in a drill-down state the transaction is left unchanged.
		switch (selectedTab) {
		case TAB_MOVIES:
			if (mMovieTabListener != null) {
				mMovieTabListener.onTabUnselected(null, ft);
			}
			break;
		case TAB_TV_SHOWS:
			if (mTvTabListener != null) {
				mTvTabListener.onTabUnselected(null, ft);
			}
			break;
		case TAB_VIDEOS:
			if (mVideoTabListener != null) {
				mVideoTabListener.onTabUnselected(null, ft);
			}
			break;
		case TAB_BROWSE:
			if (mBrowseTabListener != null) {
				mBrowseTabListener.onTabUnselected(null, ft);
			}
			break;
		}
	}

	private void showTabContent(FragmentTransaction ft) {
		// Reattaches through the same listener's onTabSelected, which also re-applies selectedTab,
		// the panel layout and the options menu for that tab.
		switch (selectedTab) {
		case TAB_MOVIES:
			if (mMovieTabListener != null) {
				mMovieTabListener.onTabSelected(null, ft);
			}
			break;
		case TAB_TV_SHOWS:
			if (mTvTabListener != null) {
				mTvTabListener.onTabSelected(null, ft);
			}
			break;
		case TAB_VIDEOS:
			if (mVideoTabListener != null) {
				mVideoTabListener.onTabSelected(null, ft);
			}
			break;
		case TAB_BROWSE:
			if (mBrowseTabListener != null) {
				mBrowseTabListener.onTabSelected(null, ft);
			}
			break;
		}
	}

	private void setTwoPanelLayoutEnabled(boolean enabled) {
		// Both side containers change together, and GONE rather than INVISIBLE makes them give up
		// their space to the main container.
		mFragmentContainerLeft.setVisibility(enabled ? View.VISIBLE
				: View.GONE);
		mFragmentContainerRight.setVisibility(enabled ? View.VISIBLE
				: View.GONE);
	}

	private boolean isNetworkAvailable() {
		// Counts as online only if there is an active network that is both available and
		// connected; getActiveNetworkInfo returns null when no network is active.
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isAvailable()
				&& activeNetworkInfo.isConnected();
	}

	private boolean isMobileLayout() {
		// Read from resources, so the value follows the configuration qualifiers that select the
		// layout.
		return getResources().getBoolean(R.bool.is_mobile_layout);
	}

	private App getApp() {
		return (App) getApplication();
	}

	public int getOrientation() {
		// Compares pixel width with pixel height instead of reading the configuration; a square
		// screen counts as portrait.
		return getResources().getDisplayMetrics().widthPixels > getResources()
				.getDisplayMetrics().heightPixels ? Configuration.ORIENTATION_LANDSCAPE
				: Configuration.ORIENTATION_PORTRAIT;
	}

	///
	/// TvShowsFragment listener
	///
	@SuppressWarnings("deprecation")
	@Override
	public void onTvShowSelected(String title, String imdb) {
		// Mobile drill-down. It reuses an episode fragment still held under its tag, loads the
		// chosen show by its imdb value before the replace, and puts the replace on the back stack
		// so onBackPressed can pop back to the show list. The breadcrumb shows the tab name, a
		// triangle separator, then the show title.
		FragmentManager mgr = getFragmentManager();
		FragmentTransaction ft = mgr.beginTransaction();

		TvEpisodeListFragment episodeFragment = (TvEpisodeListFragment) mgr
				.findFragmentByTag("fragment_tv_episodes");
		if (episodeFragment == null) {
			episodeFragment = TvEpisodeListFragment.newInstance();
		}

		// add episode fragment
		episodeFragment.loadData(imdb);
		ft.replace(R.id.fragment_content_mobile, episodeFragment,
				"fragment_tv_episodes");
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		setBreadCrumbTitle(getString(R.string.tab_tvshows)
				+ "  \u25ba  " + title);

		// set selected tab
		selectedTab = TAB_SINGLE_TV_SHOW;

		ft.commit();

		// The sliding menu is synced after commit; commit only schedules the transaction, so the
		// fragment swap itself runs later on the main thread.
		mSlidingMenuFragment.setSelectedTab(selectedTab, false);
	}

	///
	/// FolderListFragment listener
	///
	@SuppressWarnings("deprecation")
	@Override
	public void onFolderSelected(String title, String folder) {
		// Same flow as onTvShowSelected, for a folder. The video fragment loads the folder and
		// replaces the folder list on the back stack, and selectedTab becomes TAB_SINGLE_FOLDER.
		FragmentManager mgr = getFragmentManager();
		FragmentTransaction ft = mgr.beginTransaction();

		VideoFragment videoFragment = (VideoFragment) mgr
				.findFragmentByTag("fragment_videos");
		if (videoFragment == null) {
			videoFragment = VideoFragment.newInstance();
		}

		// add video fragment
		videoFragment.loadFolder(folder, false);
		ft.replace(R.id.fragment_content_mobile, videoFragment,
				"fragment_videos");
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		setBreadCrumbTitle(getString(R.string.tab_videos) + "  \u25ba  "
				+ title);

		// set selected tab
		selectedTab = TAB_SINGLE_FOLDER;

		ft.commit();

		mSlidingMenuFragment.setSelectedTab(selectedTab, false);
	}

	///
	/// Tablet Fragments
	///

	private class MovieTabListener implements ActionBar.TabListener {

		/**
		 * The fragment is created on first selection and afterwards only attached or detached, so
		 * one instance lives for the whole listener.
		 */
		private MoviesFragment mMoviesFragment;
		/**
		 * Whether this tab was the default when the bar was built; passed to
		 * MoviesFragment.newInstance.
		 */
		private boolean mSelectOnStart = false;

		public MovieTabListener(boolean selectOnStart) {
			mSelectOnStart = selectOnStart;

			// A fragment restored under the same tag after recreation is removed in a separate
			// transaction, so it does not sit beside the one onTabSelected adds.
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment f = fm.findFragmentByTag("fragment_movies");
			if (f != null) {
				ft.remove(f);
			}
			ft.commit();
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			selectedTab = TAB_MOVIES;

			invalidateOptionsMenu();

			// single panel
			setTwoPanelLayoutEnabled(false);

			if (mMoviesFragment == null) {
				// add movie list
				mMoviesFragment = MoviesFragment.newInstance(mSelectOnStart);
				ft.add(mFragmentContainerMain.getId(), mMoviesFragment,
						"fragment_movies");
			} else {
				ft.attach(mMoviesFragment);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			// detach keeps the fragment in the FragmentManager while removing its view. It runs in
			// the action bar's transaction, or in the overlay transaction passed by
			// hideTabContent.
			ft.detach(mMoviesFragment);
		}
	}

	private class TvTabListener implements ActionBar.TabListener {

		/**
		 * The TV tab uses both panels, with the show list on the left and the episode list on the
		 * right. Each is created once, and the two are attached and detached together.
		 */
		private TvShowsFragment mTvShowListFragment;

		private TvEpisodeListFragment mTvEpisodeListFragment;
		private boolean mSelectOnStart = false;

		public TvTabListener(boolean selectOnStart) {
			mSelectOnStart = selectOnStart;

			// Clears restored fragments under both tags before this listener adds its own.
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment showList = fm.findFragmentByTag("fragment_tv_shows");
			Fragment episodeList = fm.findFragmentByTag("fragment_tv_episodes");
			if (showList != null) {
				ft.remove(showList);
			}
			if (episodeList != null) {
				ft.remove(episodeList);
			}
			ft.commit();
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			selectedTab = TAB_TV_SHOWS;

			invalidateOptionsMenu();

			// select two panels
			setTwoPanelLayoutEnabled(true);

			if (mTvShowListFragment == null) {
				// add show list
				mTvShowListFragment = TvShowsFragment
						.newInstance(mSelectOnStart);
				ft.add(mFragmentContainerLeft.getId(), mTvShowListFragment,
						"fragment_tv_shows");
			} else {
				ft.attach(mTvShowListFragment);
			}
			if (mTvEpisodeListFragment == null) {
				mTvEpisodeListFragment = TvEpisodeListFragment.newInstance();
				ft.add(mFragmentContainerRight.getId(),
						mTvEpisodeListFragment, "fragment_tv_episodes");
			} else {
				ft.attach(mTvEpisodeListFragment);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.detach(mTvShowListFragment);
			ft.detach(mTvEpisodeListFragment);
		}
	}

	private class VideoTabListener implements ActionBar.TabListener {

		private boolean mSelectOnStart;
		/**
		 * Mirrors the TV tab: the folder list on the left and the video list on the right, created
		 * once and then attached or detached together.
		 */
		private FolderListFragment mFolderListFragment;
		private VideoFragment mVideoFragment;

		public VideoTabListener(boolean selectOnStart) {
			mSelectOnStart = selectOnStart;
			// Clears restored folder and video fragments before this listener adds its own under
			// the same tags.
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment folderList = fm.findFragmentByTag("fragment_folders");
			Fragment videoList = fm.findFragmentByTag("fragment_videos");
			if (folderList != null) {
				ft.remove(folderList);
			}
			if (videoList != null) {
				ft.remove(videoList);
			}
			ft.commit();
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			selectedTab = TAB_VIDEOS;

			invalidateOptionsMenu();

			// select two panels
			setTwoPanelLayoutEnabled(true);

			if (mFolderListFragment == null) {
				// add folder list
				mFolderListFragment = FolderListFragment
						.newInstance(mSelectOnStart);
				ft.add(mFragmentContainerLeft.getId(), mFolderListFragment,
						"fragment_folders");
			} else {
				ft.attach(mFolderListFragment);
			}
			if (mVideoFragment == null) {
				mVideoFragment = VideoFragment.newInstance();
				ft.add(mFragmentContainerRight.getId(), mVideoFragment,
						"fragment_videos");
			} else {
				ft.attach(mVideoFragment);
			}

		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.detach(mFolderListFragment);
			ft.detach(mVideoFragment);
		}
	}

	private class BrowseTabListener implements ActionBar.TabListener {

		/**
		 * The browse tab uses the single main container with one file browser fragment; this
		 * constructor takes no default flag.
		 */
		private FileBrowserFragment mFileBrowserFragment;

		public BrowseTabListener() {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment f = fm
					.findFragmentByTag("fragment_browse");
			if (f != null) {
				ft.remove(f);
			}
			ft.commit();
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			selectedTab = TAB_BROWSE;

			invalidateOptionsMenu();

			// single panel
			setTwoPanelLayoutEnabled(false);

			if (mFileBrowserFragment == null) {
				// add file browser
				mFileBrowserFragment = FileBrowserFragment.newInstance();
				ft.add(mFragmentContainerMain.getId(), mFileBrowserFragment,
						"fragment_browse");
			} else {
				ft.attach(mFileBrowserFragment);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			ft.detach(mFileBrowserFragment);
		}
	}

	//
	// Listeners/Interfaces
	//

	public static interface OnBackPressedListener {
		/**
		 * Return true when the back press was consumed. onBackPressed asks only while the browse
		 * tab is selected, and otherwise falls through to its remaining cases.
		 */
		public boolean onBackPressed();
	}

}
