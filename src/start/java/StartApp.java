import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.activities.MediaBrowserActivity;
import afzkl.development.mVideoPlayer.libraryscanner.ScannerService;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.SiteServer;

/**
 * Starts the app as the host would: the stand-in sites run and the clients point at them, videos
 * made in a folder of the (temporary) external storage are the file sources and the library's
 * scanner has scanned them, then the manifest's launcher activity opens. It prints what the screen shows (the action bar, the
 * visible texts, any dialog) and draws it into target/start/<form>.png, for a phone and a tablet.
 * Robolectric's decoders answer only for videos described to them: the harness describes the
 * videos it makes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private static ActivityController<MediaBrowserActivity> sCurrent;

	@Test
	@Config(qualifiers = "w411dp-h731dp-xhdpi")
	public void phone() throws Exception {
		start("phone");
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land-xhdpi")
	public void tablet() throws Exception {
		start("tablet");
	}

	private static void start(String form) throws Exception {
		SiteServer sites = SiteServer.start();
		try {
			Activity activity = open();
			print(form, activity);
			draw(activity, new File("target/start/" + form + ".png"));
		} finally {
			// The activity's scanner listener is static: it goes with the activity.
			close();
			sites.stop();
		}
	}

	/** Makes the videos, points the file sources at them, scans them and opens the launcher activity. */
	static Activity open() throws Exception {
		// Robolectric keeps static fields between runs, while each run gets a fresh data folder.
		TestSupport.resetSingletons();
		File root = new File(Environment.getExternalStorageDirectory(), "Videos");
		File movies = new File(root, "Movies"), shows = new File(root, "TV"), holiday = new File(root, "Holiday"),
				clips = new File(root, "Clips");
		video(movies, "The.Matrix.1999.720p.BluRay.mp4", 8160000);
		video(movies, "Some.Movie.2010.DVDRip.avi", 5700000);
		video(shows, "Some.Show.S01E01.HDTV.mp4", 2640000);
		video(shows, "Some.Show.S01E02.HDTV.mp4", 2580000);
		video(shows, "Some.Show.S02E01.HDTV.mp4", 2700000);
		video(holiday, "beach.mp4", 95000);
		video(holiday, "boat trip.mp4", 310000);
		video(clips, "cat.mp4", 42000);

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("identification_file_sources_v2", root.getPath()).commit();
		scan();

		sCurrent = Robolectric.buildActivity(MediaBrowserActivity.class).setup();
		settle();
		return sCurrent.get();
	}

	static void close() {
		if (sCurrent != null)
			sCurrent.pause().stop().destroy();
		sCurrent = null;
	}

	/** Writes a video file and describes it to the player and the frame grabber. */
	private static void video(File dir, String name, int durationMs) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), new byte[64]);
		String path = file.getAbsolutePath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "180");
		Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.HSVToColor(new float[] { Math.abs(name.hashCode()) % 360, 0.5f, 0.8f }));
		ShadowMediaMetadataRetriever.addFrame(path, durationMs * 500L, frame);
	}

	/** Runs the library's scanner service over the file sources until it is done. */
	private static void scan() throws InterruptedException {
		final boolean[] done = { false };
		ScannerService.ScannerListener listener = new ScannerService.ScannerListener() {
			public void onStarted() {
			}

			public void onProgressUpdate(int progress) {
			}

			public void onFinished() {
				done[0] = true;
			}
		};
		ScannerService.addScannerListener(listener);
		Robolectric.buildService(ScannerService.class).create().startCommand(0, 1);
		for (int i = 0; i < 3000 && !done[0]; i++) {
			Thread.sleep(10);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		ScannerService.removeScannerListener(listener);
		if (!done[0])
			throw new AssertionError("the scan did not finish");
	}

	/** Runs what the app posted (start-up dialogs after 500 ms, images loaded off the main thread). */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			Thread.sleep(50);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	static void print(String form, Activity activity) {
		System.out.println("==== " + form + ": " + activity.getClass().getSimpleName());
		ActionBar bar = activity.getActionBar();
		StringBuilder tabs = new StringBuilder();
		for (int i = 0; i < bar.getTabCount(); i++) {
			ActionBar.Tab tab = bar.getTabAt(i);
			tabs.append(i == 0 ? "" : ", ").append(tab.getText()).append(tab == bar.getSelectedTab() ? " (selected)" : "");
		}
		System.out.println("Action bar: " + (bar.getTabCount() > 0 ? "tabs " + tabs : "title \"" + bar.getTitle() + "\""));
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		System.out.println("Menu: " + items(menu));
		System.out.println("Screen:");
		List<String> lines = new ArrayList<String>();
		texts(activity.getWindow().getDecorView(), lines);
		for (String line : lines)
			System.out.println("  " + line);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("Dialog:");
				lines.clear();
				texts(dialog.getWindow().getDecorView(), lines);
				for (String line : lines)
					System.out.println("  " + line);
			}
		}
	}

	/** The menu's titles, a submenu's items in brackets after it. */
	private static String items(Menu menu) {
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			items.append(i == 0 ? "" : ", ").append(item.getTitle().length() > 0 ? item.getTitle() : "More");
			if (item.hasSubMenu())
				items.append(" [").append(items(item.getSubMenu())).append("]");
		}
		return items.toString();
	}

	/** The shown texts, one line per list row. The action bar is printed apart. */
	private static void texts(View v, List<String> out) {
		if (!v.isShown() || v.getId() == v.getResources().getIdentifier("action_bar_container", "id", "android"))
			return;
		if (v instanceof AbsListView) {
			AbsListView list = (AbsListView) v;
			for (int i = 0; i < list.getChildCount(); i++) {
				List<String> row = new ArrayList<String>();
				texts(list.getChildAt(i), row);
				out.add("- " + String.join(" | ", row) + (list.isItemChecked(list.getFirstVisiblePosition() + i) ? "  [checked]" : ""));
			}
		} else if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if (text != null && text.length() > 0)
				out.add(text.toString().trim().replaceAll("\\s*\n\\s*", " / "));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** Draws the window, and any dialog over it, into a PNG. */
	static void draw(Activity activity, File png) throws IOException {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View d = dialog.getWindow().getDecorView();
				canvas.drawColor(0x99000000);
				canvas.save();
				canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
				d.draw(canvas);
				canvas.restore();
			}
		}
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn: " + png.getPath());
	}
}
