/*
 * Asks the package manager for activities that match the intent, sorts them by display label and
 * shows them in a ListView through an inner adapter. The caller attaches a click listener and
 * passes the clicked position to getIntentForPosition. That returns a copy of the intent aimed at
 * the chosen activity. The adapter and getIntentForPosition index the same list, so a row position
 * always names the same app in both.
 */
package afzkl.development.mVideoPlayer.dialog;

import afzkl.development.mVideoPlayer.pro.R;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Lists the apps that can handle an intent, one icon and name a row, sorted by name. A row's
 * intent is the given one sent to that app.
 */
public class AppPickerDialog extends AlertDialog {

	private final Intent mIntent;
	private final List<ResolveInfo> mApps;
	private final ListView mListView;

	public AppPickerDialog(Context context, Intent intent) {
		super(context);
		mIntent = intent;
		final PackageManager pm = context.getPackageManager();
		mApps = pm.queryIntentActivities(intent, 0);
		// The list is sorted in place before the adapter wraps it, so rows appear in label order.
		Collections.sort(mApps, new ResolveInfo.DisplayNameComparator(pm));

		mListView = new ListView(context);
		mListView.setId(android.R.id.list);
		mListView.setAdapter(new AppAdapter(context, pm));
		setView(mListView);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}

	/** The intent with the row's app as its package and activity. */
	public Intent getIntentForPosition(int position) {
		final ResolveInfo app = mApps.get(position);
		// Copying leaves the caller's intent untouched, so each position gets its own targeted
		// intent.
		final Intent intent = new Intent(mIntent);
		// Setting both the component and the package sends the intent to exactly that activity
		// rather than letting the system choose.
		intent.setComponent(new ComponentName(app.activityInfo.packageName, app.activityInfo.name));
		intent.setPackage(app.activityInfo.packageName);
		return intent;
	}

	private class AppAdapter extends ArrayAdapter<ResolveInfo> {

		private final PackageManager mPackageManager;
		private final LayoutInflater mInflater;

		AppAdapter(Context context, PackageManager pm) {
			// The adapter is handed mApps itself, not a copy, which keeps positions aligned with
			// getIntentForPosition.
			super(context, R.layout.dialog_pick_app_item, mApps);
			mPackageManager = pm;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one; the icon and label are loaded again
			// on every bind.
			final View row = convertView != null ? convertView
					: mInflater.inflate(R.layout.dialog_pick_app_item, parent, false);
			final ResolveInfo app = getItem(position);
			((ImageView) row.findViewById(android.R.id.icon)).setImageDrawable(app.loadIcon(mPackageManager));
			((TextView) row.findViewById(android.R.id.text1)).setText(app.loadLabel(mPackageManager));
			return row;
		}
	}
}
