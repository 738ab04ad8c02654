package afzkl.development.mVideoPlayer.imdb;

/** Builds titles as IMDbTitleParser would read them, for tests of the classes that store them. */
public final class TestTitles {

    private TestTitles() {
    }

    public static IMDbTitle title(String id, String title, String year, double rating) {
        IMDbTitle t = new IMDbTitle();
        t.mImdbId = id;
        t.mTitle = title;
        t.mYear = year;
        t.mRating = rating;
        return t;
    }

    public static IMDbEpisode episode(String showId, String id, int season, int episode, String title) {
        IMDbEpisode e = new IMDbEpisode();
        e.mShowImdbId = showId;
        e.mEpisodeImdbId = id;
        e.mSeason = season;
        e.mEpisode = episode;
        e.mEpisodeTitle = title;
        return e;
    }
}
