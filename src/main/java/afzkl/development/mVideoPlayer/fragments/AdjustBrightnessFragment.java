/*
 * An overlay panel that sets the current window's brightness from a seek bar, or hands it back to
 * the system default through a checkbox. onCreateView finds both widgets, and onActivityCreated
 * takes the window attributes and restores the saved state from the default shared preferences.
 * Each change is applied to the window at once, and onPause writes the state back.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.pro.R;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

public class AdjustBrightnessFragment extends Fragment implements
		OnSeekBarChangeListener, OnCheckedChangeListener {

	private SeekBar mSeekBar;
	private CheckBox mCheckBox;
	private boolean preferenceUseSystemDefault = true;
	private int preferenceBrightness = 100;
	WindowManager.LayoutParams mLayoutParams;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This must be read before loadPreferences, because setting the seek bar and checkbox
		// there can fire the listeners, which write into these attributes.
		mLayoutParams = getActivity().getWindow().getAttributes();
		loadPreferences();
	}

	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		this.preferenceUseSystemDefault = prefs.getBoolean(
				"fragment_adjust_brightness_use_system_default", true);
		this.preferenceBrightness = prefs.getInt(
				"fragment_adjust_brightness_value", 100);

		this.mSeekBar.setProgress(this.preferenceBrightness);
		this.mCheckBox.setChecked(this.preferenceUseSystemDefault);
	}

	@Override
	public void onPause() {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(getActivity()).edit();
		editor.putBoolean("fragment_adjust_brightness_use_system_default",
				this.mCheckBox.isChecked());
		// Values below 5 are stored as 6, and 5 or above are stored unchanged, so 4 is saved as 6.
		editor.putInt("fragment_adjust_brightness_value",
				this.mSeekBar.getProgress() < 5 ? 6 : this.mSeekBar
						.getProgress());
		// commit writes synchronously, before the superclass pause runs.
		editor.commit();
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout fragView = (LinearLayout) inflater.inflate(
				R.layout.fragment_adjust_brightness, container, false);

		// Consuming every touch keeps taps on the panel from reaching the views beneath it.
		fragView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		MarginLayoutParams p = (MarginLayoutParams) fragView.getLayoutParams();
		// Pushes the panel below the action bar.
		p.topMargin = getActivity().getActionBar().getHeight();
		fragView.setLayoutParams(p);

		this.mSeekBar = (SeekBar) fragView.findViewById(android.R.id.progress);
		this.mCheckBox = (CheckBox) fragView.findViewById(android.R.id.checkbox);

		this.mCheckBox.setOnCheckedChangeListener(this);
		this.mSeekBar.setOnSeekBarChangeListener(this);
		return fragView;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (getActivity() != null) {
			// Progress under 5 is raised to 5, so 3 gives brightness 0.05, while 80 gives 0.8.
			int i = progress >= 5 ? progress : 5;
			mLayoutParams.screenBrightness = Float.valueOf(i) / 100F;
			getActivity().getWindow().setAttributes(mLayoutParams);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The seek bar is locked while the system default is in use.
		this.mSeekBar.setEnabled(!isChecked);

		if (isChecked) {
			// -1 means no override, so the window follows the system brightness.
			mLayoutParams.screenBrightness = -1F;
		} else {
			int progress = this.mSeekBar.getProgress();
			progress = progress >= 5 ? progress : 5;
			mLayoutParams.screenBrightness = Float.valueOf(progress) / 100F;
		}
		if (getActivity() != null)
			getActivity().getWindow().setAttributes(mLayoutParams);
	}

}
