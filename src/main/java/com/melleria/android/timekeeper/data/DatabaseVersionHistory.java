/*
 * Maps named schema versions to database version numbers, with LATEST_VERSION naming the newest.
 */
package com.melleria.android.timekeeper.data;

public class DatabaseVersionHistory {
	private DatabaseVersionHistory(){}
	
	public static final int VERSION_136	= 5;
	public static final int VERSION_137	= 6;
	
	public static final int LATEST_VERSION = VERSION_137;
}
