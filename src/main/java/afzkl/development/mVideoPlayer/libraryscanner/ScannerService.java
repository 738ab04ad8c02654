package afzkl.development.mVideoPlayer.libraryscanner;

import afzkl.development.mVideoPlayer.pro.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rescans the library: VideoScanner finds the videos under the file sources, then VideoIdentifier
 * adds the new ones (identifying them when the auto-identify preference says so) and refreshes the
 * known ones. Progress goes to the static listeners, on the main thread, and to a notification;
 * the service stops itself when done.
 */
public class ScannerService extends Service {

	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "scanner";

	private static final List<ScannerListener> mListeners = new CopyOnWriteArrayList<ScannerListener>();

	private VideoScanner mScanner;
	private VideoIdentifier mIdentifier;
	private boolean mIdentify;
	private boolean mRunning = false;
	private NotificationManager mNotificationManager;
	private Notification.Builder mBuilder;

	public static void addScannerListener(ScannerListener l) {
		mListeners.add(l);
	}

	public static void removeScannerListener(ScannerListener l) {
		mListeners.remove(l);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Both deliver their callbacks on the Looper of the thread that builds them: the main one.
		mScanner = new VideoScanner();
		mScanner.setOnScannerEventListener(mScannerListener);
		mIdentifier = new VideoIdentifier(getApplicationContext());
		mIdentifier.setInfoRetrieverEventListener(mIdentifierListener);

		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			mBuilder = new Notification.Builder(this, CHANNEL_ID);
		} else
			mBuilder = new Notification.Builder(this);
		// Tapping it brings the media browser back, which refreshes its lists.
		Intent browser = getPackageManager().getLaunchIntentForPackage(getPackageName());
		mBuilder.setSmallIcon(R.drawable.ic_action_refresh).setContentTitle(getString(R.string.app_name))
				.setOngoing(true).setContentIntent(
						PendingIntent.getActivity(this, 0, browser, PendingIntent.FLAG_IMMUTABLE));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A Rescan while one runs is ignored.
		if (mRunning)
			return START_NOT_STICKY;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		ArrayList<String> folders = new ArrayList<String>();
		for (String folder : prefs.getString("identification_file_sources_v2", "").split("\n"))
			if (folder.length() > 0)
				folders.add(folder);
		if (folders.isEmpty()) {
			stopSelf();
			return START_NOT_STICKY;
		}

		mRunning = true;
		mIdentify = prefs.getBoolean("identification_auto_identify", true);
		mScanner.setRespectNoMedia(prefs.getBoolean("identification_respect_nomedia", true));
		mScanner.setVideoFolders(folders);
		mScanner.run();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void showNotification(int text, int max, int progress) {
		mBuilder.setContentText(getString(text)).setProgress(max, progress, max == 0);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	private VideoScanner.OnScannerEventListener mScannerListener = new VideoScanner.OnScannerEventListener() {

		@Override
		public void onScanStarted() {
			showNotification(R.string.scannerservice_notification_scanning, 0, 0);
			for (ScannerListener l : mListeners)
				l.onStarted();
		}

		@Override
		public void onScanFinished(String[] videos) {
			mIdentifier.run(videos, mIdentify);
		}
	};

	private VideoIdentifier.VideoIdentifierEventListener mIdentifierListener = new VideoIdentifier.VideoIdentifierEventListener() {

		@Override
		public void onIdentifyingStarted() {
			showNotification(R.string.scannerservice_notification_indetifying, 0, 0);
		}

		@Override
		public void onIdentifyingProgressUpdate(int current, int max) {
			showNotification(R.string.scannerservice_notification_indetifying, max, current);
			for (ScannerListener l : mListeners)
				l.onProgressUpdate(current * 100 / max);
		}

		@Override
		public void onIdentifyingFinished() {
			// Known videos are refreshed without a progress message, so the lists get one last
			// refresh here.
			for (ScannerListener l : mListeners)
				l.onProgressUpdate(100);
			for (ScannerListener l : mListeners)
				l.onFinished();
			mNotificationManager.cancel(NOTIFICATION_ID);
			mRunning = false;
			stopSelf();
		}
	};

	public static interface ScannerListener {
		public void onStarted();

		public void onProgressUpdate(int progress);

		public void onFinished();
	}
}
