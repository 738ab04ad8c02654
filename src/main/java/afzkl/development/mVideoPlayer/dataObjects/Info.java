/*
 * Base detail fields shared by the movie, episode, show and video classes.
 */
package afzkl.development.mVideoPlayer.dataObjects;

import android.graphics.Bitmap;

public class Info
{
	public String title;
	public String runtime;
    public String path;
	
	public Bitmap image;
	
	public long resumePosition;
	public boolean markedWatched;
}
