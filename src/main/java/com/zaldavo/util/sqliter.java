/*
 * Remembers in a local SQLite database whether the player has answered the rate prompt, using a
 * table that holds at most one "yes" marker row. A shared helper is made by init from a given
 * context, or made lazily by getDB from the stored context. onCreate builds the table and its
 * index when the database file is first made. hasRateGame reads the marker, gameRated writes it,
 * and both swallow any exception.
 */
package com.zaldavo.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class sqliter extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "zaldavo.db";
	private static final int VERSION = 1;
	private static Context _context = null;
	private static sqliter INSTANCE = null;
	static public void init(Context context){
		_context = context;
		INSTANCE = new sqliter(_context);
	}
	static public sqliter getDB(){
		// Returns the instance made by init if there is one, otherwise creates and caches a new
		// helper.
		return INSTANCE!=null?INSTANCE:(INSTANCE = new sqliter(_context));
	}
	public sqliter(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "create table rateGamelog(hasRateGame text not null);";
		db.execSQL(sql);
		sql = "CREATE INDEX IF NOT EXISTS index_hasRateGame ON rateGamelog(hasRateGame);";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	public boolean hasRateGame() {
		boolean hasRate = false;
		try {
			SQLiteDatabase db = getWritableDatabase();
			// Counts rows equal to "yes": one row gives getCount 1, so needRate is false and the
			// result is true. No row, or any exception, leaves the result false.
			Cursor cur = db.query("rateGamelog", new String[] { "hasRateGame" },
					"hasRateGame=?", new String[] {"yes" }, null, null, null);
			boolean needRate = true;
			if (cur != null) {
				if (cur.getCount() > 0)
					needRate = false;
				cur.close();
			}
			hasRate = !needRate;
		} catch (Exception e) {
		}

		return hasRate;
	}
	public void gameRated(){
		try {
			SQLiteDatabase db = getWritableDatabase();
			Cursor cur = db.query("rateGamelog", new String[] { "hasRateGame" },
					"hasRateGame=?", new String[] {"yes" }, null, null, null);
			boolean needRate = true;
			if (cur != null) {
				if (cur.getCount() > 0)
					needRate = false;
				cur.close();
			}
			// store the marker row only once
			if (needRate) {
				ContentValues values = new ContentValues();
				values.put("hasRateGame", "yes");
				db.insert("rateGamelog", null, values);
			}
		} catch (Exception e) {
		}
	}
}
