package com.melleria.android.timekeeper.data;

/**
 * Holds the table names shared by the data providers. The private constructor keeps the class from
 * being instantiated.
 */
public class Tables {
	private Tables()
	{
		
	}
	/** The table name for activity AppWidgets */
	public static final String ACTIVITY_APPWIDGET_TABLE_NAME = "Activities_AppWidget";

	/** The table name for activity Categories */
	public static final String ACTIVITY_CATEGORY_TABLE_NAME = "Activities_Categories";

	/** The table name for category data */
	public static final String CATEGORY_TABLE_NAME = "Categories";

	/** The table name for activity timestamp data */
	public static final String ACTIVITY_TIMESTAMP_TABLE_NAME = "Activities_TimeStamps";

	/** The table name for settings data */
	public static final String SETTINGS_TABLE_NAME = "Settings";
	
	/** The table name for activity data */
	public static final String ACTIVITY_TABLE_NAME = "Activities";

}
