/*
 * Stores text settings keyed by a numeric id in a two-column Settings table. It reads one value
 * with a parameterized query and replaces a value by deleting that id's row and inserting a fresh
 * one. The table is made by createTable on a new database, or by upgradeTable when the stored
 * version is 1. Instances come from the nested Builder, which hands the shared SQLiteOpenHelper to
 * the base class.
 */
package com.melleria.android.timekeeper.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SettingDataProvider extends SQLiteDataProvider{
	public SettingDataProvider(Builder builder) {
		super(builder);
	}
	
	public static class Builder extends SQLiteDataProvider.Builder {
		public Builder(SQLiteOpenHelper sqlHelper){
			super(sqlHelper);
		}

		@Override
		public SettingDataProvider build(){
			return new SettingDataProvider(this);
		}
	}

	/**
	 * Returns null when no row has this id or the cursor is null; only the first matching row is
	 * read, and since ID is the primary key at most one can match.
	 */
	public String getSetting(long id){
		final String[] allFields = new String[]{Fields.Settings};
		final String whereClause = Fields.ID + " = ?";
		String[] whereParams = {String.valueOf(id)};
		String setting = null;
		
		Cursor cursor = getSQLiteHelper().getReadableDatabase()
				.query(Tables.SETTINGS_TABLE_NAME, 
					allFields, 
					whereClause, 
					whereParams, null, null, null);
		if (cursor != null){
			try {
				if (cursor.moveToNext()){
					setting = (cursor.getString(cursor.getColumnIndex(Fields.Settings)));
				}				
			} finally {
				cursor.close();
			}
		}
		
		return setting;
	}
	
	/**
	 * Deleting the existing row first keeps the insert from conflicting on the primary key; a null
	 * setting still recreates the row, with a NULL value.
	 */
	public void setSetting(long id, String setting){
		ContentValues values = new ContentValues();
		values.put(Fields.ID, id);
		values.put(Fields.Settings, setting);
		
		final String whereClause = Fields.ID + "= ?";
		String[] whereParams = new String[]{String.valueOf(id)};
		getSQLiteHelper().getWritableDatabase().delete(Tables.SETTINGS_TABLE_NAME, whereClause, whereParams);
		getSQLiteHelper().getWritableDatabase().insert(Tables.SETTINGS_TABLE_NAME, null, values);	
	}

	@Override
	protected void createTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder("CREATE TABLE ");
		sb.append(Tables.SETTINGS_TABLE_NAME).append(" (")
			.append(Fields.ID).append(" INTEGER PRIMARY KEY,")
			.append(Fields.Settings).append(" TEXT")
			.append(");");
		db.execSQL(sb.toString());
	}
	
	@Override
	protected void upgradeTable(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Only an upgrade from version 1 creates the table here; from any other old version this
		// method does nothing.
		switch(oldVersion){
			case 1:
				createTable(db);
				break;
		}
	}

	/**
	 * Deleting an id that has no row changes nothing.
	 */
	public void deleteSetting(long id) {
		final String whereClause = Fields.ID + "= ?";
		String[] whereParams = new String[]{String.valueOf(id)};
		getSQLiteHelper().getWritableDatabase().delete(Tables.SETTINGS_TABLE_NAME, whereClause, whereParams);		
	}

}
