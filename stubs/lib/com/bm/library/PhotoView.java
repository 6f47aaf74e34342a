// Stand-in for the PhotoView library (com.bm.library): an ImageView that zooms once enable() is called.
package com.bm.library;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Touches go to the plain ImageView until enable() is called. After that, pinch zooms between 1x
 * and 4x around the focus point, and double tap switches between 1x and 2x. Drags pan only while
 * zoomed, and the parent may not intercept touches while zoomed or multi-touch. Reaching 1x
 * restores the saved scale type.
 */
public class PhotoView extends ImageView {
    private final Matrix mMatrix = new Matrix();
    private ScaleType mBaseType;
    private float mScale = 1f;
    private boolean mEnabled;
    private final ScaleGestureDetector mScaler;
    private final GestureDetector mGestures;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoom(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mScale > 1f) reset(); else zoom(2f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mScale <= 1f) return false;
                mMatrix.postTranslate(-dx, -dy);
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    /** Turns pinch and double-tap zoom on. */
    public void enable() {
        mEnabled = true;
    }

    private void zoom(float factor, float x, float y) {
        float next = Math.max(1f, Math.min(4f, mScale * factor));
        if (next == 1f) {
            reset();
            return;
        }
        if (getScaleType() != ScaleType.MATRIX) {
            mBaseType = getScaleType();
            mMatrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
        mMatrix.postScale(next / mScale, next / mScale, x, y);
        mScale = next;
        setImageMatrix(mMatrix);
    }

    private void reset() {
        mScale = 1f;
        if (mBaseType != null) setScaleType(mBaseType);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnabled) return super.onTouchEvent(event);
        mScaler.onTouchEvent(event);
        mGestures.onTouchEvent(event);
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(mScale > 1f || event.getPointerCount() > 1);
        return true;
    }
}
