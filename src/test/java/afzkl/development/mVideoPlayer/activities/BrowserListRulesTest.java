/*
 * Marks some videos watched or part-played, starts the browser, then walks movies, TV shows, the
 * video folders and the file browser. At each step it applies sort and filter codes through the
 * activity's own callbacks and compares the phone list's rows. Every step ends in settle, so the
 * list is read only after its reload. Filters carry over into drilled-in lists, which is why the
 * show's episodes first appear without Pilot.
 */
package afzkl.development.mVideoPlayer.activities;

import static afzkl.development.mVideoPlayer.activities.BrowserLibrary.idle;
import static afzkl.development.mVideoPlayer.activities.BrowserLibrary.path;
import static afzkl.development.mVideoPlayer.activities.BrowserLibrary.rows;
import static org.junit.Assert.assertEquals;

import afzkl.development.mVideoPlayer.database.VideoTable;
import afzkl.development.mVideoPlayer.pro.R;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.RandomAccessFile;
import java.util.List;

/** Each sort and filter the sliding menu offers reaches the list shown, in the phone form. */
@RunWith(RobolectricTestRunner.class)
public class BrowserListRulesTest {

	private MediaBrowserActivity activity;

	/**
	 * Clicks the child view at position, so that row must already be laid out.
	 */
	private void tap(int position) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(R.id.fragment_content_mobile).findViewById(R.id.listview);
		list.performItemClick(list.getChildAt(position), position, 0);
		settle();
	}

	private void settle() throws InterruptedException {
		// The real sleep gives work off the main thread time to post its results; idle then runs
		// what the main looper has due within 600 ms.
		Thread.sleep(100);
		idle(600);
	}

	private void section(int tab) throws InterruptedException {
		activity.onActionMediaSelected(tab);
		settle();
	}

	private void sort(int sort, String... rows) throws InterruptedException {
		activity.onSortApplied(sort);
		expect(rows);
	}

	private void filter(int filter, String... rows) throws InterruptedException {
		activity.onFilterApplied(filter);
		expect(rows);
	}

	private void expect(String... expected) throws InterruptedException {
		settle();
		ListView list = (ListView) activity.findViewById(R.id.fragment_content_mobile).findViewById(R.id.listview);
		assertEquals(List.of(expected), rows(list));
	}

	@Test
	public void eachSortAndFilterReachesItsList() throws Exception {
		BrowserLibrary.fill();
		VideoTable videos = VideoTable.getInstance(BrowserLibrary.context());
		// Judging by the rows expected below, filter 1 drops the videos given 1 as the first
		// argument, and filter 2 keeps only those given a resume position of 1000.
		videos.updateWatchedResumePosition(1, -1, path("Movies/The.Matrix.1999.mp4"));
		videos.updateWatchedResumePosition(1, -1, path("TV/Another.Show.S01E01.mp4"));
		videos.updateWatchedResumePosition(1, -1, path("TV/Some.Show.S01E01.mp4"));
		videos.updateWatchedResumePosition(-1, 1000, path("TV/Some.Show.S02E01.mp4"));
		videos.updateWatchedResumePosition(-1, 1000, path("Holiday/beach.mp4"));
		videos.updateWatchedResumePosition(1, -1, path("Clips/cat.mp4"));
		activity = BrowserLibrary.start();

		// Movies: title, size (The Matrix is smaller), duration (Some Movie is shorter).
		sort(1, "The Matrix", "Some Movie");
		sort(4, "The Matrix", "Some Movie");
		sort(5, "Some Movie", "The Matrix");
		sort(6, "Some Movie", "The Matrix");
		sort(7, "The Matrix", "Some Movie");
		// Sort 0 puts Some Movie before The Matrix, the alphabetical order of the titles.
		sort(0, "Some Movie", "The Matrix");
		filter(1, "Some Movie");
		// No movie has a resume position, so filter 2 leaves the list empty.
		filter(2);
		filter(0, "Some Movie", "The Matrix");

		section(MediaBrowserActivity.TAB_TV_SHOWS);
		sort(1, "Some Show", "Another Show");
		// Another Show's only episode is watched, so filter 1 drops the show.
		filter(1, "Some Show");
		tap(0);
		// Filter 1 is still on, so the watched Pilot stays hidden inside Some Show.
		expect("Some Show", "Season 1", "2. Second Thoughts", "Season 2", "1. Return");
		sort(9, "Some Show", "Season 2", "1. Return", "Season 1", "2. Second Thoughts");
		filter(2, "Some Show", "Season 2", "1. Return");
		// Filter 0 brings Pilot back at the end of season 1, while sort 9 keeps season 2 first.
		filter(0, "Some Show", "Season 2", "1. Return", "Season 1", "2. Second Thoughts", "1. Pilot");

		section(MediaBrowserActivity.TAB_VIDEOS);
		sort(11, "Holiday", "Clips");
		// Clips holds only the watched cat.mp4, so filter 1 drops it; the tap then opens Holiday.
		filter(1, "Holiday");
		tap(0);
		// Videos of a folder: title, size (boat trip is smaller), duration (beach is shorter).
		sort(3, "boat trip.mp4", "beach.mp4");
		sort(2, "beach.mp4", "boat trip.mp4");
		sort(4, "boat trip.mp4", "beach.mp4");
		sort(5, "beach.mp4", "boat trip.mp4");
		sort(6, "beach.mp4", "boat trip.mp4");
		sort(7, "boat trip.mp4", "beach.mp4");
		// Only beach.mp4 has a resume position.
		filter(2, "beach.mp4");

		// The file browser reads the disk, where a 3 GB video (sparse) sits beside the small ones.
		try (RandomAccessFile big = new RandomAccessFile(path("Holiday/big.mp4"), "rw")) {
			// 3,000,000,000 bytes is beyond the int range, so the size sorts below check that it
			// still ranks largest, last under 4 and first under 5; setLength leaves the file
			// sparse.
			big.setLength(3_000_000_000L);
		}
		section(MediaBrowserActivity.TAB_BROWSE);
		// The taps open folders by position; the rows expected show they end in Holiday beneath
		// videos.
		tap(1);
		tap(2);
		// The Up to videos row stays first whatever the sort.
		sort(1, "Up to videos", "boat trip.mp4", "big.mp4", "beach.mp4");
		sort(4, "Up to videos", "boat trip.mp4", "beach.mp4", "big.mp4");
		sort(5, "Up to videos", "big.mp4", "beach.mp4", "boat trip.mp4");
		sort(0, "Up to videos", "beach.mp4", "big.mp4", "boat trip.mp4");
	}
}
