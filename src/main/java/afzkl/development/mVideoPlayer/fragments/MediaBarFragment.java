package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.activities.VideoPlayerActivity;
import afzkl.development.mVideoPlayer.pro.R;
import afzkl.development.mVideoPlayer.utils.VideoFileUtils;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The player's media bar: elapsed time, seek bar, duration, and buttons for rewind, previous,
 * play/pause, next and fast forward, which drive VideoPlayerActivity. The player sets the values
 * before the views exist too (and while they are rebuilt), so they are kept in fields and shown
 * when the views are built.
 */
public class MediaBarFragment extends Fragment implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	private SeekBar mSeekBar;
	private TextView mPositionText;
	private TextView mDurationText;
	private ImageButton mPlayPauseButton;

	private int mSeekBarMax = 0;
	private int mSeekBarProgress = 0;
	private String mPosition = VideoFileUtils.formatDuration(0);
	private String mDuration = VideoFileUtils.formatDuration(0);
	private boolean mIsPlaying = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.fragment_media_bar, container, false);

		// Touches on the bar must not reach the player's gestures behind it.
		fragView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		mSeekBar = (SeekBar) fragView.findViewById(R.id.seekbar);
		mPositionText = (TextView) fragView.findViewById(android.R.id.text1);
		mDurationText = (TextView) fragView.findViewById(android.R.id.text2);
		mPlayPauseButton = (ImageButton) fragView.findViewById(R.id.btn_play_pause);

		mPlayPauseButton.setOnClickListener(this);
		fragView.findViewById(R.id.btn_rw).setOnClickListener(this);
		fragView.findViewById(R.id.btn_prev).setOnClickListener(this);
		fragView.findViewById(R.id.btn_next).setOnClickListener(this);
		fragView.findViewById(R.id.btn_ff).setOnClickListener(this);

		mSeekBar.setMax(mSeekBarMax);
		mSeekBar.setProgress(mSeekBarProgress);
		mSeekBar.setOnSeekBarChangeListener(this);
		mPositionText.setText(mPosition);
		mDurationText.setText(mDuration);
		setIsPlaying(mIsPlaying);
		return fragView;
	}

	private VideoPlayerActivity getPlayer() {
		return (VideoPlayerActivity) getActivity();
	}

	@Override
	public void onClick(View v) {
		final VideoPlayerActivity player = getPlayer();
		player.setLastActionTimeNow();
		switch (v.getId()) {
		case R.id.btn_play_pause:
			if (player.isPlaying()) {
				player.pausePlayback(false, false);
			} else {
				player.resumePlayback(false);
			}
			break;
		case R.id.btn_rw:
			player.seekBackward();
			// The player has moved the seek bar to the new position.
			setCurrentPosition(mSeekBar.getProgress());
			break;
		case R.id.btn_ff:
			player.seekForward();
			setCurrentPosition(mSeekBar.getProgress());
			break;
		case R.id.btn_prev:
			player.playPrev();
			break;
		case R.id.btn_next:
			player.playNext();
			break;
		}
	}

	/** While the user drags, the time shows where the video will go; it goes there on release. */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			getPlayer().setLastActionTimeNow();
			setCurrentPosition(progress);
			getPlayer().showLargeInfoViews(mPosition, null, false);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		getPlayer().setLastActionTimeNow();
		getPlayer().hideLargeInfoViews();
		getPlayer().seekTo(seekBar.getProgress());
	}

	/** Null until the views exist. */
	public SeekBar getSeekBar() {
		return mSeekBar;
	}

	public void setSeekBarProgress(int ms) {
		mSeekBarProgress = ms;
		if (mSeekBar != null) {
			mSeekBar.setProgress(ms);
		}
	}

	public void setSeekBarMax(int ms) {
		mSeekBarMax = ms;
		if (mSeekBar != null) {
			mSeekBar.setMax(ms);
		}
	}

	public void setDuration(int ms) {
		mDuration = VideoFileUtils.formatDuration(ms);
		if (mDurationText != null) {
			mDurationText.setText(mDuration);
		}
	}

	public void setCurrentPosition(int ms) {
		setCurrentPosition(VideoFileUtils.formatDuration(Math.max(ms, 0)));
	}

	public void setCurrentPosition(String position) {
		mPosition = position;
		if (mPositionText != null) {
			mPositionText.setText(position);
		}
	}

	public void setIsPlaying(boolean playing) {
		mIsPlaying = playing;
		if (mPlayPauseButton != null) {
			final boolean mobile = getResources().getBoolean(R.bool.is_mobile_layout);
			if (playing) {
				mPlayPauseButton.setImageResource(mobile ? R.drawable.btn_pause : R.drawable.btn_pause_large);
			} else {
				mPlayPauseButton.setImageResource(mobile ? R.drawable.btn_play : R.drawable.btn_play_large);
			}
		}
	}

	/** Keeps what the views show, so that views built anew (after a configuration change) show it too. */
	public void saveState() {
		if (mSeekBar != null) {
			mSeekBarProgress = mSeekBar.getProgress();
			mPosition = mPositionText.getText().toString();
		}
	}

}
