/*
 * Builds the settings screen as a list of preference entries with an ad footer under it, using
 * header-based fragments when the platform's header API is found by reflection. Each of the four
 * static fragments loads one preference XML, finds its clickable entries by key and passes clicks
 * to the protected handler methods of the hosting PreferencesActivity. Handlers open pickers and
 * confirmation dialogs, write chosen values to the default SharedPreferences, drop database tables
 * or delete thumbnail files. Backup and restore run in AsyncTasks that share the activity's
 * mProgressDialog field, which onDestroy dismisses if it is still showing.
 */
package afzkl.development.mVideoPlayer.activities;

import afzkl.development.mVideoPlayer.App;
import afzkl.development.mVideoPlayer.database.DatabaseHelper;
import afzkl.development.mVideoPlayer.dialog.AppPickerDialog;
import afzkl.development.mVideoPlayer.dialog.ConfirmDialog;
import afzkl.development.mVideoPlayer.dialog.FileBrowserDialog;
import afzkl.development.mVideoPlayer.dialog.GetProDialog;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.AdMobUtils;
import afzkl.development.mVideoPlayer.utils.DataFolderUtils;
import afzkl.development.mVideoPlayer.utils.LibraryBackupUtils;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

@SuppressWarnings("deprecation")
public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener
{
	
	/**
	 * Screen indexes that showPreferenceScreen puts in the "show_screen" extra of the intent it
	 * starts.
	 */
	private static final int PREFERENCE_SCREEN_VIDEO_IDENTIFICATION = 0;
	private static final int PREFERENCE_SCREEN_MEDIA_BROWSER = 1;
	private static final int PREFERENCE_SCREEN_VIDEO_PLAYER = 2;
	private static final int PREFERENCE_SCREEN_ADVANCED = 3;
	
	/**
	 * Set by reflection in onCreate and left null when the lookup fails; isNewV11Prefs treats a
	 * null in either field as "no headers".
	 */
	protected Method mLoadHeaders = null;
	protected Method mHasHeaders = null;
	
	private Preference mVideoIdentificationScreen;
	private Preference mMediaBrowserScreen;
	private Preference mVideoPlayerScreen;
	private Preference mAdvancedScreen;
	
	/**
	 * Click targets for onPreferenceClick, which matches them by identity, so only the exact
	 * Preference instance stored here counts as a hit.
	 */
	private Preference mFileSourcesPreference;
	private Preference mAnotherPlayerPreference, mFontFolderPreference;
	private Preference mBackupPreference, mRestorePreference;
	private Preference mWipeVideoDataPreference, mClearDatabasePreference;
	private Preference mClearThumbCachePreference;
	private Preference mShowHideTabsPreference;
	
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Shared by BackupTask and RestoreTask: each onPreExecute replaces it with a new spinner, and
	 * onDestroy dismisses it so no dialog outlives the window.
	 */
	ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		// Helper used later by the wipe-data and clear-database confirmation callbacks.
		mDatabaseHelper = DatabaseHelper.getInstance( this );
		
		// Header API is looked up by reflection.
		try
		{
			// Resolved before super.onCreate because PreferenceActivity.onCreate calls
			// onBuildHeaders, which invokes mLoadHeaders. getMethod also finds public methods
			// inherited from the framework class.
			mLoadHeaders = getClass().getMethod( "loadHeadersFromResource", new Class[] { int.class, List.class } );
			mHasHeaders = getClass().getMethod( "hasHeaders" );
		}
		catch (NoSuchMethodException e)
		{
			// Header API not available.
		}
		
		super.onCreate( savedInstanceState );
		
		// Ad footer below the preference list.
		final LinearLayout adviewContainer = (LinearLayout) LayoutInflater.from( this ).inflate( isMultiPane() ? R.layout.layout_adview_extra_small_tablet
				: R.layout.layout_adview, null );
		// Multi-pane (tablet) layouts get the smaller ad layout. The container becomes the list
		// footer only after AdMobUtils has set up the AdView inside it.
		if (adviewContainer != null)
		{
			final AdView adview = (AdView) adviewContainer.findViewById( R.id.adView );
			AdMobUtils.setUpAdView( adview, adviewContainer );
			setListFooter( adviewContainer );
		}
		
		// A transparent background and cache colour hint let the window background show through
		// the list, including while it scrolls.
		getListView().setBackgroundColor( Color.TRANSPARENT );
		getListView().setCacheColorHint( Color.TRANSPARENT );
		
		// The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
		// activity.
		getActionBar().setDisplayHomeAsUpEnabled( true );
	}
	
	@Override
	protected boolean isValidFragment( String fragmentName )
	{
		// Only these four fragment classes may be created from a header or an incoming intent. Any
		// other name, including null, gives false.
		return PrefsIdentificationFragment.class.getName().equals( fragmentName )
				|| PrefsBrowserFragment.class.getName().equals( fragmentName )
				|| PrefsPlayerFragment.class.getName().equals( fragmentName )
				|| PrefsAdvancedFragment.class.getName().equals( fragmentName );
	}
	
	@Override
	protected void onDestroy()
	{
		// A backup or restore still running at destroy time would otherwise leave its dialog
		// attached to a dead window. The field is cleared so the tasks' own null checks skip it.
		if ((mProgressDialog != null) && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onDestroy();
	}
	
	public boolean isNewV11Prefs()
	{
		// Returns hasHeaders() only when both reflected methods were found. Any reflection failure
		// falls through to false, which means the single-list preference layout.
		if ((mHasHeaders != null) && (mLoadHeaders != null))
		{
			try
			{
				return (Boolean) mHasHeaders.invoke( this );
			}
			catch (IllegalArgumentException e)
			{
				//
			}
			catch (IllegalAccessException e)
			{
				//
			}
			catch (InvocationTargetException e)
			{
				//
			}
		}
		return false;
	}
	
	@TargetApi(11)
	@Override
	public void onBuildHeaders( List<Header> target )
	{
		try
		{
			// Fills target with the entries of the preference_headers XML through the reflected
			// loadHeadersFromResource(int, List). Reflection errors are swallowed, leaving target
			// unchanged.
			mLoadHeaders.invoke( this, R.xml.preference_headers, target );
		}
		catch (IllegalArgumentException e)
		{
			//
		}
		catch (IllegalAccessException e)
		{
			//
		}
		catch (InvocationTargetException e)
		{
			//
		}
	}
	
	@TargetApi(11)
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean result;
		switch ( item.getItemId() )
		{
			// The home (up) item closes this screen; any other item goes to the framework.
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected( item );
				break;
		}
		return result;
	}
	
	@Override
	public boolean onPreferenceClick( Preference preference )
	{
		// Dispatch by identity against the stored fields. A preference that matches none of them
		// returns false, so the framework's default click handling goes ahead.
		boolean result = false;
		if (preference == mVideoIdentificationScreen)
		{
			result = showPreferenceScreen( PREFERENCE_SCREEN_VIDEO_IDENTIFICATION );
		}
		else if (preference == mMediaBrowserScreen)
		{
			result = showPreferenceScreen( PREFERENCE_SCREEN_MEDIA_BROWSER );
		}
		else if (preference == mVideoPlayerScreen)
		{
			result = showPreferenceScreen( PREFERENCE_SCREEN_VIDEO_PLAYER );
		}
		else if (preference == mAdvancedScreen)
		{
			result = showPreferenceScreen( PREFERENCE_SCREEN_ADVANCED );
		}
		else if (preference == mFileSourcesPreference)
		{
			result = onFileSourcesPreferenceClick( this );
		}
		else if (preference == mAnotherPlayerPreference)
		{
			result = onAnotherPlayerPreferenceClick( this );
		}
		else if (preference == mFontFolderPreference)
		{
			result = onFontFolderPreferenceClick( this );
		}
		else if (preference == mBackupPreference)
		{
			result = onBackupLibraryPreferenceClick( this );
		}
		else if (preference == mRestorePreference)
		{
			result = onRestoreLibraryPreferenceClick( this );
		}
		else if (preference == mWipeVideoDataPreference)
		{
			result = onWipeVideoDataPreferenceClick( this );
		}
		else if (preference == mClearDatabasePreference)
		{
			result = onClearDatabasePreferenceClick( this );
		}
		else if (preference == mClearThumbCachePreference)
		{
			result = onClearThumbCachePreferenceClick( this );
		}
		else if (preference == mShowHideTabsPreference)
		{
			result = onShowHideTabsPreferenceClick( this, preference );
		}
		
		return result;
	}
	
	/**
	 * Registers this activity as the click listener, ignoring a null preference.
	 */
	private void setClickListener( Preference pref )
	{
		if (pref != null)
		{
			pref.setOnPreferenceClickListener( this );
		}
	}
	
	private boolean showPreferenceScreen( int screen )
	{
		// Starts another instance of this activity with the chosen screen index as an extra.
		// Returning true marks the click as handled.
		final Intent intent = new Intent( this, PreferencesActivity.class );
		intent.putExtra( "show_screen", screen );
		startActivity( intent );
		return true;
	}
	
	protected boolean onFileSourcesPreferenceClick( Context context )
	{
		final Intent intent = new Intent( context, FileSourcesActivity.class );
		startActivity( intent );
		return true;
	}
	
	/**
	 * Shows the apps that can view video and saves the chosen app's package name under
	 * media_browser_other_player.
	 */
	protected boolean onAnotherPlayerPreferenceClick( final Context context )
	{
		// Build a sample intent to test against.
		final Intent intent = new Intent( Intent.ACTION_VIEW );
		final Uri samplePlayable = Uri.parse( "file://" );
		intent.setDataAndType( samplePlayable, "video/*" );
		
		final AppPickerDialog dialog = new AppPickerDialog( context, intent );
		dialog.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id )
			{
				
				// The picked row's intent supplies the package name. commit() writes it
				// synchronously before the dialog closes.
				final Intent startIntent = dialog.getIntentForPosition( position );
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences( context ).edit();
				edit.putString( "media_browser_other_player", startIntent.getPackage() );
				edit.commit();
				
				dialog.dismiss();
			}
		} );
		
		dialog.setButton( DialogInterface.BUTTON_NEUTRAL, getString( R.string.button_cancel ), new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				dialog.dismiss();
			}
		} );
		
		dialog.show();
		return true;
	}
	
	protected boolean onFontFolderPreferenceClick( final Context context )
	{
		// Choosing a font folder is limited to pro builds; other builds see the upgrade dialog
		// instead.
		if (App.isProVersion())
		{
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
			
			// This is null when no folder has been saved yet, and it is passed to the browser as
			// its current path.
			String currentPath = prefs.getString( "video_player_font_folder", null );
			
			FileBrowserDialog dialog = new FileBrowserDialog( context, null, FileBrowserDialog.MODE_FOLDER, currentPath );
			dialog.setOnFileSelectedListener( new FileBrowserDialog.OnFileSelectedListener()
			{
				public void onNothingSelected()
				{}
				
				public void onFileSelected( File f )
				{
					// Stores the path under the same key that is read above, so the next opening
					// passes it back as the current path.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString( "video_player_font_folder", f.getPath() );
					editor.commit();
				}
			} );
			dialog.show();
		}
		else
		{
			new GetProDialog( this, 3 ).show();
		}
		
		return true;
	}
	
	protected boolean onBackupLibraryPreferenceClick( Context context )
	{
		// Backup has no pro check; the task shows progress while it runs and reports the outcome
		// in a toast.
		new BackupTask().execute();
		
		return true;
	}
	
	protected boolean onRestoreLibraryPreferenceClick( Context context )
	{
		if (App.isProVersion())
		{
			// Only .zip files are offered. The selected path becomes RestoreTask's single
			// parameter.
			FileBrowserDialog dialog = new FileBrowserDialog( this, new String[] { ".zip" },
					FileBrowserDialog.MODE_FILE, null );
			dialog.setOnFileSelectedListener( new FileBrowserDialog.OnFileSelectedListener()
			{
				public void onNothingSelected()
				{}
				
				public void onFileSelected( File f )
				{
					new RestoreTask().execute( f.getPath() );
				}
			} );
			dialog.show();
		}
		else
		{
			new GetProDialog( this, 5 ).show();
		}
		
		return true;
	}
	
	protected boolean onWipeVideoDataPreferenceClick( final Context context )
	{
		// ConfirmDialog reports the user's choice through which. Only CONFIRMED drops the three
		// tables, and this runs on the UI thread inside the click callback.
		ConfirmDialog dialog = new ConfirmDialog( context );
		dialog.setOnClickListener( new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				if (which == ConfirmDialog.CONFIRMED)
				{
					mDatabaseHelper.dropTable( "table_videos" );
					mDatabaseHelper.dropTable( "table_movie_info" );
					mDatabaseHelper.dropTable( "table_tv_info" );
				}
			}
		} );
		dialog.show();
		
		return true;
	}
	
	protected boolean onClearDatabasePreferenceClick( final Context context )
	{
		ConfirmDialog dialog = new ConfirmDialog( context );
		dialog.setOnClickListener( new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				if (which == ConfirmDialog.CONFIRMED)
				{
					// Removes the whole database through the helper, not just the video tables.
					mDatabaseHelper.deleteDatabase();
				}
			}
		} );
		dialog.show();
		
		return true;
	}
	
	protected boolean onClearThumbCachePreferenceClick( final Context context )
	{
		ConfirmDialog dialog = new ConfirmDialog( context );
		dialog.setOnClickListener( new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				if (which == ConfirmDialog.CONFIRMED)
				{
					// Deletes only the direct entries of the thumbnail folder. Failed deletes are
					// ignored, and File.delete fails on a subfolder that is not empty.
					final File file = DataFolderUtils.getExternalFilesDirectory( context, DataFolderUtils.TYPE_THUMBNAILS );
					// listFiles() returns null when the folder can't be read.
					final File[] files = file.listFiles();
					if (files != null)
					{
						for (File f : files)
						{
							f.delete();
						}
					}
				}
			}
		} );
		dialog.show();
		
		return true;
	}
	
	/**
	 * Pro builds return false, so the DialogPreference opens its dialog as usual. Other builds
	 * dismiss that dialog, show the upgrade prompt and return true to consume the click. The catch
	 * covers a preference that is not a DialogPreference or that has no dialog yet.
	 */
	protected boolean onShowHideTabsPreferenceClick( final Context context, final Preference preference )
	{
		boolean result;
		if (App.isProVersion())
		{
			result = false;
		}
		else
		{
			try
			{
				DialogPreference p = (DialogPreference) preference;
				p.getDialog().dismiss();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			new GetProDialog( context, 4 ).show();
			result = true;
		}
		return result;
	}
	
	/**
	 * Runs LibraryBackupUtils.backup off the UI thread. The returned string is appended to the
	 * success toast, and onPostExecute reads the error state from the same helper instance, which
	 * is why the helper is kept in a field.
	 */
	private class BackupTask extends AsyncTask<Void, Void, String>
	{
		LibraryBackupUtils mBackup;
		
		@Override
		protected void onPreExecute()
		{
			// Indeterminate, non-cancelable progress dialog, stored in the activity field that
			// both tasks share.
			mProgressDialog = ProgressDialog.show( PreferencesActivity.this, getString( R.string.dialog_title_working ),
					getString( R.string.dialog_message_please_wait ), true, false );
		}
		
		@Override
		protected String doInBackground( Void... params )
		{
			mBackup = new LibraryBackupUtils( getApplicationContext() );
			return mBackup.backup();
		}
		
		@Override
		protected void onPostExecute( String result )
		{
			if (mBackup.errorOccured())
			{
				Toast.makeText( PreferencesActivity.this,
						getString( R.string.preferences_backup_error ) + mBackup.getError().toString(), Toast.LENGTH_LONG )
						.show();
			}
			else
			{
				Toast.makeText( PreferencesActivity.this, getString( R.string.preferences_backup_success ) + result,
						Toast.LENGTH_LONG ).show();
			}
			// Checked because onDestroy may already have dismissed the dialog and cleared the
			// field.
			if ((mProgressDialog != null) && mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Takes the chosen zip path as params[0]. restore returns nothing, so success or failure is
	 * known only from errorOccured() afterwards.
	 */
	private class RestoreTask extends AsyncTask<String, Void, Void>
	{
		LibraryBackupUtils mBackup;
		
		@Override
		protected void onPreExecute()
		{
			mProgressDialog = ProgressDialog.show( PreferencesActivity.this, getString( R.string.dialog_title_working ),
					getString( R.string.dialog_message_please_wait ), true, false );
		}
		
		@Override
		protected Void doInBackground( String... params )
		{
			mBackup = new LibraryBackupUtils( getApplicationContext() );
			final String file = params[0];
			mBackup.restore( new File( file ) );
			return null;
		}
		
		@Override
		protected void onPostExecute( Void result )
		{
			if (mBackup.errorOccured())
			{
				Toast.makeText( PreferencesActivity.this,
						getString( R.string.preferences_restore_error ) + mBackup.getError().toString(), Toast.LENGTH_LONG )
						.show();
			}
			else
			{
				Toast.makeText( PreferencesActivity.this, getString( R.string.preferences_restore_success ),
						Toast.LENGTH_LONG ).show();
			}
			if ((mProgressDialog != null) && mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
		}
	}
	
	/**
	 * Header fragment for identification settings. Its file-sources entry passes the click to the
	 * activity handler, with the hosting activity as context.
	 */
	@TargetApi(11)
	public static class PrefsIdentificationFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener
	{
		Preference fileSources;
		
		@Override
		public void onCreate( Bundle savedInstanceState )
		{
			super.onCreate( savedInstanceState );
			addPreferencesFromResource( R.xml.preferences_identification );
			
			// The key must match an entry in preferences_identification, since findPreference
			// returns null for an unknown key.
			fileSources = findPreference( "identification_file_sources_v2" );
			fileSources.setOnPreferenceClickListener( this );
		}
		
		@Override
		public boolean onPreferenceClick( Preference preference )
		{
			if (preference == fileSources)
			{
				return getPreferencesActivity().onFileSourcesPreferenceClick( getActivity() );
			}
			else
			{
				return false;
			}
		}
		
		private PreferencesActivity getPreferencesActivity()
		{
			return (PreferencesActivity) getActivity();
		}
	}
	
	@TargetApi(11)
	public static class PrefsBrowserFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener
	{
		/**
		 * Header fragment for media-browser settings, which passes clicks on its two entries to
		 * the activity handlers.
		 */
		Preference anotherPayer, showHideTabs;
		
		@Override
		public void onCreate( Bundle savedInstanceState )
		{
			super.onCreate( savedInstanceState );
			addPreferencesFromResource( R.xml.preferences_mediabrowser );
			
			// Keys must match preferences_mediabrowser. The other-player key is also the
			// SharedPreferences key that the app picker writes.
			showHideTabs = findPreference( "media_browser_visible_tabs_v2" );
			anotherPayer = findPreference( "media_browser_other_player" );
			
			showHideTabs.setOnPreferenceClickListener( this );
			anotherPayer.setOnPreferenceClickListener( this );
		}
		
		@Override
		public boolean onPreferenceClick( Preference preference )
		{
			App.debug( "onpreferncclick dsfsdaf" );
			if (preference == anotherPayer)
			{
				return getPreferencesActivity().onAnotherPlayerPreferenceClick( getActivity() );
			}
			else if (preference == showHideTabs)
			{
				// Returns false on pro builds so the tabs dialog opens; otherwise it returns true
				// after the upgrade prompt.
				return getPreferencesActivity().onShowHideTabsPreferenceClick( getActivity(), preference );
			}
			else
			{
				return false;
			}
		}
		
		private PreferencesActivity getPreferencesActivity()
		{
			return (PreferencesActivity) getActivity();
		}
	}
	
	@TargetApi(11)
	public static class PrefsPlayerFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener
	{
		Preference fontFolder;
		
		@Override
		public void onCreate( Bundle savedInstanceState )
		{
			super.onCreate( savedInstanceState );
			addPreferencesFromResource( R.xml.preferences_videoplayer );
			
			// This key is both the preference entry and the stored folder path that
			// onFontFolderPreferenceClick reads and writes.
			fontFolder = findPreference( "video_player_font_folder" );
			fontFolder.setOnPreferenceClickListener( this );
		}
		
		@Override
		public boolean onPreferenceClick( Preference preference )
		{
			if (preference == fontFolder)
			{
				return getPreferencesActivity().onFontFolderPreferenceClick( getActivity() );
			}
			else
			{
				return false;
			}
		}
		
		private PreferencesActivity getPreferencesActivity()
		{
			return (PreferencesActivity) getActivity();
		}
	}
	
	@TargetApi(11)
	public static class PrefsAdvancedFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener
	{
		Preference backupLibrary, restoreLibrary;
		Preference wipeVideoData, clearDatabase;
		Preference clearThumbCache;
		
		@Override
		public void onCreate( Bundle savedInstanceState )
		{
			super.onCreate( savedInstanceState );
			// Every key below must exist in preferences_advanced, because each result is used
			// without a null check.
			addPreferencesFromResource( R.xml.preferences_advanced );
			
			backupLibrary = findPreference( "advanced_backup_library" );
			restoreLibrary = findPreference( "advanced_restore_library" );
			wipeVideoData = findPreference( "advanced_wipe_video_data" );
			clearDatabase = findPreference( "advanced_clear_database" );
			clearThumbCache = findPreference( "advanced_clear_thumb_cache" );
			
			backupLibrary.setOnPreferenceClickListener( this );
			restoreLibrary.setOnPreferenceClickListener( this );
			wipeVideoData.setOnPreferenceClickListener( this );
			clearDatabase.setOnPreferenceClickListener( this );
			clearThumbCache.setOnPreferenceClickListener( this );
		}
		
		@Override
		public boolean onPreferenceClick( Preference preference )
		{
			// Each branch passes the click to the matching activity handler, with the hosting
			// activity as context; an unknown preference returns false.
			if (preference == backupLibrary)
			{
				return getPreferencesActivity().onBackupLibraryPreferenceClick( getActivity() );
			}
			else if (preference == restoreLibrary)
			{
				return getPreferencesActivity().onRestoreLibraryPreferenceClick( getActivity() );
			}
			else if (preference == wipeVideoData)
			{
				return getPreferencesActivity().onWipeVideoDataPreferenceClick( getActivity() );
			}
			else if (preference == clearDatabase)
			{
				return getPreferencesActivity().onClearDatabasePreferenceClick( getActivity() );
			}
			else if (preference == clearThumbCache)
			{
				return getPreferencesActivity().onClearThumbCachePreferenceClick( getActivity() );
			}
			else
			{
				return false;
			}
		}
		
		private PreferencesActivity getPreferencesActivity()
		{
			return (PreferencesActivity) getActivity();
		}
	}
}
