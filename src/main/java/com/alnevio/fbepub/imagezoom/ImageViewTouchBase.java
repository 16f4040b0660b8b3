/*
 * Fits a bitmap into the view and lets subclasses zoom and pan it. Two matrices combine.
 * mBaseMatrix scales and centres the bitmap to fit, and it is rebuilt for each new bitmap and each
 * layout change. mSuppMatrix holds the user's zoom and pan on top of that, and center() joins the
 * two into the display matrix after every change. Zoom and scroll each come in an instant and an
 * animated form; the animated ones re-post themselves on mHandler and ease with Cubic.easeOut
 * until their duration has passed.
 */
package com.alnevio.fbepub.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alnevio.fbepub.imagezoom.easing.Cubic;

/**
 * An ImageView that fits its bitmap into the view and zooms and pans it through a matrix. Scale 1
 * is the fitted size; getMaxZoom() is three times that.
 */
public class ImageViewTouchBase extends ImageView {
	protected Matrix mBaseMatrix = new Matrix();
	protected Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];
	protected RotateBitmap mBitmapDisplayed = new RotateBitmap(null);
	/**
	 * Upper bound on the mSuppMatrix scale; 3 means three times the fitted size.
	 */
	protected float mMaxZoom = 3f;
	protected Handler mHandler = new Handler();

	public ImageViewTouchBase(Context context) {
		super(context);
		init();
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only a real size change with a bitmap present refits, because the base matrix depends on
		// the view size, which is zero before the first layout.
		if (changed && mBitmapDisplayed.getBitmap() != null) {
			fitBaseMatrix();
			center();
		}
	}

	public void setImageBitmapReset(Bitmap bitmap, boolean reset) {
		setImageRotateBitmapReset(new RotateBitmap(bitmap), reset);
	}

	public void setImageRotateBitmapReset(RotateBitmap bitmap, boolean reset) {
		mBitmapDisplayed = bitmap;
		super.setImageBitmap(bitmap.getBitmap());
		// Without reset, the previous zoom and pan carry over to the new bitmap.
		if (reset) {
			mSuppMatrix.reset();
		}
		fitBaseMatrix();
		center();
	}

	private void fitBaseMatrix() {
		mBaseMatrix.reset();
		float w = mBitmapDisplayed.getWidth(), h = mBitmapDisplayed.getHeight();
		// With no bitmap, or before layout, the base matrix stays identity, and onLayout fits it
		// later.
		if (w <= 0 || h <= 0 || getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		// Picks the axis that fits tighter. Example: a 1000x500 bitmap in a 500x800 view gives
		// min(0.5, 1.6) = 0.5, so it shows at 500x250, and the offsets (0, 275) centre it.
		float scale = Math.min(getWidth() / w, getHeight() / h);
		mBaseMatrix.postScale(scale, scale);
		mBaseMatrix.postTranslate((getWidth() - w * scale) / 2f, (getHeight() - h * scale) / 2f);
	}

	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		// Reads only the X scale, because mSuppMatrix is only ever scaled by the same delta on
		// both axes and otherwise only translated.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	public float getMaxZoom() {
		return mMaxZoom;
	}

	protected void onZoom(float scale) {
	}

	protected void zoomTo(float scale, float centerX, float centerY) {
		// The scale is capped at mMaxZoom; there is no lower bound here.
		scale = Math.min(scale, mMaxZoom);
		// Scales by the ratio to the current scale, so the target is absolute. Example: at 1.5,
		// asking for 3 posts a 2x scale about the given point.
		float delta = scale / getScale();
		mSuppMatrix.postScale(delta, delta, centerX, centerY);
		onZoom(getScale());
		center();
	}

	protected void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		// The animation is timed, not counted in frames. Each run takes the elapsed ms, clamped to
		// durationMs, eases from oldScale towards scale, and re-posts until the clamp is reached.
		final long startTime = System.currentTimeMillis();
		final float oldScale = getScale();
		mHandler.post(new Runnable() {
			public void run() {
				float currentMs = Math.min(durationMs, System.currentTimeMillis() - startTime);
				zoomTo(Cubic.easeOut(currentMs, oldScale, scale - oldScale, durationMs), centerX, centerY);
				if (currentMs < durationMs) {
					mHandler.post(this);
				}
			}
		});
	}

	protected void zoomTo(float scale, float durationMs) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
	}

	protected void scrollBy(float x, float y) {
		mSuppMatrix.postTranslate(x, y);
		center();
	}

	protected void scrollBy(final float distanceX, final float distanceY, final double durationMs) {
		final long startTime = System.currentTimeMillis();
		mHandler.post(new Runnable() {
			// These hold the totals eased so far. Each run scrolls only the change since the last
			// run, and center() may clamp each step.
			float oldX = 0, oldY = 0;

			public void run() {
				float currentMs = (float) Math.min(durationMs, System.currentTimeMillis() - startTime);
				float x = Cubic.easeOut(currentMs, 0, distanceX, (float) durationMs);
				float y = Cubic.easeOut(currentMs, 0, distanceY, (float) durationMs);
				scrollBy(x - oldX, y - oldY);
				oldX = x;
				oldY = y;
				if (currentMs < durationMs) {
					mHandler.post(this);
				}
			}
		});
	}

	/**
	 * Keeps the picture on screen: centred on an axis where it is smaller than the view, and with
	 * no gap at its edges where it is larger.
	 */
	private void center() {
		if (mBitmapDisplayed.getBitmap() == null || getWidth() <= 0) {
			return;
		}
		// Maps the bitmap's bounds through the base matrix and then the supp matrix to find where
		// the picture lands on screen.
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		RectF rect = new RectF(0, 0, mBitmapDisplayed.getWidth(), mBitmapDisplayed.getHeight());
		mDisplayMatrix.mapRect(rect);
		// The correction goes into mSuppMatrix so that later zooms and scrolls start from the
		// corrected position; the display matrix is then rebuilt to include it.
		mSuppMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		setImageMatrix(mDisplayMatrix);
	}

	private static float offset(float start, float end, int viewSize) {
		// Smaller than the view: centre it. Example: a span from 10 to 310 in a 500 view moves by
		// (500 - 300) / 2 - 10 = 90, ending at 100..400.
		if (end - start < viewSize) {
			return (viewSize - (end - start)) / 2f - start;
		}
		// Larger than the view: close a gap at the start first, otherwise a gap at the end,
		// otherwise leave it.
		if (start > 0) {
			return -start;
		}
		if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}
}
