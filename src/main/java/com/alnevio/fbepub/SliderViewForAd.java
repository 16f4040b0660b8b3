/*
 * Shows a list of ad pictures, given as URLs, one at a time in a zoomable image view. Each show
 * stores the picture in the thumbnail folder under the MD5 of its URL, unless that file already
 * exists, and decodes it on a worker thread through a BitmapCache. It then posts the bitmap and a
 * slide report back through handler. The listener hears a tap as click, and a forward action on
 * the last ad as close.
 */
package com.alnevio.fbepub;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.alnevio.fbepub.imagezoom.ImageViewTouch;
import com.alnevio.ucancool.other.AppConfig;
import com.alnevio.ucancool.other.BitmapCache;
import com.alnevio.ucancool.other.Encrypt;
import com.alnevio.ucancool.other.Save;

import java.io.File;

/**
 * Shows ad pictures downloaded from their URLs, one at a time. A tap reports ("click", index), a
 * leftward fling turns to the next ad and reports ("slide", index), and a fling past the last ad
 * reports "close".
 */
public class SliderViewForAd extends FrameLayout {
	private final ImageViewTouch img;
	private final BitmapCache bitmapCache = new BitmapCache();
	/**
	 * Handler() binds to the looper of the thread that builds the view, so the download threads'
	 * posts run there.
	 */
	private final Handler handler = new Handler();
	private String[] urls = new String[0];
	private int index = 0;
	private OnSliderForAdListener sliderForAdListener = null;

	public SliderViewForAd(Context context) {
		super(context);
		img = new ImageViewTouch(context);
		addView(img);
		img.setOnImgListener(new ImageViewTouch.OnImgListener() {
			public boolean onData(MotionEvent ev, String data, int action) {
				// Without a listener no action does anything, not even paging.
				if (sliderForAdListener == null) {
					return false;
				}
				if (action == -1) {
					sliderForAdListener.onData(index, "click");
				} else if (action == 0 && index + 1 < urls.length) {
					// A forward action moves on only while a next ad exists; on the last ad it
					// falls through to report close instead.
					show(index + 1);
				} else if (action == 0) {
					sliderForAdListener.onData(index, "close");
				} else if (action == 1) {
					show(index - 1);
				}
				return false;
			}
		});
	}

	public void startSlider(String[] urls) {
		this.urls = urls;
		show(0);
	}

	private void show(final int i) {
		if (i < 0 || i >= urls.length) {
			return;
		}
		// index is set before the download starts, so taps and further steps use the new index
		// while its picture is still loading.
		index = i;
		new Thread() {
			public void run() {
				// Files are named by the MD5 of the URL, so each URL is fetched once and later
				// shows read the stored file.
				File file = new File(AppConfig.SDCARD_THUMB + "/" + Encrypt.getMD5(urls[i]));
				file.getParentFile().mkdirs();
				if (!file.exists()) {
					Save.saveFiles(urls[i], file.getPath());
				}
				// Decoding stays on the worker thread; only the view update and the report are
				// posted, since views must be touched on the looper's thread.
				final Bitmap bm = bitmapCache.getBitmapFromFile(file.getPath(), 1);
				handler.post(new Runnable() {
					public void run() {
						img.setImageBitmapReset(bm, true);
						if (sliderForAdListener != null) {
							sliderForAdListener.onData(i, "slide");
						}
					}
				});
			}
		}.start();
	}

	public void destroy() {
		img.setImageBitmap(null);
		bitmapCache.destroy();
	}

	public interface OnSliderForAdListener {
		void onData(int data, String type);
	}

	public void setOnSliderForAdListener(OnSliderForAdListener sliderForAdListener) {
		this.sliderForAdListener = sliderForAdListener;
	}
}
