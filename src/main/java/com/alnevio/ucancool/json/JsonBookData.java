/*
 * Keeps an in-memory list of book records, each a map of string fields, loaded from a JSON
 * catalogue that is cached under the app's .cache directory and fetched again when stale. getData
 * runs the load: old cache files are purged, the catalogue is deleted if it is older than the
 * updatetime stamp, it is fetched through Save.saveFiles when absent, and then it is parsed into
 * dataCache sorted newest pdate first. The get methods only filter or slice dataCache, so they
 * return results only after getData or refreshData has filled it. getData appends to the list,
 * while refreshData clears it first and stamps updatetime so the next load fetches again.
 */
package com.alnevio.ucancool.json;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.alnevio.ucancool.IndexActivity;
import com.alnevio.ucancool.other.DeviceInfo;
import com.alnevio.ucancool.other.Encrypt;
import com.alnevio.ucancool.other.Save;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;

public class JsonBookData {

	/**
	 * Records are keyed by JSON field names; getAllData and getYearData("All") return this list
	 * itself, so callers share any change to it.
	 */
	private ArrayList<HashMap<String, String>> dataCache = new ArrayList<HashMap<String, String>>();

	public JsonBookData() {

	}

	private OnBookJsonListener bookJsonListener = null;

	public boolean checkExists() {
		return dataCache.size() > 0;

	}

	public void getData(Context context) {
		checkFileCache(context);
	}

	public ArrayList<HashMap<String, String>> getAllData() {
		return dataCache;
	}

	/**
	 * Returns the distinct year prefixes of pdate in cache order, so "2014-05-01" gives "2014";
	 * because of the newest-first sort, the newest year comes first.
	 */
	public ArrayList<String> getYears() {
		ArrayList<String> yearData = new ArrayList<String>();
		for (int i = 0; i < dataCache.size(); i++) {
			String[] date = dataCache.get(i).get("pdate").split("-");
			if (date != null && !yearData.contains(date[0])) {
				Log.v("", "date[0]:" + date[0]);
				yearData.add(date[0]);
			}
		}
		return yearData;
	}

	public ArrayList<HashMap<String, String>> getYearData(String year) {
		ArrayList<HashMap<String, String>> yearData;
		if (year.equals("All")) {
			yearData = dataCache;
		} else {
			yearData = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < dataCache.size(); i++) {
				// This is a substring match, so "2014" matches "2014-05-01".
				if (dataCache.get(i).get("pdate").contains(year)) {
					HashMap<String, String> yearCache = dataCache.get(i);
					yearData.add(yearCache);
				}
			}
		}

		return yearData;
	}

	/**
	 * Returns the magazine_id of the first record whose pucode equals the argument, or an empty
	 * string when none does.
	 */
	public String checkBookId(String pucode) {
		String s = "";
		for (int i = 0; i < dataCache.size(); i++) {
			String pucode_id = dataCache.get(i).get("pucode");
			if (pucode_id != null && pucode_id.equals(pucode)) {
				s = dataCache.get(i).get("magazine_id");
				break;
			}
		}
		return s;
	}

	public HashMap<String, String> getCoverData(Context context, String bookId) {
		HashMap<String, String> coverData;
		// Loads the shared IndexActivity instance if it is empty, then searches this instance's
		// cache; returns null when no magazine_id matches.
		if (!IndexActivity.jsonBookData.checkExists()) {
			IndexActivity.jsonBookData.getData(context);
		}

		for (int i = 0; i < dataCache.size(); i++) {
			coverData = dataCache.get(i);
			if (coverData != null && coverData.get("magazine_id").equals(bookId)) {
				return coverData;
			}
		}
		return null;

	}

	public void cleanData() {
		dataCache.clear();
	}

	public void refreshData(Context context) {
		cleanData();
		// Writing the current time makes every cached catalogue older than this stamp, so
		// checkFileCache deletes it and fetches it again when the network is up. Errors are
		// swallowed, which leaves the cache empty.
		File updateTime = new File("/data/data/com.alnevio.ucancool/.cache/updatetime");
		try {
			Date date = new Date();

			FileUtils.writeStringToFile(updateTime, date.getTime() + "");

			getData(context);

		} catch (Exception e) {
		}
	}

	public interface OnBookJsonListener {
		void onData(String tag, String content);
	}

	private void checkFileCache(Context context) {
		delOldFile();
		// checkcode is the uppercase MD5 of the uppercase MD5 of "ucancool" plus the HWID, and it
		// is sent in the query together with that HWID.
		String checkcode = upperCaseMD5(upperCaseMD5("ucancool"
				+ DeviceInfo.getHWID(context)));
		String url = "http://store.example/joy/connecter/joyreader_get_file.php?pucode=ucancool"
				+ "&HWID=" + DeviceInfo.getHWID(context) + "&checkcode="
				+ checkcode;
		// The cache file is named by the MD5 of the full URL, so a different HWID maps to a
		// different file.
		File bookJsonFile = new File("/data/data/com.alnevio.ucancool/.cache/"
				+ Encrypt.getMD5(url));
		File updateTime = new File("/data/data/com.alnevio.ucancool/.cache/updatetime");

		// 判斷是否有更新
		if (updateTime.exists() && DeviceInfo.checkNetwork()) {
			try {
				// The catalogue is dropped only when updatetime exists, the network is up and the
				// file predates the stamp; offline, the old copy is still read.
				if (bookJsonFile.exists()
						&& bookJsonFile.lastModified() < updateTime
								.lastModified() && DeviceInfo.checkNetwork()) {
					bookJsonFile.delete();
				}
			} catch (Exception e) {
			}
		}

		if (!bookJsonFile.exists()) {
			Log.v("", "check1");
			Save.saveFiles(url, bookJsonFile.getPath());
		} else {
			Log.v("", "check2");
		}

		// Parsing runs whether or not the fetch produced a file; a missing or broken file ends in
		// getBookData's catch.
		getBookData(bookJsonFile.getPath());
	}

	private String upperCaseMD5(String str) {
		return Encrypt.getMD5(str).toUpperCase();
	}

	private void delOldFile() {
		// 清除二十小時前下載的資料
		if (DeviceInfo.checkNetwork()) {
			Date date = new Date();
			// This is 20 hours in milliseconds; any file in .cache older than that, the updatetime
			// stamp included, is removed, and only while the network is up.
			long time = date.getTime() - 1000 * 60 * 60 * 20;
			File dataFile = new File("/data/data/com.alnevio.ucancool/.cache");
			if (dataFile.exists()) {
				File[] dataFileList = dataFile.listFiles();
				if (dataFileList != null) {
					for (int i = 0; i < dataFileList.length; i++) {
						if (dataFileList[i].lastModified() < time) {
							dataFileList[i].delete();
						}
					}
				}
			}
		}
	}

	private void getBookData(String path) {
		try {
			Log.v("", "path:" + path);
			File jsonFile = new File(path);

			JsonParser parser = new JsonParser();
			FileReader reader = new FileReader(jsonFile);
			JsonElement jsonElement;
			try {
				jsonElement = parser.parse(reader);
			} finally {
				reader.close();
			}

			// The expected shape is a root object holding a "magazine" object, which holds an
			// "issuess" array of issue objects.
			JsonElement magazine = jsonElement.getAsJsonObject().get(
					"magazine");
			JsonElement book_info = magazine.getAsJsonObject().get(
					"issuess");
			if (book_info != null && book_info.isJsonArray()) {
				JsonArray jsonArray = book_info.getAsJsonArray();
				for (int i = 0; i < jsonArray.size(); i++) {
					HashMap<String, String> map = new HashMap<String, String>();
					// Each field goes through getItem, which yields "" instead of throwing, so
					// every record gets all twelve keys.
					try {
						map.put("magazine_thumb",
								getItem(jsonArray, i, "magazine_thumb"));
						map.put("pucode", getItem(jsonArray, i, "pucode"));
						map.put("magazine_id",
								getItem(jsonArray, i, "magazine_id"));
						map.put("magazine_type_name",
								getItem(jsonArray, i, "magazine_type_name"));
						map.put("magazine_name",
								getItem(jsonArray, i, "magazine_name"));
						map.put("password", getItem(jsonArray, i, "password"));
						map.put("zip", getItem(jsonArray, i, "zip"));
						map.put("patch", getItem(jsonArray, i, "patch"));
						map.put("ak", getItem(jsonArray, i, "ak"));
						map.put("sound", getItem(jsonArray, i, "sound"));
						map.put("pdate", getItem(jsonArray, i, "pdate"));
						map.put("is_featured", getItem(jsonArray, i, "is_featured"));
					} catch (Exception e) {
					}
					dataCache.add(map);
				}

				try {
					// The sort is descending on pdate as text, ignoring case, so ISO-like dates
					// such as "2015-01-02" come before "2014-12-31".
					Collections
							.sort(dataCache,
									new Comparator<HashMap<String, String>>() {
										@Override
										public int compare(
												HashMap<String, String> map1,
												HashMap<String, String> map2) {
											return map2
													.get("pdate")
													.compareToIgnoreCase(
															map1.get("pdate"));
										}
									});

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		} catch (Exception e) {
			// Any parse failure deletes the cached file, so the next getData fetches it again.
			new File(path).delete();
		}
	}

	/**
	 * Returns up to 15 records whose is_featured is "1", in cache order.
	 */
	public ArrayList<HashMap<String, String>> getFeaturedData() {
		int total = 15;
		ArrayList<HashMap<String, String>> listCache = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < dataCache.size(); i++) {
			String is_featured = dataCache.get(i).get("is_featured");
			if (is_featured != null && is_featured.equals("1") && total > 0) {
				listCache.add(dataCache.get(i));
				total--;
			}
			if (total == 0) {
				break;
			}

		}

		return listCache;
	}

	public ArrayList<HashMap<String, String>> getLastData() {
		// Returns the first 10 records, which after the sort are the ones with the latest pdate.
		int total = 10;
		ArrayList<HashMap<String, String>> listCache = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < dataCache.size(); i++) {
			listCache.add(dataCache.get(i));
			total--;
			if (total == 0)
				break;
		}

		return listCache;
	}

	public ArrayList<HashMap<String, String>> getPublisherData(String publisher) {
		ArrayList<HashMap<String, String>> listCache = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < dataCache.size(); i++) {
			String publisher_id = dataCache.get(i).get("publisher");
			if (publisher_id != null && publisher_id.equals(publisher)) {
				listCache.add(dataCache.get(i));
			}

		}

		return listCache;
	}

	/**
	 * A type of "all" keeps free (price "0") or bought (is_bought "1") records, "free" keeps only
	 * free ones, and any other value keeps only bought ones; results are sorted by purchase_date,
	 * newest first.
	 */
	public ArrayList<HashMap<String, String>> getPurchaseData(String type) {
		ArrayList<HashMap<String, String>> listCache = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < dataCache.size(); i++) {
			String is_bought = dataCache.get(i).get("is_bought");
			String price = dataCache.get(i).get("price");

			if (type.equals("all")) {
				if ((price != null && price.equals("0"))
						|| (is_bought != null && is_bought.equals("1"))) {
					listCache.add(dataCache.get(i));
				}
			} else if (type.equals("free")) {
				if (price != null && price.equals("0")) {
					listCache.add(dataCache.get(i));
				}

			} else {
				if (is_bought != null && is_bought.equals("1")) {
					listCache.add(dataCache.get(i));
				}
			}
		}

		Collections.sort(listCache, new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> map1,
					HashMap<String, String> map2) {
				return (map2.get("purchase_date")
						.compareToIgnoreCase(map1.get("purchase_date")));
			}
		});
		return listCache;
	}

	public ArrayList<HashMap<String, String>> getCategoryData(String type) {
		ArrayList<HashMap<String, String>> listCache = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < dataCache.size(); i++) {
			String category_ids = dataCache.get(i).get("category_ids");
			String price = dataCache.get(i).get("price");
			// Any type other than "free" must equal one comma-separated entry of category_ids, so
			// "1" matches "3,1" but not "12".
			if (type.equals("free")) {
				if (price != null && price.equals("0")) {
					listCache.add(dataCache.get(i));
				}
			} else if (category_ids != null) {
				String[] items = category_ids.split(",");
				if (items != null && Arrays.asList(items).contains(type)) {
					listCache.add(dataCache.get(i));
				}
			}
		}

		return listCache;
	}

	public ArrayList<HashMap<String, String>> getSearchData(String pickupStr,
			String titleStr, String authorStr, String isbnStr) {
		ArrayList<HashMap<String, String>> listCache = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < dataCache.size(); i++) {
			String pucode = dataCache.get(i).get("pucode");
			String title = dataCache.get(i).get("title");
			String author = dataCache.get(i).get("author");
			String ISBN = dataCache.get(i).get("ISBN");
			// Because && binds tighter than ||, each null or empty guard pairs with its own test.
			// A record matches when any one given criterion hits: pucode and ISBN must be equal,
			// title and author need only contain the text, and all comparisons ignore case. Null
			// or empty criteria are ignored.
			if ((pucode != null && pickupStr != null && !pickupStr.equals(""))
					&& pucode.toUpperCase().equals(pickupStr.toUpperCase())
					|| (title != null && titleStr != null && !titleStr
							.equals(""))
					&& title.toUpperCase().contains(titleStr.toUpperCase())
					|| (author != null && authorStr != null && !authorStr
							.equals(""))
					&& author.toUpperCase().contains(authorStr.toUpperCase())
					|| (ISBN != null && isbnStr != null && !isbnStr.equals(""))
					&& ISBN.toUpperCase().equals(isbnStr.toUpperCase())) {
				listCache.add(dataCache.get(i));
			}
		}

		return listCache;

	}

	/**
	 * Returns the key's value as a string, or "" when the key is absent, the value is JSON null or
	 * an error occurs; arrays are joined with commas, so ["a","b"] gives "a,b".
	 */
	private String getItem(JsonArray jsonArray, int i, String key) {
		String item_content = "";
		try {
			JsonElement itemObj = jsonArray.get(i).getAsJsonObject()
					.get(key);

			if (itemObj != null && !itemObj.isJsonNull()) {
				if (itemObj.isJsonArray()) {
					JsonArray itemsArray = itemObj.getAsJsonArray();
					for (int j = 0; j < itemsArray.size(); j++) {
						if (item_content.equals("")) {
							item_content = itemsArray.get(j).getAsString();
						} else {
							item_content = item_content + ","
									+ itemsArray.get(j).getAsString();
						}
					}
				} else {
					item_content = itemObj.getAsString();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item_content;
	}

	// add listener
	public void setOnBookJsonListener(final OnBookJsonListener bookJsonListener) {
		this.bookJsonListener = bookJsonListener;
	}

}
