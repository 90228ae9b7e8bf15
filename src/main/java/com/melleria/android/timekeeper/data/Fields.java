/*
 * Column names shared by the data providers. They are placed into SQL text and also used as
 * ContentValues keys and cursor column lookups, so each value must match the column names in the
 * created tables.
 */
package com.melleria.android.timekeeper.data;

public class Fields {
	private Fields(){}
	
	public static final String ID = "ID";
	public static final String Name = "Name";
	public static final String Description = "Description";
	public static final String Comments = "Comments";
	
	public static final String Start = "Start";
	public static final String StartUtc = "StartUtc";
	public static final String End = "End";
	public static final String EndUtc = "EndUtc";
	public static final String Duration = "Duration";
	public static final String Settings = "Settings";

	public static final String ActivityID = "ActivityID";
	
	public static final String CategoryID = "CategoryID";

	public static final String WidgetName = "WidgetName";
	
}
