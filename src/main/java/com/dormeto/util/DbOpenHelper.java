package com.dormeto.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database and creates the record table on first use. getInstance shares one
 * helper, bound to the application context, across the whole app.
 */
public class DbOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "words.db";
	private static final int DATABASE_VERSION = 1;

	private static DbOpenHelper instance = null;

	public DbOpenHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized DbOpenHelper getInstance(Context ctx) {
		if (instance == null) {
			// The application context lives as long as the process, so the shared helper never
			// holds on to a closed activity.
			instance = new DbOpenHelper(ctx.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls onCreate only when words.db does not exist yet, so a changed
		// table statement reaches no existing database at version 1.
		db.execSQL(RecordDao.RECORD_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
