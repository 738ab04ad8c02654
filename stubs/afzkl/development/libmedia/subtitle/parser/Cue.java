package afzkl.development.libmedia.subtitle.parser;

/**
 * Part of the stand-in for the maker's media library (afzkl.development.libmedia): one timed
 * subtitle line, shown from start (inclusive) to end (exclusive), both in ms of the video.
 */
public class Cue {

	public int start;
	public int end;
	public String text;

	public Cue(int start, int end, String text) {
		this.start = start;
		this.end = end;
		this.text = text;
	}
}
