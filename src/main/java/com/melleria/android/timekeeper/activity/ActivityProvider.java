package com.melleria.android.timekeeper.activity;

/**
 * This class provides entry points to retrieve Activities
 * without an object.  
 * 
 *
 */
public interface ActivityProvider {
	/**
	 * Id of the activity a screen works on. Editor returns -1 when none was passed.
	 */
	public long getActivityId();
}
