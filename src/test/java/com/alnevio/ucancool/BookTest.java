/*
 * Tests book download, patching, opening and deletion against URLs that StoreServer serves. Some
 * tests drive the index screen through its covers and dialogs, and through the grid's private
 * progress-bar and mask maps. Others call BookDownload and PatchDownload directly and check the
 * files these leave under SDCARD_PATH. A book's folder is named by the MD5 of its id plus .epub.
 */
package com.alnevio.ucancool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.alnevio.store.StoreServer;
import com.alnevio.ucancool.download.BookDownload;
import com.alnevio.ucancool.download.PatchDownload;
import com.alnevio.ucancool.other.AppConfig;
import com.alnevio.ucancool.other.Encrypt;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BookTest extends AppTestBase {
	private static final String BOOKS = "http://files.example/books/";
	private static final String PATCH = BOOKS + "m1003-patch1.zip";
	private static final String SOUND = BOOKS + "m1003.tinha.s1.zip";

	private static File book(String id) {
		// Uses the same naming the tests pass to startDownload as the target, so it points at the
		// folder a download fills.
		return new File(AppConfig.SDCARD_PATH, Encrypt.getMD5(id) + ".epub");
	}

	private static int bar(IndexActivity activity, String id) throws Exception {
		// Reads the grid's private map by reflection; the bars in it are keyed by book id.
		HashMap<String, ProgressBar> bars = field(field(activity, "bookGridLayer"), "progressBarCache");
		return bars.get(id).getProgress();
	}

	/** Runs BookDownload as the grid does and returns the events it reported. */
	private List<String> download(String id, String password, String... urls) {
		final List<String> events = new ArrayList<String>();
		BookDownload bookDownload = new BookDownload();
		bookDownload.setOnBookDownloadListener(new BookDownload.OnBookDownloadListener() {
			public void onData(String progress, String mb, String bookid, String type) {
				events.add(type);
			}
		});
		// The assertions made right after this call rely on startDownload having reported its
		// events before it returns.
		bookDownload.startDownload(app, urls, Encrypt.getMD5(id) + ".epub", password, id, "BOOK");
		return events;
	}

	@Test
	public void downloadingABookFetchesItsPatchAndSoundAndFillsItsBar() throws Exception {
		IndexActivity activity = index();
		assertEquals(0, bar(activity, "1003"));
		// The cover of a book that is not stored asks to download it, and the positive button
		// starts the download.
		cover(activity, "2011 Summer").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.tc_download_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the sound archive's MD5-named file, then settles a little longer before
		// checking the rest.
		settleUntil(new File(AppConfig.SDCARD_PATH + "/comic_sound/" + Encrypt.getMD5(SOUND))::exists);
		settle(200);
		assertTrue(new File(book("1003"), "OPS/chapter1.xhtml").exists());
		assertTrue(new File(book("1003"), "OPS/chapter2.xhtml").exists());
		// An applied patch leaves a marker file, named by the MD5 of its URL, inside the book
		// folder.
		assertTrue(new File(book("1003"), Encrypt.getMD5(PATCH)).exists());
		assertTrue(new File(AppConfig.SDCARD_PATH + "/comic_sound/s1.wav").exists());
		assertEquals(100, bar(activity, "1003"));
		// The download also reports the opened book to the store's open_magazine endpoint.
		assertTrue(StoreServer.received("/jmbookstore/connecter/open_magazine.php").get(0).contains("magazineid=1003"));
	}

	@Test
	public void passwordSplitAndComicBooksUnzip() throws Exception {
		// 1001 needs its password, 1002 comes in two parts joined in order, and 1004 stores its
		// page thumbnails enciphered.
		assertTrue(download("1001", "pw1001", BOOKS + "m1001.zip").contains("end"));
		assertTrue(new File(book("1001"), "OPS/chapter1.xhtml").exists());

		download("1002", "", BOOKS + "m1002.zip.0", BOOKS + "m1002.zip.1");
		assertTrue(new File(book("1002"), "OPS/images/p2.png").exists());
		// The parts are staged in dpa and removed after the join.
		assertEquals(0, new File(AppConfig.SDCARD_PATH, "dpa").list().length);

		download("1004", "", BOOKS + "m1004.zip");
		// A thumbnail that decrypts and decodes shows it was written in Encrypt's format.
		byte[] thumb = Encrypt.decrypt(Files.readAllBytes(new File(book("1004"), "index/page2.png").toPath()));
		assertNotNull(BitmapFactory.decodeByteArray(thumb, 0, thumb.length));
	}

	@Test
	public void aWrongPasswordOrAMissingPartGivesNoReadableBook() throws Exception {
		download("1001", "wrong", BOOKS + "m1001.zip");
		File chapter = new File(book("1001"), "OPS/chapter1.xhtml");
		// A wrong password may leave a file behind, but never one holding the real text.
		assertFalse(chapter.exists() && new String(Files.readAllBytes(chapter.toPath())).contains("Welcome"));
		List<String> events = download("1002", "", BOOKS + "m1002.zip.0", BOOKS + "missing.zip.1");
		// A missing second part reports error, never end, and leaves no book folder.
		assertFalse(events.contains("end"));
		assertTrue(events.contains("error"));
		assertFalse(book("1002").exists());
		// Serving bytes that are not a zip makes unpacking fail, so error is the last event
		// reported.
		StoreServer.replace("files.example/books/m1004.zip", "not a zip");
		events = download("1004", "", BOOKS + "m1004.zip");
		assertEquals("error", events.get(events.size() - 1));
		assertFalse(events.contains("end"));
	}

	@Test
	public void aDownloadThatFailsHidesItsMaskAndLeavesTheBarEmpty() throws Exception {
		IndexActivity activity = index();
		// With the server stopped the download fails; the mask over book 1001's cover must be
		// hidden and its bar must stay at 0.
		StoreServer.stop();
		cover(activity, "2012 Spring").performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(1000);
		HashMap<String, FrameLayout> masks = field(field(activity, "bookGridLayer"), "maskLayerCache");
		assertEquals(View.GONE, masks.get("1001").getVisibility());
		assertEquals(0, bar(activity, "1001"));
	}

	@Test
	public void aPatchThatFailsStaysUnmarkedAndTheSpecialSoundsAreOnlyMarked() throws Exception {
		final List<String> events = new ArrayList<String>();
		PatchDownload patchDownload = new PatchDownload();
		patchDownload.setOnPatchDownloadListener(new PatchDownload.OnPatchDownloadListener() {
			public void onData(String title, String content, String bookid, String type) {
				events.add(type);
			}
		});
		book("1003").mkdirs();
		new File(AppConfig.SDCARD_PATH, "comic_sound").mkdirs();
		// The patches run in order. The broken one leaves no marker, while m1003.tinha.b2.zip only
		// gets its MD5 marker in comic_sound.
		StoreServer.replace("files.example/books/broken-patch.zip", "not a zip");
		String broken = BOOKS + "broken-patch.zip";
		String special = BOOKS + "m1003.tinha.b2.zip";
		patchDownload.startDownload(app, new String[] { broken, special }, book("1003").getName(), "", "1003", "BOOK");
		assertFalse(new File(book("1003"), Encrypt.getMD5(broken)).exists());
		assertTrue(new File(AppConfig.SDCARD_PATH + "/comic_sound/" + Encrypt.getMD5(special)).exists());
		// A failed patch does not stop the run: a single end is reported for both URLs.
		assertEquals(Arrays.asList("end"), events);
		patchDownload.startDownload(app, new String[] { BOOKS + "missing-patch.zip" }, book("1003").getName(), "", "1003", "BOOK");
		// A patch that cannot be fetched adds error.
		assertEquals(Arrays.asList("end", "error"), events);
	}

	@Test
	public void aDownloadResumesFromItsLastPartOnStorage() throws Exception {
		File dpa = new File(AppConfig.SDCARD_PATH, "dpa");
		dpa.mkdirs();
		// Part 0 is already stored in full, so its unreachable URL need not be fetched. Part 1 is
		// cut short and must be fetched again. book_10020_0 shares the book_1002 prefix but
		// belongs to another book, so it must survive.
		Files.copy(new File("target/store/files.example/books/m1002.zip.0").toPath(), new File(dpa, "book_1002_0").toPath());
		Files.write(new File(dpa, "book_1002_1").toPath(), "cut short".getBytes());
		Files.write(new File(dpa, "book_10020_0").toPath(), "another book's part".getBytes());
		download("1002", "", BOOKS + "gone.zip.0", BOOKS + "m1002.zip.1");
		assertTrue(new File(book("1002"), "OPS/chapter1.xhtml").exists());
		assertTrue(new File(dpa, "book_10020_0").exists());
		// At most one request to the missing URL is allowed.
		assertTrue(StoreServer.received("/books/gone.zip.0").size() <= 1);
	}

	@Test
	public void aStoredBookWithAMissingPatchAsksToUpdate() throws Exception {
		// An empty book folder without the patch marker counts as a stored book that needs the
		// patch.
		book("1003").mkdirs();
		IndexActivity activity = index();
		cover(activity, "2011 Summer").performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.tc_ConfirmUpdate), shadowOf(dialog).getMessage().toString());
		// Declining the update still opens the reader.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals("org.geometerplus.android.fbreader.FBReader", nextStarted(activity).getComponent().getClassName());

		activity = index();
		cover(activity, "2011 Summer").performClick();
		// Accepting the update fetches the patch; after that, tapping the cover opens the book
		// directly with no dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settleUntil(new File(AppConfig.SDCARD_PATH + "/comic_sound/" + Encrypt.getMD5(SOUND))::exists);
		assertTrue(new File(book("1003"), Encrypt.getMD5(PATCH)).exists());
		ShadowAlertDialog.reset();
		cover(activity, "2011 Summer").performClick();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertNotNull(nextStarted(activity));
	}

	@Test
	public void anUpToDateBookOpensTheReaderAndTheIndexCloses() throws Exception {
		book("1001").mkdirs();
		IndexActivity activity = index();
		// An existing book folder shows a full bar.
		assertEquals(100, bar(activity, "1001"));
		cover(activity, "2012 Spring").performClick();
		Intent intent = nextStarted(activity);
		assertEquals("com.alnevio.ucancool", intent.getComponent().getPackageName());
		assertEquals("org.geometerplus.android.fbreader.FBReader", intent.getComponent().getClassName());
		// The reader gets the book folder as a file URI, and the index finishes.
		assertEquals(Uri.fromFile(book("1001")), intent.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void archiveInTheMaskDeletesTheBookAndEmptiesItsBar() throws Exception {
		new File(book("1001"), "OPS").mkdirs();
		Files.write(new File(book("1001"), "OPS/chapter1.xhtml").toPath(), "text".getBytes());
		IndexActivity activity = index();
		// Long-pressing the cover shows the delete mask, and its delete button asks for
		// confirmation before anything is removed.
		cover(activity, "2012 Spring").performLongClick();
		DelMaskLayer mask = field(activity, "delMaskLayer");
		((View) field(mask, "delBtn")).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.tc_ConfirmDel), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(50);
		assertFalse(book("1001").exists());
		assertEquals(0, bar(activity, "1001"));
		assertEquals(View.GONE, mask.getVisibility());
	}

	@Test
	public void thumbnailsAreDownloadedOnceAndCached() throws Exception {
		index();
		String url = "http://store.example/joy/_datas/magazine_thumb/t1001.png";
		// Thumbnails go to SDCARD_THUMB under the MD5 of their URL, so a second index reads the
		// stored file instead of fetching it again.
		assertTrue(new File(AppConfig.SDCARD_THUMB, Encrypt.getMD5(url)).exists());
		index();
		settle(300);
		assertEquals(1, StoreServer.received("/joy/_datas/magazine_thumb/t1001.png").size());
	}
}
