/*
 * A slide-out panel that lists four font families as stacked buttons inside a SliderMenu.
 * setShowView opens the menu and highlights the button whose family matches
 * ZLPaintContext.myfamily. A tap highlights that button, reports its family name to the
 * OnEpubFontTypeListener, writes the same name to a file in the app's data directory and then
 * calls sliderMenu.showMenu(). checkShowMenu closes the menu only when it reports itself open.
 */
package com.alnevio.fbepub;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnevio.ucancool.R;
import com.alnevio.ucancool.other.BitmapCache;
import com.alnevio.ucancool.other.DeviceInfo;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.geometerplus.zlibrary.core.view.ZLPaintContext;

public class EpubFontTypeSelection extends FrameLayout implements
		OnClickListener {
	private SliderMenu sliderMenu;
	private int delayedTime = 3500;
	private Button kanghaBtn, heitiBtn, kaitiBtn, songtiBtn;
	private BitmapCache bitmapCache;

	public void destroy() {
		this.setBackgroundColor(Color.TRANSPARENT);
		this.setBackgroundDrawable(null);
		kanghaBtn.setBackgroundDrawable(null);
		heitiBtn.setBackgroundDrawable(null);
		kaitiBtn.setBackgroundDrawable(null);
		songtiBtn.setBackgroundDrawable(null);
		if (bitmapCache != null) {
			bitmapCache.destroy();
		}
	}

	/**
	 * Only adds a highlight; if myfamily matches none of the four names, no button changes.
	 */
	public void setShowView() {
		if (sliderMenu != null) {
			sliderMenu.showMenu();
		}
		checkSelectedBtn();
	}

	public void checkShowMenu() {
		if (sliderMenu != null && sliderMenu.checkShowMenu()) {
			sliderMenu.setCloseMenu();
		}
	}

	public EpubFontTypeSelection(Context context) {
		super(context);
		init();
	}

	private void init() {
		setupWidgets();
		drawView();
		listener();
	}

	private void setupWidgets() {
		bitmapCache = new BitmapCache();
		// The same height goes to the slider's layout and to setScrollSize, and the grey layer
		// inside reuses the same layout params.
		int sliderHeight = DeviceInfo.convertToPx(285);
		FrameLayout.LayoutParams flLayer = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, sliderHeight, Gravity.TOP);
		sliderMenu = new SliderMenu(getContext());
		addView(sliderMenu, flLayer);
		

		FrameLayout layer = new FrameLayout(getContext());
		layer.setBackgroundColor(Color.rgb(66, 66, 66));
		sliderMenu.addView(layer, flLayer);
		sliderMenu.setScrollSize(sliderHeight);
		
		kanghaBtn = new Button(getContext());
		heitiBtn = new Button(getContext());
		kaitiBtn = new Button(getContext());
		songtiBtn = new Button(getContext());
		txtSetting(kanghaBtn, DeviceInfo.convertToPx(20), Color.WHITE);
		txtSetting(heitiBtn, DeviceInfo.convertToPx(20), Color.WHITE);
		txtSetting(kaitiBtn, DeviceInfo.convertToPx(20), Color.WHITE);
		txtSetting(songtiBtn, DeviceInfo.convertToPx(20), Color.WHITE);
		kanghaBtn.setText(getContext().getString(R.string.kangha));
		heitiBtn.setText(getContext().getString(R.string.heiti));
		kaitiBtn.setText(getContext().getString(R.string.kaiti));
		songtiBtn.setText(getContext().getString(R.string.songti));

		FrameLayout.LayoutParams flKanghaBtn = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				DeviceInfo.convertToPx(70), Gravity.TOP);
		// Buttons are 70 tall and each top margin adds 71 (1, 72, 143, 214), leaving a 1-unit gap
		// where the grey layer shows as a divider; the last ends at 214 + 70 = 284, inside the 285
		// height, all in units given to convertToPx.
		flKanghaBtn.topMargin = DeviceInfo.convertToPx(1);

		layer.addView(kanghaBtn, flKanghaBtn);

		FrameLayout.LayoutParams flHeitiBtn = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				DeviceInfo.convertToPx(70), Gravity.TOP);
		flHeitiBtn.topMargin = DeviceInfo.convertToPx(72);
		layer.addView(heitiBtn, flHeitiBtn);

		FrameLayout.LayoutParams flKaitiBtn = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				DeviceInfo.convertToPx(70), Gravity.TOP);
		flKaitiBtn.topMargin = DeviceInfo.convertToPx(143);
		layer.addView(kaitiBtn, flKaitiBtn);

		FrameLayout.LayoutParams flSongtiBtn = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				DeviceInfo.convertToPx(70), Gravity.TOP);
		flSongtiBtn.topMargin = DeviceInfo.convertToPx(214);
		layer.addView(songtiBtn, flSongtiBtn);
	}

	/**
	 * The size goes straight onto the button's Paint as a pixel value, and STROKE draws the glyphs
	 * as outlines.
	 */
	private void txtSetting(TextView txt, int size, int txtColor) {
		txt.setTextColor(txtColor);
		txt.setPadding(0, 0, 0, 0);
		txt.setGravity(Gravity.CENTER);
		Paint txtPaint = txt.getPaint();
		txtPaint.setTextSize(size);
		txtPaint.setStyle(Style.STROKE);
	}

	/**
	 * Resets all four buttons to the unselected shade; a selected one is drawn slightly lighter at
	 * rgb(60, 60, 60).
	 */
	private void drawView() {
		kanghaBtn.setBackgroundColor(Color.rgb(50, 50, 50));
		heitiBtn.setBackgroundColor(Color.rgb(50, 50, 50));
		kaitiBtn.setBackgroundColor(Color.rgb(50, 50, 50));
		songtiBtn.setBackgroundColor(Color.rgb(50, 50, 50));

	}

	/**
	 * Clearing every button first leaves only btn highlighted.
	 */
	private void selectedColor(Button btn) {
		drawView();
		btn.setBackgroundColor(Color.rgb(60, 60, 60));
	}

	private void checkSelectedBtn() {
		// The names compared here are the same tags that onClick reports and writes.
		if (ZLPaintContext.myfamily.equals("kangha")) {
			kanghaBtn.setBackgroundColor(Color.rgb(60, 60, 60));
		} else if (ZLPaintContext.myfamily.equals("heiti")) {
			heitiBtn.setBackgroundColor(Color.rgb(60, 60, 60));
		} else if (ZLPaintContext.myfamily.equals("kaiti")) {
			kaitiBtn.setBackgroundColor(Color.rgb(60, 60, 60));
		} else if (ZLPaintContext.myfamily.equals("songti")) {
			songtiBtn.setBackgroundColor(Color.rgb(60, 60, 60));
		}
	}

	private void listener() {
		kanghaBtn.setOnClickListener(this);
		heitiBtn.setOnClickListener(this);
		kaitiBtn.setOnClickListener(this);
		songtiBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Without a listener a tap does nothing at all: no highlight, no file write and no
		// showMenu call.
		if (epubFontTypeListener != null) {
			if (v.equals(kanghaBtn)) {
				selectedColor(kanghaBtn);
				epubFontTypeListener.onData("", "kangha");
				// writeStringToFile replaces the whole file with just the family name, and a write
				// failure is ignored, so the listener has already been told even if nothing was
				// saved.
				File file = new File("/data/data/com.alnevio.ucancool/fonttype");
				try {
					FileUtils.writeStringToFile(file, "kangha");
				} catch (Exception e) {

				}
			} else if (v.equals(heitiBtn)) {
				selectedColor(heitiBtn);
				epubFontTypeListener.onData("", "heiti");
				File file = new File("/data/data/com.alnevio.ucancool/fonttype");
				try {
					FileUtils.writeStringToFile(file, "heiti");
				} catch (Exception e) {

				}
			} else if (v.equals(kaitiBtn)) {
				selectedColor(kaitiBtn);
				epubFontTypeListener.onData("", "kaiti");
				File file = new File("/data/data/com.alnevio.ucancool/fonttype");
				try {
					FileUtils.writeStringToFile(file, "kaiti");
				} catch (Exception e) {

				}
			} else if (v.equals(songtiBtn)) {
				selectedColor(songtiBtn);
				epubFontTypeListener.onData("", "songti");
				File file = new File("/data/data/com.alnevio.ucancool/fonttype");
				try {
					FileUtils.writeStringToFile(file, "songti");
				} catch (Exception e) {

				}
			}
			// Runs after every tap while a listener is set, whichever view was clicked.
			sliderMenu.showMenu();
		}
	}

	/**
	 * In every call here data is an empty string and tag is one of kangha, heiti, kaiti or songti.
	 */
	public interface OnEpubFontTypeListener {
		public void onData(String data, String tag);
	}

	private OnEpubFontTypeListener epubFontTypeListener = null;

	public void setOnEpubFontTypeListener(
			OnEpubFontTypeListener epubFontTypeListener) {
		this.epubFontTypeListener = epubFontTypeListener;
	}
}
