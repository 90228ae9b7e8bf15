/*
 * Stores activities, their app widget links and their timing in SQLite, and starts and stops
 * timing by opening and closing time stamps. Each Activity read from a row also asks the shared
 * TimeKeeperDataProvider.INSTANCE time stamp provider for that activity's last time stamp, so
 * reading many activities runs one extra query per row. Category membership is read from the
 * activity–category link table that the category provider creates. Deleting an activity clears its
 * time stamp, category and widget rows before the activity row itself. Tables are created and
 * migrated through the createTable and upgradeTable hooks of the base provider.
 */
package com.melleria.android.timekeeper.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melleria.android.timekeeper.Application;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.category.Category;
import com.melleria.android.timekeeper.settings.GeneralSettings;
import com.melleria.android.timekeeper.timestamp.TimeStamp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class ActivityDataProvider extends SQLiteDataProvider {

	/**
	 * Passes the open helper to the base builder; build() wraps this builder in a new provider.
	 */
	public static class Builder extends SQLiteDataProvider.Builder
	{
		public Builder(SQLiteOpenHelper sqliteHelper)
		{
			super(sqliteHelper);
		}
		
		public ActivityDataProvider build()
		{
			return new ActivityDataProvider(this);
		}
	}

	protected ActivityDataProvider(Builder builder)
	{
		super(builder);
	}

	/**
	 * SQLiteDatabase.insert returns -1 on error, and that value is stored on the activity and
	 * returned just as a real row ID would be.
	 */
	public long insertActivity(Activity activity)
	{
		ContentValues values = new ContentValues();
		values.put(Fields.Name, activity.getName());
		values.put(Fields.Description, activity.getDescription());
		values.put(Fields.WidgetName, activity.getWidgetName());
		values.put(FIELD_WidgetImage, activity.getWidgetImage());
		
		long id = getSQLiteHelper().getWritableDatabase()
			.insert(Tables.ACTIVITY_TABLE_NAME, null, values);

		activity.setId(id);
		return activity.getId();
	}
	
	/**
	 * Rewrites the four editable columns of the row whose ID matches the activity's ID; if no row
	 * has that ID, nothing changes.
	 */
	public void updateActivity(Activity activity)
	{
		ContentValues values = new ContentValues();
		values.put(Fields.Name, activity.getName());
		values.put(Fields.Description, activity.getDescription());
		values.put(Fields.WidgetName, activity.getWidgetName());
		values.put(FIELD_WidgetImage, activity.getWidgetImage());
		
		String where = Fields.ID + "= ?";
		String[] whereArgs = new String[] { String.valueOf(activity.getId()) };
		
		getSQLiteHelper().getWritableDatabase()
			.update(Tables.ACTIVITY_TABLE_NAME, values, where, whereArgs);
	}

	/**
	 * Reloads every activity from the database and closes only those that have a current time
	 * stamp, so each stop goes through turnOffActivity and its minimum-duration rule.
	 */
	public void stopAllActivities()
	{
		for (Activity activity : getAllActivities())
		{
			if (activity.getCurrentTime() == null)
				continue;
			
			turnOffActivity(activity);
		}
	}

	/**
	 * Starts a new time stamp at the current moment, attaches it to the activity as its active
	 * time and then stores it through the time stamp provider.
	 */
	public void turnOnActivity(Activity activity)
	{
		TimeStampDataProvider timeStampData =
			TimeKeeperDataProvider.INSTANCE
				.getTimeStampDataProvider();
		
		TimeStamp timeStamp = new TimeStamp();
		timeStamp.setActivityId(activity.getId());
		timeStamp.setStartTime(Calendar.getInstance());
		activity.setActiveTime(timeStamp);

		timeStampData.insertTimeStamp(timeStamp);
	}

	/**
	 * Returns false and does nothing when the activity has no current time stamp; otherwise it
	 * ends that stamp now, then keeps or discards it and clears the activity's active time.
	 */
	public boolean turnOffActivity(Activity activity)
	{
		boolean ret = false;
		
		TimeStampDataProvider timeStampData =
			TimeKeeperDataProvider.INSTANCE
				.getTimeStampDataProvider();
		
		TimeStamp timeStamp = activity.getCurrentTime();
		if (timeStamp != null)
		{
			ret = true;
			
			timeStamp.setEndTime(Calendar.getInstance());
			
			// The stamp's duration is divided by 1000 and compared with the minimum setting; for
			// example, a minimum of 5 and a duration of 3000 give 5 > 3, so the stamp is deleted
			// instead of saved.
			if (GeneralSettings.getTimeStampMinimumDuration(
					Application.getContext()
				) > 
				timeStamp.getDuration() / 1000
			)
			{
				timeStampData.delete(timeStamp);
			}
			else
			{
				timeStampData.updateTimeStamp(timeStamp);
			}
			
			activity.setActiveTime(null);
		}
		return ret;
	}

	/**
	 * Chooses between the two based on whether the activity currently has a time stamp.
	 */
	public void toggleActivity(Activity activity)
	{
		TimeStamp timeStamp = activity.getCurrentTime();
		if (timeStamp == null)
		{
			turnOnActivity(activity);
		}
		else
		{
			turnOffActivity(activity);
		}
	}

	/**
	 * The same whereArgs serve all four deletes, because the dependent tables key on ActivityID
	 * while the activity table keys on ID. Dependent rows go first, so no link row is left
	 * pointing at a removed activity. Returns false if any delete throws, and true once all four
	 * have run.
	 */
	public boolean deleteActivity(Activity activity)
	{
		boolean ret = false;
		try
		{
			String where = Fields.ActivityID + "=?";
			String[] whereArgs = new String[]
					{ String.valueOf(activity.getId()) };
			
			getSQLiteHelper().getWritableDatabase()
				.delete(Tables.ACTIVITY_TIMESTAMP_TABLE_NAME, where, whereArgs);
			
			getSQLiteHelper().getWritableDatabase()
				.delete(Tables.ACTIVITY_CATEGORY_TABLE_NAME, where, whereArgs);
			
			getSQLiteHelper().getWritableDatabase()
				.delete(Tables.ACTIVITY_APPWIDGET_TABLE_NAME, where, whereArgs);
			
			where = Fields.ID + "=?";
			
			getSQLiteHelper().getWritableDatabase()
				.delete(Tables.ACTIVITY_TABLE_NAME, where, whereArgs);
			
			ret = true;
		}
		catch (Exception e){}
		
		return ret;
	}
	
	/**
	 * ID is the integer primary key, so at most one row can match; returns null when none does.
	 */
	public Activity getActivity(long id)
	{
		Activity ret = null;
		
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(Tables.ACTIVITY_TABLE_NAME);
		
		String selection = Fields.ID + " = ?";
		String[] selectionArgs = new String[]
				{ String.valueOf(id) };
		
		Cursor c = builder.query(getSQLiteHelper().getReadableDatabase(),
				allFields, selection, selectionArgs, 
				null, null, Fields.Name);
		
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					ret = getActivity(c);
					break; // take only the first
				}
			}
			finally
			{
				c.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads columns by name, so the cursor must contain every column in allFields; the Settings
	 * column is not read.
	 */
	private Activity getActivity(Cursor c)
	{
		Activity ret = null;
		if(c != null)
		{
			ret = new Activity();
			ret.setId(c.getLong(c.getColumnIndex(Fields.ID)));
			ret.setName(c.getString(c.getColumnIndex(Fields.Name)));
			ret.setDescription(c.getString(c.getColumnIndex(Fields.Description)));
			ret.setWidgetName(c.getString(c.getColumnIndex(Fields.WidgetName)));
			
			// Runs a separate query for each activity built.
			ret.setActiveTime(
					TimeKeeperDataProvider.INSTANCE
						.getTimeStampDataProvider()
						.getActivityLastTime(ret)
						);
			ret.setWidgetImage(c.getBlob(c.getColumnIndex(FIELD_WidgetImage)));
		}
		return ret;
	}
	
	/**
	 * Returns activities linked to every given category, not to any one of them. With IDs {2,5},
	 * an activity linked to both has two matching link rows, meets the HAVING count of 2 and is
	 * kept, while one linked only to 2 has a count of 1 and is dropped. Because the link table's
	 * primary key allows each pair only once, the array should hold distinct IDs for the count to
	 * be reachable. A null or empty array leaves the selection null, so every activity is
	 * returned, unsorted.
	 */
	public Activity[] getActivitiesByCategories(Long[] categoryIds)
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(Tables.ACTIVITY_TABLE_NAME);
		
		String selection = null;
		
		if(categoryIds != null && categoryIds.length > 0)
		{
			SQLiteQueryBuilder builder2 = new SQLiteQueryBuilder();
			builder2.setTables(Tables.ACTIVITY_CATEGORY_TABLE_NAME);
			
			StringBuilder sb = new StringBuilder();
			for (Long id : categoryIds)
			{
				sb.append(id).append(",");
			}
			// Drops the trailing comma left by the loop above.
			sb.setLength(sb.length() - ",".length());
			
			String[] columns = new String[]{Fields.ActivityID};
			String sel = Fields.CategoryID + " in (" + sb.toString() + ")";
			String groupBy = Fields.ActivityID;
			String having = "count(" + Fields.ActivityID + ") = " + String.valueOf(categoryIds.length);
			
			Cursor c = builder2.query(getSQLiteHelper().getReadableDatabase(), 
					columns, sel, 
					null, groupBy, having, null);
			
			ArrayList<Long> activityIds = new ArrayList<Long>();
			
			if (c != null)
			{
				try
				{
					while (c.moveToNext())
					{
						activityIds.add(
							c.getLong(
								c.getColumnIndex(Fields.ActivityID)
							)
						);
					}
				}
				finally
				{
					c.close();
				}
			}
			
			if (activityIds.size() == 0)
			{
				selection = "1 = 0"; // always false
			}
			else
			{
				sb = new StringBuilder();
				for (Long id : activityIds)
				{
					sb.append(id).append(",");
				}
				sb.setLength(sb.length() - ",".length());
				
				// IDs are read from a cursor as longs, so they can be joined into the IN list
				// directly.
				selection = Fields.ID + " in (" + sb.toString() + ")";
			}
		}
		
		Cursor c = builder.query(getSQLiteHelper().getReadableDatabase(),
				allFields, selection, 
				null, null, null, null);
		
		ArrayList<Activity> ret = new ArrayList<Activity>();
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					ret.add(getActivity(c));
				}
			}
			finally
			{
				c.close();
			}
		}

		return ret.toArray(new Activity[ret.size()]);
	}
	
	/**
	 * Returns every activity ordered by name; an empty table gives an empty array.
	 */
	public Activity[] getAllActivities()
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(Tables.ACTIVITY_TABLE_NAME);
		
		Cursor c = builder.query(getSQLiteHelper().getReadableDatabase(),
				allFields, null, null, null, null, Fields.Name);
		
		ArrayList<Activity> ret = new ArrayList<Activity>();
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					ret.add(getActivity(c));
				}
			}
			finally
			{
				c.close();
			}
		}

		return ret.toArray(new Activity[ret.size()]);
	}

	@Override
	protected void createTable(SQLiteDatabase db)
	{
		createActivityTable(db);
		createWidgetTable(db);
	}

	/**
	 * Builds the current activity layout, including Settings and WidgetImage; upgradeTable also
	 * reuses it when rebuilding the table.
	 */
	private void createActivityTable(SQLiteDatabase db)
	{
		String sql = "CREATE TABLE " + Tables.ACTIVITY_TABLE_NAME + " (" + 
				Fields.ID + " INTEGER PRIMARY KEY," + 
				Fields.Name + " TEXT," + 
				Fields.Description + " TEXT," + 
				Fields.WidgetName + " TEXT" + "," + 
				Fields.Settings + " TEXT" + "," +
				FIELD_WidgetImage + " BLOB" +
			");";
		db.execSQL(sql);
	}

	/**
	 * The row ID is the app widget ID itself, set by insertAppWidget, and each row points to one
	 * activity.
	 */
	private void createWidgetTable(SQLiteDatabase db)
	{
		String sql = "CREATE TABLE " + Tables.ACTIVITY_APPWIDGET_TABLE_NAME + " (" + 
				Fields.ID + " INTEGER PRIMARY KEY," + 
				Fields.ActivityID + 
					" INTEGER REFERENCES " + 
					Tables.ACTIVITY_TABLE_NAME + " (" + Fields.ID + ")" +
			");";
		db.execSQL(sql);
	}
	
	/**
	 * Because the widget ID is the primary key, a second insert for the same widget ID fails and
	 * does not replace the existing link.
	 */
	public void insertAppWidget(int widgetId, Activity activity)
	{
		ContentValues values = new ContentValues();
		values.put(Fields.ID, (long) widgetId);
		values.put(Fields.ActivityID, activity.getId());
				
		getSQLiteHelper().getWritableDatabase()
			.insert(Tables.ACTIVITY_APPWIDGET_TABLE_NAME, null, values);
	}
	
	public void deleteAppWidget(int widgetId)
	{
		String where = Fields.ID + "= ?";
		String[] whereArgs = new String[] { String.valueOf(widgetId) };

		getSQLiteHelper().getWritableDatabase()
			.delete(Tables.ACTIVITY_APPWIDGET_TABLE_NAME, where, whereArgs);
	}
	
	/**
	 * Looks up the linked activity ID and then loads that activity with a second query; returns
	 * null when the widget has no link or the activity row is missing.
	 */
	public Activity getActivityByAppWidgetId(int widgetId)
	{
		Activity ret = null;
		String[] columns = new String[]{ Fields.ActivityID };
		String selection = Fields.ID + "= ?";
		String[] selectionArgs = new String[] { String.valueOf(widgetId) };

		Cursor c = getSQLiteHelper().getReadableDatabase()
				.query(Tables.ACTIVITY_APPWIDGET_TABLE_NAME,
					columns, selection, selectionArgs,
					null, null, null);
		
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					ret = getActivity(c.getLong(
							c.getColumnIndex(Fields.ActivityID)
							));
					break; // take only the first
				}
			}
			finally
			{
				c.close();
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns an empty array when no widget points to the activity.
	 */
	public Integer[] getActivityWidgetIds(Activity activity)
	{
		ArrayList<Integer> ret = new ArrayList<Integer>();
		
		String[] columns = new String[]{ Fields.ID };
		String selection = Fields.ActivityID + "= ?";
		String[] selectionArgs = new String[] { 
				String.valueOf(activity.getId()) };

		Cursor c = getSQLiteHelper().getReadableDatabase()
				.query(Tables.ACTIVITY_APPWIDGET_TABLE_NAME,
					columns, selection, selectionArgs,
					null, null, null);
		
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					ret.add(c.getInt(
							c.getColumnIndex(Fields.ID)
							));
				}
			}
			finally
			{
				c.close();
			}
		}
		
		return ret.toArray(new Integer[ret.size()]);
	}

	@Override
	protected void upgradeTable(SQLiteDatabase db, int oldVersion,
			int newVersion)
	{
		// Cases 1 to 3 fall through on purpose so every later step runs in order: the widget
		// table is created, then Activities is rebuilt with WidgetImage. Only version 4 adds
		// WidgetImage to the existing table.
		switch(oldVersion)
		{
			case 1: // add widget name and settings columns
				db.execSQL("ALTER TABLE " + Tables.ACTIVITY_TABLE_NAME + 
						" ADD COLUMN " + Fields.WidgetName + " TEXT");
				
				db.execSQL("ALTER TABLE " + Tables.ACTIVITY_TABLE_NAME + 
						" ADD COLUMN " + Fields.Settings + " TEXT");
			case 2: // add widget table
				createWidgetTable(db);
			// The rename must come before createActivityTable, because the new table takes the old
			// name. The copy lists only the columns the old table has after case 1, so copied rows
			// get a null WidgetImage.
			case 3: // rebuild the Activities table
				{
					db.execSQL("ALTER TABLE " + Tables.ACTIVITY_TABLE_NAME +
							" RENAME TO activity_temp");
					
					createActivityTable(db);
					
					StringBuilder columns = new StringBuilder();
					columns.append(Fields.ID).append(',');
					columns.append(Fields.Name).append(',');
					columns.append(Fields.Description).append(',');
					columns.append(Fields.WidgetName).append(',');
					columns.append(Fields.Settings);
					
					db.execSQL("INSERT INTO " + Tables.ACTIVITY_TABLE_NAME + 
							"(" + columns + ")" +
							"SELECT " + columns + " FROM activity_temp"
							);
					
					db.execSQL("DROP TABLE activity_temp");
				}
				break; // the rebuilt table already has WidgetImage
			// Old versions that match no case fall out of the switch with no change to this table.
			case 4:
				db.execSQL("ALTER TABLE " + Tables.ACTIVITY_TABLE_NAME + 
						" ADD COLUMN " + FIELD_WidgetImage + " BLOB");
		}
	}

	/**
	 * Package-visible so other providers in this package can use the same column name.
	 */
	static final String FIELD_WidgetImage = "WidgetImage";
	/**
	 * Column list for every activity query that feeds getActivity(Cursor); because columns are
	 * read by name, their order here does not matter.
	 */
	private static final String[] allFields =
			{
				Fields.ID, 
				Fields.Name, 
				Fields.Description, 
				Fields.WidgetName,
				FIELD_WidgetImage
			};
	
	/**
	 * Calls getActivitiesByCategories once per category with a single ID, so the result is the
	 * union of all activities sharing at least one category, minus the given activity compared by
	 * ID. Results are gathered in a HashSet, so their order in the returned array is not defined.
	 */
	public Activity[] getSameCategoryActivities(Activity activity)
	{
		HashSet<Activity> activities = new HashSet<Activity>();
		
		Category[] categories = TimeKeeperDataProvider.INSTANCE
			.getCategoryDataProvider()
			.getCategories(activity);
		
		for(Category category : categories)
		{
			for (Activity a : getActivitiesByCategories(
					new Long[]{ category.getId() }
					) 
				)
			{
				if(activity.getId() != a.getId())
				{
					activities.add(a);
				}
			}
		}
		
		Activity[] ret = new Activity[activities.size()];
		activities.toArray(ret);
		return ret;
	}

}
