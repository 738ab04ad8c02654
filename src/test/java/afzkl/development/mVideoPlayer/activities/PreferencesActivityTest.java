package afzkl.development.mVideoPlayer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import afzkl.development.mVideoPlayer.TestSupport;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    /** Opening each screen stores its defaults; they must be what the code reads when nothing is stored. */
    @Test
    public void screensStoreTheDefaultsTheCodeReads() {
        for (String screen : new String[] { "PrefsIdentificationFragment", "PrefsBrowserFragment",
                "PrefsPlayerFragment", "PrefsAdvancedFragment" }) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class)
                    .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferencesActivity.class.getName() + "$" + screen);
            Robolectric.buildActivity(PreferencesActivity.class, intent).setup();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(25, prefs.getInt("video_player_swipe_speed", -1));
        assertEquals("0,1,2,3", prefs.getString("media_browser_visible_tabs_v2", null));
        assertEquals("20000", prefs.getString("video_player_ff_rw_speed", null));
        assertEquals("Auto Detect", prefs.getString("video_player_subtitle_encoding", null));
        assertTrue(prefs.getBoolean("identification_auto_identify", false));
        assertTrue(prefs.getBoolean("media_browser_unidentified_only", false));
        assertFalse(prefs.contains("video_player_font_folder"));
    }
}
