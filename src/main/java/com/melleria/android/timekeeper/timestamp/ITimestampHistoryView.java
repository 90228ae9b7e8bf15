/*
 * Contract shared by the views that HistoryViewFactory builds, letting a caller move between
 * periods, refresh or cancel loading, cache results, apply a filter and read the current report.
 */
package com.melleria.android.timekeeper.timestamp;

import android.view.MenuItem;
import android.view.View;

import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.timestamp.customsearch.FilterModel;

public interface ITimestampHistoryView {
	View getView();
	int addDelta(int delta);
	ReportViewInfo getReportViewInfo();
	void cancelUpdate();
	void update();
	void setActivities(Activity[] activities);
	Object getCache();
	void updateFromCache(Object cache);
	boolean onContextItemSelected(MenuItem item);
	boolean showNavigation();
	void setFilterData(FilterModel filterModel);
}
