/*
 * Keeps the stored string in mValue and turns it into check states in mChecked each time the
 * dialog opens. Check-box clicks edit only mChecked, and OK rebuilds the string from mChecked and
 * stores it if the change listener accepts it, so Cancel leaves the stored value as it was.
 */
package afzkl.development.mVideoPlayer.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import java.util.Arrays;

/**
 * A list of check boxes (android:entries, android:entryValues) whose checked values are stored as
 * one String, joined with commas in the order of the list, e.g. "0,2,3".
 */
public class ListPreferenceMultiSelect extends DialogPreference {

	private static final int[] ATTRS = { android.R.attr.entries, android.R.attr.entryValues };

	private CharSequence[] mEntries;
	private CharSequence[] mEntryValues;
	private boolean[] mChecked;
	private String mValue;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		mEntries = a.getTextArray(0);
		mEntryValues = a.getTextArray(1);
		a.recycle();
		// One flag per entry value, at the same index as mEntries, which the dialog shows next to
		// these flags.
		mChecked = new boolean[mEntryValues.length];
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// The dialog starts from the stored value each time it opens.
		Arrays.fill(mChecked, false);
		if (mValue != null) {
			// Stored values are trimmed before comparing, so "0, 2" still checks the values "0"
			// and "2"; a value that no entry has is ignored here and is gone after the next OK.
			for (String v : mValue.split(",")) {
				for (int i = 0; i < mEntryValues.length; i++) {
					if (mEntryValues[i].toString().equals(v.trim())) {
						mChecked[i] = true;
					}
				}
			}
		}
		builder.setMultiChoiceItems(mEntries, mChecked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				mChecked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			StringBuilder value = new StringBuilder();
			// Values are written in list order, not click order: with "0", "2" and "3" checked
			// this gives "0,2,3", and with nothing checked it gives "".
			for (int i = 0; i < mEntryValues.length; i++) {
				if (mChecked[i]) {
					if (value.length() > 0) {
						value.append(',');
					}
					value.append(mEntryValues[i]);
				}
			}
			if (callChangeListener(value.toString())) {
				setValue(value.toString());
			}
		}
	}

	private void setValue(String value) {
		mValue = value;
		persistString(value);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, the fallback is mValue, which is still null at this point, so a missing
		// stored string leaves the dialog opening with nothing checked.
		setValue(restorePersistedValue ? getPersistedString(mValue) : (String) defaultValue);
	}
}
