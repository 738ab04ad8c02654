/*
 * Holds a list of video paths and the current index into it.
 */
package afzkl.development.mVideoPlayer.dataObjects;

import java.util.ArrayList;

public class PlaybackList
{
    public ArrayList<String> mPaths;
    public int mPosition;
}
