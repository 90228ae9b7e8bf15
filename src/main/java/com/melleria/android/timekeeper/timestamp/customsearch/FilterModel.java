/*
 * Holds the custom-search criteria: a from and to date kept at day precision, and a set of
 * selected activity ids. It is filled by the search screen and carried between screens by
 * FilterModelParcelable.
 */
package com.melleria.android.timekeeper.timestamp.customsearch;

import com.melleria.CalendarUtils;
import com.melleria.android.timekeeper.activity.Activity;

import java.util.Calendar;
import java.util.HashSet;

public class FilterModel {

	Calendar fromDate;
	Calendar toDate;
	/**
	 * A set, so selecting an activity twice keeps one id. getActivities returns ids in hash order,
	 * not selection order.
	 */
	HashSet<Long> activityIds;

	public FilterModel() {
		// The constructor's dates keep the current time of day until a setter replaces them with
		// day-only copies.
		fromDate = Calendar.getInstance();
		toDate = Calendar.getInstance();
		activityIds = new HashSet<Long>();
	}

	public Calendar getFromDate() {
		return fromDate;
	}

	public void setFromtDate(Calendar fromtDate) {
		// The value is cloned so later changes to the caller's Calendar do not reach the model.
		// Clearing the time leaves only the date.
		this.fromDate = (Calendar) fromtDate.clone();
		CalendarUtils.clearTime(fromDate);
	}

	public Calendar getToDate() {
		return toDate;
	}

	public void setToDate(Calendar toDate) {
		this.toDate = (Calendar) toDate.clone();
		CalendarUtils.clearTime(this.toDate);
	}

	public long[] getActivities() {
		long[] Ids = new long[activityIds.size()];
		int index = 0;
		for (Long id : activityIds) {
			Ids[index++] = id;
		}
		return Ids;
	}

	/**
	 * Ids are added to any already present, not swapped in. Duplicates collapse in the set.
	 */
	public void setActivities(long[] Ids) {
		for (long id : Ids) {
			activityIds.add(id);
		}
	}

	public void addActivity(Activity activity) {
		activityIds.add(activity.getId());
	}

	public void removeActivity(Activity activity) {
		activityIds.remove(activity.getId());
	}
}
