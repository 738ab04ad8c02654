/*
 * Exercises TMDbApi against a SiteServer that is started and stopped around each test. It covers
 * searches and lookups that find nothing, a movie record without an IMDb id, and an unreachable
 * site. The client answers each of these with an empty list or null rather than an exception.
 */
package afzkl.development.mVideoPlayer.tmdb;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import afzkl.development.mVideoPlayer.imdb.IMDbTitleParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SiteServer;

/** The TMDb client when nothing is found, a movie has no IMDb id, or the site fails (stand-in sites). */
@RunWith(RobolectricTestRunner.class)
public class TMDbApiTest {
	private SiteServer mServer;

	@Before
	public void setUp() throws IOException {
		mServer = SiteServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void nothingFoundOrNoImdbId() {
		assertTrue(TMDbApi.search("xyzzy", false).isEmpty());
		assertNull(TMDbApi.getMovie(1));

		TMDbMovie lost = TMDbApi.getMovie(TMDbApi.search("lost reel", false).get(0).getId());
		assertNull(lost.getImdbId());
		try {
			// A null IMDb id makes IMDbTitleParser.parse throw IOException, which the empty catch
			// accepts. Reaching fail() means the parse returned normally.
			new IMDbTitleParser(RuntimeEnvironment.getApplication()).parse(lost.getImdbId());
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void siteThatFailsGivesEmptyListAndNoMovie() throws IOException {
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		closed.close();
		// A port closed right after binding has no listener, so both calls below fail to connect.
		System.setProperty("mvideoplayer.tmdb.url", "http://127.0.0.1:" + closed.getLocalPort() + "/tmdb/3");
		assertTrue(TMDbApi.search("the matrix", false).isEmpty());
		assertNull(TMDbApi.getMovie(603));
	}
}
