package afzkl.development.mVideoPlayer.tmdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import afzkl.development.mVideoPlayer.imdb.IMDbTitle;
import afzkl.development.mVideoPlayer.imdb.IMDbTitleParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SiteServer;

/** The movie path of the scan: TMDb search, TMDb movie, IMDb title, against the stand-in sites. */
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
	public void movieIsFoundThroughTmdbThenImdb() throws IOException {
		ArrayList<TMDbSearchResult> results = TMDbApi.search("the matrix", false);
		assertEquals(2, results.size());
		TMDbMovie movie = TMDbApi.getMovie(results.get(0).getId());
		IMDbTitle title = new IMDbTitleParser(RuntimeEnvironment.getApplication()).parse(movie.getImdbId());

		assertEquals("tt0133093", title.getImdbID());
		assertEquals("The Matrix", title.getTitle());
		assertFalse(title.isTvSeries());
		assertEquals("1999", title.getYear());
		assertEquals("Action, Sci-Fi", title.getGenre());
		assertEquals("Lana Wachowski, Lilly Wachowski", title.getDirector());
		assertEquals(8.7, title.getRating(), 0.001);
		assertEquals(2100000, title.getVotes());
		assertEquals(136, title.getRuntime());
		assertEquals("Free your mind.", title.getTagline());
		assertTrue(title.getPlot().startsWith("A hacker learns"));
		// the scan keeps a poster only from 100 bytes on
		assertTrue(IOUtils.toByteArray(new URL(title.getPosterLink(1))).length >= 100);
	}

	@Test
	public void nothingFoundOrNoImdbId() {
		assertTrue(TMDbApi.search("xyzzy", false).isEmpty());
		assertNull(TMDbApi.getMovie(1));

		TMDbMovie lost = TMDbApi.getMovie(TMDbApi.search("lost reel", false).get(0).getId());
		assertNull(lost.getImdbId());
		try {
			new IMDbTitleParser(RuntimeEnvironment.getApplication()).parse(lost.getImdbId());
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void siteThatFailsGivesEmptyListAndNoMovie() throws IOException {
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("mvideoplayer.tmdb.url", "http://127.0.0.1:" + closed.getLocalPort() + "/tmdb/3");
		assertTrue(TMDbApi.search("the matrix", false).isEmpty());
		assertNull(TMDbApi.getMovie(603));
	}
}
