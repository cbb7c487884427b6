/*
 * Maps Record objects to rows of the "record" table through a DbOpenHelper. The column constants
 * are shared by the CREATE statement, the write mapping and the read mapping. The boolean favorite
 * flag is stored as 1 or 0. When the database is not open, methods return sentinels instead of
 * throwing: -1 from insert, null from getRecords and true from hasInit.
 */
package com.dormeto.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class RecordDao {
	
	public static final String TABLE_NAME = "record";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "_name";
	public static final String COLUMN_LINK = "_link";
	public static final String COLUMN_FAVORITE = "_favorite";
	public static final String COLUMN_CATEGORY = "_category";
	public static final String COLUMN_MEDIA = "_media";

	/**
	 * Protected, so other classes in this package can execute it to create the table.
	 */
	protected static final String RECORD_TABLE_CREATE =
			"CREATE TABLE " + TABLE_NAME + " (" 
					+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ COLUMN_NAME + " VARCHAR,"
					+ COLUMN_LINK + " VARCHAR,"
					+ COLUMN_FAVORITE + " INTEGER,"
					+ COLUMN_CATEGORY + " VARCHAR,"
					+ COLUMN_MEDIA + " VARCHAR);";

    private DbOpenHelper dbHelper;
	
	public RecordDao(Context ctx) {
		dbHelper = DbOpenHelper.getInstance(ctx);
	}
	
	public RecordDao(DbOpenHelper dbHelper) {
		this.dbHelper = dbHelper;
	}
	
	private ContentValues record2ContentValues(Record record){
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, record.getName());
		values.put(COLUMN_LINK, record.getLink());
		values.put(COLUMN_FAVORITE, record.isFavorite() ? 1 : 0);
		values.put(COLUMN_CATEGORY, record.getCategory());
		// _id is never written, so insert lets AUTOINCREMENT assign it, and update leaves it
		// unchanged.
		values.put(COLUMN_MEDIA, record.getMedia());
		return values;
	}
	
	/**
	 * Returns the new row id, or -1 if the database is not open or the id query yields no row.
	 * synchronized keeps two inserts through this DAO from interleaving between the insert and the
	 * id query.
	 */
	public synchronized Integer insert(Record record){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(!db.isOpen()){
			return -1;
		}
		ContentValues values = record2ContentValues(record);
		db.insert(TABLE_NAME, null, values);
		int id = -1;
		// Because of "FROM record", the query returns one row per table row, all holding the same
		// value, so only the first is read.
		Cursor cursor = db.rawQuery("SELECT last_insert_rowid() from " + TABLE_NAME, null);
		if(cursor.moveToFirst()){
			id = cursor.getInt(0);
		}
		cursor.close();
		return id;
	}
	
	public void update(Record record){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(!db.isOpen()){
			return;
		}
		ContentValues values = record2ContentValues(record);
		// Overwrites every mapped column of the row whose _id equals record.getId().
		db.update(TABLE_NAME, values, COLUMN_ID + "=?", new String[]{String.valueOf(record.getId())});
	}
	
	/**
	 * where is appended verbatim, so it needs a leading space such as " WHERE ...", or "" for all
	 * rows. Returns null if the database is not open.
	 */
	public List<Record> getRecords(Context ctx, String where){
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if(!db.isOpen()){
			return null;
		}
		List<Record> list = new ArrayList<Record>();
		// For example, where " WHERE _favorite=1" gives "SELECT * FROM record WHERE _favorite=1".
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + where, null);
		while(cursor.moveToNext()){
			Record record = new Record();
			record.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
			record.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
			record.setLink(cursor.getString(cursor.getColumnIndex(COLUMN_LINK)));
			// Any stored value other than 1, including NULL read as 0, becomes false.
			record.setFavorite(cursor.getInt(cursor.getColumnIndex(COLUMN_FAVORITE)) == 1);
			record.setCategory(cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY)));
			record.setMedia(cursor.getString(cursor.getColumnIndex(COLUMN_MEDIA)));
			list.add(record);
		}
		cursor.close();
		return list;
	}

	/**
	 * Returns false only when the table has no rows. An unopened database reports true.
	 */
	public boolean hasInit(){
		boolean hasInit = true;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if(!db.isOpen()){
			return hasInit;
		}
		Cursor cursor = db.rawQuery("SELECT COUNT(" + COLUMN_ID + ") FROM " + TABLE_NAME, null);
		if(cursor.moveToNext()){
			if(cursor.getInt(0) <= 0){
				hasInit = false;
			}
		}else{
			hasInit = false;
		}
		cursor.close();
		return hasInit;
	}
	
	public void deleteAll(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null whereClause deletes every row. Unlike the other writers, this method has no
		// isOpen check.
		db.delete(TABLE_NAME, null, null);
	}
}
