package afzkl.development.mVideoPlayer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPickerDialogTest {

	/** The preference stores getPackage() of the clicked row's intent: it must name that app. */
	@Test
	public void listsTheVideoPlayersAndGivesTheClickedAppsPackage() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ComponentName player = new ComponentName("org.example.player", "org.example.player.PlayActivity");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(player);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addDataType("video/*");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(player, filter);

		// The intent PreferencesActivity asks about.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://"), "video/*");
		final AppPickerDialog dialog = new AppPickerDialog(activity, intent);
		final List<Intent> chosen = new ArrayList<Intent>();
		dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chosen.add(dialog.getIntentForPosition(position));
			}
		});
		dialog.show();

		ListView list = (ListView) dialog.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((ResolveInfo) list.getAdapter().getItem(i)).activityInfo.packageName);
		}
		assertTrue(rows.toString(), rows.contains("org.example.player"));

		list.performItemClick(null, rows.indexOf("org.example.player"), 0);
		assertEquals("org.example.player", chosen.get(0).getPackage());
		assertEquals("video/*", chosen.get(0).getType());
	}
}
