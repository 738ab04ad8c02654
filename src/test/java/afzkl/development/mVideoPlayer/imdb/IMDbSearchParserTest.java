package afzkl.development.mVideoPlayer.imdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SiteServer;

/** The IMDb clients against the stand-in sites. */
@RunWith(RobolectricTestRunner.class)
public class IMDbSearchParserTest {
	private SiteServer mServer;
	private Context mContext;

	@Before
	public void setUp() throws IOException {
		mServer = SiteServer.start();
		mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void showAndEpisodeAreFoundThroughTheResultList() throws IOException {
		IMDbSearchParser search = new IMDbSearchParser(mContext);
		assertEquals(1, search.search("some"));
		List<IMDbSearchLink> links = search.getSearchResultList();
		assertEquals(2, links.size());
		assertFalse(links.get(0).isTVShow());
		IMDbSearchLink show = links.get(1);
		assertTrue(show.isTVShow());
		assertEquals("Some Show", show.getTitle());
		assertEquals("2005", show.getYear());

		IMDbTitle title = new IMDbTitleParser(mContext).parse(show.getIMDbId());
		assertTrue(title.isTvSeries());
		assertEquals("tt9900001", title.getImdbID());
		assertEquals("Some Show", title.getTitle());
		// companies among the creators are left out
		assertEquals("Ann Writer, Cy Writer", title.getCreator());
		assertEquals("", title.getDirector());
		assertEquals(44, title.getRuntime());
		assertTrue(title.getPosterLink(1).startsWith(mServer.getBaseUrl()));

		IMDbEpisodeParser episodes = new IMDbEpisodeParser(mContext);
		IMDbEpisode episode = episodes.parse(title.getImdbID(), 2, 2);
		assertEquals("tt9900001", episode.getShowImdbId());
		assertEquals("tt9900202", episode.getEpisodeImdbId());
		assertEquals(2, episode.getSeason());
		assertEquals(2, episode.getEpisode());
		assertEquals("Rock & Roll", episode.getEpisodeTitle());
		assertEquals(8.6, episode.getRating(), 0.001);
		assertEquals(1159142400000L, episode.getOriginalAirDate()); // 25 Sep 2006 UTC
		assertEquals("A loud night.", episode.getPlot());

		assertNull(episodes.parse(title.getImdbID(), 2, 9));
		assertNull(episodes.parse(title.getImdbID(), 0, 0));
	}

	@Test
	public void exactTitleGoesStraightToTheTitle() throws IOException {
		IMDbSearchParser search = new IMDbSearchParser(mContext);
		assertEquals(2, search.search("Some Show"));
		assertNull(search.getSearchResultList());
		assertEquals("tt9900001", search.getSearchResultTitle().getImdbID());
		assertEquals("Some Show", search.getSearchResultTitle().getTitle());
	}

	@Test
	public void nothingFound() throws IOException {
		assertEquals(0, new IMDbSearchParser(mContext).search("xyzzy"));
		try {
			new IMDbTitleParser(mContext).parse("tt0000001");
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void siteThatFailsGivesIOException() throws IOException {
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		closed.close();
		System.setProperty("mvideoplayer.imdb.url", "http://127.0.0.1:" + closed.getLocalPort() + "/imdb");
		try {
			new IMDbSearchParser(mContext).search("some");
			fail();
		} catch (IOException expected) {
		}
		try {
			new IMDbTitleParser(mContext).parse("tt9900001");
			fail();
		} catch (IOException expected) {
		}
		try {
			new IMDbEpisodeParser(mContext).parse("tt9900001", 1, 1);
			fail();
		} catch (IOException expected) {
		}
	}
}
