/*
 * Opens a video's info screen through InfoScreens, starts FindSubtitleActivity from it, and checks
 * searching, downloading and unpacking subtitles beside the video. setUp resets the singletons,
 * sets the pro flag, starts a SiteServer and creates the Matrix video; tearDown stops the server.
 * Results arrive without the test driving them, so each check waits for a list count, a dialog or
 * a file instead of reading at once. Two tests point the search elsewhere through the
 * opensubtitles URL system property.
 */
package afzkl.development.mVideoPlayer.activities;

import static afzkl.development.mVideoPlayer.activities.InfoScreens.open;
import static afzkl.development.mVideoPlayer.activities.InfoScreens.start;
import static afzkl.development.mVideoPlayer.activities.InfoScreens.video;
import static afzkl.development.mVideoPlayer.activities.InfoScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import afzkl.development.libmedia.subtitle.SubtitleDetector;
import afzkl.development.libmedia.subtitle.SubtitleTrack;
import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.dialog.GetProDialog;
import afzkl.development.mVideoPlayer.pro.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SiteServer;

/** Finding a subtitle from a video's info screen, against the stand-in subtitle sites. */
@RunWith(RobolectricTestRunner.class)
public class FindSubtitleActivityTest {
    private SiteServer mServer;
    private String mVideo;
    private File mSubtitle;

    @Before
    public void setUp() throws IOException {
        TestSupport.resetSingletons();
        // The flag is a static field, so it is set again before every test; the free-version test
        // turns it off afterwards.
        TestSupport.setProVersion(true);
        mServer = SiteServer.start();
        mVideo = video("The.Matrix.1999.720p.BluRay.mp4");
        // The file expected after a download: the video's path with .mp4 swapped for .srt.
        mSubtitle = new File(mVideo.replace(".mp4", ".srt"));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** The results for the file's name, in English (the device's language). */
    private static ListView results(FindSubtitleActivity screen, int count) throws Exception {
        final ListView list = (ListView) screen.findViewById(R.id.listview);
        // Waits for the list to hold count rows rather than reading it right after start.
        waitFor(() -> list.getCount() == count);
        return list;
    }

    /** The question asked after the download. */
    private static AlertDialog question() throws Exception {
        // ProgressDialog is an AlertDialog too, so the progress dialog shown during the download
        // is skipped in favour of the real question.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String subtitle() throws IOException {
        return FileUtils.readFileToString(mSubtitle, "UTF-8");
    }

    @Test
    public void subtitleIsExtractedBesideTheVideoWhereThePlayerFindsIt() throws Exception {
        FindSubtitleActivity screen = start(open(mVideo), 5, FindSubtitleActivity.class);
        ListView list = results(screen, 2);
        // The first result carries the video's file name without its extension.
        assertEquals("The.Matrix.1999.720p.BluRay", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(android.R.id.title)).getText().toString());
        // A null view is enough: the click listener gets position 0 and starts the download.
        list.performItemClick(null, 0, 0);
        waitFor(mSubtitle::exists);
        assertTrue(subtitle().contains("Wake up, Neo."));

        final List<SubtitleTrack> found = new ArrayList<SubtitleTrack>();
        // Running the SubtitleDetector on the video must find exactly one track, the .srt just
        // written.
        new SubtitleDetector(new SubtitleDetector.SubtitleDetectorListener() {
            public void onTracksDetected(ArrayList<SubtitleTrack> tracks) {
                found.addAll(tracks);
            }

            public void onNoTracksDetected() {
            }
        }).detectTracks(mVideo);
        waitFor(() -> found.size() == 1);
    }

    @Test
    public void theFreeVersionOffersTheProVersionAndAsksNoSite() throws Exception {
        // Turned off after setUp turned it on, so this screen opens as the free version and must
        // show GetProDialog.
        TestSupport.setProVersion(false);
        // Port 0 takes any free loopback port with a backlog of one, and the property sends
        // opensubtitles searches there.
        try (ServerSocket site = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("mvideoplayer.opensubtitles.url", "http://127.0.0.1:" + site.getLocalPort());
            start(open(mVideo), 5, FindSubtitleActivity.class);
            assertTrue(ShadowDialog.getLatestDialog() instanceof GetProDialog);
            site.setSoTimeout(500);
            // accept waits at most 500 ms; its timeout is the passing path, while any connection
            // reaches fail.
            site.accept();
            fail("a search reached the site");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void aSubtitleInARarArchiveIsExtractedToo() throws Exception {
        String video = video("Some.Show.S01E03.HDTV.mp4");
        File subtitle = new File(video.replace(".mp4", ".srt"));
        // This video's name gives a single result, whose subtitle comes out of a rar archive.
        results(start(open(video), 5, FindSubtitleActivity.class), 1).performItemClick(null, 0, 0);
        waitFor(subtitle::exists);
        assertTrue(FileUtils.readFileToString(subtitle, "UTF-8").contains("The garden gate was open."));
    }

    @Test
    public void oneOfSeveralFilesIsChosen() throws Exception {
        FindSubtitleActivity screen = start(open(mVideo), 5, FindSubtitleActivity.class);
        // The second result holds more than one subtitle, so a choice is asked.
        results(screen, 2).performItemClick(null, 1, 1);
        // The archive's two subtitles, not its .nfo
        AlertDialog choice = question();
        assertEquals(2, choice.getListView().getCount());
        // Picking the second file writes the subtitle with the spoon line.
        Shadows.shadowOf(choice).clickOnItem(1);
        assertTrue(subtitle().contains("There is no spoon."));
    }

    @Test
    public void anExistingSubtitleIsReplacedOnlyWhenTheUserSaysSo() throws Exception {
        // An existing .srt makes the download ask before replacing it.
        FileUtils.writeStringToFile(mSubtitle, "old", "UTF-8");
        FindSubtitleActivity screen = start(open(mVideo), 5, FindSubtitleActivity.class);
        ListView list = results(screen, 2);
        list.performItemClick(null, 0, 0);
        AlertDialog replace = question();
        // The negative answer keeps the old text.
        replace.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !replace.isShowing());
        assertEquals("old", subtitle());

        // Reset so question waits for the new dialog instead of returning the dismissed one.
        ShadowAlertDialog.reset();
        list.performItemClick(null, 0, 0);
        question().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> subtitle().contains("Wake up, Neo."));
    }

    @Test
    public void otherSiteAndLanguageSearchAgain() throws Exception {
        FindSubtitleActivity screen = start(open(mVideo), 5, FindSubtitleActivity.class);
        results(screen, 2);
        // The activity's search action: the fragment adds it.
        assertEquals("Search", Shadows.shadowOf(screen).getOptionsMenu().findItem(997).getTitle());
        Spinner language = (Spinner) screen.findViewById(R.id.spinner_language);
        // The listener is called directly with position 31, which runs the search again and gives
        // one result.
        language.getOnItemSelectedListener().onItemSelected(language, null, 31, 31); // Swedish
        results(screen, 1);
        Spinner site = (Spinner) screen.findViewById(R.id.spinner_site);
        // Switching to the second site sets the language spinner back to English.
        site.getOnItemSelectedListener().onItemSelected(site, null, 1, 1); // sub-titles.net, English
        assertEquals("English", language.getSelectedItem());
        results(screen, 1).performItemClick(null, 0, 0);
        // That site's result holds two subtitles, so a choice is asked.
        assertEquals(2, question().getListView().getCount());
    }

    @Test
    public void siteThatFailsFindsNothing() throws Exception {
        // With the opensubtitles URL set to closedSite the search fails: an error toast appears,
        // the empty view shows and the list holds no results.
        System.setProperty("mvideoplayer.opensubtitles.url", InfoScreens.closedSite());
        FindSubtitleActivity screen = start(open(mVideo), 5, FindSubtitleActivity.class);
        waitFor(() -> screen.getString(R.string.find_subtitle_download_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyview).getVisibility());
        assertEquals(0, ((ListView) screen.findViewById(R.id.listview)).getCount());
    }
}
