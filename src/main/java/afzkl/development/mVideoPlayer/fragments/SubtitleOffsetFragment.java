/*
 * Shows a subtitle timing offset in seconds with minus and plus buttons that step it by 0.2 s, and
 * reports each button step to an optional listener in whole milliseconds. The offset lives in
 * mValue as float seconds. setOffset and setOffsetMilli change it from outside without notifying
 * the listener, while button clicks change it and notify. Holding a button repeats its click every
 * LONG_CLICK_SEEK_SPEED ms until the finger lifts.
 */
package afzkl.development.mVideoPlayer.fragments;

import afzkl.development.mVideoPlayer.pro.R;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;

public class SubtitleOffsetFragment extends Fragment {

    public interface OnOffsetChangedListener {
        void onOffsetChanged(int offsetMilli);
    }

    private Button mMinusButton;
    private Button mPlusButton;
    private TextView mTextView;
    private float mValue = 0.0f;

    private OnOffsetChangedListener mListener;

    /**
     * Set by a long click and cleared on release or cancel; the repeat runnable stops rescheduling
     * itself once both flags are false.
     */
    boolean mPlus = false;
    boolean mMinus = false;

    /**
     * Formats to one decimal with a unit and is shared by all instances, e.g. 0.4f gives "+0.4
     * sec", -0.2f gives "-0.2 sec" and zero gives "+0.0 sec".
     */
    private static DecimalFormat mFormat = new DecimalFormat("#.#");
    static {
        mFormat.setMaximumFractionDigits(1);
        mFormat.setMinimumFractionDigits(1);
        mFormat.setPositivePrefix("+");
        mFormat.setPositiveSuffix(" sec");
        mFormat.setNegativeSuffix(" sec");
    }

    private static final int LONG_CLICK_SEEK_SPEED = 100;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so the
     * repeat runnable runs on that thread.
     */
    Handler mHandler = new Handler();

    // Keeps clicking the held button until it is released
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPlus) {
                mPlusButton.performClick();
                mHandler.postDelayed(this, LONG_CLICK_SEEK_SPEED);
            } else if (mMinus) {
                mMinusButton.performClick();
                mHandler.postDelayed(this, LONG_CLICK_SEEK_SPEED);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragView = inflater.inflate(R.layout.fragment_subtitle_offset, container, false);

        // Consumes every touch on the panel so that it does not fall through to views underneath.
        fragView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Pushes the panel below the action bar. The cast needs the root to have margin layout
        // params, which inflating against the container supplies.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) fragView.getLayoutParams();
        params.topMargin = getActivity().getActionBar().getHeight();
        fragView.setLayoutParams(params);
        
        mTextView = (TextView) fragView.findViewById(android.R.id.text1);
        mMinusButton = (Button) fragView.findViewById(R.id.button_minus);
        mPlusButton = (Button) fragView.findViewById(R.id.button_plus);

        // Shows any offset set before the view existed, since setOffset skips the text while
        // mTextView is null.
        mTextView.setText(mFormat.format(mValue));

        mMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click moves the offset by 0.2 s, so with the 100 ms repeat a held button
                // moves it about 2 s per second.
                setOffset(mValue - 0.2f);
                if (mListener != null) {
                    mListener.onOffsetChanged(getOffsetMilli());
                }
            }
        });

        mPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOffset(mValue + 0.2f);
                if (mListener != null) {
                    mListener.onOffsetChanged(getOffsetMilli());
                }
            }
        });

        mMinusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press so that lifting the finger adds no extra
                // click; the runnable then drives the repeats.
                mMinus = true;
                mHandler.post(mRunnable);
                return true;
            }
        });

        mPlusButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mPlus = true;
                mHandler.post(mRunnable);
                return true;
            }
        });
        mMinusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so that the button still gets the event for its own click and
                // long-click detection.
                if ((event.getAction() == MotionEvent.ACTION_CANCEL)
                        || (event.getAction() == MotionEvent.ACTION_UP)) {
                    mMinus = false;
                }
                return false;
            }
        });
        mPlusButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() == MotionEvent.ACTION_CANCEL)
                        || (event.getAction() == MotionEvent.ACTION_UP)) {
                    mPlus = false;
                }
                return false;
            }
        });

        fragView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        return fragView;
    }

    public void setOnOffsetChangedListner(OnOffsetChangedListener listener) {
        mListener = listener;
    }

    public void setOffset(float offset) {
        mValue = offset;

        if (mTextView != null) {
            mTextView.setText(mFormat.format(offset));
        }

    }

    /**
     * For example, 1500 ms becomes 1.5f, which is shown as "+1.5 sec".
     */
    public void setOffsetMilli(int ms) {
        setOffset(ms / 1000.0f);
    }

    /**
     * Rounds to the nearest millisecond, so the float error of repeated 0.2 s steps is dropped, e.g.
     * -0.19999999 s gives -200 ms.
     */
    public int getOffsetMilli() {
        return Math.round(mValue * 1000);
    }

}
