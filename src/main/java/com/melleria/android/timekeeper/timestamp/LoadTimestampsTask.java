/*
 * Builds, off the UI thread, the grouped data for a day-by-day timestamp report between two dates
 * and hands it to an owner. doInBackground walks each day, gathers the stamps of every requested
 * activity, clips them to that day, and emits one group row for each day that has stamps, along
 * with per-activity totals. Progress goes to a cancelable ProgressDialog. The owner supplies the
 * dialog's context and receives the result in onTaskCompleted. setOwner and removeOwner let the
 * owner change while the task runs, showing or dismissing the dialog.
 */
package com.melleria.android.timekeeper.timestamp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.widget.ExpandableListView;

import com.melleria.CalendarUtils;
import com.melleria.android.timekeeper.Application;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.data.TimeStampDataProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LoadTimestampsTask extends AsyncTask<LoadTimestampsTask.ExecutionInfo, Integer, Object[] > {
	ProgressDialog progressDialog;
	ExpandableListView listView;  
	int month;
	/**
	 * True from onPreExecute until onPostExecute; it tells setOwner whether to show a dialog for
	 * the new owner.
	 */
	boolean inProcess = false;
	ILoadItemsTaskOwner owner;
	
	
	public LoadTimestampsTask( ILoadItemsTaskOwner owner){
		setOwner(owner);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.inProcess = true;
		createDialog();
	}
	
	private void createDialog(){
		progressDialog = new ProgressDialog(owner.getContext());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("");
		progressDialog.setMessage(owner.getContext().getString(R.string.loading));
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling with interruption stops the day loop at its next isCancelled check;
				// AsyncTask then skips onPostExecute, so the owner gets no result.
				cancel(true);
			}
		});
		progressDialog.show();
	}
	
	public void setOwner( ILoadItemsTaskOwner owner ){
		this.owner = owner;
		if ( this.inProcess ){
			createDialog();
		}
	}
	
	public void  removeOwner(){
		this.owner = null;
		closeDialog();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if ( progressDialog != null ){
			// values holds the pair published in doInBackground: the current day count first and
			// the total day count second.
			progressDialog.setMax(values[1]);
			progressDialog.setProgress(values[0]);
		}
	}
	
	@Override
	protected void onPostExecute(Object[] result) {
		super.onPostExecute(result);
		
		// The layout of the result array is fixed by doInBackground: group maps, child lists,
		// expand position, then activity totals.
		@SuppressWarnings("unchecked")
		ArrayList<Map<String,String>> groupData = (ArrayList<Map<String,String>>)result[0];
		@SuppressWarnings("unchecked")
		ArrayList<ArrayList<Map<String, TimeStamp>>> childData = (ArrayList<ArrayList<Map<String, TimeStamp>>>)result[1];
		int expandGroupPosition = (Integer)result[2];
		
		owner.onTaskCompleted( groupData, childData, expandGroupPosition, (HashMap<String, Long>)result[3]);
		this.inProcess = false;
		closeDialog();
	}
	
    private void closeDialog(){
		if ( progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	@Override
	protected Object[] doInBackground(ExecutionInfo... params) {
		// Only the first ExecutionInfo is used. Its start calendar is advanced in place one day at
		// a time, so after the run it no longer holds the requested start.
		ExecutionInfo executionInfo = params[0];
		TimeStampDataProvider dataProvider = TimeKeeperDataProvider.INSTANCE.getTimeStampDataProvider();

		ArrayList<Map<String, String>> parent = new ArrayList<>();
		ArrayList<ArrayList<Map<String, Object>>> child = new ArrayList<>();

		final DurationFormat total = new DurationFormat();

		Calendar now = Calendar.getInstance();
		
		Calendar startCalendar = executionInfo.getStartDateTime();
		
		Calendar endCalendar = executionInfo.getEndDateTime();

		Calendar clearedNow = (Calendar)now.clone();
		CalendarUtils.clearTime(clearedNow);
		// do not allow the end calendar to be past today.
		if ( endCalendar.compareTo(clearedNow) > 0){
			endCalendar = clearedNow;
		}
						
		// Whole days, inclusive: Jan 1 to Jan 31 at midnight is 30 days of millis, so 30 + 1 = 31.
		int total_reports = (int)((endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS) + 1; 
		int current = 0;
		
		HashMap<String, Long> activityTotals = new HashMap<>();
		HashMap<Long, String> activityNames = new HashMap<>();
		
		// Each pass treats the span from startCalendar to one day later as its window. That span
		// is a calendar day when the start is at midnight, as MonthlyView sets it. The end day
		// itself is included.
		while (startCalendar.compareTo(endCalendar) <= 0 && !isCancelled()  ){
			current++;
			publishProgress(current, total_reports);
			
			ArrayList<TimeStamp> mergedList = new ArrayList<>();
			for (Activity activity : executionInfo.getActivities()) {
				// Names are recorded because activityTotals is keyed by name rather than id, so
				// activities that share a name add into one total.
				activityNames.put(activity.getId(), activity.getName());
				TimeStamp[] timestamps = dataProvider.getTimeStampsByDate(activity, startCalendar);
				for (TimeStamp timeStamp : timestamps) {
					mergedList.add(timeStamp);
				}
			}

			Collections.sort(mergedList, TimeStamp.SORTBY_STARTDATE);
			
			HashMap<String, String> parentItem = new HashMap<>();
			String parentText = DateUtils.formatDateTime(Application.getContext(), startCalendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);
			ArrayList<Map<String, Object>> childList = new ArrayList<>();

			long duration = 0;
			// total is reused across days, so it is reset here and set to this day's sum only when
			// the day has entries.
			total.setDuration(0);
			// clip each timestamp to the current day
			for (TimeStamp timeStamp : mergedList) {
				if ( timeStamp.getStartTime().compareTo(startCalendar) < 0){
					timeStamp.setStartTime((Calendar)startCalendar.clone());
				}
				Calendar timestampEndTime = timeStamp.getEndTime();
				// A running stamp is measured against now. If now is past this day, its end is set
				// to midnight after the day; for today it stays open, and getDuration keeps
				// counting to now. Example: a stamp from 23:00 the day before to 01:00 becomes
				// 00:00 to 01:00, one hour.
				if ( timestampEndTime == null ){
					timestampEndTime = (Calendar)now.clone();
				}
				
				Calendar endOfDay = (Calendar)startCalendar.clone();
				endOfDay.add(Calendar.DATE, 1);
				if ( timestampEndTime.compareTo(endOfDay) >= 0 ){
					timeStamp.setEndTime(endOfDay);
				}
				duration = duration + timeStamp.getDuration();
				Map<String, Object> mapItem = new HashMap<>();
				mapItem.put("timestamp", timeStamp);				
				childList.add(mapItem);
				
				long value = timeStamp.getDuration();
				String key = activityNames.get(timeStamp.getActivityId());
				if ( activityTotals.containsKey(key)){
					value += activityTotals.get(key);
				}
				activityTotals.put(key, value);
			}
									
			// don't add days without timestamps
			if (childList.size() > 0 ){
				total.setDuration(duration);
				// The entry count is appended to the date text; for example, a day with three
				// stamps shows its date followed by (3).
				parentText = String.format("%s (%s)", parentText, childList.size());
				parentItem.put("date", parentText);
				parentItem.put("total", total.toString());
				parent.add(parentItem);
				child.add(childList);
			}
			startCalendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		
		return new Object[]{parent, child, executionInfo.getExpandGroupPosition(), activityTotals};
	}
	
	static public class ExecutionInfo {
		Calendar startDateTime;
		Calendar endDateTime;
		Activity[] activities;
		/**
		 * Stays -1 when no caller sets it, and is passed unchanged to onTaskCompleted.
		 */
		int expandGroupPosition = -1;
		
		public Calendar getStartDateTime() {
			return startDateTime;
		}
		public void setStartDateTime(Calendar startDateTime) {
			this.startDateTime = startDateTime;
		}
		public Calendar getEndDateTime() {
			return endDateTime;
		}
		public void setEndDateTime(Calendar endDateTime) {
			this.endDateTime = endDateTime;
		}
		public Activity[] getActivities() {
			return activities;
		}
		public void setActivities(Activity[] activities) {
			this.activities = activities;
		}
		public int getExpandGroupPosition() {
			return expandGroupPosition;
		}

		public void setExpandGroupPosition(int expandGroupPosition) {
			this.expandGroupPosition = expandGroupPosition;
		}

		
	}
	
	public interface ILoadItemsTaskOwner {
		public Context getContext();
		public void onTaskCompleted( ArrayList<Map<String, String>> parent, ArrayList<ArrayList<Map<String, TimeStamp>>> child, 
				int expandGroupPosition, 
				HashMap<String, Long> activityTotals);
	}
}
