/*
 * Builds the dialog view in code with a value label above a seek bar and sets both from mValue
 * when the dialog is bound. The label follows the bar while it moves, and OK stores the bar's
 * position if the change listener accepts it. mValue always holds the last stored int.
 */
package afzkl.development.mVideoPlayer.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * An int from 0 to android:max (default 100), picked with a seek bar in a dialog and stored as an
 * int.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	private static final int[] ATTRS = { android.R.attr.max };

	private int mMax;
	private int mValue;
	private SeekBar mSeekBar;
	private TextView mValueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		mMax = a.getInt(0, 100);
		a.recycle();
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16dp turned into pixels: at density 2.0 this is 32 px on each side.
		int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		mValueText = new TextView(getContext());
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(mValueText);
		mSeekBar = new SeekBar(getContext());
		mSeekBar.setMax(mMax);
		mSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(mSeekBar);
		return layout;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// The label is set directly because onProgressChanged fires only when the position
		// actually changes.
		mSeekBar.setProgress(mValue);
		mValueText.setText(String.valueOf(mValue));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancel or a rejected change leaves mValue as it was, so the next opening starts from the
		// stored value again.
		if (positiveResult && callChangeListener(mSeekBar.getProgress())) {
			setValue(mSeekBar.getProgress());
		}
	}

	private void setValue(int value) {
		mValue = value;
		persistInt(value);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// mValue is still 0 here, so a missing stored int restores as 0.
		setValue(restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs for the setProgress in onBindDialogView as well as for drags; fromUser is not
		// checked.
		mValueText.setText(String.valueOf(progress));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
