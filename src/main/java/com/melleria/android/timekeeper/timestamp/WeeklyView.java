/*
 * Works out the calendar week shown by a weekly report: the current week, moved by getDelta()
 * weeks, starting on the user's configured first weekday. It sets a title with the week number,
 * year and date range. It returns the activities plus the start and end dates as the load task's
 * execution info.
 */
package com.melleria.android.timekeeper.timestamp;

import android.content.Context;
import android.text.format.DateUtils;

import com.melleria.CalendarUtils;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.settings.GeneralSettings;

import java.util.Calendar;

public class WeeklyView extends CalendarView
{

	/**
	 * Sunday is only the field default. The constructor replaces it with the stored setting.
	 */
	int firstDayOfWeek = Calendar.SUNDAY;

	public WeeklyView(Context context) {
		super(context);
		firstDayOfWeek = GeneralSettings.getWeekelyReportStartingDay(context);
	}

	@Override
	protected LoadTimestampsTask.ExecutionInfo getExecutionInfo(Activity[] activities) {
		Calendar cal = Calendar.getInstance();
		Calendar weekStart = (Calendar) cal.clone();
		weekStart.clear();
		CalendarUtils.clearTime(weekStart);

		int diff = getDelta();

		weekStart.setFirstDayOfWeek(firstDayOfWeek);
		weekStart.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		// Clearing DAY_OF_WEEK makes the year, month and day just set decide the date. A stale
		// weekday value from the clone cannot shift it.
		weekStart.clear(Calendar.DAY_OF_WEEK);

		// forces the calendar fields to be recomputed before setting the day of week
		weekStart.get(Calendar.DAY_OF_MONTH);

		// Because firstDayOfWeek is set, this moves back within the current week to its first day.
		// For example, a Wednesday with a Monday start becomes the Monday two days earlier.
		weekStart.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);

		// diff is a whole number of weeks. For example, -1 gives the previous week and 0 keeps the
		// current one.
		weekStart.add(Calendar.WEEK_OF_YEAR, diff);

		Calendar weekEnd = (Calendar) weekStart.clone();
		// weekEnd is midnight at the start of the seventh day, e.g. Monday start gives Sunday
		// 00:00.
		weekEnd.add(Calendar.DAY_OF_YEAR, 6);

		setReportTitle(context.getString(
			R.string.timestamp_report_by_week_title,
			weekStart.get(Calendar.WEEK_OF_YEAR),
			weekStart.get(Calendar.YEAR)),
			DateUtils.formatDateRange(
				context,
				weekStart.getTimeInMillis(),
				weekEnd.getTimeInMillis() + DateUtils.DAY_IN_MILLIS,
				DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));

		LoadTimestampsTask.ExecutionInfo executionInfo = new LoadTimestampsTask.ExecutionInfo();
		executionInfo.setActivities(activities);

		executionInfo.setStartDateTime(weekStart);
		executionInfo.setEndDateTime(weekEnd);

		return executionInfo;
	}

}
