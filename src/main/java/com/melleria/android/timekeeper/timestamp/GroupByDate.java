/*
 * Buckets one activity's timestamps by the calendar day they start on, so a caller can list the
 * days and then fetch each day's stamps. populate fills the shared map from the data provider,
 * getAllDates returns its keys newest first, and getTimeStampsByStartDate reads one bucket back as
 * an array. populate must run before the other two return anything.
 */
package com.melleria.android.timekeeper.timestamp;

import com.melleria.Convert;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GroupByDate {
	HashMap<Calendar, ArrayList<TimeStamp>> timestampsByDate = new HashMap<>();
	Activity activity;
	
	public GroupByDate(Activity activity){
		this.activity = activity;
	}
	
	/**
	 * Appends to the map without clearing it first, so a second call adds the provider's stamps
	 * again; limit goes straight to the provider.
	 */
	public void populate(int limit){
		TimeStamp[] stamps = TimeKeeperDataProvider.INSTANCE.getTimeStampDataProvider().getTimeStamps(activity, limit, false);
		ArrayList<TimeStamp> timestamps;
		for ( TimeStamp timestamp : stamps){
			Calendar keyValue = Convert.toDateOnly(timestamp.getStartTime());
			if ( timestampsByDate.containsKey(keyValue)){
				timestamps = timestampsByDate.get(keyValue);
			} else {
				timestamps = new ArrayList<>();
				timestampsByDate.put(keyValue, timestamps);
			}
			timestamps.add(timestamp);
		}
	}
	
	public Calendar[] getAllDates(){
		ArrayList<Calendar> dates = new ArrayList<>(timestampsByDate.keySet());
		// newest date first
		Collections.sort(dates, new Comparator<Calendar>() {
			@Override
			public int compare(Calendar object1, Calendar object2) {
				return object2.compareTo(object1);
			}
		});
		Calendar[] returnValue = new Calendar[dates.size()];
		return dates.toArray(returnValue);
	}
	
	/**
	 * Returns an empty array, never null, when no key equals date; a value taken from getAllDates
	 * always matches a key.
	 */
	public TimeStamp[] getTimeStampsByStartDate(Calendar date){
		ArrayList<TimeStamp> timestamps = null;
		if ( timestampsByDate.containsKey(date)){
			timestamps = timestampsByDate.get(date);
		}
		return timestamps == null ? new TimeStamp[0] : timestamps.toArray(new TimeStamp[timestamps.size()]);
	}
}
