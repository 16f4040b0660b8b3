/*
 * Checks how JsonBookData loads the catalogue from the store server: its order, year grouping,
 * featured list and on-disk cache. Each load is a new JsonBookData plus getData. The server counts
 * every request to the catalogue path, so a cache hit shows up as no new request.
 */
package com.alnevio.ucancool;

import static org.junit.Assert.assertEquals;

import com.alnevio.store.StoreServer;
import com.alnevio.ucancool.json.JsonBookData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class JsonBookDataTest extends AppTestBase {
	private static final String CATALOGUE = "/joy/connecter/joyreader_get_file.php";

	/**
	 * Keeps the magazine_id of each row in order, so whole lists can be compared.
	 */
	private static List<String> ids(ArrayList<HashMap<String, String>> data) {
		List<String> ids = new ArrayList<String>();
		for (HashMap<String, String> book : data) {
			ids.add(book.get("magazine_id"));
		}
		return ids;
	}

	private JsonBookData load() throws Exception {
		JsonBookData data = new JsonBookData();
		data.getData(app);
		return data;
	}

	@Test
	public void catalogueIsNewestFirstWithItsYears() throws Exception {
		JsonBookData data = load();
		// Newest first gives 1002, 1001, then 1004, 1003. The years come out 2012 before 2011, and
		// "All" returns every book.
		assertEquals(Arrays.asList("1002", "1001", "1004", "1003"), ids(data.getAllData()));
		assertEquals(Arrays.asList("2012", "2011"), data.getYears());
		assertEquals(Arrays.asList("1004", "1003"), ids(data.getYearData("2011")));
		assertEquals(4, data.getYearData("All").size());
		// A zip field made of several parts keeps them in one string, joined by CRLF.
		assertEquals("http://files.example/books/m1002.zip.0\r\nhttp://files.example/books/m1002.zip.1", data.getAllData().get(0).get("zip"));
		assertEquals(Arrays.asList("1001", "1003"), ids(data.getFeaturedData()));
		// getCoverData is checked only after the static IndexActivity.jsonBookData is set to this
		// data.
		IndexActivity.jsonBookData = data;
		assertEquals("2011 Summer", data.getCoverData(app, "1003").get("magazine_name"));
	}

	@Test
	public void catalogueIsCachedForTwentyHoursAndUntilARefresh() throws Exception {
		load();
		load();
		assertEquals(1, StoreServer.received(CATALOGUE).size());

		File[] cached = new File("/data/data/com.alnevio.ucancool/.cache").listFiles();
		for (File file : cached) {
			// Backdating the cache files by 21 hours puts them past the 20-hour limit, so the next
			// load fetches again and the count goes to 2.
			file.setLastModified(System.currentTimeMillis() - 21L * 60 * 60 * 1000);
		}
		assertEquals(4, load().getAllData().size());
		assertEquals(2, StoreServer.received(CATALOGUE).size());

		JsonBookData data = load();
		// refreshData fetches even with a fresh cache, which gives the third request.
		settle(100);
		data.refreshData(app);
		assertEquals(4, data.getAllData().size());
		assertEquals(3, StoreServer.received(CATALOGUE).size());
	}
}
