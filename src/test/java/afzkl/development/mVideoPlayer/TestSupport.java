package afzkl.development.mVideoPlayer;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static fields between tests while each test gets a fresh data folder, so the
 * app's singletons are dropped before every test.
 */
public final class TestSupport {

    private static final String[] SINGLETONS = {
            "afzkl.development.mVideoPlayer.database.DatabaseHelper",
            "afzkl.development.mVideoPlayer.database.VideoTable",
            "afzkl.development.mVideoPlayer.database.MovieInfoTable",
            "afzkl.development.mVideoPlayer.database.TvInfoTable",
            "afzkl.development.mVideoPlayer.database.PlaylistTable",
            "afzkl.development.mVideoPlayer.imagecache.ImageCache",
    };

    private TestSupport() {
    }

    /** Sets App's pro flag, which the app itself takes from its package name alone. */
    public static void setProVersion(boolean pro) {
        try {
            Field field = App.class.getDeclaredField("isProVersion");
            field.setAccessible(true);
            field.set(null, pro);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void resetSingletons() {
        for (String name : SINGLETONS) {
            try {
                Field field = Class.forName(name).getDeclaredField("mInstance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
    }
}
