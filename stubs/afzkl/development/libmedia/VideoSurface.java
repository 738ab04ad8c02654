package afzkl.development.libmedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

/**
 * Stands in for the maker's media library (afzkl.development.libmedia): a SurfaceView that plays one
 * video through the platform's MediaPlayer (the device's decoder). start() and pause() before the
 * video is prepared take effect once it is. When its surface goes (the activity leaves the screen)
 * the player is released; when the surface comes back the same video is prepared again, paused, and
 * the prepared listener is told again. An error shows a message and is reported as a completion.
 */
public class VideoSurface extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "VideoSurface";

	public enum ViewMode {
		/** Fit inside, aspect kept. */
		NORMAL,
		/** Fill, aspect kept, cropping the rest. */
		ZOOM,
		/** Fill, aspect ignored. */
		STRETCH,
		/** The video's own pixels. */
		ORIGINAL_SIZE
	}

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private String mPath;
	private MediaPlayer mPlayer;
	private boolean mPrepared = false;
	/** Whether to play once prepared. */
	private boolean mWantPlaying = false;
	private SurfaceHolder mSurface;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private ViewMode mViewMode = ViewMode.NORMAL;

	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;

	public VideoSurface(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	/** A file path or a URI (http, rtsp, content, ...). */
	public void setVideoPath(String path) {
		mPath = path;
		mWantPlaying = false;
		openVideo();
	}

	private void openVideo() {
		release();
		mVideoWidth = 0;
		mVideoHeight = 0;
		final MediaPlayer player = new MediaPlayer();
		mPlayer = player;
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp != mPlayer) {
					return;
				}
				mPrepared = true;
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(mp);
				}
				if (mWantPlaying) {
					mp.start();
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mWantPlaying = false;
				if (mp == mPlayer && mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion(mp);
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				onPlayerError(mp, "error " + what + "/" + extra);
				return true;
			}
		});
		player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				mVideoWidth = width;
				mVideoHeight = height;
				requestLayout();
			}
		});
		try {
			if (Uri.parse(mPath).getScheme() == null) {
				player.setDataSource(mPath);
			} else {
				player.setDataSource(getContext(), Uri.parse(mPath));
			}
			if (mSurface != null) {
				player.setDisplay(mSurface);
			}
			player.setScreenOnWhilePlaying(true);
			player.prepareAsync();
		} catch (final Exception e) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onPlayerError(player, e.toString());
				}
			});
		}
	}

	private void onPlayerError(MediaPlayer mp, String reason) {
		if (mp != mPlayer) {
			return;
		}
		Log.e(TAG, "Cannot play " + mPath + ": " + reason);
		Toast.makeText(getContext(), "Cannot play this video", Toast.LENGTH_LONG).show();
		mPrepared = false;
		mWantPlaying = false;
		if (mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion(mp);
		}
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
	}

	public void start() {
		mWantPlaying = true;
		if (mPrepared) {
			mPlayer.start();
		}
	}

	public void pause() {
		mWantPlaying = false;
		if (mPrepared && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
	}

	/** A position below 0 means the start. Ignored before the video is prepared. */
	public void seekTo(int ms) {
		if (mPrepared) {
			mPlayer.seekTo(Math.max(ms, 0));
		}
	}

	public void stopPlayback() {
		release();
		mPath = null;
		mWantPlaying = false;
	}

	public boolean isPlaying() {
		return mPrepared && mPlayer.isPlaying();
	}

	/** In ms; 0 before the video is prepared. */
	public int getCurrentPosition() {
		return mPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	/** In ms; -1 before the video is prepared. */
	public int getDuration() {
		return mPrepared ? mPlayer.getDuration() : -1;
	}

	public void setViewMode(ViewMode mode) {
		mViewMode = mode;
		requestLayout();
	}

	public ViewMode getViewMode() {
		return mViewMode;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		if (mVideoWidth > 0 && mVideoHeight > 0) {
			if (mViewMode == ViewMode.ORIGINAL_SIZE) {
				width = mVideoWidth;
				height = mVideoHeight;
			} else if (mViewMode != ViewMode.STRETCH) {
				float scaleX = (float) width / mVideoWidth;
				float scaleY = (float) height / mVideoHeight;
				float scale = mViewMode == ViewMode.ZOOM ? Math.max(scaleX, scaleY)
						: Math.min(scaleX, scaleY);
				width = Math.round(mVideoWidth * scale);
				height = Math.round(mVideoHeight * scale);
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurface = holder;
		if (mPlayer != null) {
			mPlayer.setDisplay(holder);
		} else if (mPath != null) {
			openVideo();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurface = null;
		release();
		mWantPlaying = false;
	}
}
