/*
 * Loads the timestamps of a single day, offset from today by delta days, and titles the report
 * with that day's year, short month name and day.
 */
package com.melleria.android.timekeeper.timestamp;

import android.content.Context;
import android.text.format.DateUtils;

import com.melleria.CalendarUtils;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.activity.Activity;

import java.util.Calendar;

public class DailyView extends CalendarView {

	public DailyView(Context context) {
		super(context);
	}

	@Override
	protected LoadTimestampsTask.ExecutionInfo getExecutionInfo(Activity[] activitiesOfInterest) {
		Calendar date = Calendar.getInstance();
		// The delta days are added before clearTime, so delta -1 gives yesterday's date with its
		// time cleared.
		date.add(Calendar.DAY_OF_YEAR, getDelta());
		CalendarUtils.clearTime(date);
		
		int day = date.get(Calendar.DAY_OF_MONTH);
		String month = DateUtils.getMonthString(date.get(Calendar.MONTH), DateUtils.LENGTH_SHORT);
		int year = date.get(Calendar.YEAR);
		
		String title = context.getString(R.string.timestamp_report_by_day_title, year, month, day);
		setReportTitle(title, null);

		//Describe the retrieval for the asynchronous task
		LoadTimestampsTask.ExecutionInfo executionInfo = new LoadTimestampsTask.ExecutionInfo();
		executionInfo.setActivities(activitiesOfInterest);
		executionInfo.setStartDateTime(date);
		// Start and end get separate Calendar objects holding the same day, and the first group is
		// expanded.
		executionInfo.setEndDateTime((Calendar)date.clone());
		executionInfo.setExpandGroupPosition(0);
		return executionInfo;
	}
}
