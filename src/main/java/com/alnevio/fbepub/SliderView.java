/*
 * Shows the pictures of one folder one at a time, by index, in a zoomable image view that fills
 * this layout. startSlider sets the folder and file names and shows the first picture. After that,
 * listener actions step the index forward or back through show, which decodes the file through a
 * BitmapCache and tells the listener each new index. destroy clears the view and recycles every
 * bitmap the cache has loaded.
 */
package com.alnevio.fbepub;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.alnevio.fbepub.imagezoom.ImageViewTouch;
import com.alnevio.ucancool.other.BitmapCache;

import java.io.File;

/**
 * Shows one picture file of a folder at a time in an ImageViewTouch. A fling at fit scale turns to
 * the next (leftwards) or previous picture and reports ("slide" with its index); a tap reports
 * "close".
 */
public class SliderView extends FrameLayout {
	private final ImageViewTouch img;
	private final BitmapCache bitmapCache = new BitmapCache();
	private String folder = "";
	private String[] paths = new String[0];
	private int index = 0;
	private OnSliderListener sliderListener = null;

	public SliderView(Context context) {
		super(context);
		img = new ImageViewTouch(context);
		addView(img);
		img.setOnImgListener(new ImageViewTouch.OnImgListener() {
			public boolean onData(MotionEvent ev, String data, int action) {
				// Action 0 steps forward and action 1 steps back; show ignores an index past
				// either end, so the first and last pictures stay put.
				if (action == 0) {
					show(index + 1);
				} else if (action == 1) {
					show(index - 1);
				} else if (action == -1 && sliderListener != null) {
					// Action -1 reports close with the current index, and nothing happens when no
					// listener is set.
					sliderListener.onData(index, "close");
				}
				return false;
			}
		});
	}

	public void startSlider(String folder, String[] paths, int first) {
		this.folder = folder;
		this.paths = paths;
		show(first);
	}

	private void show(int i) {
		// An out-of-range index leaves the picture and index unchanged and reports nothing, and so
		// does every index while paths is empty.
		if (i < 0 || i >= paths.length) {
			return;
		}
		index = i;
		// Passing true drops any zoom, so each picture opens at fit scale. Each call decodes the
		// file anew, and the cache keeps that bitmap until destroy.
		img.setImageBitmapReset(bitmapCache.getBitmapFromFile(new File(folder, paths[i]).getPath(), 1), true);
		if (sliderListener != null) {
			sliderListener.onData(i, "slide");
		}
	}

	public void destroy() {
		// The view lets go of its bitmap before the cache recycles it, so it is not left drawing a
		// recycled bitmap.
		img.setImageBitmap(null);
		bitmapCache.destroy();
	}

	public interface OnSliderListener {
		void onData(int data, String type);
	}

	public void setOnSliderListener(OnSliderListener sliderListener) {
		this.sliderListener = sliderListener;
	}
}
