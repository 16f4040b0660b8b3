/*
 * Tests three store-side classes through their getters and listeners. AdXml is expected to give a
 * cover tag, content tags and special pairs, and then the ad items of one tag. ImeiChecking is
 * expected to refuse the device when asked to check and to pass it when not. DownloadZipFile is
 * expected to join split parts into one file, reporting progress and then "finish", or only
 * "error" when a part cannot be had.
 */
package com.alnevio.ucancool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnevio.fbepub.AdXml;
import com.alnevio.ucancool.download.DownloadZipFile;
import com.alnevio.ucancool.other.AppConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class StoreCallsTest extends AppTestBase {

	@Test
	public void adXmlReadsItsTagsAndATagsItems() {
		AdXml adXml = new AdXml();
		adXml.adXml();
		assertEquals("cover_ad", adXml.getCoverTag());
		assertArrayEquals(new String[] { "chapter_ad1", "chapter_ad2" }, adXml.getContentTag());
		// Each special entry is a pair of two strings: the expected first pair joins a chapter
		// file with the tag to use in it.
		assertArrayEquals(new String[] { "chapter2.xhtml", "special_ad" }, adXml.getSpecialTag()[0]);
		// The items only appear after callAdItemXml is run for a tag. Each item is a map keyed
		// "image" and "link".
		adXml.callAdItemXml(adXml.getCoverTag());
		assertEquals(2, adXml.getAdData().size());
		assertEquals("ad1.png", adXml.getAdData().get(0).get("image"));
		assertEquals("http://store.example/joy/shop.html", adXml.getAdData().get(0).get("link"));
		// An item with no link is expected to give an empty string, not null.
		assertEquals("", adXml.getAdData().get(1).get("link"));
	}

	@Test
	public void imeiCheckRefusesADeviceTheListDoesNotHoldAndPassesWhenNotAsked() throws Exception {
		// The list is synchronized because onData may be called from a thread other than the
		// test's, while the test reads the list.
		final List<Boolean> results = Collections.synchronizedList(new ArrayList<Boolean>());
		ImeiChecking checking = new ImeiChecking();
		checking.setOnImeiListener(new ImeiChecking.OnImeiListener() {
			public void onData(boolean isSuccess, String strData) {
				results.add(isSuccess);
			}
		});
		String file = AppConfig.SDCARD_PATH + "/imei.json";
		// With the last argument true, the device is checked against the list and expected
		// refused. With false, the second call is expected to report success without that check.
		checking.ImeiCheck(app, file, true);
		// The second call starts only after the first result has arrived, so the list holds
		// results in call order and can be compared to [false, true].
		settleUntil(() -> !results.isEmpty());
		checking.ImeiCheck(app, file, false);
		settleUntil(() -> results.size() >= 2);
		assertEquals(Arrays.asList(false, true), results);
	}

	@Test
	public void downloadZipFileJoinsItsPartsReportingProgressAndFinish() throws Exception {
		final List<String> messages = new ArrayList<String>();
		String target = AppConfig.SDCARD_PATH + "/joined.zip";
		// The two URLs are the halves that StoreServer.buildBooks cuts m1002.zip into. The joined
		// target must equal the whole zip byte for byte.
		DownloadZipFile download = new DownloadZipFile(new String[] { "http://files.example/books/m1002.zip.0",
				"http://files.example/books/m1002.zip.1" }, "", target);
		download.setOnDownloadListener(new DownloadZipFile.OnDownloadListener() {
			public void progressMsg(String msg) {
				messages.add(msg);
			}
		});
		settleUntil(() -> messages.contains("finish"));
		// Expected order: a first message starting "zip:mbData=", progress messages ending in one
		// with "percentage=100", then "finish" last.
		assertTrue(messages.get(0).startsWith("zip:mbData="));
		assertTrue(messages.get(messages.size() - 2).endsWith("percentage=100"));
		assertEquals("finish", messages.get(messages.size() - 1));
		// This is the whole zip that StoreServer.buildBooks writes before splitting it.
		assertArrayEquals(Files.readAllBytes(new File("target/store/files.example/books/m1002.zip").toPath()),
				Files.readAllBytes(new File(target).toPath()));

		messages.clear();
		// No file backs missing.zip, so StoreServer answers 403. The only message expected is
		// "error", with no progress before it. OnDownloadListener has one method, so messages::add
		// can serve as the listener.
		new DownloadZipFile(new String[] { "http://files.example/books/missing.zip" }, "", target)
				.setOnDownloadListener(messages::add);
		settleUntil(() -> !messages.isEmpty());
		assertEquals(Arrays.asList("error"), messages);
	}
}
