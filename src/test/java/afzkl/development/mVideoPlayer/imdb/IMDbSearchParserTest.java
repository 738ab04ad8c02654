/*
 * Runs the IMDb search, title and episode parsers against a local SiteServer started and stopped
 * around each test. An unknown query gives a zero count, and an unknown title id throws
 * IOException. An unreachable site makes all three parsers throw IOException.
 */
package afzkl.development.mVideoPlayer.imdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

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
		// Binding port 0 picks a free loopback port. Closing it at once leaves a port that refuses
		// connections.
		ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		closed.close();
		// The parsers take their base address from this system property, so all three calls below
		// hit the closed port.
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
