/*
 * Builds the load request for one calendar month, chosen by the month offset from getDelta, and
 * sets the report title to that month's short name and year.
 */
package com.melleria.android.timekeeper.timestamp;

import android.content.Context;
import android.text.format.DateUtils;

import com.melleria.CalendarUtils;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.activity.Activity;

import java.util.Calendar;

public class MonthlyView extends CalendarView {
	
	public MonthlyView(Context context){
		super(context);
	}

	@Override
	protected LoadTimestampsTask.ExecutionInfo getExecutionInfo( Activity[] activities ){
		Calendar startCalendar = Calendar.getInstance();
		CalendarUtils.clearTime(startCalendar);
		// The month is shifted before the day is changed, and the end is cloned from the shifted
		// date so both ends fall in the same month. For example, 15 March with delta -1 gives 1 to
		// 28 or 29 February. For the current month, LoadTimestampsTask later trims the end to
		// today.
		startCalendar.add(Calendar.MONTH, getDelta());
		
		Calendar endCalendar = (Calendar)startCalendar.clone();
		endCalendar.set(Calendar.DAY_OF_MONTH, (endCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		startCalendar.set(Calendar.DAY_OF_MONTH, 1);
		
		setReportTitle( 
				context.getString(R.string.timestamp_report_by_month_title, 
						DateUtils.getMonthString(startCalendar.get(Calendar.MONTH), DateUtils.LENGTH_SHORT), String.valueOf(startCalendar.get(Calendar.YEAR))),
						null);
		
		LoadTimestampsTask.ExecutionInfo executionInfo = new LoadTimestampsTask.ExecutionInfo();
		executionInfo.setActivities(activities);
		executionInfo.setStartDateTime(startCalendar);
		executionInfo.setEndDateTime(endCalendar);
		return executionInfo;
	}
	
}
