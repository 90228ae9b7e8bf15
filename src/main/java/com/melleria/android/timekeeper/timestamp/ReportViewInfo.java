/*
 * Holds the title, description, grouped rows and per-activity totals of one report.
 */
package com.melleria.android.timekeeper.timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReportViewInfo {
	String title;
	String description;
	ArrayList<Map<String, String>> groupData;
	ArrayList<ArrayList<Map<String, TimeStamp>>> childData;
	int expandPosition;
	HashMap<String, Long> activityTotals;

	/**
	 * Flattens childData in group order, taking every value of every child map; null or empty
	 * childData yields an empty array.
	 */
	public TimeStamp[] getTimestamps(){
		ArrayList<TimeStamp> timeStamps = new ArrayList<>();
		if ( childData == null || childData.size() == 0 ){
			// do nothing. We have nothing to do.
		} else {
			for ( ArrayList<Map<String, TimeStamp>> group : childData){
				for ( Map<String, TimeStamp> itemMap : group){
					for ( TimeStamp timeStamp : itemMap.values()){
						timeStamps.add(timeStamp);
					}
				}
			}
		}
		TimeStamp[] returnValue = new TimeStamp[timeStamps.size()];
		return timeStamps.toArray(returnValue);
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Map<String, Long> getActivityTotals() {
		return activityTotals;
	}

}
