/*
 * Creates the bookmark table, with an integer primary key id and one varchar column per tabName
 * entry. On any version change it drops the table and creates it again, so stored bookmarks are
 * lost on upgrade.
 */
package com.alnevio.ucancool.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookmarkHelper extends SQLiteOpenHelper {

	public static final String tableName = "bookmark";
	public static final String[] tabName = { "path", "page", "date", "time",
			"title", "position", "mark" };

	public BookmarkHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds "(id integer primary key,path varchar,...,mark varchar)"; the closing parenthesis
		// is added only after the last column, so an empty tabName would leave the statement
		// unterminated.
		String dbStr = "(id integer primary key";
		for (int i = 0; i < tabName.length; i++) {
			dbStr += ("," + tabName[i] + " varchar");
			if (i == tabName.length - 1)
				dbStr += ")";
		}
		db.execSQL("create table if not exists " + tableName + dbStr);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping before recreating is needed because onCreate uses "if not exists" and would
		// otherwise keep the old layout.
		db.execSQL("drop table if exists " + tableName);
		onCreate(db);
	}

}
