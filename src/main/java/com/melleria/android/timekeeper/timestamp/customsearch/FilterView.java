/*
 * Custom-search screen where the user picks a from date, a to date and, when there is more than
 * one activity, which activities to include. Date changes and checkbox changes are written
 * straight into one FilterModel. Search returns that model, wrapped in a FilterModelParcelable
 * under "searchfilter", with RESULT_OK; cancel returns RESULT_CANCELED. The model is handed over
 * on a configuration change and picked up again in Initialize, so a rotation keeps the choices
 * made so far.
 */
package com.melleria.android.timekeeper.timestamp.customsearch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.melleria.android.timekeeper.CategoryFilterSetting;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.widget.DateTimeField;

import java.util.EventObject;

public class FilterView extends Activity {
	DateTimeField fromDate;
	DateTimeField toDate;
	/**
	 * One listener serves both date fields. The event source decides which end of the range is
	 * updated.
	 */
	DateTimeField.DateTimeChangedListener dateChangedListener = new DateTimeField.DateTimeChangedListener() {
		
		@Override
		public void dateTimeChanged(EventObject event) {
			if (event.getSource() == fromDate)
				filterData.setFromtDate(fromDate.getDateTime());
			else
				filterData.setToDate(toDate.getDateTime());
		}
	};
	Button search;
	Button cancel;
	com.melleria.android.timekeeper.activity.Activity[] activities;
	FilterModel filterData;
	public static final String INTENT_LONG_EXTRA_ACTIVITY_ID = null;
	
	{
		// A fresh model is made for each instance. Initialize may replace it with the retained one
		// from before a configuration change.
		filterData = new FilterModel();
	}
	
	View.OnClickListener actionClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// Any click other than search, meaning cancel, ends the screen with RESULT_CANCELED
			// and no data.
			if (v == search) {
				FilterModelParcelable filter = new FilterModelParcelable(filterData); 
				Intent result = new Intent();
				result.putExtra("searchfilter", filter);
				setResult(Activity.RESULT_OK, result);
			}
			else
				setResult(Activity.RESULT_CANCELED);
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fallback is -1, and activities are loaded only in that case. With any other value,
		// activities stays null and no checkboxes are built.
		long lastActivityId = getIntent().getLongExtra(INTENT_LONG_EXTRA_ACTIVITY_ID, -1);
		if (lastActivityId == -1)
			this.updateActivitiesByCategories();
		setContentView(R.layout.customsearch_view);
		search = (Button)findViewById(R.id.search); 
		cancel = (Button)findViewById(R.id.cancel); 
		search.setOnClickListener(actionClicked);
		cancel.setOnClickListener(actionClicked);
		
		fromDate = (DateTimeField) findViewById(R.id.fromDate);
		toDate = (DateTimeField) findViewById(R.id.toDate);
		
		fromDate.addDateTimeChangedListeners(dateChangedListener);
		toDate.addDateTimeChangedListeners(dateChangedListener);
		
		
		// Initialize has to run after the date fields are found. It must also run before
		// PopulateActivities, so the checkboxes read the retained model rather than the fresh one.
		Initialize();
		PopulateActivities();
	}
	
	private void updateActivitiesByCategories() {
		Long[] categories = CategoryFilterSetting.getFilteredCategories();
		// A null or empty category filter means every activity is offered.
		if (categories != null && categories.length > 0) {
			this.activities = TimeKeeperDataProvider.INSTANCE
					.getActivityDataProvider()
					.getActivitiesByCategories(categories);
		}
		else
			this.activities = TimeKeeperDataProvider.INSTANCE
					.getActivityDataProvider()
					.getAllActivities();		
	}

	private void PopulateActivities() {
		// Checkboxes appear only when there are at least two activities. With one or none, no
		// activity filter is shown and the id set stays as it is.
		if (activities != null && activities.length > 1) {
			ViewGroup root = (ViewGroup)findViewById(R.id.customFilters);
			LinearLayout activityFilters = (LinearLayout)getLayoutInflater().inflate(R.layout.activity_filters, root, false);
			root.addView(activityFilters);
			CheckBox activityFilter;
			CompoundButton.OnCheckedChangeListener acitivityCheckChanged;
			for(com.melleria.android.timekeeper.activity.Activity timeActivity : activities)
			{
				activityFilter = (CheckBox)getLayoutInflater().inflate(R.layout.activity_filter, activityFilters, false);
				activityFilter.setText(timeActivity.getName());
				// After a rotation the retained model already holds the checked ids.
				activityFilter.setChecked(filterData.activityIds.contains(timeActivity.getId()));
				// Each checkbox gets its own listener bound to its activity. The listener is
				// attached after setChecked, so restoring the checked state does not fire it.
				acitivityCheckChanged = new ActivityFilterCheckedChanged(timeActivity);
				activityFilter.setOnCheckedChangeListener(acitivityCheckChanged);
				activityFilters.addView(activityFilter);
			}
		}
		
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The same model object comes back through getLastNonConfigurationInstance in Initialize
		// after a rotation.
		return filterData;
	}
	  
	private void Initialize() {
		Object lastConfigData = getLastNonConfigurationInstance();
		if (lastConfigData != null)
			filterData = (FilterModel)lastConfigData;
		// The fields show the model's dates: today for a fresh model, or the retained range after
		// a configuration change.
		fromDate.setDateTime(filterData.getFromDate());
		toDate.setDateTime(filterData.getToDate());
	}
	
	/**
	 * Keeps the shared filterData in step with one activity's checkbox, adding its id when checked
	 * and removing it when unchecked.
	 */
	class ActivityFilterCheckedChanged
	implements CompoundButton.OnCheckedChangeListener
	{
		com.melleria.android.timekeeper.activity.Activity activity;

		public ActivityFilterCheckedChanged(com.melleria.android.timekeeper.activity.Activity activity) {
			this.activity = activity;
		}
		
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked)
				filterData.addActivity(activity);
			else
				filterData.removeActivity(activity);
		}

	}
}
