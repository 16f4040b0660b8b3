/*
 * Exercises the EPUB reader: opening a book from the index, the top bar, font size and family,
 * bookmarks, the picture, video and sound links, cover ads, zoom and the demo launchers. reader()
 * copies the unpacked book 1001 to the path named by the MD5 of its id and clicks its cover on the
 * index. It then builds FBReader from the intent that was started and waits for the cover ad
 * layer. A link in the text is followed by calling onClick on the span whose text matches. Tests
 * that change the static font size or family set them back at the end.
 */
package com.alnevio.ucancool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnevio.fbepub.EpubFontBar;
import com.alnevio.fbepub.ImageLayer;
import com.alnevio.fbepub.SliderView;
import com.alnevio.fbepub.imagezoom.ImageViewTouch;
import com.alnevio.store.StoreServer;
import com.alnevio.ucancool.db.BookmarkConnrctor;
import com.alnevio.ucancool.db.BookmarkHelper;
import com.alnevio.ucancool.other.AppConfig;
import com.alnevio.ucancool.other.Encrypt;
import com.alnevio.ucancool.other.ImagePathCache;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.geometerplus.android.fbreader.FBReader;
import org.geometerplus.android.fbreader.FBReader2;
import org.geometerplus.zlibrary.core.view.ZLPaintContext;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ReaderTest extends AppTestBase {
	/**
	 * A book is stored under the MD5 of its id plus .epub; here it is an unpacked folder rather
	 * than a zip file.
	 */
	private static final File BOOK = new File(AppConfig.SDCARD_PATH, Encrypt.getMD5("1001") + ".epub");
	/**
	 * Kept so that a test can pause and resume the same reader.
	 */
	private ActivityController<FBReader> controller;

	/** Opens book 1001, as BookDownload unzipped it, from the index; the cover ads show first. */
	private FBReader reader() throws Exception {
		FileUtils.copyDirectory(new File(StoreServer.DATA, "books/m1001"), BOOK);
		IndexActivity index = index();
		cover(index, "2012 Spring").performClick();
		controller = Robolectric.buildActivity(FBReader.class, nextStarted(index)).setup();
		// The first image layer to appear holds the cover ads, and 600 ms more pass before the
		// reader is used.
		settleUntil(() -> imageLayer(controller.get()) != null);
		settle(600);
		return controller.get();
	}

	private static ImageLayer imageLayer(FBReader reader) throws Exception {
		return field(reader, "imageLayer");
	}

	private static void clickLink(FBReader reader, String text) throws Exception {
		TextView view = field(reader, "textView");
		Spannable spans = (Spannable) view.getText();
		// Every span with exactly this text is clicked, so a duplicate link fires more than once.
		for (ClickableSpan span : spans.getSpans(0, spans.length(), ClickableSpan.class)) {
			if (spans.subSequence(spans.getSpanStart(span), spans.getSpanEnd(span)).toString().equals(text)) {
				span.onClick(view);
			}
		}
	}

	/**
	 * A three-event horizontal swipe at y 100 over 20 ms. From 300 to 20 is a leftward swipe,
	 * which moves to the next slide.
	 */
	private static void fling(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	private static float textSize(FBReader reader) throws Exception {
		TextView view = field(reader, "textView");
		// Dividing the pixel size by scaledDensity gives the size in sp, the same unit as the font
		// size option.
		return view.getTextSize() / reader.getResources().getDisplayMetrics().scaledDensity;
	}

	private static View topBarButton(FBReader reader, String name) throws Exception {
		return field(field(reader, "topBar"), name);
	}

	@Test
	public void theReaderShowsTheBookAndATapTogglesItsBar() throws Exception {
		FBReader reader = reader();
		TextView text = field(reader, "textView");
		assertTrue(text.getText().toString().contains("Welcome to this issue of ucancool."));
		assertEquals(BOOK.getPath(), ImagePathCache.getEpubPath());
		View topBar = field(reader, "topBar");
		// The bar starts hidden, and each tap on the text toggles it.
		assertEquals(View.GONE, topBar.getVisibility());
		text.performClick();
		assertEquals(View.VISIBLE, topBar.getVisibility());
		text.performClick();
		assertEquals(View.GONE, topBar.getVisibility());
	}

	@Test
	public void theFontBarStepsTheSizeWithinItsBoundsAndItsTimerClosesIt() throws Exception {
		FBReader reader = reader();
		topBarButton(reader, "fontSizeBtn").performClick();
		settle(50);
		assertNotNull(field(field(reader, "topBar"), "epubFontBar"));
		// The font bar closes itself on a timer, and 3600 ms is long enough for it.
		settle(3600);
		assertNull(field(field(reader, "topBar"), "epubFontBar"));
		topBarButton(reader, "fontSizeBtn").performClick();
		settle(50);
		EpubFontBar fontBar = field(field(reader, "topBar"), "epubFontBar");
		((View) field(fontBar, "lgBtn")).performClick();
		settle(50);
		// One step up from the default gives 23, both in the stored option and on screen. The test
		// writes 21 back at the end.
		assertEquals(23, ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.getValue());
		assertEquals(23f, textSize(reader), 0.01f);

		// After setSelected(0), one step down gives 15.
		fontBar.setSelected(0);
		((View) field(fontBar, "smBtn")).performClick();
		settle(50);
		assertEquals(15f, textSize(reader), 0.01f);
		SeekBar seekBar = field(fontBar, "seekBar");
		// The listener is called by hand because setProgress alone does not end tracking. Progress
		// 64 followed by one step up lands on 143.
		seekBar.setProgress(64);
		((SeekBar.OnSeekBarChangeListener) field(seekBar, "mOnSeekBarChangeListener")).onStopTrackingTouch(seekBar);
		((View) field(fontBar, "lgBtn")).performClick();
		settle(50);
		assertEquals(143f, textSize(reader), 0.01f);

		settle(3600);
		assertNull(field(field(reader, "topBar"), "epubFontBar"));
		// Restores the static base size so that later tests in the same process start from 21.
		ZLTextStyleCollection.Instance().getBaseStyle().FontSizeOption.setValue(21);
	}

	@Test
	public void theFamilyMenuLightsTheChoiceSavesItAndTheTextFollows() throws Exception {
		FBReader reader = reader();
		topBarButton(reader, "fontTypeBtn").performClick();
		View menu = field(field(reader, "topBar"), "fontTypeView");
		View kaiti = field(menu, "kaitiBtn");
		kaiti.performClick();
		// The chosen button turns rgb 60,60,60, while the others keep rgb 50,50,50.
		assertEquals(Color.rgb(60, 60, 60), ((ColorDrawable) kaiti.getBackground()).getColor());
		assertEquals(Color.rgb(50, 50, 50), ((ColorDrawable) ((View) field(menu, "kanghaBtn")).getBackground()).getColor());
		settle(600);
		assertEquals("kaiti", ZLPaintContext.myfamily);
		// The choice is written to the fonttype file, and a newly built reader reads it back into
		// the static family even after the family was cleared.
		assertEquals("kaiti", new String(Files.readAllBytes(new File("/data/data/com.alnevio.ucancool/fonttype").toPath())));

		ZLPaintContext.myfamily = "";
		Robolectric.buildActivity(FBReader.class, reader.getIntent()).setup();
		assertEquals("kaiti", ZLPaintContext.myfamily);
		ZLPaintContext.myfamily = "";
	}

	@Test
	public void bookmarksAreListedAutoSaveFirstAndLeavingKeepsOneAutoSave() throws Exception {
		FBReader reader = reader();
		topBarButton(reader, "bookmarkBtn").performClick();
		// Each pause stores an auto-save mark, yet two pauses must leave one AutoSave row beside
		// the manual mark from bookmarkBtn.
		controller.pause().resume();
		controller.pause().resume();
		BookmarkHelper helper = new BookmarkHelper(app, "bookmark.db", null, 1);
		ArrayList<HashMap<String, String>> marks = BookmarkConnrctor.queryData(helper, BOOK.getPath());
		assertEquals(2, marks.size());
		// AutoSave is listed first; the manual mark has an empty msg and carries the book title.
		assertEquals("AutoSave", marks.get(0).get("msg"));
		assertEquals("", marks.get(1).get("msg"));
		assertEquals("2012 Spring", marks.get(1).get("title"));

		topBarButton(reader, "indexBtn").performClick();
		// The index dialog lists both marks, and item 1 jumps to the manual one.
		assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		topBarButton(reader, "homeBtn").performClick();
		assertEquals(IndexActivity.class.getName(), nextStarted(reader).getComponent().getClassName());
		assertTrue(reader.isFinishing());
	}

	@Test
	public void bookmarkRowsGiveTheirPercentageAndDeleteByTimeOrAll() {
		BookmarkHelper helper = new BookmarkHelper(app, "bookmark.db", null, 1);
		// Only the sixth value, the position fraction, becomes pos. The AutoSave row comes first,
		// and its "x" shows as 0%, while 0.5 becomes 50%.
		BookmarkConnrctor.insertData(helper, new String[] { "/b", "1", "d1", "t1", "one", "0.5", "" });
		BookmarkConnrctor.insertData(helper, new String[] { "/b", "1", "d2", "t2", "two", "x", "AutoSave" });
		BookmarkConnrctor.insertData(helper, new String[] { "/other", "1", "d3", "t3", "three", "0.1", "" });
		ArrayList<HashMap<String, String>> marks = BookmarkConnrctor.queryData(helper, "/b");
		assertEquals("0%", marks.get(0).get("pos"));
		assertEquals("50%", marks.get(1).get("pos"));
		// With a date and time, deleteData removes the matching row; with the helper alone, it
		// removes every row across all paths.
		BookmarkConnrctor.deleteData(helper, "d1", "t1");
		assertEquals(1, BookmarkConnrctor.queryData(helper, "/b").size());
		BookmarkConnrctor.deleteData(helper);
		assertEquals(0, BookmarkConnrctor.queryData(helper, "/other").size());
		helper.close();
	}

	@Test
	public void thePictureListShowsCaptionsSlidesAndCloses() throws Exception {
		FBReader reader = reader();
		// The picture link opens an image layer; closing it detaches the layer and, after 600 ms,
		// clears the field.
		clickLink(reader, "Pictures");
		((View) field(imageLayer(reader), "closeBtn")).performClick();
		settle(600);
		assertNull(imageLayer(reader));
		clickLink(reader, "Pictures");
		settle(600);
		ImageLayer layer = imageLayer(reader);
		TextView caption = field(layer, "captionTxt");
		assertEquals("The first picture", caption.getText().toString());
		SliderView slider = field(layer, "sliderView");
		// A left swipe on the zoomable image moves to the second slide and updates the caption.
		fling(find(slider, ImageViewTouch.class), 300, 20);
		assertEquals("The second picture", caption.getText().toString());
		((View) field(layer, "closeBtn")).performClick();
		assertNull(imageLayer(reader));
		assertNull(layer.getParent());
	}

	@Test
	public void captionsAreReadWithOrWithoutTheirTextAndTrimmed() throws Exception {
		ImageLayer layer = new ImageLayer(app);
		layer.setPath(new String[] { BOOK.getPath(), "OPS/" },
				"photolist://2==a.png::One%0A;;b.png;;c.png::Three%0A%0D");
		ArrayList<HashMap<String, String>> paths = field(layer, "pathCache");
		assertEquals("b.png", paths.get(1).get("path"));
		assertNull(paths.get(1).get("caption"));
		SliderView.OnSliderListener slides = field(field(layer, "sliderView"), "sliderListener");
		TextView caption = field(layer, "captionTxt");
		String[] shown = { "One", "", "Three" };
		for (int i = 0; i < shown.length; i++) {
			slides.onData(i, "slide");
			assertEquals(shown[i], caption.getText().toString());
		}
		// Showing a slide with an empty caption hides the caption view.
		slides.onData(1, "slide");
		assertEquals(View.GONE, caption.getVisibility());
	}

	@Test
	public void theCoverAdsOpenTheirLinkAndSwipingPastTheLastCloses() throws Exception {
		FBReader reader = reader();
		ImageViewTouch ad = find(imageLayer(reader), ImageViewTouch.class);
		long t = SystemClock.uptimeMillis();
		// A tap with no movement on an ad opens its link. The two left swipes that follow go past
		// the last ad and close the layer.
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		ad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 100, 0));
		Intent link = nextStarted(reader);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("http://store.example/joy/shop.html"), link.getData());
		fling(ad, 300, 20);
		settle(300);
		fling(ad, 300, 20);
		assertNull(imageLayer(reader));
	}

	@Test
	public void theVideoLinkOpensTheVideoPage() throws Exception {
		FBReader reader = reader();
		clickLink(reader, "Video");
		Intent video = nextStarted(reader);
		assertEquals(Uri.parse("http://files.example/video/clip.mp4"), video.getData());
		assertEquals("video/*", video.getType());
		ImageLayer layer = imageLayer(reader);
		assertNotNull(field(layer, "webView"));
		((View) field(layer, "closeBtn")).performClick();
		assertNull(imageLayer(reader));
	}

	@Test
	public void theSoundLinkPlaysTheAudio() throws Exception {
		FBReader reader = reader();
		// The player shadow is given media info of 500 ms for every source, so the player can
		// reach STARTED.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		clickLink(reader, "Theme song");
		MediaPlayer player = field(field(reader, "audioLayer"), "player");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		// The sound is played straight from the unpacked book folder.
		assertEquals(DataSource.toDataSource(app, Uri.fromFile(new File(BOOK, "OPS/sound/theme.wav"))),
				shadowOf(player).getDataSource());
	}

	@Test
	public void imageViewTouchZoomsInStepsWithinItsBounds() throws Exception {
		FBReader reader = reader();
		clickLink(reader, "Pictures");
		settle(600);
		ImageViewTouch img = find(imageLayer(reader), ImageViewTouch.class);
		float[] steps = { 2f, 3f, 1f };
		// Each double tap steps the scale through 2 and 3, then back to 1.
		for (float step : steps) {
			img.onDoubleTap(100, 100);
			settle(300);
			assertEquals(step, img.getScale(), 0.001f);
		}
		long t = SystemClock.uptimeMillis();
		img.dispatchTouchEvent(pinch(t, t, MotionEvent.ACTION_DOWN, 1, 100));
		// The second finger goes down, with pointer index 1 encoded in the action bits.
		img.dispatchTouchEvent(pinch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100));
		// The spans widen to 1600 and then narrow to 20. The scale must stop at getMaxZoom at its
		// widest and at 0.9 when pinched in, then spring back to 1 once both fingers lift.
		float[] spans = { 200, 400, 800, 1600, 800, 200, 50, 20 };
		float[] scales = new float[spans.length];
		for (int i = 0; i < spans.length; i++) {
			img.dispatchTouchEvent(pinch(t, t + 20 + 10 * i, MotionEvent.ACTION_MOVE, 2, spans[i]));
			scales[i] = img.getScale();
		}
		assertEquals(img.getMaxZoom(), scales[3], 0.001f);
		assertEquals(0.9f, scales[7], 0.001f);
		img.dispatchTouchEvent(pinch(t, t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 20));
		img.dispatchTouchEvent(pinch(t, t + 210, MotionEvent.ACTION_UP, 1, 20));
		settle(200);
		assertEquals(1f, img.getScale(), 0.001f);
	}

	/** A touch event of count fingers, spread span apart on a line. */
	private static MotionEvent pinch(long down, long time, int action, int count, float span) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// The fingers sit evenly around x 160, so a span of 200 puts them at 60 and 260.
			coords[i].x = 160 + (i == 0 ? -span / 2 : span / 2);
			coords[i].y = 200;
		}
		// Pressure and size are 1, and the meta state, edge flags and flags are all 0.
		return MotionEvent.obtain(down, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void theDemoLaunchersHandTheDemoBookToTheirReader() throws Exception {
		// Each launcher must start the demo reader in the other package with this fixed file, then
		// finish itself.
		Uri demo = Uri.fromFile(new File("/sdcard/download/joy_android.epub"));
		Class<?>[] launchers = { FBReader2.class, com.alnevio.fbepub.MainActivity.class };
		for (Class<?> launcher : launchers) {
			Activity activity = Robolectric.buildActivity(launcher.asSubclass(Activity.class)).setup().get();
			Intent intent = nextStarted(activity);
			assertEquals("com.alnevio.demoproject", intent.getComponent().getPackageName());
			assertEquals("org.geometerplus.android.fbreader.FBReader", intent.getComponent().getClassName());
			assertEquals(demo, intent.getData());
			assertTrue(activity.isFinishing());
		}
	}
}
