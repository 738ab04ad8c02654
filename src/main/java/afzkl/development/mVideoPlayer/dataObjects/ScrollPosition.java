/*
 * Holds a list scroll position as an item index and top offset.
 */
package afzkl.development.mVideoPlayer.dataObjects;

public class ScrollPosition
{
	public int index = 0;
	public int top = 0;
	
	public ScrollPosition(int i, int t)
	{
		index = i;
		top = t;
	}
}
