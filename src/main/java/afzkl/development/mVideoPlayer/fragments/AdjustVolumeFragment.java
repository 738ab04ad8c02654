/*
 * An overlay panel that shows and sets the music stream volume as a percentage. onCreate gets the
 * AudioManager and the stream's step count, and onCreateView finds the widgets. onActivityCreated
 * runs after both, converts the current step to a percent and sets the seek bar. The seek bar's
 * listener updates the label and writes the volume back.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.pro.R;

import android.app.Fragment;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class AdjustVolumeFragment extends Fragment implements
		OnSeekBarChangeListener {

	private SeekBar mSeekBar;
	private TextView mTextView;
	private AudioManager mAudioManager;
	private int mMaxVolume;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAudioManager = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
		mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		int currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / mMaxVolume;
		mSeekBar.setProgress(currentVolume);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LinearLayout fragView = (LinearLayout) inflater.inflate(
				R.layout.fragment_adjust_volume, container, false);

		// Consuming every touch stops taps from passing through the panel, and the top margin
		// below keeps the panel clear of the action bar.
		fragView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		MarginLayoutParams p = (MarginLayoutParams) fragView.getLayoutParams();
		p.topMargin = getActivity().getActionBar().getHeight();
		fragView.setLayoutParams(p);

		this.mSeekBar = (SeekBar) fragView.findViewById(android.R.id.progress);
		this.mTextView = (TextView) fragView.findViewById(android.R.id.text1);

		this.mSeekBar.setOnSeekBarChangeListener(this);

		return fragView;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// The label shows the raw progress, for example "46%".
		mTextView.setText(progress + "%");
		// Converts the percentage back to stream steps, rounding: 46% of 15 -> 7, so opening the panel keeps the volume.
		int p = Math.round(progress * mMaxVolume / 100f);
		// The flag removes any sound or vibration queued or playing for the volume change.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, p,
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
