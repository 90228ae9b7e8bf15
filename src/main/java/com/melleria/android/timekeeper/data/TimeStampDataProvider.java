/*
 * Persists time stamps in the Activities_TimeStamps table and answers the timer's queries over
 * them. Each stamp is an interval of one activity, with local start and end as text, UTC millis, a
 * duration and comments. Queries find an activity's open stamp, a stamp by id, the latest or
 * earliest N, stamps in a day or range, and summed durations. Every reader turns rows into
 * TimeStamp objects through one shared cursor-mapping method, and inserts and updates write the
 * same seven columns from a TimeStamp. Start and End are stored as text produced by Convert, so
 * range filters and sorting compare those text values.
 */
package com.melleria.android.timekeeper.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melleria.Convert;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.timestamp.TimeStamp;

import java.util.ArrayList;
import java.util.Calendar;

public class TimeStampDataProvider extends SQLiteDataProvider {
	/** The table name for activity timestamp data */
	private static final String ACTIVITY_TIMESTAMP_TABLE_NAME = "Activities_TimeStamps";	
	/**
	 * A new array on each call; the mapper looks columns up by name, so order here is free, and
	 * Duration is fetched but not set on the stamp by the mapper.
	 */
	public static String[] getAllFields() {
		return new String[]{Fields.ID,
				Fields.ActivityID,
				Fields.Start,
				Fields.End,
				Fields.Comments,
				Fields.Duration,
				Fields.StartUtc,
				Fields.EndUtc};
	}
	
	public static class Builder extends SQLiteDataProvider.Builder {
		public Builder(SQLiteOpenHelper sqliteHelper){
			super(sqliteHelper);
		}
		
		@Override
		public TimeStampDataProvider build(){
			return new TimeStampDataProvider(this);
		}
	}
	
	/**
	 * Private, so instances come only from Builder.build.
	 */
	private TimeStampDataProvider(Builder builder) {
		super(builder);		
	}
	
	/**
	 * Hour, minute and second are cleared but not milliseconds, and the end is one calendar day
	 * later. Example: 14:30:15 becomes a range from 00:00:00 to 00:00:00 on the next day.
	 */
	public TimeStamp[] getTimeStampsByDate(Activity activity, Calendar selectedDateTime){
		Calendar startDate = (Calendar)selectedDateTime.clone();
		startDate.set(Calendar.HOUR_OF_DAY, 0);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);
		
		Calendar endDate = (Calendar)startDate.clone();
		endDate.add(Calendar.DATE, 1);
		
		return getTimeStampsByRange(activity, startDate, endDate);
	}
	
	/**
	 * Sums the durations of stamps touching today. When a stamp began before midnight, start minus
	 * midnight is negative and is added to cut the part before today. Example: a stamp starting at
	 * 23:00 the day before, with a two-hour duration, adds -1h + 2h = 1h.
	 */
	public long getTodayInMillis(Activity activity){
		long todayInMillis = 0;

		Calendar startDate = TimeStamp.getCalendar();
		startDate.set(Calendar.HOUR_OF_DAY, 0);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);
		
		TimeStamp[] stamps = getTimeStampsByDate(activity, startDate);
		
		for(TimeStamp stamp : stamps){
			if (stamp.getStartTime().compareTo(startDate)==-1)
				todayInMillis += stamp.getStartTime().getTimeInMillis()-startDate.getTimeInMillis();
			todayInMillis += stamp.getDuration();
		}

		return todayInMillis;		
	}
	
	/**
	 * Reads the row the cursor is already on; callers must move the cursor first. A null cursor
	 * yields null. ID and ActivityID are read with getInt.
	 */
	private TimeStamp getTimeStamp(Cursor cursor){
		TimeStamp stamp = null;
		
		if (cursor!=null){
			stamp = new TimeStamp();		
			stamp.setId(cursor.getInt(cursor.getColumnIndex(Fields.ID)));
			stamp.setActivityId(cursor.getInt(cursor.getColumnIndex(Fields.ActivityID)));
			stamp.setStartTime(Convert.toCalendar(cursor.getString(cursor.getColumnIndex(Fields.Start))));
			stamp.setStartTimeUtc(cursor.getLong(cursor.getColumnIndex(Fields.StartUtc)));
			stamp.setEndTime(Convert.toCalendar(cursor.getString(cursor.getColumnIndex(Fields.End))));
			stamp.setEndTimeUtc(cursor.getLong(cursor.getColumnIndex(Fields.EndUtc)));
			stamp.setComments(cursor.getString(cursor.getColumnIndex(Fields.Comments)));			
		}
		
		return stamp;
	}	

	/**
	 * An open stamp is one whose End is NULL; the first such row is returned, or null if the
	 * activity has none.
	 */
	public TimeStamp getActivityLastTime(Activity activity) {
		TimeStamp stamp=null;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(ACTIVITY_TIMESTAMP_TABLE_NAME);
		String[] columns = getAllFields();
		String selectWhere =  Fields.ActivityID + "= ? AND "+Fields.End+" IS NULL";
		String[] selectParam = new String[]{ Long.toString(activity.getId()) };
		Cursor timeStampCursor = queryBuilder.query(getSQLiteHelper().getReadableDatabase(), columns, selectWhere, selectParam, null, null, null);
		
		if (timeStampCursor != null){
			try {
				if (timeStampCursor.moveToNext()){
					stamp = getTimeStamp(timeStampCursor);
				}
			} finally {
				timeStampCursor.close();
			}
		}
		
		return stamp;		
	}
	
	/**
	 * ID is the primary key, so at most one row matches; returns null when none does.
	 */
	public TimeStamp getTimeStamp(long id) {
		TimeStamp stamp = null;
		String whereClause = Fields.ID + "= ?";
		String[] whereParams = new String[]{String.valueOf(id)};
		
		Cursor cursor = getSQLiteHelper().getReadableDatabase()
				.query(ACTIVITY_TIMESTAMP_TABLE_NAME, 
						getAllFields(), whereClause, whereParams, null, null, null );	
		
		if (cursor != null)
			try {
				if (cursor.moveToNext())
					stamp = getTimeStamp(cursor);
			} finally {
				cursor.close();
			}
		
		return stamp;
	}

	/**
	 * The stamp's id becomes the row id returned by insert, which is -1 if the insert failed.
	 */
	public void insertTimeStamp(TimeStamp timeStamp) {
		ContentValues values = new ContentValues();
		values.put(Fields.ActivityID, timeStamp.getActivityId());
		values.put(Fields.Start, Convert.toString(timeStamp.getStartTime()));
		values.put(Fields.StartUtc,	timeStamp.getStartTimeUtc() );
		values.put(Fields.End,	Convert.toString(timeStamp.getEndTime()));
		values.put(Fields.EndUtc,	timeStamp.getEndTimeUtc() );
		values.put(Fields.Comments, timeStamp.getComments());
		values.put(Fields.Duration, timeStamp.getDuration());
		timeStamp.setId( getSQLiteHelper().getWritableDatabase()
				.insert(ACTIVITY_TIMESTAMP_TABLE_NAME, null, values) );
		
	}

	/**
	 * SUM returns a single aggregate row even when no stamp matches, so moveToFirst succeeds and
	 * column 0 holds the total.
	 */
	public long getTotalTimeInMillis(Activity activity) {
		long total = 0;
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(ACTIVITY_TIMESTAMP_TABLE_NAME);
		String[] columns = new String[]{"Sum("+Fields.Duration+")"};
		String selectWhere = Fields.ActivityID+"=?";
		String[] selectParam = new String[]{ Long.toString(activity.getId()) };
		Cursor activityCursor = queryBuilder.query(getSQLiteHelper().getReadableDatabase(), 
				columns, selectWhere, selectParam, null, null, null);
		
		if (activityCursor != null){
			try {
				if (activityCursor.moveToFirst()){
					total = activityCursor.getLong(0);
				}
			} finally {
				activityCursor.close();
			}
		}
		
		return total;
	}

	/**
	 * The ids are written straight into an IN list rather than bound. For ids 3 and 7 the builder
	 * holds "3, 7, ", and the trailing separator is trimmed to give "ActivityID in (3, 7)". An
	 * empty array leaves the list empty.
	 */
	public long getTotalTimeInMillis(Activity[] activities) {
		long total = 0;
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(ACTIVITY_TIMESTAMP_TABLE_NAME);
		String[] columns = new String[]{"Sum("+Fields.Duration+")"};
		
		StringBuilder sb = new StringBuilder();
		for(Activity activity : activities){
			sb.append( activity.getId() ).append(", ");
		}
		if (sb.length()>0)
			sb.delete(sb.length()-", ".length(), sb.length());
		String selectWhere = Fields.ActivityID+" in ("+sb.toString()+")";
		Cursor activityCursor = queryBuilder.query(getSQLiteHelper().getReadableDatabase(), 
				columns, selectWhere, null, null, null, null);
		
		if (activityCursor != null){
			try {
				if (activityCursor.moveToFirst()){
					total = activityCursor.getLong(0);
				}
			} finally {
				activityCursor.close();
			}
		}
		
		return total;		
	}

	/**
	 * count -1 means no LIMIT; rows are ordered by the Start text, newest first when sortAscending
	 * is false.
	 */
	public TimeStamp[] getTimeStamps(Activity activity, int count, boolean sortAscending) {
		ArrayList<TimeStamp> timeStamps = new ArrayList<TimeStamp>();
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(ACTIVITY_TIMESTAMP_TABLE_NAME);
		String selectWhere = Fields.ActivityID+"=?";
		String[] selectParam = new String[]{ String.valueOf(activity.getId()) };
		String limit;
		if (count == -1)
			limit = null;
		else
			limit = String.valueOf(count);
		Cursor timeStampCursor = queryBuilder.query(getSQLiteHelper().getReadableDatabase(), 
				getAllFields(), selectWhere, selectParam, null, null, Fields.Start+(sortAscending?"":" DESC" ), limit);
		
		if (timeStampCursor != null){
			try {
				while(timeStampCursor.moveToNext()){
					timeStamps.add(getTimeStamp(timeStampCursor));
				}					
			} finally {
				timeStampCursor.close();
			}
		}
		
		return timeStamps.toArray(new TimeStamp[timeStamps.size()]);			
	}
	
	public void delete(TimeStamp timestamp) {
		String whereClause = Fields.ID+"=?";		
		String[] whereParam = new String[]{ String.valueOf( timestamp.getId() ) };
		getSQLiteHelper().getWritableDatabase()
			.delete(ACTIVITY_TIMESTAMP_TABLE_NAME, whereClause, whereParam);
	}
	
	/**
	 * Clears the activity's active time on the object in memory, then deletes all of its stamps;
	 * the activity itself is not written here.
	 */
	public void resetHistory(Activity activity){
		activity.setActiveTime(null);
		final String whereClause = Fields.ActivityID + "= ?";
		String[] whereParams = new String[]{String.valueOf(activity.getId())};
		getSQLiteHelper().getWritableDatabase()
			.delete(ACTIVITY_TIMESTAMP_TABLE_NAME, whereClause, whereParams);
	}	

	/**
	 * Matches by id; if no row has that id, nothing is changed.
	 */
	public void updateTimeStamp(TimeStamp timestamp) {
		// the value to be stored in the database
		ContentValues values = new ContentValues();
		values.put(Fields.ActivityID, timestamp.getActivityId());
		values.put(Fields.Start, Convert.toString(timestamp.getStartTime()));
		values.put(Fields.StartUtc, 	timestamp.getStartTimeUtc() );
		values.put(Fields.End, 	Convert.toString(timestamp.getEndTime()));
		values.put(Fields.EndUtc, 	timestamp.getEndTimeUtc() );		
		values.put(Fields.Comments, timestamp.getComments());
		values.put(Fields.Duration, timestamp.getDuration());		
	
		// the where clause to find the correct record
		String updateWhere = Fields.ID+"=?";				
		String[] updateParam = new String[]{Long.toString(timestamp.getId())};
		getSQLiteHelper().getWritableDatabase()
			.update(ACTIVITY_TIMESTAMP_TABLE_NAME,
					values, updateWhere, updateParam);
	}	
	
	@Override
	protected void createTable(SQLiteDatabase db) {
		StringBuilder sb = new StringBuilder("CREATE TABLE ");
		// SQLITE_UINT64 is an unusual type name, but because it contains "INT" SQLite gives these
		// columns integer affinity.
		sb.append(ACTIVITY_TIMESTAMP_TABLE_NAME).append(" (")
			.append(Fields.ID).append(" INTEGER PRIMARY KEY,")
			.append(Fields.ActivityID).append(" INTEGER REFERENCES ")
					.append(Tables.ACTIVITY_TABLE_NAME)
					.append(" (").append(Fields.ID).append("),")
			.append(Fields.Start).append(" TEXT,")			
			.append(Fields.StartUtc).append(" SQLITE_UINT64,")	
			.append(Fields.End).append(" TEXT,")
			.append(Fields.EndUtc).append(" SQLITE_UINT64,")
			.append(Fields.Duration).append(" SQLITE_UINT64,")			
			.append(Fields.Comments).append(" TEXT")			
			.append(");");
		db.execSQL(sb.toString());
	}

	@Override
	protected void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every database older than version 6 gets the UTC columns added.
		switch(oldVersion){
			case 1: case 2: case 3: case 4:
			case DatabaseVersionHistory.VERSION_136:
				upgradeTimeZoneColumns(db);				
		}
		
	}
	
	/**
	 * Two statements, because SQLite's ADD COLUMN adds one column at a time; existing rows get
	 * NULL in both new columns.
	 */
	private void upgradeTimeZoneColumns(SQLiteDatabase db){
		StringBuilder sb = new StringBuilder("ALTER TABLE ")
			.append(ACTIVITY_TIMESTAMP_TABLE_NAME).append(" ADD COLUMN ")
			.append(Fields.StartUtc).append(" SQLITE_UINT64");
		db.execSQL(sb.toString());
		
		sb = new StringBuilder("ALTER TABLE ")
						.append(ACTIVITY_TIMESTAMP_TABLE_NAME).append(" ADD COLUMN ")
						.append(Fields.EndUtc).append(" SQLITE_UINT64");
		db.execSQL(sb.toString());
	}	

	/**
	 * The range is half-open, from start inclusive to end exclusive. Example: for
	 * midnight-to-midnight, a stamp from 23:00 the previous day to 01:00 matches through its End,
	 * and a stamp ending exactly at the range end does not match that way. The numbered parameters
	 * bind to whereParams by position.
	 */
	public TimeStamp[] getTimeStampsByRange(Activity activity,
			Calendar startDateTime, Calendar endDateTime) {
		ArrayList<TimeStamp> timestamps = new ArrayList<TimeStamp>();
		
		final String[] allFields = getAllFields();
		// ?1 is the start of the range, ?2 its end, and ?3 the activity ID.
		// Matches stamps still open that began before the range ends, stamps spanning the whole
		// range, and stamps that start or end inside it.
		final String whereClause = "((End IS NULL AND Start < ?2) " +
				"OR (Start<= ?1 AND End >= ?2) " +
				"OR (Start>= ?1 AND Start < ?2) " +
				"OR (End>= ?1 AND End < ?2))"+
				" AND ActivityID = ?3";		
		String[] whereParams = new String[]{ Convert.toString(startDateTime), Convert.toString(endDateTime), String.valueOf(activity.getId())};

		Cursor cursor = getSQLiteHelper().getReadableDatabase()
				.query(ACTIVITY_TIMESTAMP_TABLE_NAME, allFields, 
						whereClause, whereParams, null, null, null);
			if (cursor!=null){
				try {
					while(cursor.moveToNext()){
						timestamps.add(getTimeStamp(cursor));
					}											
				} finally {
					cursor.close();
				}
			}
		return timestamps.toArray(new TimeStamp[timestamps.size()]);
	}	

}
