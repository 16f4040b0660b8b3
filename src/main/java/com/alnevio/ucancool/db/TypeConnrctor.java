/*
 * Keeps a settings record of type, language, font and theme in the "type" table that TypeHelper
 * creates. insertData appends a row from a four-entry array in tabName order, queryData reads the
 * values back, and deleteData empties the table. Each call opens and closes its own database
 * handle.
 */
package com.alnevio.ucancool.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TypeConnrctor {

	public static final String[] tabName = { "type",
				"language", "font", "theme" };
	static String tableName = "type";

	/**
	 * Returns true only when both arguments are non-null; it reads no stored data.
	 */
	public boolean checkOk(String car_id, String username) {
		if (car_id != null && username != null) {
			return true;
		} else {
			return false;
		}
	}

	public static void insertData(TypeHelper sqLhelper, String[] data) {
		SQLiteDatabase db = sqLhelper.getWritableDatabase();
		// A null array or one shorter than four entries writes nothing; the handle is closed
		// either way.
		if (data != null && data.length >= tabName.length) {
			ContentValues values = new ContentValues();
			for (int i = 0; i < tabName.length; i++) {
				values.put(tabName[i], data[i]);
			}
			db.insert(tableName, "id", values);
		}
		db.close();
	}

	public static String[] queryData(TypeHelper sqLhelper) {
		// Indices follow tabName order: 0 type, 1 language, 2 font, 3 theme. If the table has no
		// rows, the loop never runs and all four entries stay null, so callers must handle null
		// settings.
		String[] result = new String[4];
		SQLiteDatabase db = sqLhelper.getReadableDatabase();
		Cursor cursor = db.query(tableName, null, null, null, null, null, null);
		int type_index = cursor.getColumnIndex("type");
		int language_index = cursor.getColumnIndex("language");
		int font_index = cursor.getColumnIndex("font");
		int theme_index = cursor.getColumnIndex("theme");
		cursor.moveToFirst();

		// The last row wins
		while (!cursor.isAfterLast()) {
			result[0] = cursor.getString(type_index);
			result[1] = cursor.getString(language_index);
			result[2] = cursor.getString(font_index);
			result[3] = cursor.getString(theme_index);
			cursor.moveToNext();
		}

		cursor.close();
		db.close();
		return result;
	}

	public static void deleteData(TypeHelper sqlhelper) {
		SQLiteDatabase db = sqlhelper.getWritableDatabase();
		db.delete(tableName, null, null);
		db.close();
	}
}
