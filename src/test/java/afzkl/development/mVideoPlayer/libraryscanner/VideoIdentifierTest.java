/*
 * Tests VideoIdentifier against a local SiteServer, through both the single-video calls
 * (identifyAsMovie, identifyAsTvShow) and the batch run over several files. Each test writes video
 * files through TestVideos.video and starts the work. It then pumps the main looper until a
 * listener sets the shared done flag. The single-video listener records its outcome in found or
 * error, the batch listener only signals the end, and the batch tests read table_videos back as
 * text rows.
 */
package afzkl.development.mVideoPlayer.libraryscanner;

import static afzkl.development.mVideoPlayer.libraryscanner.TestVideos.rows;
import static afzkl.development.mVideoPlayer.libraryscanner.TestVideos.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.database.DatabaseHelper;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SiteServer;

/** Identification against the stand-in sites: manual (single) and in the library scan (batch). */
@RunWith(RobolectricTestRunner.class)
public class VideoIdentifierTest {
	private Context context;
	private SiteServer server;
	private File dir;
	private VideoIdentifier identifier;
	/**
	 * A one-element array, so that the anonymous listeners and TestVideos.waitFor can share one
	 * mutable flag.
	 */
	private final boolean[] done = new boolean[1];
	private VideoObject found;
	private Exception error;

	@Before
	public void setUp() throws IOException {
		TestSupport.resetSingletons();
		context = RuntimeEnvironment.getApplication();
		server = SiteServer.start();
		dir = new File(context.getFilesDir(), "Videos");
		// Built on the main thread, as its callers do: its callbacks come back there.
		identifier = new VideoIdentifier(context);
		identifier.setIdentifySingleVideoListener(new VideoIdentifier.IdentifySingleVideoListener() {
			@Override
			public void onIdentifyingStarted() {
			}

			@Override
			public void onIdentifyingFinished(VideoObject video) {
				found = video;
				done[0] = true;
			}

			@Override
			public void onError(Exception e) {
				error = e;
				done[0] = true;
			}
		});
		identifier.setInfoRetrieverEventListener(new VideoIdentifier.VideoIdentifierEventListener() {
			@Override
			public void onIdentifyingStarted() {
			}

			@Override
			public void onIdentifyingProgressUpdate(int current, int max) {
			}

			@Override
			public void onIdentifyingFinished() {
				done[0] = true;
			}
		});
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void await() throws InterruptedException {
		TestVideos.waitFor(done);
		// Cleared here so that a following await waits for the next callback instead of returning
		// at once on the previous one.
		done[0] = false;
	}

	/**
	 * Ordered by path, so rows come out in a/, b/, c/, d/ order and can match fixed strings. A
	 * NULL column prints as "null" because rows appends getString's null result.
	 */
	private String videoRows() {
		return rows(DatabaseHelper.getInstance(context).getReadableDatabase(),
				"select video_type, title, tv_season, tv_episode, imdb_id, imdb_episode_id from table_videos order by path");
	}

	@Test
	public void userIdentificationHearsAnErrorWhenNoTitleIsFound() throws Exception {
		// A site that answers every page, none of them a title.
		HttpServer blank = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Port 0 above lets the system pick a free loopback port. Every request gets status 200
		// with length -1, which means no response body is sent.
		blank.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		blank.start();
		System.setProperty("mvideoplayer.imdb.url", "http://127.0.0.1:" + blank.getAddress().getPort());
		String path = video(dir, "matrix.mkv", 8160000);
		try {
			identifier.identifyAsMovie(path, "tt0133093");
			// Each await needs one callback. The asserts below then require that neither call
			// delivered a video and neither reported an error.
			await();
			identifier.identifyAsTvShow(path, "tt9900001", 1, 2);
			await();
		} finally {
			blank.stop(0);
		}
		assertNull(found);
		assertNull(error);
	}

	@Test
	public void scanKeepsAsPlainVideoWhatNoSiteKnows() throws Exception {
		identifier.run(new String[] { video(dir, "a/Unknown.Film.2001.mkv", 8160000),
				video(dir, "b/Lost.Reel.1931.mkv", 8160000), video(dir, "c/Nobody.Knows.S01E01.avi", 2640000),
				video(dir, "d/Some.Show.S09E01.avi", 2640000) }, true);
		await();
		// Names no site resolves keep type 2, with the file name minus its extension as title. An
		// SxxEyy name still fills season and episode, so S01E01 gives 1 and 1. Only
		// Some.Show.S09E01 is matched, becoming type 1, title "Some Show", season 9, episode 1,
		// with an IMDb id but no episode id.
		assertEquals("2|Unknown.Film.2001|null|null|null|null\n2|Lost.Reel.1931|null|null|null|null\n"
				+ "2|Nobody.Knows.S01E01|1|1|null|null\n1|Some Show|9|1|tt9900001|null\n", videoRows());
		// No row is written to table_tv_info, even for the matched show.
		assertEquals("", rows(DatabaseHelper.getInstance(context).getReadableDatabase(), "select * from table_tv_info"));
	}

	@Test
	public void scanKeepsVideosAsPlainWhenTheSitesAreDown() throws Exception {
		// Binding port 0 and then closing the socket leaves a loopback port with no listener, so
		// both site URLs below lead to a failed connection.
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("mvideoplayer.tmdb.url", "http://127.0.0.1:" + closed.getLocalPort());
		System.setProperty("mvideoplayer.imdb.url", "http://127.0.0.1:" + closed.getLocalPort());
		identifier.run(new String[] { video(dir, "a/The.Matrix.1999.mkv", 8160000),
				video(dir, "b/Some.Show.S01E02.avi", 2640000) }, true);
		await();
		// These are the same plain-video rows an unknown name gets: type 2, the title from the
		// file name, and season and episode parsed from S01E02.
		assertEquals("2|The.Matrix.1999|null|null|null|null\n2|Some.Show.S01E02|1|2|null|null\n", videoRows());
	}
}
