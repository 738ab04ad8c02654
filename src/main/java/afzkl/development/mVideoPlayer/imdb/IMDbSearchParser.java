package afzkl.development.mVideoPlayer.imdb;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an IMDb title search, <base>/find?q=...&s=tt. IMDb answers with a list of results, or,
 * when one title matches exactly, redirects straight to that title's page.
 */
public class IMDbSearchParser {
	private static final Pattern RESULT = Pattern.compile(
			"<td class=\"result_text\">\\s*<a href=\"/title/(tt\\d+)/[^\"]*\"\\s*>(.*?)</a>(.*?)</td>", Pattern.DOTALL);
	private static final Pattern YEAR = Pattern.compile("\\((\\d{4})\\)");
	private static final Pattern TITLE_PATH = Pattern.compile("/title/(tt\\d+)");

	private Context mContext;
	private ArrayList<IMDbSearchLink> mSearchResultList;
	private IMDbTitle mSearchResultTitle;

	public IMDbSearchParser(Context ctx) {
		mContext = ctx;
	}

	/**
	 * @return 1 when a result list was found, 2 when the search went straight to one title, 0
	 *         when nothing was found
	 */
	public int search(String query) throws IOException {
		mSearchResultList = null;
		mSearchResultTitle = null;

		HttpURLConnection connection = IMDbTitleParser.open("/find?q=" + URLEncoder.encode(query, "UTF-8") + "&s=tt");
		String page = IMDbTitleParser.read(connection);

		Matcher direct = TITLE_PATH.matcher(connection.getURL().getPath());
		if (direct.find()) {
			mSearchResultTitle = IMDbTitleParser.parsePage(page, direct.group(1));
			return 2;
		}

		mSearchResultList = new ArrayList<IMDbSearchLink>();
		Matcher result = RESULT.matcher(page);
		while (result.find()) {
			String rest = result.group(3);
			Matcher year = YEAR.matcher(rest);
			mSearchResultList.add(new IMDbSearchLink(result.group(1), IMDbTitleParser.unescape(result.group(2)),
					year.find() ? year.group(1) : "", rest.contains("(TV Series)") || rest.contains("(TV Mini-Series)")));
		}
		return mSearchResultList.isEmpty() ? 0 : 1;
	}

	/** The results of the last search in IMDb's order; null unless it returned a list. */
	public ArrayList<IMDbSearchLink> getSearchResultList() {
		return mSearchResultList;
	}

	/** The title of the last search when it went straight to one title (result 2). */
	public IMDbTitle getSearchResultTitle() {
		return mSearchResultTitle;
	}
}
