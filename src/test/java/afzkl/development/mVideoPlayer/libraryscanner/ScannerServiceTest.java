/*
 * Runs ScannerService as a started service over folders under the app's files dir. The folders to
 * scan come from preferences, and a local SiteServer answers the identification lookups. A
 * listener on the service's static list records the start, each progress value with the text of
 * the notification then showing, and the finish. The finished flag lets the test wait for the
 * background scan. The first test checks the stored rows, posters and thumbnail after a full scan
 * and again after a second pass. The second test checks that disabled auto-identify keeps videos
 * plain and that a .nomedia folder keeps them out.
 */
package afzkl.development.mVideoPlayer.libraryscanner;

import static afzkl.development.mVideoPlayer.libraryscanner.TestVideos.rows;
import static afzkl.development.mVideoPlayer.libraryscanner.TestVideos.video;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.database.DatabaseHelper;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.DataFolderUtils;
import afzkl.development.mVideoPlayer.utils.ThumbUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.SiteServer;

/** Rescan, as the media browser's action bar starts it, against the stand-in sites. */
@RunWith(RobolectricTestRunner.class)
public class ScannerServiceTest {
	private Context context;
	private SiteServer server;
	private File videos;
	/**
	 * Every listener event in order: "started", "progress text" or "finished".
	 */
	private final List<String> heard = new ArrayList<String>();
	/**
	 * A one-element array so the anonymous listener can set it and TestVideos.waitFor can poll it.
	 */
	private final boolean[] finished = new boolean[1];

	private final ScannerService.ScannerListener listener = new ScannerService.ScannerListener() {
		@Override
		public void onStarted() {
			heard.add("started");
		}

		@Override
		public void onProgressUpdate(int progress) {
			// Reads the first posted notification, so each progress entry also proves a
			// notification was showing at that moment.
			Notification shown = Shadows.shadowOf(notifications()).getAllNotifications().get(0);
			heard.add(progress + " " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
		}

		@Override
		public void onFinished() {
			heard.add("finished");
			finished[0] = true;
		}
	};

	@Before
	public void setUp() throws Exception {
		TestSupport.resetSingletons();
		context = RuntimeEnvironment.getApplication();
		server = SiteServer.start();
		videos = new File(context.getFilesDir(), "Videos");
		ScannerService.addScannerListener(listener);
	}

	@After
	public void tearDown() {
		// The listener list is static, so leaving this listener registered would let it hear later
		// tests.
		ScannerService.removeScannerListener(listener);
		server.stop();
	}

	private NotificationManager notifications() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private ScannerService rescan(String sources) throws InterruptedException {
		// This preference holds the folders to scan, one per line, which is why several roots are
		// joined with a newline.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("identification_file_sources_v2", sources).commit();
		// Clearing here lets each rescan be checked against its own events only.
		heard.clear();
		finished[0] = false;
		// startCommand with flags 0 and start id 1 starts the scan, and the service calls
		// onFinished when it is done.
		ScannerService service = Robolectric.buildService(ScannerService.class).create().startCommand(0, 1).get();
		TestVideos.waitFor(finished);
		return service;
	}

	@Test
	public void rescanAddsAndIdentifiesNewVideosThenRefreshesKnownOnes() throws Exception {
		video(videos, "The.Matrix.1999.mkv", 8160000);
		video(videos, "Some.Show.S01E02.avi", 2640000);
		FileUtils.touch(new File(videos, "Some.Show.S01E02.srt"));
		File camera = new File(context.getFilesDir(), "Camera");
		String holiday = video(camera, "holiday.mp4", 60000);

		ScannerService service = rescan(videos.getPath() + "\n" + camera.getPath());

		String identifying = context.getString(R.string.scannerservice_notification_indetifying);
		// Three new videos give progress steps of 33, 66 and 100, integer percentages of 1, 2 and
		// 3 out of 3. One more 100 update follows before the finish.
		assertEquals(Arrays.asList("started", "33 " + identifying, "66 " + identifying, "100 " + identifying,
				"100 " + identifying, "finished"), heard);
		// Once the scan ends, the notification is gone and the service has stopped itself.
		assertTrue(Shadows.shadowOf(notifications()).getAllNotifications().isEmpty());
		assertTrue(Shadows.shadowOf(service).isStoppedBySelf());

		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
		String videoRows = "select video_type, title, tv_season, tv_episode, has_subtitle, duration, is_playback_supported,"
				+ " imdb_id, imdb_episode_id from table_videos order by video_type";
		// has_subtitle is 1 only for the episode, which has a matching .srt beside it. The camera
		// clip stays type 2 with no ids.
		assertEquals("0|The Matrix|null|null|0|8160000|1|tt0133093|null\n"
				+ "1|Some Show|1|2|1|2640000|1|tt9900001|tt9900102\n"
				+ "2|holiday|null|null|0|60000|1|null|null\n", rows(db, videoRows));
		assertEquals("tt0133093|The Matrix|1999|Action, Sci-Fi|Lana Wachowski, Lilly Wachowski||8.7\n"
				+ "tt9900001|Some Show|2005|Drama, Mystery||Ann Writer, Cy Writer|8.1\n", rows(db,
				"select imdb_id, title, year, genre, director, creator, rating from table_movie_info order by imdb_id"));
		assertEquals("tt9900001|tt9900102|1|2|Second Thoughts\n",
				rows(db, "select imdb_show_id, imdb_episode_id, season, episode, episode_title from table_tv_info"));
		String[] posters = DataFolderUtils.getExternalFilesDirectory(context, "poster").list();
		Arrays.sort(posters);
		// One poster is saved per identified title, named by its id plus .jpg.
		assertArrayEquals(new String[] { "tt0133093.jpg", "tt9900001.jpg" }, posters);
		assertNotNull(ThumbUtils.loadVideoThumbnail(holiday, context));

		// A second rescan adds nothing and identifies nothing again; it refreshes what it knows
		// and the lists once more.
		FileUtils.touch(new File(camera, "holiday.srt"));
		rescan(videos.getPath() + "\n" + camera.getPath());
		// With no new videos, only the closing 100 update is heard.
		assertEquals(Arrays.asList("started", "100 " + identifying, "finished"), heard);
		// The holiday.srt touched before this rescan turns holiday's has_subtitle to 1, so videos
		// already known are refreshed as well.
		assertEquals("2|holiday|1\n1|Some Show|1\n0|The Matrix|0\n",
				rows(db, "select video_type, title, has_subtitle from table_videos order by video_type desc"));
	}

	@Test
	public void withoutAutoIdentifyVideosStayPlainAndNomediaFoldersAreSkipped() throws Exception {
		video(videos, "The.Matrix.1999.mkv", 8160000);
		File hidden = new File(videos, "private");
		video(hidden, "secret.mp4", 60000);
		// The .nomedia file makes the scanner skip private, so secret.mp4 is never stored.
		FileUtils.touch(new File(hidden, ".nomedia"));
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("identification_auto_identify", false).commit();

		rescan(videos.getPath());

		SQLiteDatabase db = DatabaseHelper.getInstance(context).getReadableDatabase();
		// With auto-identify off, the title is the base file name as it stands, dots and year
		// included, and the type is 2.
		assertEquals("2|The.Matrix.1999\n", rows(db, "select video_type, title from table_videos"));
		assertEquals("", rows(db, "select * from table_movie_info"));
	}
}
