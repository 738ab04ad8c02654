package afzkl.development.mVideoPlayer.tmdb;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TMDb v3 API: movie search and movie details, as JSON. The base address is the system
 * property mvideoplayer.tmdb.url and the API key mvideoplayer.tmdb.apikey. Failures are printed
 * and give an empty list or null, because the scan calls these outside any try block.
 */
public class TMDbApi {

	/**
	 * GET /search/movie
	 * 
	 * @return the results in TMDb's order; empty when nothing was found or the site failed
	 */
	public static ArrayList<TMDbSearchResult> search(String query, boolean includeAdult) {
		ArrayList<TMDbSearchResult> results = new ArrayList<TMDbSearchResult>();
		try {
			JSONArray list = get("/search/movie?query=" + URLEncoder.encode(query, "UTF-8") + "&include_adult="
					+ includeAdult).getJSONArray("results");
			for (int i = 0; i < list.length(); i++)
				results.add(new TMDbSearchResult(list.getJSONObject(i).getInt("id")));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return results;
	}

	/**
	 * GET /movie/{id}
	 * 
	 * @return the movie, or null when it is unknown or the site failed
	 */
	public static TMDbMovie getMovie(int id) {
		try {
			JSONObject movie = get("/movie/" + id);
			return new TMDbMovie(movie.isNull("imdb_id") ? null : movie.getString("imdb_id"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static JSONObject get(String pathAndQuery) throws IOException, JSONException {
		String base = System.getProperty("mvideoplayer.tmdb.url", "https://api.themoviedb.org/3");
		String key = System.getProperty("mvideoplayer.tmdb.apikey", "");
		URL url = new URL(base + pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?") + "api_key="
				+ URLEncoder.encode(key, "UTF-8"));
		InputStream in = url.openConnection().getInputStream();
		try {
			return new JSONObject(IOUtils.toString(in, "UTF-8"));
		} finally {
			in.close();
		}
	}
}
