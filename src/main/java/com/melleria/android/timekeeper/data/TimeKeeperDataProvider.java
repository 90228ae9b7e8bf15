/*
 * Keeps one enum instance that owns the app's SQLite helper and lazily builds one provider per
 * table: settings, activities, categories and time stamps. All four share that helper. When
 * Android first creates the database, the helper's onCreate asks each provider to create its table
 * in getAllDataProviders order, then seeds default categories, activities and the links between
 * them. onUpgrade likewise passes the version change to every provider, and each provider decides
 * from the old version what to alter. The helper and providers live in static fields, filled on
 * first use behind plain null checks.
 */
package com.melleria.android.timekeeper.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melleria.android.timekeeper.Application;
import com.melleria.android.timekeeper.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 
 * TimeKeeperDataProvider is the singleton class
 * for defining the time keeper data provider schema
 * 
 */
public enum TimeKeeperDataProvider{
	INSTANCE;
	
	private static final String 
	DATABASE_NAME = "TimeKeeperDatabase";
	/**
	 * When this exceeds the version stored on the device, SQLiteOpenHelper calls onUpgrade, which
	 * reaches every provider's upgradeTable.
	 */
	private static final int DATABASE_VERSION = DatabaseVersionHistory.LATEST_VERSION;
	private static TimeKeeperOpenHelper data;
	SimpleDateFormat dateFormat;
	private static SettingDataProvider settingData;
	private static ActivityDataProvider activityData;
	private static CategoryDataProvider categoryData;
	private static TimeStampDataProvider timestampData;
	
	
	/**
	 * Built once from the application context; every provider is given this same helper, so they
	 * all use one database.
	 */
	private TimeKeeperOpenHelper getTimeKeeperData(){
		if (data==null){
			data = new TimeKeeperOpenHelper(Application.getContext());
		}
		return data;
	}
	
	TimeKeeperDataProvider(){
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	/**
	 * Tables are created in the order getAllDataProviders returns: settings, activities,
	 * categories, time stamps.
	 */
	void createTables(SQLiteDatabase db){
		for(SQLiteDataProvider provider : getAllDataProviders()){
			provider.createTable(db);
		}
	}
	
	public ActivityDataProvider getActivityDataProvider(){
		if (activityData == null){
			activityData = new ActivityDataProvider.Builder(getTimeKeeperData()).build();
		}
		
		return activityData;
	}
	
	public CategoryDataProvider getCategoryDataProvider(){
		if (categoryData == null){
			categoryData = new CategoryDataProvider.Builder(getTimeKeeperData()).build();
		}
		
		return categoryData;		
	}
	
	public SettingDataProvider getSettingsDataProvider(){
		if (settingData == null){
			settingData = new SettingDataProvider.Builder(getTimeKeeperData()).build();
		}
		
		return settingData;		
	}	
	
	public TimeStampDataProvider getTimeStampDataProvider(){
		if (timestampData == null){
			timestampData = new TimeStampDataProvider.Builder(getTimeKeeperData()).build();
		}
		
		return timestampData;
	}
	
	/**
	 * Inner rather than static, so its callbacks can reach the enum's createTables and
	 * upgradeTables; the stored context resolves the string resources used as seed names.
	 */
	class TimeKeeperOpenHelper extends SQLiteOpenHelper{
		Context context;
		public TimeKeeperOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
			populateInitialData(db);
		}
		
		private String getString(int id){
			return context.getString(id);
		}
		
		/**
		 * Seeds three categories (work, health, pastime) and four activities: work and study
		 * linked to work, exercise to health, internet to pastime. Each insert's returned row id
		 * feeds the link row, so a category must be inserted before its activities, and an
		 * activity before its link. A failed insert returns -1, and that value would then be
		 * written into the link.
		 */
		private void populateInitialData(SQLiteDatabase db){
			ContentValues values = new ContentValues();
			
			//default values for work
			values.put(Fields.Name, getString(R.string.category_default_work_name));
			long catId = db.insert(Tables.CATEGORY_TABLE_NAME, null, values);
			// Clearing after each insert keeps a previous row's columns from being carried into
			// the next table's insert.
			values.clear();
			
			values.put(Fields.Name, getString(R.string.activity_default_work_name));
			long actId = db.insert(Tables.ACTIVITY_TABLE_NAME, null, values);
			values.clear();
			
			values.put(Fields.ActivityID, actId);
			values.put(Fields.CategoryID, catId);
			db.insert(Tables.ACTIVITY_CATEGORY_TABLE_NAME, null, values);			
			values.clear();			
			
			values.put(Fields.Name, getString(R.string.activity_default_study_name));
			// catId still holds the work category here, so study is linked to work as well.
			actId = db.insert(Tables.ACTIVITY_TABLE_NAME, null, values);
			values.clear();
			
			values.put(Fields.ActivityID, actId);
			values.put(Fields.CategoryID, catId);
			db.insert(Tables.ACTIVITY_CATEGORY_TABLE_NAME, null, values);
			values.clear();
			
			//default values for health
			values.put(Fields.Name, getString(R.string.category_default_health_name));
			catId = db.insert(Tables.CATEGORY_TABLE_NAME, null, values);
			values.clear();			
			
			values.put(Fields.Name, getString(R.string.activity_default_exercise_name));
			actId = db.insert(Tables.ACTIVITY_TABLE_NAME, null, values);
			values.clear();
			
			values.put(Fields.ActivityID, actId);
			values.put(Fields.CategoryID, catId);
			db.insert(Tables.ACTIVITY_CATEGORY_TABLE_NAME, null, values);
			values.clear();
			
			//default values for pastime
			values.put(Fields.Name, getString(R.string.category_default_pastime_name));
			catId = db.insert(Tables.CATEGORY_TABLE_NAME, null, values);
			values.clear();
			
			values.put(Fields.Name, getString(R.string.activity_default_internet_name));
			actId = db.insert(Tables.ACTIVITY_TABLE_NAME, null, values);
			values.clear();
			
			values.put(Fields.ActivityID, actId);
			values.put(Fields.CategoryID, catId);
			db.insert(Tables.ACTIVITY_CATEGORY_TABLE_NAME, null, values);			
			
		}

		/**
		 * Delegates everything; each provider picks what to run from oldVersion.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			upgradeTables(db, oldVersion, newVersion);
		}		
	}

	void upgradeTables(SQLiteDatabase db, int oldversion, int newversion){
		for(SQLiteDataProvider provider : getAllDataProviders()){
			provider.upgradeTable(db, oldversion, newversion);
		}		
	}	
	
	/**
	 * Builds any provider not yet created; this list order fixes the order of table creation and
	 * upgrades.
	 */
	SQLiteDataProvider[] getAllDataProviders(){
		ArrayList<SQLiteDataProvider> providers = new ArrayList<SQLiteDataProvider>();
		providers.add(getSettingsDataProvider());
		providers.add(getActivityDataProvider());
		providers.add(getCategoryDataProvider());
		providers.add(getTimeStampDataProvider());
		return providers.toArray(new SQLiteDataProvider[providers.size()]);
	}		
}
