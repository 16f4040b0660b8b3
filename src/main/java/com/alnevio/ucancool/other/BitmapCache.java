/*
 * Decodes bitmaps through ImageBitmap and records each non-null result, so that destroy() can
 * recycle all of them at once. keep and destroy are synchronized, so worker threads can load while
 * another thread destroys.
 */
package com.alnevio.ucancool.other;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Loads bitmaps through ImageBitmap and keeps each one, so that destroy() recycles them all.
 */
public class BitmapCache {
	private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

	public Bitmap getBitmapFromRaw(Context context, int res) {
		return keep(ImageBitmap.getBitmapFromRaw(context, res));
	}

	public Bitmap getBitmapFromFile(String path, int sizeType) {
		return keep(ImageBitmap.bitmapFromFile(path, sizeType));
	}

	public Bitmap getBitmapFromAsset(Context context, String res) {
		return keep(ImageBitmap.getBitmapFromAsset(context, res));
	}

	private synchronized Bitmap keep(Bitmap bm) {
		if (bm != null) {
			bitmaps.add(bm);
		}
		return bm;
	}

	public synchronized void destroy() {
		for (Bitmap bm : bitmaps) {
			// Skips bitmaps already recycled elsewhere. Clearing the list afterwards lets the same
			// cache be used again.
			if (!bm.isRecycled()) {
				bm.recycle();
			}
		}
		bitmaps.clear();
	}
}
