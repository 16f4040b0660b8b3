/*
 * Holds one bitmap, possibly null, and reports its size as 0 by 0 when it is null so that callers
 * need no null checks.
 */
package com.alnevio.fbepub.imagezoom;

import android.graphics.Bitmap;

/**
 * The bitmap an ImageViewTouchBase shows.
 */
public class RotateBitmap {
	private final Bitmap mBitmap;

	public RotateBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public int getWidth() {
		return mBitmap == null ? 0 : mBitmap.getWidth();
	}

	public int getHeight() {
		return mBitmap == null ? 0 : mBitmap.getHeight();
	}
}
