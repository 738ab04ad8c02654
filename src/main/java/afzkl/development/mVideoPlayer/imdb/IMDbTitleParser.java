package afzkl.development.mVideoPlayer.imdb;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads and reads an IMDb title page, <base>/title/tt.../. The facts come from the page's
 * schema.org JSON-LD block; the tagline comes from the storyline section. The base address is the
 * system property mvideoplayer.imdb.url.
 */
public class IMDbTitleParser {
	private static final Pattern JSON_LD = Pattern.compile(
			"<script type=\"application/ld\\+json\">(.*?)</script>", Pattern.DOTALL);
	private static final Pattern TAGLINE = Pattern.compile(
			"data-testid=\"storyline-taglines\".*?<span class=\"ipc-metadata-list-item__list-content-item\">(.*?)</span>",
			Pattern.DOTALL);
	private static final Pattern DURATION = Pattern.compile("PT(?:(\\d+)H)?(?:(\\d+)M)?");
	private static final Pattern TITLE_ID = Pattern.compile("/title/(tt\\d+)");

	private Context mContext;
	private String mPage;

	public IMDbTitleParser(Context ctx) {
		mContext = ctx;
	}

	/**
	 * @return the title; its getTitle() is "" when the page holds no title record
	 * @throws IOException
	 *             when the page can't be had (an unknown id gives 404)
	 */
	public IMDbTitle parse(String imdbId) throws IOException {
		mPage = read(open("/title/" + imdbId + "/"));
		return parsePage(mPage, imdbId);
	}

	/** Drops the downloaded page. */
	public void clearPage() {
		mPage = null;
	}

	static HttpURLConnection open(String pathAndQuery) throws IOException {
		String base = System.getProperty("mvideoplayer.imdb.url", "https://www.imdb.com");
		return (HttpURLConnection) new URL(base + pathAndQuery).openConnection();
	}

	static String read(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		try {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			in.close();
		}
	}

	static String unescape(String html) {
		return StringEscapeUtils.unescapeHtml(html.replace("&apos;", "'")).trim();
	}

	static IMDbTitle parsePage(String page, String imdbId) throws IOException {
		IMDbTitle title = new IMDbTitle();
		title.mImdbId = imdbId;

		Matcher json = JSON_LD.matcher(page);
		if (!json.find())
			return title;

		try {
			JSONObject ld = new JSONObject(json.group(1));
			Matcher id = TITLE_ID.matcher(ld.optString("url"));
			if (id.find())
				title.mImdbId = id.group(1);
			title.mTitle = unescape(ld.optString("name"));
			title.mTvSeries = ld.optString("@type").equals("TVSeries");
			String date = ld.optString("datePublished");
			title.mYear = date.length() >= 4 ? date.substring(0, 4) : "";
			title.mGenre = join(ld.opt("genre"));
			title.mDirector = join(ld.opt("director"));
			title.mCreator = join(ld.opt("creator"));
			title.mPlot = unescape(ld.optString("description"));
			if (ld.has("image"))
				title.mPosterLink = ld.getString("image");

			JSONObject rating = ld.optJSONObject("aggregateRating");
			if (rating != null) {
				title.mRating = rating.optDouble("ratingValue", 0);
				title.mVotes = rating.optInt("ratingCount");
			}

			Matcher duration = DURATION.matcher(ld.optString("duration"));
			if (duration.matches()) {
				if (duration.group(1) != null)
					title.mRuntime = 60 * Integer.parseInt(duration.group(1));
				if (duration.group(2) != null)
					title.mRuntime += Integer.parseInt(duration.group(2));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}

		Matcher tagline = TAGLINE.matcher(page);
		if (tagline.find())
			title.mTagline = unescape(tagline.group(1));

		return title;
	}

	/**
	 * Joins a JSON-LD value (text, a thing, or a list of either) into "a, b". Things count only
	 * when they are persons, so the companies IMDb lists among creators are left out.
	 */
	private static String join(Object value) throws JSONException {
		if (value == null)
			return "";
		if (!(value instanceof JSONArray))
			value = new JSONArray().put(value);

		JSONArray list = (JSONArray) value;
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < list.length(); i++) {
			Object item = list.get(i);
			String name;
			if (item instanceof JSONObject) {
				if (!((JSONObject) item).optString("@type").equals("Person"))
					continue;
				name = ((JSONObject) item).optString("name");
			} else
				name = item.toString();

			if (joined.length() > 0)
				joined.append(", ");
			joined.append(unescape(name));
		}
		return joined.toString();
	}
}
