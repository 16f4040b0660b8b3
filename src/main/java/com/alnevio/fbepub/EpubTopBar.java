/*
 * Builds a reader's top toolbar: a full-width row of five right-aligned buttons, themed blue or
 * pink from a value read from a local database, plus two panels that open just below the row.
 * Bookmark, home and index clicks go straight to one registered listener as a type string. The
 * font-size and font-type buttons show or hide child panels, and their callbacks are relayed to
 * the same listener. The font bar is created when needed and dropped to null when closed, while
 * the font-type panel is created once during setup and kept. Panel add and remove steps are posted
 * to a shared handler rather than run inside the click.
 */
package com.alnevio.fbepub;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.alnevio.ucancool.R;
import com.alnevio.ucancool.db.TypeConnrctor;
import com.alnevio.ucancool.db.TypeHelper;
import com.alnevio.ucancool.other.BitmapCache;
import com.alnevio.ucancool.other.DeviceInfo;

import org.geometerplus.zlibrary.core.options.ZLIntegerRangeOption;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;

public class EpubTopBar extends FrameLayout implements View.OnClickListener {

	private EpubFontBar epubFontBar;
	private FrameLayout btnsBar;
	private Button fontTypeBtn, fontSizeBtn, bookmarkBtn, homeBtn, indexBtn;
	private BitmapCache bitmapCache;
	private EpubFontTypeSelection fontTypeView;
	/**
	 * Created on the constructing thread, so every posted or delayed runnable runs on that
	 * thread's looper, one after another in post order.
	 */
	private Handler handler = new Handler();

	/**
	 * The type string is one of "font", "sm", "lg", "fonttype", "bookmark", "home" or "index".
	 * Only "font" fills chgSize (the chosen step), and only "fonttype" fills data.
	 */
	public interface OnReaderTopBarListener {
		public void onData(String data, int chgSize, String type);
	};

	private OnReaderTopBarListener readerTopBarListener = null;

	public EpubTopBar(Context context) {
		super(context);

		init();
	}

	/**
	 * Clears the bar's background and destroys both panels and the bitmap cache. Child views stay
	 * attached, and epubFontBar keeps its reference.
	 */
	public void destroy() {

		this.setBackgroundDrawable(null);

		if (epubFontBar != null) {
			epubFontBar.destroy();
		}

		if (fontTypeView != null) {
			fontTypeView.destroy();
		}

		if (bitmapCache != null) {
			bitmapCache.destroy();
		}

	}

	/**
	 * setupWidgets must run first, because drawView and listener both use the buttons it creates.
	 */
	private void init() {
		setupWidgets();
		drawView();
		listener();
	}

	private void setupWidgets() {

		bitmapCache = new BitmapCache();
		btnsBar = new FrameLayout(getContext());
		fontTypeBtn = new Button(getContext());
		fontSizeBtn = new Button(getContext());
		bookmarkBtn = new Button(getContext());
		homeBtn = new Button(getContext());
		indexBtn = new Button(getContext());

		FrameLayout.LayoutParams flBtnsBar = new LayoutParams(LayoutParams.FILL_PARENT,
				DeviceInfo.convertToPx(70), Gravity.TOP);
		addView(btnsBar, flBtnsBar);

		FrameLayout.LayoutParams flFontTypeBtn = new LayoutParams(DeviceInfo.convertToPx(70),
				DeviceInfo.convertToPx(70), Gravity.RIGHT);
		// Buttons are 70 wide and right-aligned, and each margin grows by 71. From the right they
		// sit as home, bookmark, index, font size, font type, with a gap of 1 between each.
		flFontTypeBtn.rightMargin = DeviceInfo.convertToPx(284);
		btnsBar.addView(fontTypeBtn, flFontTypeBtn);

		FrameLayout.LayoutParams flFontSizeBtn = new LayoutParams(DeviceInfo.convertToPx(70),
				DeviceInfo.convertToPx(70), Gravity.RIGHT);
		flFontSizeBtn.rightMargin = DeviceInfo.convertToPx(213);
		btnsBar.addView(fontSizeBtn, flFontSizeBtn);

		FrameLayout.LayoutParams flIndexBtn = new LayoutParams(DeviceInfo.convertToPx(70),
				DeviceInfo.convertToPx(70), Gravity.RIGHT);
		flIndexBtn.rightMargin = DeviceInfo.convertToPx(142);
		btnsBar.addView(indexBtn, flIndexBtn);

		FrameLayout.LayoutParams flBookmarkBtn = new LayoutParams(DeviceInfo.convertToPx(70),
				DeviceInfo.convertToPx(70), Gravity.RIGHT);
		flBookmarkBtn.rightMargin = DeviceInfo.convertToPx(71);
		btnsBar.addView(bookmarkBtn, flBookmarkBtn);

		FrameLayout.LayoutParams flHomeBtn = new LayoutParams(DeviceInfo.convertToPx(70),
				DeviceInfo.convertToPx(70), Gravity.RIGHT);
		// With no right margin, the home button sits flush against the right edge.
		btnsBar.addView(homeBtn, flHomeBtn);

		// The font-type panel is attached once here, so it is a child from the start and is later
		// shown through setShowView and checkShowMenu rather than added again.
		addFontTypeSelectionView();
	}

	/**
	 * Only called when epubFontBar is null, so each call attaches a fresh bar below the button
	 * row, offset by the row's height of 70.
	 */
	private void addFontView() {

		if (epubFontBar == null) {
			epubFontBar = new EpubFontBar(getContext());
		}
		FrameLayout.LayoutParams flEpubFontBar = new LayoutParams(LayoutParams.FILL_PARENT,
				DeviceInfo.convertToPx(70), Gravity.TOP);
		flEpubFontBar.topMargin = DeviceInfo.convertToPx(70);
		addView(this.epubFontBar, flEpubFontBar);
		epubFontBar.setShowFontBar(true);
		epubFontBar.setOnEpubFontBarListener(new EpubFontBar.OnEpubFontBarListener() {

			@Override
			public void onData(int data, String type) {
				if (type.equals("font")) {
					if (readerTopBarListener != null) {
						readerTopBarListener.onData("", data, "font");
					}
					// map the selected step to the base text size
					final ZLIntegerRangeOption fontSizeOption =
							ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption;
					// Each step adds 2 to a base of 15, so step 0 gives 15 and step 5 gives 25.
					fontSizeOption.setValue(data * 2 + 15);
				} else if (type.equals("sm")) {
					readerTopBarListener.onData("", 0, "sm");
				} else if (type.equals("lg")) {
					readerTopBarListener.onData("", 0, "lg");
				} else if (type.equals("close")) {

					// Removing the bar and setting it to null lets the next font-size click build
					// it again.
					if (epubFontBar != null) {
						EpubTopBar.this.removeView(epubFontBar);
						epubFontBar.destroy();
						epubFontBar = null;
					}

				}

			}

		});

	}

	private void addFontTypeSelectionView() {

		if (fontTypeView == null) {
			fontTypeView = new EpubFontTypeSelection(getContext());
		}

		// The panel is 285 tall and starts right under the 70-tall button row.
		FrameLayout.LayoutParams flEpubFontType = new LayoutParams(LayoutParams.FILL_PARENT,
				DeviceInfo.convertToPx(285), Gravity.TOP);
		flEpubFontType.topMargin = DeviceInfo.convertToPx(70);
		addView(fontTypeView, flEpubFontType);

		fontTypeView.setOnEpubFontTypeListener(new EpubFontTypeSelection.OnEpubFontTypeListener() {

			@Override
			public void onData(final String data, final String type) {
				// "close" events are not forwarded. Every other event reaches the listener 500 ms
				// later, and its type argument is passed as the data string.
				if (!type.equals("close")) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (readerTopBarListener != null) {
								readerTopBarListener.onData(type, 0, "fonttype");
							}
						}
					}, 500);
				}
			}
		});

	}

	private void drawView() {
		// Index 3 of the queried row holds the theme colour. A null result, a row shorter than
		// four entries, or a null entry falls back to "pink".
		TypeHelper typeHelper = new TypeHelper(getContext(), "type.db", null, 1);
		String typesData[] = TypeConnrctor.queryData(typeHelper);
		String color;
		if (typesData != null && typesData.length > 3 && typesData[3] != null) {
			color = typesData[3];
		} else {
			color = "pink";
		}
		// The helper is closed right after the read, since only the colour string is needed after
		// this point.
		typeHelper.close();
		// Any colour other than "blue" uses the pink images.
		if (color.equals("blue")) {
			btnsBar.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(
					getContext(), R.raw.android_reader_top_bg_blue)));
			fontTypeBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(
					getContext(), R.raw.btn_magazine_fontface_blue)));
			fontSizeBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(
					getContext(), R.raw.btn_magazine_font_blue)));
			bookmarkBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(
					getContext(), R.raw.reader_btn_bookmark_blue)));
			homeBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(
					getContext(), R.raw.menu_main_blue)));
			indexBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(
					getContext(), R.raw.btn_magazine_index_blue)));
		} else {
			btnsBar.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(
					getContext(), R.raw.android_reader_top_bg_pink)));
			fontTypeBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(
					getContext(), R.raw.btn_magazine_fontface_pink)));
			fontSizeBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(
					getContext(), R.raw.btn_magazine_font_pink)));
			bookmarkBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(
					getContext(), R.raw.reader_btn_bookmark_pink)));
			homeBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(
					getContext(), R.raw.menu_main_pink)));
			indexBtn.setBackgroundDrawable(new BitmapDrawable(bitmapCache.getBitmapFromRaw(
					getContext(), R.raw.btn_magazine_index_pink)));
		}

	}

	private void listener() {
		fontTypeBtn.setOnClickListener(this);
		fontSizeBtn.setOnClickListener(this);
		bookmarkBtn.setOnClickListener(this);
		homeBtn.setOnClickListener(this);
		indexBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// While no listener is set, every button click is ignored, including the ones that only
		// toggle panels.
		if (readerTopBarListener != null) {
			if (v.equals(fontTypeBtn)) {
				if (fontTypeView != null) {
					fontTypeView.setShowView();
				}
				// Picking the font-type button closes an open font bar. The removal is posted, so
				// it happens after this click returns.
				if (epubFontBar != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {

							// Checked again inside the runnable, because an earlier posted task or
							// the bar's own close event may already have removed it.
							if (epubFontBar != null) {
								EpubTopBar.this.removeView(epubFontBar);
								epubFontBar.destroy();
								epubFontBar = null;
							}
						}
					});

				}
			} else if (v.equals(fontSizeBtn)) {

				// The font-size button toggles the font bar. Adding and removing both run later
				// on the handler, not inside the click.
				if (epubFontBar == null) {

					handler.post(new Runnable() {

						@Override
						public void run() {
							// Once the font bar is attached, the font-type panel is asked to
							// re-check whether its menu should stay shown.
							addFontView();
							if (fontTypeView != null) {
								fontTypeView.checkShowMenu();
							}
						}
					});

				} else {

					handler.post(new Runnable() {

						@Override
						public void run() {

							if (epubFontBar != null) {
								EpubTopBar.this.removeView(epubFontBar);
								epubFontBar.destroy();
								epubFontBar = null;
							}
						}
					});

				}

			} else if (v.equals(bookmarkBtn)) {
				readerTopBarListener.onData("", 0, "bookmark");
			} else if (v.equals(homeBtn)) {
				readerTopBarListener.onData("", 0, "home");
			} else if (v.equals(indexBtn)) {
				readerTopBarListener.onData("", 0, "index");
			}
		}
	}

	/**
	 * Replaces any previous listener. Passing null makes every button click do nothing.
	 */
	public void setOnReaderTopBarListener(OnReaderTopBarListener listener) {
		readerTopBarListener = listener;
	}

}
