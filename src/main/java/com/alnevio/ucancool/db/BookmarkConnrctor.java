/*
 * Stores and reads reading-position bookmarks in the "bookmark" table that BookmarkHelper creates.
 * Every static method opens its own database handle and closes it before returning. insertData
 * writes one row from a positional array, and queryData returns one file's rows as maps. The two
 * deleteData overloads clear either the whole table or the rows matching a date and time pair.
 */
package com.alnevio.ucancool.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarkConnrctor {
	/**
	 * Column order for insertData: data[i] is stored in column tabName[i], so callers pass path,
	 * page, date, time, title, position and mark in that order, and every name here must exist as
	 * a column in the created table.
	 */
	public static final String[] tabName = { "path", "page", "date", "time",
			"title", "position", "mark" };
	static String tableName = "bookmark";

	/**
	 * Returns true only when both arguments are non-null; it does not touch the database.
	 */
	public boolean checkOk(String path, String page) {
		if (path != null && page != null) {
			return true;
		} else {
			return false;
		}
	}

	public static void insertData(BookmarkHelper sqLhelper, String[] data) {
		SQLiteDatabase db = sqLhelper.getWritableDatabase();
		// A null array or one with fewer than seven entries inserts nothing, and entries past
		// index 6 are ignored; the database is closed in both cases.
		if (data != null && data.length >= tabName.length) {
			ContentValues values = new ContentValues();
			for (int i = 0; i < tabName.length; i++) {
				values.put(tabName[i], data[i]);
			}
			db.insert(tableName, "id", values);
		}
		db.close();
	}

	public static ArrayList<HashMap<String, String>> queryData(BookmarkHelper sqLhelper,
			String filepath) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = sqLhelper.getReadableDatabase();
		// Every row of the table is read, and filtering by file happens in Java through the path
		// comparison below rather than through a WHERE clause.
		Cursor cursor = db.query(tableName, null, null, null, null, null, null);
		int path_index = cursor.getColumnIndex("path");
		int page_index = cursor.getColumnIndex("page");
		int date_index = cursor.getColumnIndex("date");
		int time_index = cursor.getColumnIndex("time");
		int title_index = cursor.getColumnIndex("title");
		int pos_index = cursor.getColumnIndex("position");
		int msg_index = cursor.getColumnIndex("mark");
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			String path = cursor.getString(path_index);

			// The comparison is exact, so a path differing only in case or a trailing separator
			// selects no rows.
			if (path.equals(filepath)) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("path", path);
				map.put("page", cursor.getString(page_index));
				map.put("date", cursor.getString(date_index));
				map.put("time", cursor.getString(time_index));
				String title = cursor.getString(title_index);
				if (title == null) {
					title = "";
				}
				map.put("title", title);
				String msg = cursor.getString(msg_index);
				if (msg == null) {
					msg = "";
				}
				// The mark column is exposed under the key "msg", and position under "pos" and
				// "fullpos", so readers of these maps must use those keys.
				map.put("msg", msg);
				String pos = cursor.getString(pos_index);
				try {
					// Position is treated as a fraction, so "0.375" becomes 37 after truncation
					// and is shown as "37%"; a null or non-numeric value falls into the catch and
					// shows "0%".
					int float_pos = (int) (Float.parseFloat(pos) * 100);
					map.put("pos", String.valueOf(float_pos) + "%");
				} catch (Exception e) {
					map.put("pos", "0%");
				}

				try {
					// "fullpos" keeps the raw stored text unchanged, which may be null.
					map.put("fullpos", pos);
				} catch (Exception e) {

				}
				// The auto-saved bookmark is always listed first
				if (msg.equals("AutoSave")) {
					// Each AutoSave row is inserted at index 0, so if several exist, the one read
					// last ends up first.
					result.add(0, map);

				} else {
					result.add(map);
				}

			}

			cursor.moveToNext();
		}

		cursor.close();
		db.close();
		return result;
	}

	public static void deleteData(BookmarkHelper sqlhelper) {
		SQLiteDatabase db = sqlhelper.getWritableDatabase();
		db.delete(tableName, null, null);
		db.close();
	}

	public static void deleteData(BookmarkHelper sqlhelper, String date, String time) {
		SQLiteDatabase db = sqlhelper.getWritableDatabase();
		// A row is removed only when both date and time match; String.valueOf turns a null
		// argument into the text "null".
		db.delete(tableName, "date = ? And time = ?",
				new String[] { String.valueOf(date), String.valueOf(time) });
		db.close();
	}

}
