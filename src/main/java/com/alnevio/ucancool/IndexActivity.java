/*
 * Builds the index screen in code and wires its parts together through listeners. A horizontal
 * ScrollMenu holds the category list, the main area and the settings list side by side, and it
 * starts scrolled to the main area. The catalogue lives in a static JsonBookData. loadData fills
 * it on a worker thread, then on the main thread hands its years to the category list and its
 * books to the grid. shownData remembers what the grid shows, so a theme change can redraw the
 * same list.
 */
package com.alnevio.ucancool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.alnevio.ucancool.db.TypeConnrctor;
import com.alnevio.ucancool.db.TypeHelper;
import com.alnevio.ucancool.json.JsonBookData;
import com.alnevio.ucancool.other.DeviceInfo;
import com.alnevio.ucancool.other.log;
import com.alnevio.ucancool.widgets.ScrollMenu;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The index screen: CategoryLayer on the left, the main part (TopBar, BookGridLayer, BtmBar) and
 * SettingLayer on the right in a ScrollMenu, with DelMaskLayer and AboutLayer over them.
 */
public class IndexActivity extends Activity {
	/**
	 * Static, so it outlives the activity and a new instance reuses the loaded catalogue; onCreate
	 * creates it only when it is null.
	 */
	public static JsonBookData jsonBookData;

	/**
	 * Width of each side menu in 640-wide design units; DeviceInfo.size turns it into pixels for
	 * the layouts.
	 */
	private static final int MENU_WIDTH = 480;

	private FrameLayout bgLayer;
	private ScrollMenu scrollMenu;
	private CategoryLayer categoryLayer;
	private SettingLayer settingLayer;
	private TopBar topBar;
	private BookGridLayer bookGridLayer;
	private BtmBar btmBar;
	private DelMaskLayer delMaskLayer;
	private AboutLayer aboutLayer;

	private IndexLanguageString languageStrings;
	private ProgressDialog progressBar;
	/**
	 * Created on the main thread, where onCreate runs, so the posts from loadData's worker thread
	 * touch views there.
	 */
	private Handler handler = new Handler();
	private ArrayList<HashMap<String, String>> shownData = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Must run before setupWidgets, because every DeviceInfo.size call and the main area's
		// width read the screen size it stores.
		DeviceInfo.getDeviceSize(this);

		languageStrings = new IndexLanguageString();
		languageStrings.language(this);
		progressBar = new ProgressDialog(this);
		progressBar.setMessage(languageStrings.loading_txt);
		progressBar.setCanceledOnTouchOutside(false);

		if (jsonBookData == null) {
			jsonBookData = new JsonBookData();
		}
		// setupWidgets must come before listener, which attaches to the views it creates, and both
		// must come before loadData, whose callback fills those views.
		setupWidgets();
		listener();
		loadData(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		topBar.destroy();
		bookGridLayer.destroy();
		btmBar.destroy();
		categoryLayer.destroy();
		settingLayer.destroy();
		delMaskLayer.destroy();
		// aboutLayer exists only while it is shown, since closing it sets the field to null.
		if (aboutLayer != null) {
			aboutLayer.destroy();
		}
	}

	private void setupWidgets() {
		bgLayer = new FrameLayout(this);
		setContentView(bgLayer);

		// Example: on a 1080-wide screen, 480 design units become 480 * 1080 / 640 = 810 px.
		int menuWidth = DeviceInfo.size(MENU_WIDTH);
		scrollMenu = new ScrollMenu(this);
		scrollMenu.setScrollSize(MENU_WIDTH);
		bgLayer.addView(scrollMenu, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		categoryLayer = new CategoryLayer(this);
		scrollMenu.addView(categoryLayer, new LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.MATCH_PARENT));

		FrameLayout mainLayer = new FrameLayout(this);
		// The main area is exactly one screen wide, so only it is visible when the menu rests at
		// menuWidth.
		scrollMenu.addView(mainLayer, new LinearLayout.LayoutParams(DeviceInfo.SCREEN_WIDTH, LinearLayout.LayoutParams.MATCH_PARENT));

		settingLayer = new SettingLayer(this);
		scrollMenu.addView(settingLayer, new LinearLayout.LayoutParams(menuWidth, LinearLayout.LayoutParams.MATCH_PARENT));

		bookGridLayer = new BookGridLayer(this);
		FrameLayout.LayoutParams flGrid = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// The margins match the bars' heights, 76 and 80 design units, so the grid sits between
		// the bars.
		flGrid.setMargins(0, DeviceInfo.size(76), 0, DeviceInfo.size(80));
		mainLayer.addView(bookGridLayer, flGrid);

		// The bars are added after the grid, so they draw over it.
		topBar = new TopBar(this);
		mainLayer.addView(topBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DeviceInfo.size(76), Gravity.TOP));

		btmBar = new BtmBar(this);
		mainLayer.addView(btmBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DeviceInfo.size(80), Gravity.BOTTOM));

		// Added to bgLayer above the whole ScrollMenu, and hidden until the grid reports del.
		delMaskLayer = new DelMaskLayer(this);
		delMaskLayer.setVisibility(View.GONE);
		bgLayer.addView(delMaskLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// Scrolls the left menu out of view, so the screen opens on the main area.
		scrollMenu.scrollTo(menuWidth, 0);
	}

	private void listener() {
		topBar.setOnTopBarListener(new TopBar.OnTopBarListener() {
			public void onData(String name, String value) {
				if (name.equals("setting")) {
					scrollMenu.scrollToRightMenu();
				} else if (name.equals("category")) {
					scrollMenu.scrollToLeftMenu();
				}
			}
		});

		categoryLayer.setOnCategoryListener(new CategoryLayer.OnCategoryListener() {
			public void onData(String filepath, String param) {
				// Choosing a category shows only that year's books and slides back to the main
				// area.
				showData(jsonBookData.getYearData(filepath));
				scrollMenu.scrollToMain();
			}
		});

		settingLayer.setOnSettingListener(new SettingLayer.OnSettingListener() {
			public void onData(int position, String tag) {
				if (tag.equals("close")) {
					scrollMenu.scrollToMain();
				} else if (position == 0) {
					loadData(true);
				} else if (position == 1) {
					selectTheme();
				} else if (position == 2) {
					startActivity(new Intent(IndexActivity.this, HelpActivity.class));
					finish();
				} else if (position == 3) {
					showAbout();
				}
			}
		});

		bookGridLayer.setOnBookGridListener(new BookGridLayer.OnBookGridListener() {
			public void onData(String data, String data2) {
				if (data2.equals("del")) {
					// data must hold two parts, id then path, joined by &#&; DelMaskLayer takes
					// them the other way round, path first.
					String[] idAndPath = data.split("&#&");
					delMaskLayer.setPathAndImage(idAndPath[1], idAndPath[0]);
					delMaskLayer.setVisibility(View.VISIBLE);
				}
			}
		});

		delMaskLayer.setOnDelMaskListener(new DelMaskLayer.OnDelMaskListener() {
			public void onData(String filepath, String param) {
				// Only a del result updates the grid's flag image, but any result hides the mask.
				if (param.equals("del")) {
					bookGridLayer.checkFlagImg(filepath);
				}
				delMaskLayer.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Loads the catalogue off the main thread, or reloads it when refresh is set, then fills the
	 * category list and the grid.
	 */
	private void loadData(final boolean refresh) {
		// Shown before the thread starts and cancelled only in the posted callback, so it stays up
		// for the whole load.
		progressBar.show();
		new Thread() {
			public void run() {
				if (refresh) {
					jsonBookData.refreshData(IndexActivity.this);
				} else if (!jsonBookData.checkExists()) {
					jsonBookData.getData(IndexActivity.this);
				}
				handler.post(new Runnable() {
					public void run() {
						// Runs on the main thread, since it updates views.
						categoryLayer.refreshList(jsonBookData.getYears());
						showData(jsonBookData.getAllData());
						progressBar.cancel();
					}
				});
			}
		}.start();
	}

	private void showData(ArrayList<HashMap<String, String>> data) {
		// Kept so that selectTheme can redraw the same list, including a category filter.
		shownData = data;
		bookGridLayer.refreshLayer(data);
	}

	/**
	 * Stores the chosen theme as field 3 of type.db and redraws the bars, the settings and the
	 * grid.
	 */
	private void selectTheme() {
		final String[] themes = { "pink", "blue" };
		String[] names = { getString(R.string.select_theme_pink), getString(R.string.select_theme_blue) };
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.select_theme))
		.setItems(names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				TypeHelper typeSql = new TypeHelper(IndexActivity.this, "type.db", null, 1);
				// The row is replaced whole: it is deleted and then inserted again with only field
				// 3 changed.
				String[] typeData = TypeConnrctor.queryData(typeSql);
				typeData[3] = themes[which];
				TypeConnrctor.deleteData(typeSql);
				TypeConnrctor.insertData(typeSql, typeData);
				typeSql.close();

				// Redraws the themed parts; the grid redraws from shownData, so the current
				// category filter stays.
				topBar.refreshTheme();
				settingLayer.refreshTheme();
				bookGridLayer.refreshLayer(shownData);
			}
		}).show();
	}

	private void showAbout() {
		// A new layer is made on each call; it is removed and destroyed when it reports close.
		aboutLayer = new AboutLayer(this);
		bgLayer.addView(aboutLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		aboutLayer.setOnAboutListener(new AboutLayer.OnAboutListener() {
			public void onData(String msg, String actionName) {
				if (actionName.equals("close")) {
					bgLayer.removeView(aboutLayer);
					aboutLayer.destroy();
					aboutLayer = null;
				}
			}
		});
	}

	public void setTrackOpenMag(String bookid, String title) {
		// Only logs the opened book.
		log.v("open magazine bookid:" + bookid + " title:" + title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(languageStrings.setting_language_txt);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item opens the language picker, since the menu holds only that one item.
		new SelectLanguage(this);
		return true;
	}
}
