/*
 * Adds pinch, double-tap, drag and fling handling to a zoomable image view. Each touch event goes
 * to the ScaleGestureDetector, and goes to the GestureDetector only while no pinch runs. Zoom
 * targets are clamped to MIN_ZOOM..getMaxZoom() and kept in mCurrentScaleFactor, which the next
 * pinch multiplies. One Handler holds the delayed runnables: a down schedules clickRun and later
 * gestures cancel it. The listener therefore gets -1 only for a lone tap, 4 after zooms, and 0 or
 * 1 after flings at scale 1.
 */
package com.alnevio.fbepub.imagezoom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;

@SuppressLint("NewApi")
public class ImageViewTouch extends ImageViewTouchBase {
    /**
     * Lower clamp for zoom targets; a pinch may reach it, and lifting a finger below scale 1 snaps
     * back to 1.
     */
    static final float MIN_ZOOM = 0.9f;

    protected ScaleGestureDetector mScaleDetector;
    protected GestureDetector mGestureDetector;
    protected int mTouchSlop;
    protected float mScaleFactor;
    /**
     * 1 means the next double tap steps in; -1 means it returns to scale 1.
     */
    protected int mDoubleTapDirection;
    protected GestureListener mGestureListener;
    protected ScaleListener mScaleListener;
    /**
     * Base that each pinch event multiplies by its factor, so it has to match the scale shown.
     */
    protected float mCurrentScaleFactor;
    /**
     * Returned from onTouchEvent; false on ACTION_DOWN makes the framework withhold the rest of
     * that gesture.
     */
    private boolean canReturnTouch = true;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewTouch(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();
        mTouchSlop = ViewConfiguration.getTouchSlop();
        mGestureListener = new GestureListener();
        mScaleListener = new ScaleListener();
        mScaleDetector = new ScaleGestureDetector(getContext(), mScaleListener);
        mGestureDetector = new GestureDetector(getContext(), mGestureListener, null, true);
        mCurrentScaleFactor = 1f;
        mDoubleTapDirection = 1;
    }

    @Override
    public void setImageRotateBitmapReset(RotateBitmap bitmap, boolean reset) {
        super.setImageRotateBitmapReset(bitmap, reset);
        // Double-tap step: a max zoom of 6 gives 2, so taps go 1, 3, 6, then back to 1.
        mScaleFactor = getMaxZoom() / 3;
    }

    public float getImageScale() {
        return mCurrentScaleFactor;
    }

    public void setReturnTouch(boolean canReturn) {
        canReturnTouch = canReturn;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector is skipped mid-pinch so that a two-finger move is not also read as
        // a scroll or fling.
        mScaleDetector.onTouchEvent(event);
        final int action = event.getAction();

        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                if (getScale() < 1.0f)
                    zoomTo(1f, 50);
                break;
        }

        return canReturnTouch;
    }

    public void setImageScale(float scale, int x, int y) {
        mCurrentScaleFactor = scale;
        zoomTo(mCurrentScaleFactor, x, y, 200);
        invalidate();
    }

    @Override
    protected void onZoom(float scale) {
        super.onZoom(scale);

        // During a pinch ScaleListener sets the value from its own clamped target, so only other
        // zooms are copied here.
        if (!mScaleDetector.isInProgress()) {
            mCurrentScaleFactor = scale;
        }
    }

    /**
     * While stepping in, it adds mScaleFactor if one more step after that still fits, and
     * otherwise jumps to maxZoom and flips direction; the next call returns 1 and flips back. With
     * max 6 and step 2, scale 3 gives 3+4=7 > 6, so it returns 6.
     */
    protected float onDoubleTapPost(float scale, float maxZoom) {
        if (mDoubleTapDirection == 1) {
            if ((scale + (mScaleFactor * 2)) <= maxZoom) {
                return scale + mScaleFactor;
            } else {
                mDoubleTapDirection = -1;

                return maxZoom;
            }
        } else {
            mDoubleTapDirection = 1;

            return 1f;
        }
    }

    /**
     * Same step as GestureListener.onDoubleTap, but around a given point, and closeRun stays
     * scheduled.
     */
    public void onDoubleTap(float x, float y) {
        isDoubleTap = true;
        float scale = getScale();
        float targetScale = onDoubleTapPost(scale, getMaxZoom());
        targetScale = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
        mCurrentScaleFactor = targetScale;
        zoomTo(targetScale, x, y, 200);
        invalidate();
        if (imgListener != null) {
            handler.removeCallbacks(clickRun);
            imgListener.onData(null, "", 4);
        }

    }

    public void onScroll(float x, float y) {
        scrollBy(-x, -y);
        invalidate();
    }

    /**
     * Pinch scaling as in ScaleListener, without the isOver timer or the listener call; a base of
     * 2 and a factor of 1.1 give 2.2 before clamping.
     */
    public void onScale(ScaleGestureDetector detector) {
        float targetScale = mCurrentScaleFactor * detector.getScaleFactor();
        handler.removeCallbacks(clickRun);
        targetScale = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
        zoomTo(targetScale, detector.getFocusX(), detector.getFocusY());
        mCurrentScaleFactor = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
        mDoubleTapDirection = 1;
        invalidate();
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            handler.removeCallbacks(closeRun);
            isDoubleTap = true;
            final float scale = getScale();
            float targetScale = onDoubleTapPost(scale, getMaxZoom());
            targetScale = Math.min(getMaxZoom(), Math.max(targetScale,
                    MIN_ZOOM));
            mCurrentScaleFactor = targetScale;
            zoomTo(targetScale, e.getX(), e.getY(), 200);
            invalidate();
            if (imgListener != null) {
                handler.removeCallbacks(clickRun);
                imgListener.onData(null, "", 4);
            }
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            handler.removeCallbacks(closeRun);
            handler.postDelayed(closeRun, 1000);
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            handler.removeCallbacks(closeRun);
            clickX = (int) e.getX();
            clickY = (int) e.getY();
            // A down right after a double tap cancels clickRun; any other down schedules it 800 ms
            // out, and scrolls, flings, pinches or a double tap can still cancel it.
            if (isDoubleTap)
                handler.removeCallbacks(clickRun);
            else
                handler.postDelayed(clickRun, 800);
            isDoubleTap = false;

            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            handler.removeCallbacks(closeRun);
            handler.removeCallbacks(clickRun);

            // Only single-finger drags outside a pinch pan the image, and never at exactly scale
            // 1.
            if (e1 == null || e2 == null)
                return false;
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                return false;
            if (mScaleDetector.isInProgress())
                return false;
            if (getScale() == 1f)
                return false;

            scrollBy(-distanceX, -distanceY);
            invalidate();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1)
                return false;
            if (mScaleDetector.isInProgress())
                return false;

            handler.removeCallbacks(closeRun);
            handler.removeCallbacks(clickRun);

            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // A fling over 800 px/s on either axis pans by half the total drag, over 300.
            if (Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800) {
                scrollBy(diffX / 2, diffY / 2, 300);
                invalidate();
            }
            // At scale 1 a fling also reports its direction: velocityX -1200 sends 0, +1200 sends
            // 1, and anything within ±50 sends nothing.
            if (getScale() == 1f && imgListener != null) {
                if (velocityX < -50)
                    imgListener.onData(null, "", 0);
                else if (velocityX > 50)
                    imgListener.onData(null, "", 1);
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // isOver stays true until 500 ms after the latest step, since each step reposts
            // overRun.
            isOver = true;
            handler.removeCallbacks(closeRun);
            handler.removeCallbacks(overRun);
            handler.postDelayed(overRun, 500);
            float targetScale = mCurrentScaleFactor * detector.getScaleFactor();

            handler.removeCallbacks(clickRun);
            targetScale = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
            zoomTo(targetScale, detector.getFocusX(), detector.getFocusY());
            mCurrentScaleFactor = Math.min(getMaxZoom(), Math.max(targetScale, MIN_ZOOM));
            // A pinch restarts the double-tap cycle so that the next double tap zooms in.
            mDoubleTapDirection = 1;
            invalidate();

            if (imgListener != null) {
                imgListener.onData(null, "", 4);
            }

            // True marks the step as consumed, so the next getScaleFactor is relative to this
            // event and is not compounded twice.
            return true;
        }
    }

    public interface OnImgListener {
        public boolean onData(MotionEvent ev, String data, int action);
    }

    private OnImgListener imgListener = null;

    Handler handler = new Handler();
    boolean isOver = false;
    boolean isDoubleTap = false;
    int clickX;
    int clickY;

    Runnable clickRun = new Runnable() {
        @Override
        public void run() {
            if (imgListener != null) {
                imgListener.onData(null, "", -1);
            }
        }
    };
    Runnable overRun = new Runnable() {
        @Override

        public void run() {
            isOver = false;
        }
    };
    Runnable closeRun = new Runnable() {
        public void run() {
        }
    };

    public void setOnImgListener(OnImgListener imgListener) {
        this.imgListener = imgListener;
    }

}
