package com.melleria.android.timekeeper.timestamp;

import android.content.Context;
import android.text.format.DateUtils;

import com.melleria.CalendarUtils;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.settings.GeneralSettings;

import java.util.Calendar;

/**
 * One-week report. It starts on the user's configured first day and is shifted by getDelta() weeks
 * from the current week.
 */
public class WeeklyView extends CalendarView
{

	int firstDayOfWeek = Calendar.SUNDAY;

	public WeeklyView(Context context) {
		super(context);
		firstDayOfWeek = GeneralSettings.getWeekelyReportStartingDay(context);
	}

	@Override
	protected LoadTimestampsTask.ExecutionInfo getExecutionInfo(Activity[] activities) {
		Calendar cal = Calendar.getInstance();
		Calendar tempCal = (Calendar) cal.clone();
		tempCal.clear();
		CalendarUtils.clearTime(tempCal);

		int diff = getDelta();

		tempCal.setFirstDayOfWeek(firstDayOfWeek);
		// Only the date is copied from now. The time stays cleared, so the range starts at
		// midnight.
		tempCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		tempCal.clear(Calendar.DAY_OF_WEEK);

		// forces the calendar fields to be recomputed before setting the day of week
		tempCal.get(Calendar.DAY_OF_MONTH);

		// With firstDayOfWeek set above, this moves to that day inside the current week. For
		// example, with Monday as the start and today a Thursday, it lands on this Monday.
		tempCal.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);

		// A negative delta moves to earlier weeks.
		tempCal.add(Calendar.WEEK_OF_YEAR, diff);

		Calendar scanDate = (Calendar) tempCal.clone();
		// The last day of the week: start plus 6, such as Monday to Sunday, still at midnight.
		scanDate.add(Calendar.DAY_OF_YEAR, 6);

		// formatDateRange treats the end as exclusive, so one day is added to include the seventh
		// day.
		setReportTitle(context.getString(
			R.string.timestamp_report_by_week_title,
			tempCal.get(Calendar.WEEK_OF_YEAR),
			tempCal.get(Calendar.YEAR)),
			DateUtils.formatDateRange(
				context,
				tempCal.getTimeInMillis(),
				scanDate.getTimeInMillis() + DateUtils.DAY_IN_MILLIS,
				DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));

		LoadTimestampsTask.ExecutionInfo executionInfo = new LoadTimestampsTask.ExecutionInfo();
		executionInfo.setActivities(activities);

		executionInfo.setStartDateTime(tempCal);
		executionInfo.setEndDateTime(scanDate);

		return executionInfo;
	}

}
