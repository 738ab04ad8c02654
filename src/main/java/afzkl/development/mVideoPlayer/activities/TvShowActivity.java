/*
 * Shows the episode list of one TV show, taking the show's title and id from the launching
 * intent's extras. The fragment is found again by its tag when the activity is recreated, and it
 * is asked to load data only on a fresh start. The action bar's filter and sort submenus show
 * check marks that follow the settings held on App. A changed choice is stored on App, the menu is
 * rebuilt and the tagged fragments are told to refresh.
 */
package afzkl.development.mVideoPlayer.activities;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.dialog.AboutDialog;
import afzkl.development.mVideoPlayer.fragments.TvEpisodeListFragment;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.AdMobUtils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

public class TvShowActivity extends Activity
{
	
	private String mImdbID;
	private String mTitle;
	
	private TvEpisodeListFragment mFragment;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_tvshow );
		
		init( savedInstanceState );
	}
	
	private void init( final Bundle savedInstanceState )
	{
		// Sets up the ad banner in this activity's layout.
		AdMobUtils.setUpAdView( this );
		
		// Volume-keys control music.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		
		final Bundle extra = getIntent().getExtras();
		// Without extras, the title and id both stay null, so the fragment is given a null id.
		if (extra != null)
		{
			mTitle = extra.getString( "title" );
			mImdbID = extra.getString( "imdb" );
		}
		
		setUpActionBar( savedInstanceState );
		
		// The framework restores the fragment under its tag after recreation, so a new one is
		// added only when none is found.
		mFragment = (TvEpisodeListFragment) getFragmentManager().findFragmentByTag( "fragment_tv_episodes" );
		if (mFragment == null)
		{
			mFragment = new TvEpisodeListFragment();
			getFragmentManager().beginTransaction().replace( R.id.fragment_placeholder, mFragment, "fragment_tv_episodes" )
					.commit();
		}
		
		// Data loads only on first creation; a recreated activity does not call loadData again.
		if (savedInstanceState == null)
		{
			if (mFragment != null)
			{
				mFragment.loadData( mImdbID );
			}
		}
	}
	
	private void setUpActionBar( final Bundle savedInstanceState )
	{
		final ActionBar bar = getActionBar();
		
		bar.setDisplayHomeAsUpEnabled( true );
		bar.setTitle( mTitle );
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		final SubMenu filters = menu.addSubMenu( 0, MediaBrowserActivity.MENU_ACTION_FILTER, 0,
				R.string.action_filter );
		filters.setIcon( R.drawable.ic_action_filter );
		// Check marks follow the stored filter value: 0 shows all, 1 unwatched only and 2
		// unfinished only, the same values onOptionsItemSelected writes.
		filters.add( 0, MediaBrowserActivity.MENU_ACTION_FILTER_SHOW_ALL, 0, R.string.action_filter_show_all )
				.setCheckable( true )
				.setChecked( getApp().getFilterTvShows() == 0 );
		filters.add( 0, MediaBrowserActivity.MENU_ACTION_FILTER_UNWATCHED_ONLY, 0,
				R.string.action_filter_unwatched_only ).setCheckable(
				true ).setChecked( getApp().getFilterTvShows() == 1 );
		filters.add( 0, MediaBrowserActivity.MENU_ACTION_FILTER_UNFINISHED_ONLY, 0,
				R.string.action_filter_unfinished_only )
				.setCheckable( true ).setChecked( getApp().getFilterTvShows() == 2 );
		
		final SubMenu sort = menu.addSubMenu( 0, MediaBrowserActivity.MENU_ACTION_SORT, 0, R.string.action_sort );
		sort.setIcon( R.drawable.ic_action_sort );
		// Sort values 8 and 9 are the ones stored for oldest first and newest first.
		sort.add( 0, MediaBrowserActivity.MENU_ACTION_SORT_OLDEST_FIRST, 0, R.string.action_sort_oldest )
				.setCheckable( true ).setChecked(
				getApp().getSortTvEpisodes() == 8 );
		sort.add( 0, MediaBrowserActivity.MENU_ACTION_SORT_NEWEST_FIRST, 0, R.string.action_sort_newest )
				.setCheckable( true ).setChecked(
				getApp().getSortTvEpisodes() == 9 );
		
		// Filter and sort.
		final MenuItem i = menu.findItem( MediaBrowserActivity.MENU_ACTION_FILTER );
		// Both submenus go in the action bar, with their label, when there is room.
		i.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
		
		menu.findItem( MediaBrowserActivity.MENU_ACTION_SORT ).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT );
		
		menu.add( 0, MediaBrowserActivity.MENU_ACTION_PLAYLISTS, 0, R.string.action_playlists );
		menu.add( 0, MediaBrowserActivity.MENU_ACTION_PREFERENCES, 0, R.string.action_preferences );
		menu.add( 0, MediaBrowserActivity.MENU_ACTION_ABOUT, 0, R.string.action_about );
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean result = false;
		
		// -1 means the selected item did not change sorting or filtering.
		int newSorting = -1;
		int newFiltering = -1;
		
		switch ( item.getItemId() )
		{
			case MediaBrowserActivity.MENU_ACTION_SORT_OLDEST_FIRST:
				newSorting = 8;
				break;
			case MediaBrowserActivity.MENU_ACTION_SORT_NEWEST_FIRST:
				newSorting = 9;
				break;
			
			case MediaBrowserActivity.MENU_ACTION_FILTER_SHOW_ALL:
				newFiltering = 0;
				break;
			case MediaBrowserActivity.MENU_ACTION_FILTER_UNWATCHED_ONLY:
				newFiltering = 1;
				break;
			case MediaBrowserActivity.MENU_ACTION_FILTER_UNFINISHED_ONLY:
				newFiltering = 2;
				break;
			case MediaBrowserActivity.MENU_ACTION_PREFERENCES:
				final Intent i = new Intent( this, PreferencesActivity.class );
				startActivity( i );
				result = true;
				break;
			
			case MediaBrowserActivity.MENU_ACTION_ABOUT:
				new AboutDialog( this ).show();
				result = true;
				break;
			
			case MediaBrowserActivity.MENU_ACTION_PLAYLISTS:
				final Intent pl = new Intent( this, PlaylistActivity.class );
				startActivity( pl );
				result = true;
				break;
			
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = false;
				break;
		}
		
		// Only a value that differs from the stored one is saved. Picking the item that is already
		// checked leaves result false. A sort change refreshes only the episode list, while a
		// filter change also refreshes the shows list.
		if (newSorting != -1 && newSorting != getApp().getSortTvEpisodes())
		{
			getApp().setSortTvEpisodes( newSorting );
			// Rebuilding the menu makes the check marks match the new value.
			invalidateOptionsMenu();
			
			getApp().notifyRefreshListeners( true, "fragment_tv_episodes" );
			result = true;
		}
		else if (newFiltering != -1 && newFiltering != getApp().getFilterTvShows())
		{
			getApp().setFilterTvShows( newFiltering );
			invalidateOptionsMenu();
			getApp().notifyRefreshListeners( true, "fragment_tv_episodes", "fragment_tv_shows" );
			result = true;
		}
		
		return result;
	}
	
	private App getApp()
	{
		return (App) getApplication();
	}
	
}
