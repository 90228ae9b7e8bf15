/*
 * Holds the request code used when starting an activity for an update result.
 */
package com.melleria.android.timekeeper.constants;

public class ActivityRequestCodes {
	private ActivityRequestCodes(){}
	
	public static final int RequestUpdate = 100;
}
