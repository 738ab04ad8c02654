package afzkl.development.mVideoPlayer.imdb;

import android.content.Context;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds one episode on the season page of a show, <base>/title/tt.../episodes?season=N, which
 * lists every episode of the season with its number, id, title, air date, rating and plot.
 */
public class IMDbEpisodeParser {
	private static final Pattern NUMBER = Pattern.compile("<meta itemprop=\"episodeNumber\" content=\"(\\d+)\"");
	private static final Pattern NAME = Pattern.compile(
			"<a href=\"/title/(tt\\d+)/[^\"]*\"[^>]*itemprop=\"name\">(.*?)</a>", Pattern.DOTALL);
	private static final Pattern AIRDATE = Pattern.compile("<div class=\"airdate\">(.*?)</div>", Pattern.DOTALL);
	private static final Pattern RATING = Pattern.compile("<span class=\"ipl-rating-star__rating\">([\\d.]+)</span>");
	private static final Pattern PLOT = Pattern.compile(
			"<div class=\"item_description\" itemprop=\"description\">(.*?)</div>", Pattern.DOTALL);

	private Context mContext;

	public IMDbEpisodeParser(Context ctx) {
		mContext = ctx;
	}

	/**
	 * @return the episode, or null when the season page does not list it. Season or episode 0
	 *         (unknown) give null without a lookup.
	 */
	public IMDbEpisode parse(String showImdbId, int season, int episode) throws IOException {
		if (season < 1 || episode < 1)
			return null;

		String page = IMDbTitleParser.read(IMDbTitleParser.open("/title/" + showImdbId + "/episodes?season=" + season));

		for (String item : page.split("<div class=\"list_item")) {
			Matcher number = NUMBER.matcher(item);
			if (!number.find() || Integer.parseInt(number.group(1)) != episode)
				continue;

			IMDbEpisode result = new IMDbEpisode();
			result.mShowImdbId = showImdbId;
			result.mSeason = season;
			result.mEpisode = episode;

			Matcher name = NAME.matcher(item);
			if (name.find()) {
				result.mEpisodeImdbId = name.group(1);
				result.mEpisodeTitle = IMDbTitleParser.unescape(name.group(2));
			}
			Matcher rating = RATING.matcher(item);
			if (rating.find())
				result.mRating = Double.parseDouble(rating.group(1));
			Matcher plot = PLOT.matcher(item);
			if (plot.find())
				result.mPlot = IMDbTitleParser.unescape(plot.group(1));
			Matcher airdate = AIRDATE.matcher(item);
			if (airdate.find())
				result.mOriginalAirDate = parseDate(IMDbTitleParser.unescape(airdate.group(1)).replace(".", ""));

			return result;
		}
		return null;
	}

	/** "19 Sep 2005" to epoch ms at UTC midnight; 0 for anything else, such as a bare year. */
	private static long parseDate(String date) {
		SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return format.parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}
}
