/*
 * Shows timestamp history either for one activity passed in by id or for every activity that
 * matches the stored category filter, in a monthly, weekly, daily or custom-filtered layout.
 * onCreate picks the activity set and display mode, then InitializeHistoryDisplay builds the view
 * through HistoryViewFactory and either restores it from the object retained across configuration
 * changes or asks it to reload. The fields activities, historyDisplay, selectedCategories and
 * filterData are the shared state: menu choices, the search filter result and onResume change them
 * and then rebuild or refresh the view. Swipe gestures step the view back or forward, and the
 * email option exports the current report to CSV and sends it with per-activity totals.
 */
package com.melleria.android.timekeeper.activity;

import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melleria.android.timekeeper.CategoryFilterSetting;
import com.melleria.android.timekeeper.HistoryDisplay;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.Settings;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.settings.GeneralSettings;
import com.melleria.android.timekeeper.timestamp.DurationFormat;
import com.melleria.android.timekeeper.timestamp.HistoryViewFactory;
import com.melleria.android.timekeeper.timestamp.ITimestampHistoryView;
import com.melleria.android.timekeeper.timestamp.ReportViewInfo;
import com.melleria.android.timekeeper.timestamp.TimeStamp;
import com.melleria.android.timekeeper.timestamp.customsearch.FilterModel;
import com.melleria.android.timekeeper.timestamp.customsearch.FilterModelParcelable;
import com.melleria.android.timekeeper.timestamp.customsearch.FilterView;

import java.util.ArrayList;
import java.util.Map;

public class History extends android.app.Activity {
	/**
	 * Key of the long extra that carries one activity's id; a missing extra reads as -1, which
	 * selects all activities filtered by category.
	 */
	public static final String INTENT_LONG_EXTRA_ACTIVITY_ID = "Activity Id";
	
	ITimestampHistoryView historyView;
	/**
	 * Starting value only; onCreate replaces it with the mode stored in GeneralSettings.
	 */
	HistoryDisplay historyDisplay = HistoryDisplay.Monthly;
	
	Activity[] activities;
	/**
	 * Last category filter setting seen. hasCategorySelectionChanged compares it with the current
	 * setting to detect a change, and it is retained across configuration changes.
	 */
	String selectedCategories;
	/**
	 * -1 when no id was passed; the value is also forwarded unchanged to the search filter screen.
	 */
	long passedInActivity;
	GestureLibrary navigationGestures;
	/**
	 * When true, category filter changes never refetch the activities, so the one passed-in
	 * activity stays.
	 */
	boolean singleActivity;
	
	/**
	 * Request code for the FilterView result, matched in onActivityResult.
	 */
	public static final int REQUEST_SEARCH_FILTER = 40000;
	
	/**
	 * Custom search criteria returned by FilterView; null until a search returns, and handed to
	 * every new history view.
	 */
	FilterModel filterData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		passedInActivity = getIntent().getLongExtra(INTENT_LONG_EXTRA_ACTIVITY_ID, -1);
		
		if (passedInActivity != -1) {
			activities = new Activity[] {
					TimeKeeperDataProvider.INSTANCE.getActivityDataProvider().getActivity(passedInActivity) };
			
			singleActivity = true;
		}
		else {
			singleActivity = false;
			updateActivitiesByCategories();
		}
		
		if (activities == null) {
			finish();
		}
		
		// In single-activity mode this value is stored but never compared, because
		// hasCategorySelectionChanged skips that mode.
		selectedCategories = 
			TimeKeeperDataProvider.INSTANCE.getSettingsDataProvider().getSetting(Settings.CATEGORY_FILTER_SETTINGS);
		
		historyDisplay = GeneralSettings.getHistoryDisplay(this);
		
		if (activities == null) {
			finish();
		}
		
		// false lets a retained cache restore the view instead of loading the data again.
		InitializeHistoryDisplay(false);
		
		// The named gestures in this library are matched in navigationGestureListener; if the
		// library fails to load, the screen finishes.
		navigationGestures = GestureLibraries.fromRawResource(this, R.raw.gestures_navigation);
		if (!navigationGestures.load()) {
			finish();
		}
	}

	/**
	 * Refetches activities for the current category filter. A null or empty filter means all
	 * activities, and in single-activity mode nothing is refetched.
	 */
	private void updateActivitiesByCategories() {
		if (!singleActivity) {
			Long[] filteredCategories = CategoryFilterSetting.getFilteredCategories();
			
			if (filteredCategories != null && filteredCategories.length > 0) {
					activities = 
						TimeKeeperDataProvider.INSTANCE.getActivityDataProvider().getActivitiesByCategories(
								filteredCategories);
			}
			else {
				activities =
					TimeKeeperDataProvider.INSTANCE.getActivityDataProvider().getAllActivities();
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The slot order is fixed (0 view cache, 1 display mode, 2 category string, 3 filter),
		// because InitializeHistoryDisplay reads the slots by these indexes.
		Object[] cache = new Object[] {
				historyView != null ? historyView.getCache() : null, 
				historyDisplay,
				selectedCategories,
				filterData};
		return cache;
	}
	
	private void InitializeHistoryDisplay(boolean forceUpdate) {
		// When a retained cache exists, its display mode, category string and filter replace the
		// current fields before the view is built.
		Object[] cache = (Object[])getLastNonConfigurationInstance();
		
		if (cache != null) {
			historyDisplay = (HistoryDisplay)cache[1];
			selectedCategories = (String)cache[2];
			filterData = (FilterModel)cache[3];
		}
		
		// A new view is built on every call and replaces the content view, which is how a change
		// of display mode takes effect.
		historyView = new HistoryViewFactory(this).createHistoryView(historyDisplay);
		historyView.setFilterData(filterData);
		
		View view = historyView.getView();
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// The cached view data is used only when not forced. Menu choices and the search result
		// pass true, so a new mode loads fresh data.
		if (cache != null && forceUpdate == false) {
			historyView.updateFromCache(cache[0]);
		}
		else {
			updateHistoryView();
		}

		// The listener is attached only when the view shows navigation, and the view's layout must
		// then contain the R.id.gestures overlay.
		if (historyView.showNavigation())
		{
			GestureOverlayView gestures = (GestureOverlayView)(view.findViewById(R.id.gestures));
			gestures.addOnGesturePerformedListener(navigationGestureListener);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pending updates are cancelled only when the screen is leaving for good, not on a
		// temporary pause.
		if (this.isFinishing()) {
			historyView.cancelUpdate();
		}
	}
	
	/**
	 * Pushes the current activities array into the view, then asks it to reload.
	 */
	private void updateHistoryView() {
		historyView.setActivities(activities);
		historyView.update();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate, so the view is reloaded only if the category filter
		// changed since it was last read.
		if (hasCategorySelectionChanged()) {
			updateHistoryView();
		}
	}
	
	/**
	 * Returns true when the category filter setting differs from the remembered value, and as a
	 * side effect stores the new value and refetches activities; null to null counts as unchanged.
	 */
	private boolean hasCategorySelectionChanged() {
		// Don't send notification if single mode.
		boolean retVal = false;
		if (!singleActivity) {
			String categories =TimeKeeperDataProvider.INSTANCE.getSettingsDataProvider().getSetting(Settings.CATEGORY_FILTER_SETTINGS);
			// With both values null the result is false; a stored null against a non-null setting
			// gives true.
			if (selectedCategories == null) {
				retVal = (categories != null);
			}
			else {
				retVal = !selectedCategories.equals(categories);
			}
			if (retVal) {
				selectedCategories = categories;
				updateActivitiesByCategories();
			}
		}
		return retVal;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.timestamp_history_options, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		
		// Each of the three display cases refetches the activities, then rebuilds the view with
		// forceUpdate true.
		switch (item.getItemId()) {
			case R.id.history_monthly:
				historyDisplay = HistoryDisplay.Monthly;
				updateActivitiesByCategories();
				InitializeHistoryDisplay(true);
				break;
			case R.id.history_weekly:
				historyDisplay = HistoryDisplay.Weekly;
				updateActivitiesByCategories();
				InitializeHistoryDisplay(true);
				break;
			case R.id.history_daily:
				historyDisplay = HistoryDisplay.Daily;
				updateActivitiesByCategories();
				InitializeHistoryDisplay(true);
				break;
			case R.id.report_search:
				{
					Intent searchIntent = new Intent(this, FilterView.class);
					// Passes -1 when all activities are shown.
					searchIntent.putExtra(FilterView.INTENT_LONG_EXTRA_ACTIVITY_ID, passedInActivity);
					startActivityForResult(searchIntent, REQUEST_SEARCH_FILTER);
				}
				break;
			case R.id.email_result:
				sendEmail();
				break;
			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}

	/**
	 * Uses the view's ReportViewInfo. With no timestamps it shows a toast and stops; otherwise it
	 * exports a CSV file and opens a chooser for ACTION_SEND_MULTIPLE, with the file attached and
	 * a text body of totals.
	 */
	private void sendEmail() {
		ReportViewInfo currentReport = null;
		TimeStamp[] timeStamps = null;
		if (historyView != null) {
			currentReport = historyView.getReportViewInfo();
			timeStamps = currentReport != null ? currentReport.getTimestamps() : null;
		}
		
		if (timeStamps == null || timeStamps.length == 0) {
			Toast.makeText(this, getString(R.string.timestamp_report_sendemail_noitems), Toast.LENGTH_SHORT).show();
		}
		else {
			StringBuilder reportTitle = new StringBuilder();
			reportTitle.append(currentReport.getTitle());
			
			String desc = currentReport.getDescription();
			if (desc != null && desc.length() != 0) {
				// For example, title "March" with description "Work" gives "March (Work )".
				reportTitle.append(" (").append(desc).append(" )");
			}
			
			ExportToCsv exporter = new ExportToCsv.Builder(
					History.this, reportTitle.toString(), timeStamps).setExportActivityName(true).build();
			if (exporter.Export()) {
				String fileName = exporter.getFileName();
				
				Toast.makeText(
						this,
						getString(R.string.activity_exported_successfully, fileName), 
						Toast.LENGTH_SHORT).show();
				
				// Create the text message for the email body
				//
				StringBuilder msg = new StringBuilder();
				// Running sum of the per-activity values, formatted the same way as each entry.
				long total = 0;
				DurationFormat dFormat = new DurationFormat();
				for (Map.Entry<String, Long> entry : currentReport.getActivityTotals()
						.entrySet()) {
					dFormat.setDuration(entry.getValue());
					msg.append(entry.getKey()).append(": ")
							.append(dFormat.toString()).append("\n");

					total += entry.getValue();
				}
				// The total line is added only for more than one entry. For example, entries of 30
				// and 45 add a total of 75; with a single entry the total would only repeat it.
				if (currentReport.getActivityTotals().size() > 1) {
					dFormat.setDuration(total);

					msg.append(History.this.getString(R.string.list_footer_total))
							.append(": ").append(dFormat.toString()).append("\n");
				}
				Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);

				intent.putExtra(
						Intent.EXTRA_SUBJECT,
						String.format("%s - %s", reportTitle,
								History.this.getString(R.string.app_name)));
				intent.putExtra(Intent.EXTRA_TEXT, msg.toString());

				// The MIME type matches the attached CSV export.
				intent.setType("text/csv");

				ArrayList<Uri> uris = new ArrayList<Uri>();
				
				// There is only one URI, but EXTRA_STREAM goes in as a list because
				// ACTION_SEND_MULTIPLE reads it that way.
				uris.add(exporter.getExportedFileUri());
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

				startActivity(Intent.createChooser(intent,
						History.this
								.getString(R.string.sendEmailApplicationChooser)));
			}
			else {
				Toast.makeText(
						this, 
						exporter.getErrorMessage(), 
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_SEARCH_FILTER:
					{
						// The "searchfilter" key must match the extra that FilterView returns.
						FilterModelParcelable parcelable = (FilterModelParcelable)data.getParcelableExtra("searchfilter");
						if (parcelable != null) {
							filterData = parcelable.getFilterModel();
							// A returned filter switches to the Custom layout and forces a fresh
							// rebuild with the new criteria.
							historyDisplay = HistoryDisplay.Custom;
							updateActivitiesByCategories();
							InitializeHistoryDisplay(true);
						}
					}
					break;
				default:
					// Any other request code only reloads the current view.
					updateHistoryView();
					break;
			}
		}
	}
	
	/**
	 * Scans the predictions for the first one scoring above 1.0. "next" moves the view forward one
	 * step and "previous" moves it back one step; any other name ends the scan without moving.
	 */
	GestureOverlayView.OnGesturePerformedListener navigationGestureListener =
		new GestureOverlayView.OnGesturePerformedListener() {
			public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
				ArrayList<Prediction> predictions = navigationGestures.recognize(gesture);
				for(Prediction prediction : predictions) {
					if (prediction.score > 1.0) {
						int delta = 0;
						if (prediction.name.equals("next")) {
							delta = 1;
						}
						else if (prediction.name.equals("previous")) {
							delta = -1;
						}
						
						if (delta != 0) {
							historyView.addDelta(delta);
							historyView.update();
						}
						
						// The break makes only the first confident prediction act, even when its
						// name matches neither direction.
						break;
					}
				}
			}
	};
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The history view gets the first chance at the item; anything it does not handle falls
		// back to the platform.
		boolean retVal = historyView.onContextItemSelected(item);
		if (!retVal) {
			retVal = super.onContextItemSelected(item);
		}
		return retVal;
	}
}
