// Stand-in for the PinLockView library: a digit keypad (1-9, 0, delete) with a row of pin dots.
package com.andrognito.pinlockview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allenex.naptime.R;

/**
 * Twelve-key keypad built as buttons in rows of three, with the tenth key blank and hidden, under
 * a text row of filled and hollow dots, unlike the library, which shows dots only through an
 * attached IndicatorDots view. Digits beyond pinLength (default 4) are ignored, and deleting the
 * last digit calls resetPinLockView, which fires onEmpty.
 */
public class PinLockView extends LinearLayout {
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "⌫"};
    private final int mPinLength;
    private final TextView mDots;
    private String mPin = "";
    private PinLockListener mListener;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PinLockView);
        mPinLength = a.getInt(R.styleable.PinLockView_pinLength, 4);
        a.recycle();
        setOrientation(VERTICAL);
        mDots = new TextView(context);
        mDots.setGravity(Gravity.CENTER);
        addView(mDots);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                addView(row);
            }
            final String key = KEYS[i];
            Button b = new Button(context);
            b.setText(key);
            b.setVisibility(key.isEmpty() ? INVISIBLE : VISIBLE);
            b.setOnClickListener(v -> onKey(key));
            row.addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        updateDots();
    }

    private void onKey(String key) {
        if ("⌫".equals(key)) {
            if (mPin.isEmpty()) return;
            mPin = mPin.substring(0, mPin.length() - 1);
            if (mPin.isEmpty()) {
                resetPinLockView();
                return;
            }
        } else {
            if (mPin.length() >= mPinLength) return;
            mPin += key;
        }
        updateDots();
        if (mListener == null) return;
        mListener.onPinChange(mPin.length(), mPin);
        if (mPin.length() == mPinLength) mListener.onComplete(mPin);
    }

    private void updateDots() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < mPinLength; i++) s.append(i < mPin.length() ? "●" : "○");
        mDots.setText(s);
    }

    public void setPinLockListener(PinLockListener listener) {
        mListener = listener;
    }

    /** Clears the entered digits. */
    public void resetPinLockView() {
        mPin = "";
        updateDots();
        if (mListener != null) mListener.onEmpty();
    }
}
