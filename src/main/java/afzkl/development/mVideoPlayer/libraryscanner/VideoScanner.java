/*
 * Collects absolute paths of files with video extensions under the configured folders on a
 * background thread and hands them to the listener as one array. Directories holding a .nomedia
 * file are skipped when respectNoMedia is set. setVideoFolders must be called before run() because
 * the worker iterates mVideoFolders. Start and finish events arrive through a Handler on that
 * Handler's thread.
 */
package afzkl.development.mVideoPlayer.libraryscanner;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class VideoScanner {

    /**
     * Matched as case-insensitive suffixes including the dot, so "clip.MP4" matches but a file
     * named just "mp4" does not.
     */
    public static final String[] VIDEO_EXTENSIONS = new String[] {
            ".mp4", ".m4v", ".3gp", ".3g2", ".avi", ".wmv",
            ".mkv", ".flv", ".divx", ".rmvb", ".mov", ".webm"
    };
    private static final int HANDLER_MESSAGE_START = 0;
    private static final int HANDLER_MESSAGE_FINISHED = 2;

    private OnScannerEventListener mListener;
    private ScannerThread mScannerThread = null;
    private ArrayList<File> mVideoFolders;
    /**
     * Read by the worker for each directory during the walk.
     */
    private boolean respectNoMedia = true;

    /**
     * Sets whether nomedia paths are respected, default is true
     * 
     * @param respect
     */
    public void setRespectNoMedia(boolean respect) {
        respectNoMedia = respect;
    }

    /**
     * Gets whether nomedia paths are respected, default is true
     * 
     * @return true if respecting no media files
     */
    public boolean getRespectNoMedia() {
        return respectNoMedia;
    }

    public void setOnScannerEventListener(OnScannerEventListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the whole folder list.
     */
    public void setVideoFolders(ArrayList<String> folders) {
        mVideoFolders = new ArrayList<File>();
        for (String path : folders) {
            mVideoFolders.add(new File(path));
        }
    }

    public boolean isRunning() {
        return mScannerThread != null && mScannerThread.isAlive();
    }

    /**
     * A call while a scan is alive is ignored and gets no separate result.
     */
    public void run() {
        if (mScannerThread != null && mScannerThread.isAlive())
            return;

        mScannerThread = new ScannerThread();
        mScannerThread.start();
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MESSAGE_START:
                    if (mListener != null) mListener.onScanStarted();
                    break;

                case HANDLER_MESSAGE_FINISHED:
                    if (mListener != null) mListener.onScanFinished((String[])msg.obj);
                    break;

                default:

                    break;
            }

        }

    };

    /**
     * A depth limit of -1 means no limit, and the null directory filter lets every directory reach
     * handleDirectory.
     */
    private class Scanner extends DirectoryWalker {

        public Scanner(IOFileFilter dirFilter, IOFileFilter fileFilter) {
            super(dirFilter, fileFilter, -1);
        }

        @SuppressWarnings("unchecked")
        public ArrayList<String> search(File startDirectory, ArrayList<String> results) {
            try {
                walk(startDirectory, results);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return results;
        }

        @SuppressWarnings({
                "unchecked", "rawtypes"
        })
        @Override
        protected boolean handleDirectory(File directory, int depth, Collection results) {
            // Returning false skips the directory and everything under it, including a configured
            // start folder that holds .nomedia.
            return !respectNoMedia || !(new File(directory, ".nomedia")).exists();
        }

        @SuppressWarnings({
                "unchecked"
        })
        @Override
        protected void handleFile(File file, int depth, Collection results) {
            // Keeps a file once when configured folders overlap, such as a folder and one of its
            // subfolders; contains is a linear search.
            if (!results.contains(file.getAbsolutePath()))
                results.add(file.getAbsolutePath());
        }
    }

    private class ScannerThread extends Thread {

        private ArrayList<String> mVideoPaths;

        public ScannerThread() {
            // A new list per thread, so each scan starts empty.
            mVideoPaths = new ArrayList<String>();
        }

        @Override
        public void run() {
            Scanner scanner = new Scanner(null, new SuffixFileFilter(
                    VIDEO_EXTENSIONS, IOCase.INSENSITIVE));
            mHandler.sendEmptyMessage(HANDLER_MESSAGE_START);

            for (File f : mVideoFolders) {
                scanner.search(f, mVideoPaths);
            }
            
            // Order follows the configured folder order, then the walk order within each folder.
            String[] videos = mVideoPaths.toArray(new String[mVideoPaths.size()]);

            Message msg = mHandler.obtainMessage();
            msg.obj = videos;
            msg.what = HANDLER_MESSAGE_FINISHED;
            mHandler.sendMessage(msg);
        }
    }

    public static interface OnScannerEventListener {
        public void onScanStarted();

        public void onScanFinished(String[] videos);
    }

}
