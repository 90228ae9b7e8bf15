/*
 * Screen for editing an activity that exposes the id passed in its intent. The id is -1 when the
 * extra is absent, as when ActivityList starts it to add a new activity.
 */
package com.melleria.android.timekeeper.activity;

import android.os.Bundle;

import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;

public class Editor extends android.app.Activity implements ActivityProvider {

	
	public static final String INTENT_EXTRA_ACTIVITY_ID = "ACTIVITY_ID";
	
	// Local variables
	TimeKeeperDataProvider timeKeeperData;
	long activityId = -1;
	
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         activityId = getIntent().getLongExtra(INTENT_EXTRA_ACTIVITY_ID, -1);
         setContentView(R.layout.activity_edit);
	     
	 }

	@Override
	public long getActivityId(){
		return activityId;
	}
	
}
