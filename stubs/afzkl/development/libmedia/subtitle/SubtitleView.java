package afzkl.development.libmedia.subtitle;

import afzkl.development.libmedia.VideoSurface;
import afzkl.development.libmedia.subtitle.parser.BitmapSubtitles;
import afzkl.development.libmedia.subtitle.parser.Cue;
import afzkl.development.libmedia.subtitle.parser.MKVParser;
import afzkl.development.libmedia.subtitle.parser.TextSubtitleParser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

/**
 * Stands in for the maker's media library (afzkl.development.libmedia): draws the subtitle lines of
 * a track over the video, centred above the bottom edge. It asks the player for its position ten
 * times a second; a positive offset shows the lines later (the line of time t shows at t + offset).
 * Tracks load on their own thread: text files in the forced charset, or one found by their bytes.
 */
public class SubtitleView extends View {

	private static final int TICK_MS = 100;

	private Handler mHandler = new Handler(Looper.getMainLooper());
	private VideoSurface mPlayer;
	/** The cues of the started track once loaded; null while none. */
	ArrayList<Cue> mCues;
	/** The lines shown now. */
	String mText = "";
	private int mOffset = 0;
	private String mForcedCharset;
	/** Counts starts and stops, so a track that finishes loading after a newer one is dropped. */
	private int mGeneration = 0;

	private TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private TextPaint mBorderPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private int mTextSize = 17;
	private boolean mShadowEnabled = true;
	private boolean mBorderEnabled = true;
	private int mBorderThickness = 40;
	private int mLocationBottomPx = 40;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			if (mPlayer != null) {
				showAt(mPlayer.getCurrentPosition());
			}
			mHandler.postDelayed(this, TICK_MS);
		}
	};

	public SubtitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextPaint.setColor(Color.WHITE);
		mBorderPaint.setColor(Color.BLACK);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeJoin(Paint.Join.ROUND);
		updatePaints();
	}

	public void setMediaPlayer(VideoSurface player) {
		mPlayer = player;
	}

	public void start(final SubtitleTrack track) {
		stop();
		final int generation = mGeneration;
		final String charset = mForcedCharset;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Cue> loaded;
				try {
					if (track.subtitleFormat == SubtitleTrack.FORMAT_MKV) {
						loaded = MKVParser.readCues(track.subtitlePath, track.trackNumber,
								track.codecID);
					} else if (track.subtitleFormat == SubtitleTrack.FORMAT_VOBSUB) {
						loaded = BitmapSubtitles.fromIdx(new File(track.subtitlePath),
								track.trackNumber);
					} else {
						loaded = TextSubtitleParser.parse(TextSubtitleParser.read(
								new File(track.subtitlePath), charset));
					}
				} catch (Exception e) {
					e.printStackTrace();
					loaded = new ArrayList<Cue>();
				}
				final ArrayList<Cue> cues = loaded;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (generation == mGeneration) {
							mCues = cues;
							mTick.run();
						}
					}
				});
			}
		}).start();
	}

	public void stop() {
		mGeneration++;
		mHandler.removeCallbacks(mTick);
		mCues = null;
		clearLines();
	}

	public void clearLines() {
		mText = "";
		invalidate();
	}

	/** Shows the lines of the given player position at once, before the next tick. */
	public void seekTo(int ms) {
		showAt(ms);
	}

	private void showAt(int position) {
		String text = mCues == null ? "" : TextSubtitleParser.textAt(mCues, position - mOffset);
		if (!text.equals(mText)) {
			mText = text;
			invalidate();
		}
	}

	public int getSubtitleOffset() {
		return mOffset;
	}

	public void setSubtitleOffset(int ms) {
		mOffset = ms;
		if (mPlayer != null) {
			showAt(mPlayer.getCurrentPosition());
		}
	}

	/** The charset of text files started from now on; never set means found from their bytes. */
	public void setForcedCharset(String charsetName) {
		mForcedCharset = charsetName;
	}

	public void setTypeface(Typeface typeface) {
		mTextPaint.setTypeface(typeface);
		updatePaints();
	}

	public void setTextColor(int color) {
		mTextPaint.setColor(color);
		updatePaints();
	}

	/** In sp. */
	public void setTextSize(int size) {
		mTextSize = size;
		updatePaints();
	}

	public void setShadowEnabled(boolean enabled) {
		mShadowEnabled = enabled;
		updatePaints();
	}

	public void setBorderEnabled(boolean enabled) {
		mBorderEnabled = enabled;
		updatePaints();
	}

	/** 0 to 100: the border's width in 1/400 of the text size (40 gives a tenth of it). */
	public void setBorderThickness(int thickness) {
		mBorderThickness = thickness;
		updatePaints();
	}

	public void setBorderColor(int color) {
		mBorderPaint.setColor(color);
		updatePaints();
	}

	/** How far above the bottom edge the last line sits. */
	public void setLocationBottomPx(int px) {
		mLocationBottomPx = px;
		updatePaints();
	}

	private void updatePaints() {
		float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize,
				getResources().getDisplayMetrics());
		mTextPaint.setTextSize(size);
		mBorderPaint.setTextSize(size);
		mBorderPaint.setTypeface(mTextPaint.getTypeface());
		mBorderPaint.setStrokeWidth(size * mBorderThickness / 400f);
		if (mShadowEnabled) {
			mTextPaint.setShadowLayer(size / 8, size / 16, size / 16, Color.BLACK);
		} else {
			mTextPaint.clearShadowLayer();
		}
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacks(mTick);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDraw(Canvas canvas) {
		if (mText.length() == 0) {
			return;
		}
		int margin = getWidth() / 20;
		int width = getWidth() - 2 * margin;
		StaticLayout text = new StaticLayout(mText, mTextPaint, width,
				Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
		canvas.save();
		canvas.translate(margin, getHeight() - mLocationBottomPx - text.getHeight());
		if (mBorderEnabled) {
			new StaticLayout(mText, mBorderPaint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f,
					false).draw(canvas);
		}
		text.draw(canvas);
		canvas.restore();
	}
}
