/*
 * Base class for providers that keep an SQLiteOpenHelper and define how their tables are created
 * and upgraded. A subclass's Builder takes the helper, and the protected constructor copies it
 * from the builder, so a provider only gets a helper by being built. Subclasses implement
 * createTable and upgradeTable against a given database.
 */
package com.melleria.android.timekeeper.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

abstract public class SQLiteDataProvider {
	
	private SQLiteOpenHelper _sqliteHelper;
	private void setSQLiteHelper(SQLiteOpenHelper value)
	{
		_sqliteHelper = value;
	}
	protected SQLiteOpenHelper getSQLiteHelper()
	{
		return _sqliteHelper;
	}
	
	abstract public static class Builder
	{
		private SQLiteOpenHelper _sqliteHelper;
		public SQLiteOpenHelper getSQLiteHelper()
		{
			return _sqliteHelper;
		}
		private void setSQLiteHelper(SQLiteOpenHelper value)
		{
			_sqliteHelper = value;
		}
		
		public Builder(SQLiteOpenHelper sqliteHelper)
		{
			setSQLiteHelper(sqliteHelper);
		}
		
		abstract public SQLiteDataProvider build();
	}
	
	protected SQLiteDataProvider(Builder builder)
	{
		setSQLiteHelper(builder.getSQLiteHelper());
	}

	abstract protected void createTable(SQLiteDatabase db);
	abstract protected void upgradeTable(SQLiteDatabase db, int oldVersion, 
			int newVersion);
}
