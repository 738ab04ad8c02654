/*
 * Video file details kept as strings, plus whether the video was identified.
 */
package afzkl.development.mVideoPlayer.dataObjects;

public class VideoInfo extends Info
{
	public String lastModified;
	public String fileSize;
	public String fileType;
	public boolean isIdentified;
}
