/*
 * Drives the index screen: its sliding panel menu, the setting rows, the theme and language
 * choices, the about page and the long-press delete mask. The panels are positions of one
 * horizontal ScrollMenu, measured in scaled widths of 480 design units: category at 0, book grid
 * at one width, settings at two. A setting is chosen by clicking the parent of its label. Choices
 * land in the type database, where column 1 holds the language and column 3 the theme.
 */
package com.alnevio.ucancool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alnevio.store.StoreServer;
import com.alnevio.ucancool.db.TypeConnrctor;
import com.alnevio.ucancool.db.TypeHelper;
import com.alnevio.ucancool.other.DeviceInfo;
import com.alnevio.ucancool.other.ImageBitmap;
import com.alnevio.ucancool.widgets.ScrollMenu;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class IndexActivityTest extends AppTestBase {

	/**
	 * Lets 600 ms of scheduler time pass, then calls computeScroll so that the scroller's final
	 * offset is applied before getScrollX is read.
	 */
	private static void finishScroll(ScrollMenu menu) throws Exception {
		settle(600);
		menu.computeScroll();
	}

	/**
	 * Finds the label inside the settings layer and clicks its parent view, which is the whole
	 * row.
	 */
	private void clickRow(IndexActivity activity, String text) throws Exception {
		((View) findText(field(activity, "settingLayer"), text).getParent()).performClick();
	}

	/**
	 * Reads the single stored row and closes the helper straight away; the tests read index 1 as
	 * the language and index 3 as the theme.
	 */
	private static String[] typeRow(android.content.Context context) {
		TypeHelper sql = new TypeHelper(context, "type.db", null, 1);
		String[] row = TypeConnrctor.queryData(sql);
		sql.close();
		return row;
	}

	/**
	 * Casts without checking, so a non-bitmap background throws; the loop below tests instanceof
	 * before calling it.
	 */
	private static Bitmap bitmap(View view) {
		return ((BitmapDrawable) view.getBackground()).getBitmap();
	}

	@Test
	public void panelsOpenFromTheBarAndASwipeRightCloses() throws Exception {
		IndexActivity activity = index();
		ScrollMenu menu = field(activity, "scrollMenu");
		// One scaled width of 480 design units is one panel, and the menu starts on the middle
		// panel, the book grid.
		int size = DeviceInfo.size(480);
		assertEquals(size, menu.getScrollX());
		TopBar topBar = field(activity, "topBar");

		((View) field(topBar, "settingBtn")).performClick();
		finishScroll(menu);
		assertEquals(2 * size, menu.getScrollX());
		long t = SystemClock.uptimeMillis();
		View setting = field(activity, "settingLayer");
		// A 200 px rightward drag in three events at one height must bring the menu back from
		// settings to the grid.
		setting.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 400, 0));
		setting.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 400, 0));
		setting.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 220, 400, 0));
		finishScroll(menu);
		assertEquals(size, menu.getScrollX());

		((View) field(topBar, "categoryBtn")).performClick();
		finishScroll(menu);
		assertEquals(0, menu.getScrollX());
		ListView rows = find(field(activity, "categoryLayer"), ListView.class);
		// Three category rows are expected. Clicking position 2 must filter the grid so that 2011
		// titles show and 2012 titles are gone.
		assertEquals(3, rows.getAdapter().getCount());
		rows.performItemClick(null, 2, 2);
		finishScroll(menu);
		assertEquals(size, menu.getScrollX());
		View decor = activity.getWindow().getDecorView();
		assertNotNull(findText(decor, "2011 Summer"));
		assertNull(findText(decor, "2012 Winter"));
	}

	@Test
	public void refreshReloadsTheCatalogue() throws Exception {
		IndexActivity activity = index();
		clickRow(activity, app.getString(R.string.tc_Setting1));
		settle(800);
		// Two catalogue requests: one at start and one for the refresh. The grid cache then holds
		// all four books again.
		assertEquals(2, StoreServer.received("/joy/connecter/joyreader_get_file.php").size());
		assertEquals(4, ((java.util.List<?>) field(field(activity, "bookGridLayer"), "dataCache")).size());
		assertNotNull(findText(activity.getWindow().getDecorView(), "2011 Summer"));
	}

	@Test
	public void themeChoiceIsStoredAndRedrawn() throws Exception {
		IndexActivity activity = index();
		clickRow(activity, app.getString(R.string.tc_Theme));
		// Item 1 of the theme dialog is blue. It must be stored in the type row, painted on the
		// settings title as rgb 0,143,209 and passed to the top bar at once, while the book grid
		// takes it only after the 500 ms wait.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("blue", typeRow(app)[3]);
		View title = field(field(activity, "settingLayer"), "topTitle");
		assertEquals(Color.rgb(0, 143, 209), ((ColorDrawable) title.getBackground()).getColor());
		assertEquals("blue", field(field(activity, "topBar"), "theme"));
		settle(500);
		assertEquals("blue", field(field(activity, "bookGridLayer"), "theme"));
		cover(activity, "2012 Spring").performLongClick();
		DelMaskLayer mask = field(activity, "delMaskLayer");
		// The mask buttons must use the blue raw images, compared pixel by pixel with sameAs.
		assertTrue(bitmap(field(mask, "closeBtn")).sameAs(ImageBitmap.getBitmapFromRaw(app, R.raw.android_reader_ov_btn_close_blue)));
		assertTrue(bitmap(field(mask, "delBtn")).sameAs(ImageBitmap.getBitmapFromRaw(app, R.raw.android_reader_menu_btn_archive_blue)));

		TopBar topBar = field(activity, "topBar");
		// After destroy, no bitmap background left in the bar may be recycled; views with other
		// backgrounds are skipped before bitmap is called.
		topBar.destroy();
		for (View view : findAll(topBar, View.class)) {
			assertFalse(view.getBackground() instanceof BitmapDrawable && bitmap(view).isRecycled());
		}
	}

	@Test
	public void languageChoiceIsStoredAndFollowed() throws Exception {
		IndexActivity activity = index();
		RoboMenu menu = new RoboMenu(activity);
		// The language item comes first in the options menu, and its dialog message is still the
		// tc_ string because the language has not changed yet.
		activity.onCreateOptionsMenu(menu);
		assertEquals(app.getString(R.string.tc_Setting8), menu.getItem(0).getTitle());
		activity.onOptionsItemSelected(menu.getItem(0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.tc_PlsSelectLanguage), shadowOf(dialog).getMessage().toString());
		findText(dialog.getWindow().getDecorView(), app.getString(R.string.chi)).performClick();
		assertEquals("CHI", typeRow(app)[1]);

		// A fresh IndexLanguageString reads the stored language, so after choosing CHI both its
		// words and a new SelectLanguage dialog come from the sc_ strings.
		IndexLanguageString words = new IndexLanguageString();
		words.language(app);
		assertEquals(app.getString(R.string.sc_ok), words.ok_txt);
		assertEquals(app.getString(R.string.sc_PlsSelectLanguage), shadowOf(new SelectLanguage(activity)).getMessage().toString());
	}

	@Test
	public void aboutShowsThePageOfTheLanguageAndCloses() throws Exception {
		IndexActivity activity = index();
		clickRow(activity, app.getString(R.string.tc_Setting9));
		AboutLayer about = field(activity, "aboutLayer");
		// With the default language the about layer loads the tc page; closing it detaches the
		// layer from its parent.
		assertEquals("file:///android_asset/about/iphone_about_tc.html", shadowOf(find(about, WebView.class)).getLastLoadedUrl());
		((View) field(about, "closeBtn")).performClick();
		assertNull(about.getParent());

		String[][] languages = { { "ENG", "en" }, { "CHI", "sc" } };
		for (String[] language : languages) {
			// Each pass stores a new language and builds a fresh AboutLayer, which must load the
			// page with the matching suffix. Opening that asset proves the file is packaged.
			TypeHelper sql = new TypeHelper(app, "type.db", null, 1);
			TypeConnrctor.insertData(sql, new String[] { null, language[0], null, null });
			sql.close();
			String page = "about/iphone_about_" + language[1] + ".html";
			assertEquals("file:///android_asset/" + page, shadowOf(find(new AboutLayer(app), WebView.class)).getLastLoadedUrl());
			app.getAssets().open(page).close();
		}
	}

	@Test
	public void longPressOnACoverShowsTheDeleteMask() throws Exception {
		IndexActivity activity = index();
		ImageView cover = null;
		// Takes the first long-clickable image in the grid as the cover. If none is found, cover
		// stays null and performLongClick throws.
		for (ImageView img : findAll(field(activity, "bookGridLayer"), ImageView.class)) {
			if (cover == null && img.isLongClickable()) {
				cover = img;
			}
		}
		cover.performLongClick();
		DelMaskLayer mask = field(activity, "delMaskLayer");
		assertEquals(View.VISIBLE, mask.getVisibility());
		// The first long-clickable cover is book 1002, which leads the newest-first catalogue.
		assertEquals("1002", field(mask, "magId"));
		// The mask's cover image is set after a delay, hence the 300 ms wait before checking its
		// background.
		settle(300);
		assertTrue(((View) field(mask, "delCoverImg")).getBackground() != null);
		((View) field(mask, "closeBtn")).performClick();
		assertEquals(View.GONE, mask.getVisibility());
		assertFalse(activity.isFinishing());
	}
}
