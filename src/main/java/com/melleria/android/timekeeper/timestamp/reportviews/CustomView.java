/*
 * Builds the load request for a custom-range timestamp report. It uses the current filter to pick
 * which activities to load and to set the start and end dates. It also sets a report title showing
 * the formatted range, and it turns navigation off for this view.
 */
package com.melleria.android.timekeeper.timestamp.reportviews;

import android.content.Context;
import android.text.format.DateUtils;

import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.timestamp.CalendarView;
import com.melleria.android.timekeeper.timestamp.LoadTimestampsTask;
import com.melleria.android.timekeeper.timestamp.customsearch.FilterModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class CustomView extends CalendarView {

	public CustomView(Context context) {
		super(context);
	}
	
	@Override
	protected LoadTimestampsTask.ExecutionInfo getExecutionInfo(final Activity[] activities) {
		LoadTimestampsTask.ExecutionInfo execInfo = new LoadTimestampsTask.ExecutionInfo();
		final FilterModel filterData = this.getFilterData();
		if (null != filterData) {
			Calendar from = filterData.getFromDate();
			Calendar to = filterData.getToDate();
			final long[] activityIds = filterData.getActivities();
			if (null==activityIds || 0 == activityIds.length) {
				execInfo.setActivities(activities);
			} else {
				ArrayList<Activity> filterdActivities = new ArrayList<Activity>();
				HashSet<Long> matchId = new HashSet<Long>();
				for(long id: activityIds) matchId.add(id);
				for(Activity timerActivity: activities) {
					if (matchId.contains(timerActivity.getId())) {
						filterdActivities.add(timerActivity);
					}
				}
				execInfo.setActivities(filterdActivities.toArray(new Activity[filterdActivities.size()]));
			}
			final Context context = this.getContext();
			execInfo.setStartDateTime((Calendar)from.clone());
			execInfo.setEndDateTime(to);
			
			// The end passed to the formatter is one day past the to date.
			final String description = DateUtils.formatDateRange(
					context,
					from.getTimeInMillis(),
					to.getTimeInMillis() + DateUtils.DAY_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE); 
			
			this.setReportTitle(
					context.getString(R.string.timestamp_customsearch_title),
					description);
		}
		
		return execInfo;
	}
	
	@Override
	public boolean showNavigation() {
		return false;
	}
}
