/*
 * Shows details of one video chosen from a list of paths passed in the launching intent. It hosts
 * a VideoInfoFragment that loads the video's Info, and a play button that starts playback through
 * that fragment. Each time the fragment loads an Info, it calls back through a listener that
 * retitles the action bar and rebuilds the options menu, so the offered actions match the current
 * video. Menu actions work on the fragment's current video path: they write watched or resume
 * state to VideoTable and notify the App's refresh listeners, open dialogs, or start other
 * activities.
 */
package afzkl.development.mVideoPlayer.activities;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.dataObjects.Info;
import afzkl.development.mVideoPlayer.dataObjects.TvEpisodeInfo;
import afzkl.development.mVideoPlayer.dataObjects.VideoInfo;
import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.dialog.DeleteDialog;
import afzkl.development.mVideoPlayer.dialog.PropertiesDialog;
import afzkl.development.mVideoPlayer.dialog.RenameDialog;
import afzkl.development.mVideoPlayer.fragments.AddToPlaylistDialog;
import afzkl.development.mVideoPlayer.fragments.VideoInfoFragment;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.AdMobUtils;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class VideoInfoActivity extends Activity implements View.OnClickListener {

	/**
	 * Looked up by tag when the activity is recreated, otherwise created in init; the play button
	 * and every menu action go through it and do nothing while it is null.
	 */
	private VideoInfoFragment mFragment;

	private VideoTable mVideoTable;

	private View mPlayButton;

	/**
	 * Item ids only need to be distinct. MENU_OVERFLOW_WRAPPER is the submenu that holds the
	 * actions on devices with a hardware menu key, and onKeyUp opens it by this id.
	 */
	private static final int MENU_PLAY = 0, MENU_MARK_WATCHED = 1,
			MENU_MARK_UNWATCHED = 2, MENU_ADD_TO_PLAYLIST = 3,
			MENU_IDENTIFY = 4, MENU_FIND_SUBTITLE = 5, MENU_DELETE_VIDEO = 7,
			MENU_RENAME_VIDEO = 6, MENU_CLEAR_RESUME_POSITION = 8,
			MENU_PROPERTIES = 9, MENU_OPEN_WITH = 10, MENU_OVERFLOW_WRAPPER = 100;

	/**
	 * Kept from onCreateOptionsMenu so onKeyUp can open the overflow submenu; null until the menu
	 * is first created.
	 */
	private Menu mMainMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.debug("onCreate() activity, fragmet null = " + (mFragment == null));
		setContentView(R.layout.activity_video_info);

		init(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		App.debug("onDestroy() activity");
		super.onDestroy();
	}

	private void init(Bundle savedInstanceState) {
		AdMobUtils.setUpAdView(this);

		// Hardware volume keys adjust the media stream here, even before playback starts.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mVideoTable = VideoTable.getInstance(getApplicationContext());

		initViews();

		// Read from the intent extras: the list of video paths, the index of the one to show, a
		// type value passed through to the fragment, and an optional title; without extras they
		// stay null and 0.
		ArrayList<String> videoPaths = null;
		String title = null;
		Bundle extras = getIntent().getExtras();

		int pos = 0, type = 0;

		if (extras != null) {
			title = extras.getString("title");
			videoPaths = extras.getStringArrayList("video_paths");

			pos = extras.getInt("position");
			type = extras.getInt("type");
		}

		setUpActionBar(title);

		// After a configuration change the fragment manager restores the fragment under this tag,
		// so the existing one is reused and setVideo is not called again; only a freshly created
		// fragment is given the paths.
		mFragment = (VideoInfoFragment) getFragmentManager()
				.findFragmentByTag("fragment_video_info");

		App.debug("Found fragment by tag: " + (mFragment != null));

		if (mFragment == null) {
			mFragment = new VideoInfoFragment();
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.fragment_placeholder, mFragment,
							"fragment_video_info").commit();

			mFragment.setVideo(videoPaths, pos, type, true);

		}

		// Set on every creation, whether the fragment is new or restored, so callbacks reach this
		// activity instance. Episodes are titled by show name and other infos by their own title,
		// then invalidateOptionsMenu makes onCreateOptionsMenu rebuild the items from the new
		// Info.
		mFragment
				.setOnUpdateOptionsMenuListener(new VideoInfoFragment.OnUpdateOptionsMenuListener() {

					@Override
					public void onUpdateOptionsMenu(Info info) {
						if (info instanceof TvEpisodeInfo) {
							getActionBar().setTitle(
									((TvEpisodeInfo) info).showName);
						} else {
							getActionBar().setTitle(info.title);
						}

						invalidateOptionsMenu();
					}
				});

	}

	private void initViews() {
		mPlayButton = findViewById(R.id.video_info_button_play);

		mPlayButton.setOnClickListener(this);

		// In landscape the whole button row is hidden and onCreateOptionsMenu adds a play action
		// to the action bar instead; the button's parent is cast to LinearLayout.
		if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			((LinearLayout) mPlayButton.getParent()).setVisibility(View.GONE);
		}
	}

	private void setUpActionBar(String title) {
		getActionBar().setDisplayHomeAsUpEnabled(true);

		if (title != null) {
			getActionBar().setTitle(title);
		}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// On devices with a hardware menu key, open the overflow wrapper menu
		if (keyCode == KeyEvent.KEYCODE_MENU && mMainMenu != null
				&& ViewConfiguration.get(this).hasPermanentMenuKey()) {
			// Returning true consumes the key; without a permanent menu key, or before the menu
			// exists, the event goes to the default handling.
			mMainMenu.performIdentifierAction(MENU_OVERFLOW_WRAPPER, 0);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Runs again after each invalidateOptionsMenu. With no fragment or no loaded Info, only the
	 * landscape play action is added. On a device with a hardware menu key the actions go into an
	 * overflow submenu that is always shown on the bar; otherwise the same items go directly into
	 * the menu, so both branches must be kept in step.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMainMenu = menu;

		if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			menu.add(0, MENU_PLAY, 0, R.string.action_play)
					.setIcon(R.drawable.ic_action_play)
					.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS
									| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		if (mFragment != null) {

			Info info = mFragment.getInfo();

			if (info != null) {

				if (ViewConfiguration.get(this).hasPermanentMenuKey()) {
					// Has a hardware key for menu

					App.debug("Has hardware menu key!");

					SubMenu overflow = menu.addSubMenu(0,
							MENU_OVERFLOW_WRAPPER, 0, "").setIcon(
							R.drawable.ic_action_overflow);

					MenuItem item = menu.findItem(MENU_OVERFLOW_WRAPPER);

					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					overflow.add(0, MENU_OPEN_WITH, 0,
							R.string.action_open_with);

					overflow.add(0, MENU_IDENTIFY, 0,
							R.string.action_identify_video);

					// Exactly one of mark watched and mark unwatched is offered, chosen from the
					// current flag.
					if (!info.markedWatched) {
						overflow.add(0, MENU_MARK_WATCHED, 0,
								R.string.action_mark_watched);
					} else {
						overflow.add(0, MENU_MARK_UNWATCHED, 0,
								R.string.action_mark_unwatched);
					}

					overflow.add(0, MENU_FIND_SUBTITLE, 0,
							R.string.action_find_subtitle);

					overflow.add(0, MENU_ADD_TO_PLAYLIST, 0,
							R.string.action_add_to_playlist);

					// Offered only for an unfinished video: resumePosition 5000 and not watched
					// shows it, while a watched video or a position of 0 hides it.
					if (info.resumePosition > 0 && !info.markedWatched) {
						overflow.add(0, MENU_CLEAR_RESUME_POSITION, 0,
								R.string.action_clear_resume_position);
					}

					// Only a VideoInfo gets a rename item, so a TvEpisodeInfo has none.
					if (info instanceof VideoInfo) {
						overflow.add(0, MENU_RENAME_VIDEO, 0,
								R.string.action_rename_video);
					}

					overflow.add(0, MENU_DELETE_VIDEO, 0,
							R.string.action_delete_video);

					overflow.add(0, MENU_PROPERTIES, 0,
							R.string.action_properties);

				} else {

					menu.add(0, MENU_OPEN_WITH, 0, R.string.action_open_with);

					menu.add(0, MENU_IDENTIFY, 0,
							R.string.action_identify_video);

					if (!info.markedWatched) {
						menu.add(0, MENU_MARK_WATCHED, 0,
								R.string.action_mark_watched);
					} else {
						menu.add(0, MENU_MARK_UNWATCHED, 0,
								R.string.action_mark_unwatched);
					}

					menu.add(0, MENU_FIND_SUBTITLE, 0,
							R.string.action_find_subtitle);

					menu.add(0, MENU_ADD_TO_PLAYLIST, 0,
							R.string.action_add_to_playlist);

					if (info.resumePosition > 0 && !info.markedWatched) {
						menu.add(0, MENU_CLEAR_RESUME_POSITION, 0,
								R.string.action_clear_resume_position);
					}

					if (info instanceof VideoInfo) {
						menu.add(0, MENU_RENAME_VIDEO, 0,
								R.string.action_rename_video);
					}

					menu.add(0, MENU_DELETE_VIDEO, 0,
							R.string.action_delete_video);

					menu.add(0, MENU_PROPERTIES, 0, R.string.action_properties);

				}
			}
		}
		return true;
	}

	/**
	 * Every action targets the fragment's current video path, read once at the start. With no
	 * fragment, not even Up is handled and false is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected = false;

		if (mFragment != null) {
			String videoPath = mFragment.getCurrentVideoPath();
			int id = item.getItemId();
			switch (id) {
			case android.R.id.home:
				finish();
				itemSelected = true;
				break;
			case MENU_PLAY:
				mFragment.playVideo();
				itemSelected = true;
				break;
			case MENU_OPEN_WITH:
				Intent i = new Intent(Intent.ACTION_VIEW);

				// Builds a file URI from the raw path and offers a chooser of apps that accept
				// video/mp4 content.
				i.setDataAndType(Uri.parse("file://" + videoPath), "video/mp4");

				startActivity(Intent.createChooser(i,
						getString(R.string.action_open_with)));

				itemSelected = true;
				break;
			case MENU_MARK_WATCHED:
				// Mark watched passes 1 and mark unwatched passes 0 as the first argument, each
				// with -1 as the second; clearing the resume position passes -1 and 0. Each of
				// these writes is followed by notifyRefreshListeners(false, null).
				mVideoTable.updateWatchedResumePosition(1, -1, videoPath);
				getApp().notifyRefreshListeners(false, null);
				itemSelected = true;
				break;
			case MENU_MARK_UNWATCHED:
				mVideoTable.updateWatchedResumePosition(0, -1, videoPath);
				getApp().notifyRefreshListeners(false, null);
				itemSelected = true;
				break;
			case MENU_ADD_TO_PLAYLIST:
				// Removes any playlist dialog already shown under the same tag before showing the
				// new one, and puts the transaction on the back stack so Back pops it; show
				// commits the transaction.
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				Fragment prev = getFragmentManager()
						.findFragmentByTag("add_to_playlist_dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				// Create and show the dialog.
				AddToPlaylistDialog.newInstance(new String[] { videoPath })
						.show(ft, "add_to_playlist_dialog");

				itemSelected = true;
				break;
			case MENU_FIND_SUBTITLE:
				Intent findSubtitles = new Intent(this,
						FindSubtitleActivity.class);
				findSubtitles.putExtra("path", videoPath);
				startActivity(findSubtitles);
				itemSelected = true;
				break;
			case MENU_CLEAR_RESUME_POSITION:
				mVideoTable.updateWatchedResumePosition(-1, 0, videoPath);
				getApp().notifyRefreshListeners(false, null);
				itemSelected = true;
				break;
			case MENU_IDENTIFY:
				Intent identify = new Intent(this, IdentifyVideoActivity.class);
				identify.putExtra("path", videoPath);
				startActivity(identify);
				itemSelected = true;

				break;
			case MENU_RENAME_VIDEO:
				new RenameDialog(this, videoPath).show();
				itemSelected = true;

				break;
			case MENU_DELETE_VIDEO:
				new DeleteDialog(this, videoPath).show();
				itemSelected = true;
				break;
			case MENU_PROPERTIES:
				new PropertiesDialog(this, videoPath).show();
				itemSelected = true;
				break;
			}
		}

		return itemSelected;
	}

	public App getApp() {
		return (App) getApplication();
	}

	/**
	 * Derives orientation from the current display size rather than the configuration: 1280x720
	 * gives landscape, 720x1280 gives portrait, and a square screen counts as portrait.
	 */
	public int getOrientation() {
		return getResources().getDisplayMetrics().widthPixels > getResources()
				.getDisplayMetrics().heightPixels ? Configuration.ORIENTATION_LANDSCAPE
				: Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Play button of the portrait layout; it does nothing before the fragment exists.
	 */
	@Override
	public void onClick(View v) {
		if (mFragment != null) {
			mFragment.playVideo();
		}
	}
}
