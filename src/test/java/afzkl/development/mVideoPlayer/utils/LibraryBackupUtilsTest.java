/*
 * Round-trips the video library through LibraryBackupUtils. A backup writes a zip, and a restore
 * brings back the videos, resume positions, playlists and poster files over a cleared database. A
 * zip holding no library leaves the existing videos in place, and both it and a missing file set
 * errorOccured. Singletons are reset before each test.
 */
package afzkl.development.mVideoPlayer.utils;

import static afzkl.development.mVideoPlayer.database.VideoTableTest.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import afzkl.development.mVideoPlayer.TestSupport;
import afzkl.development.mVideoPlayer.database.DatabaseHelper;
import afzkl.development.mVideoPlayer.database.PlaylistTable;
import afzkl.development.mVideoPlayer.database.VideoTable;

import android.content.Context;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LibraryBackupUtilsTest {

    private Context context;
    private VideoTable videos;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        videos = VideoTable.getInstance(context);
    }

    @Test
    public void backupThenRestoreGivesTheLibraryBack() throws Exception {
        videos.insert(video("/v/a.mkv", 2, 1000, 1));
        videos.insert(video("/v/b.mkv", 2, 1000, 1));
        // Sets a resume position of 500 for a.mkv, which the resume helper checks after the
        // restore.
        videos.updateWatchedResumePosition(1, 500, "/v/a.mkv");
        PlaylistTable.getInstance(context).insert("/v/b.mkv", "Fav");
        File poster = new File(DataFolderUtils.getExternalFilesDirectory(context, "poster"), "tt1.jpg");
        FileUtils.writeStringToFile(poster, "poster", "UTF-8");

        LibraryBackupUtils backup = new LibraryBackupUtils(context);
        String zip = backup.backup();
        assertFalse(backup.errorOccured());
        assertTrue(zip.endsWith(".zip"));

        // A later video, then "Clear database" and the posters lost with the app's files.
        videos.insert(video("/v/c.mkv", 2, 1000, 1));
        DatabaseHelper.getInstance(context).deleteDatabase();
        poster.delete();
        // Zero paths shows that deleteDatabase emptied the table. The two paths after the restore
        // therefore come from the zip alone, and c.mkv, inserted after the backup, does not
        // return.
        assertEquals(0, videos.queryVideoPaths(null).length);

        LibraryBackupUtils restore = new LibraryBackupUtils(context);
        restore.restore(new File(zip));
        assertFalse(restore.errorOccured());
        assertEquals(2, videos.queryVideoPaths(null).length);
        assertEquals(500, resume("/v/a.mkv"));
        // The one playlist, "Fav", still holds b.mkv, so playlist rows come back together with
        // their video links.
        assertEquals(1, PlaylistTable.getInstance(context).queryAllPlaylists(false).get(0).getVideoCount());
        assertEquals("poster", FileUtils.readFileToString(poster, "UTF-8"));
    }

    @Test
    public void aZipWithoutALibraryIsAnErrorAndChangesNothing() throws Exception {
        videos.insert(video("/v/a.mkv", 2, 1000, 1));
        File zip = new File(context.getCacheDir(), "other.zip");
        // A valid zip with a single empty notes.txt entry and no library inside.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("notes.txt"));
        out.close();

        LibraryBackupUtils restore = new LibraryBackupUtils(context);
        restore.restore(zip);
        assertTrue(restore.errorOccured());
        assertNotNull(restore.getError().toString());
        // The one video inserted above is still there, so the failed restore did not clear the
        // table.
        assertEquals(1, videos.queryVideoPaths(null).length);

        // A new instance, so the error checked next comes from the missing file and not from the
        // previous restore.
        restore = new LibraryBackupUtils(context);
        restore.restore(new File(context.getCacheDir(), "missing.zip"));
        assertTrue(restore.errorOccured());
    }

    /**
     * Reads resume_position from the first row for the path. The path must have been inserted,
     * since the result of moveToFirst is not checked.
     */
    private int resume(String path) {
        android.database.Cursor c = videos.queryVideo(path);
        c.moveToFirst();
        int resume = c.getInt(c.getColumnIndex("resume_position"));
        c.close();
        return resume;
    }
}
