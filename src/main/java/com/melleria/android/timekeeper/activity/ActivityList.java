/*
 * Shows the category-filtered list of activities, with a header row that opens the editor, a
 * footer that holds the total duration, and a help line driven by settings. onCreate wires the
 * views and listeners once. onResume rebuilds the filter text and a fresh Adapter each time the
 * screen returns, so changes made in other screens show up. Clicking a row or its toggle button
 * turns that activity on or off, reloads the adapter and recomputes the footer total. A long click
 * opens the activity viewer. Settings are opened for a result so the help text can refresh
 * afterwards.
 */
package com.melleria.android.timekeeper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melleria.android.timekeeper.CategoryFilterSetting;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.activity.operations.TurnOffActivity;
import com.melleria.android.timekeeper.activity.operations.TurnOnActivity;
import com.melleria.android.timekeeper.data.CategoryDataProvider;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.settings.GeneralSettings;
import com.melleria.android.timekeeper.settings.GeneralSettingsActivity;
import com.melleria.android.timekeeper.timestamp.DurationFormat;
import com.melleria.android.timekeeper.timestamp.TimeStamp;

import java.util.ArrayList;
import java.util.Collections;

/**
 *  Activity List for TimeKeepr
 * 
 *
 */
public class ActivityList extends android.app.Activity  {
	/**
	 * Request code passed to startActivityForResult for the settings screen and matched in
	 * onActivityResult.
	 */
	public final static int GENERALSETTING_RESULT = 200;

	// Local variables
	TimeKeeperDataProvider timeKeeperData;
	/**
	 * Replaced with a new instance on every resume and after all activities are stopped.
	 */
	Adapter activityAdapter;
	ListView activityList;
	TextView categoryFilter;
	TableLayout footerTable;
	boolean viewingRecord = false;
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        
        // Internal Variables
        timeKeeperData = TimeKeeperDataProvider.INSTANCE;
        
        // Control Variables
        categoryFilter = (TextView) findViewById(R.id.categoryFilter);
        activityList = (ListView)findViewById(R.id.activityList);
        
        // Configure the editor View
        activityList.setTextFilterEnabled(true);
        // Headers
        activityList.addHeaderView(getLayoutInflater().inflate(R.layout.activity_list_header, null),null, true);
        
        // Set the listener after the header row is added
        activityList.setOnItemClickListener(activities_view_item_click);
        // The header was added as selectable with null data, so a click at position 0 reaches the
        // click listener, while a long click there finds no Activity.
        activityList.setOnItemLongClickListener(activities_view_item_longclick);
        View footer = getLayoutInflater().inflate(R.layout.list_footer_total, null);
        footerTable = (TableLayout) footer.findViewById(R.id.footerTable);
        
        // The footer is not selectable, so its clicks never reach the listeners. The header and
        // footer are both added before onResume first calls setAdapter, which older Android
        // versions require.
        activityList.addFooterView(footer, null, false);
        updateHelpText();
	}
	
	private void updateHelpText(){
		TextView helpText = (TextView) findViewById(R.id.helpText);
		// See if we need to show the helptext
		long cancelSeconds = GeneralSettings.getTimeStampMinimumDuration(this);
		// The help line appears only for a positive minimum duration. For example, 30 is inserted
		// into the help string and the view is shown, while 0 hides it.
		if(cancelSeconds > 0){
			helpText.setVisibility(View.VISIBLE);
			helpText.setText(getString(R.string.activity_list_helptext_cancel_activity, cancelSeconds));
		} else {
			// No helptext needed
			helpText.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.activity_list_options, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the three items handled here; any other item is passed to the superclass.
		boolean returnValue = true;
	    // Handle Menu Item Selection
	    switch (item.getItemId()) {
		    case R.id.addActivity:
		    	addActivity();
	    		break;
		    case R.id.stopActivities:
				stopActivities();
		        break;
		    case R.id.timekeeperSettings:
		    	openGeneralSettings();
		    	break;
	    	default:
	    		returnValue = super.onOptionsItemSelected(item);
	    }
	    return returnValue;
	}
	
      
    /**
     * Handle a click on a list item
     * 
     */
    private AdapterView.OnItemClickListener activities_view_item_click = new AdapterView.OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    		// Exactly one header is added, so position 0 is always the header, and
    		// getItemAtPosition maps later positions past it to data items.
    		if(position == 0){
    			// Add Activity - header detected
        		addActivity();
    		} else {
                ListView lv = (ListView)parent;
                Activity activity = (Activity)lv.getItemAtPosition(position);
                if (activity != null) {
        			toggleActivity(activity);
                }
    		}
    	}
	};    			
	
	/**
     * Open the activity viewer on a long click
     * 
     */
    private AdapterView.OnItemLongClickListener activities_view_item_longclick = new AdapterView.OnItemLongClickListener() {
    	
    	@Override 
    	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
    		boolean consumed = false;
            // The header's data is null, so a long click there returns false and normal long-click
            // handling goes on.
            Activity activity = (Activity)parent.getItemAtPosition(position);
            if (activity != null) {
            	viewActivity(activity);
        		consumed = true;
            }
    		return consumed;
    	}
	};
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			case GENERALSETTING_RESULT:
				// The help text is refreshed only when settings return RESULT_OK; other request
				// codes and results are ignored.
				if(resultCode == RESULT_OK){
					updateHelpText();
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();  // Always call the superclass method first
		// Load the filter values
		updateCategoryFilters();
		// Re-populate the list
		createListAdapter();
	}
	
    /**
     * Looks up the name of each filtered category id, sorts the names ignoring case, and joins
     * them with ", ". For example, ids for "work" and "Home" give "Home, work", and no filtered
     * ids give the "none" string.
     */
    private void updateCategoryFilters(){
    	// Add the category filters
    	StringBuilder categories = new StringBuilder();
	    // Get the filtered categories
		CategoryDataProvider categoryProvider = timeKeeperData.getCategoryDataProvider();
		ArrayList<String> categoryNames = new ArrayList<String>();
		for(Long categoryId: CategoryFilterSetting.getFilteredCategories()){
			categoryNames.add(categoryProvider.getCategory(categoryId).getName());
		}
		// Sort the list alphabetically
		Collections.sort(categoryNames, String.CASE_INSENSITIVE_ORDER);
		for(String categoryName: categoryNames){
			categories.append(categoryName).append(", ");
		}
		// Format the output string
		if(categories.length() > 0){
			// Removes the trailing separator, turning "Home, work, " into "Home, work".
			categories.delete(categories.length() - ", ".length(), categories.length());
		} else {
			categories.append(getString(R.string.none));
		}
		// Set the text into the view
		categoryFilter.setText(categories.toString());
    }
    
    private void createListAdapter(){
		activityAdapter = new Adapter(this);
		// Must be set before setAdapter. Adapter attaches this listener only when it inflates a
		// new row, so rows created earlier would lack it. The listener finds its Activity in the
		// button tag that getView sets.
		activityAdapter.setToggleClicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activity = (Activity)v.getTag();
				toggleActivity(activity);
			}
		});

		activityList.setAdapter(activityAdapter);
		// The new adapter has already loaded its activities in its constructor, so the total can
		// be read right away.
		updateTotalDuration();
    	
    };

    private void updateTotalDuration(){
		DurationFormat durationFormat = new DurationFormat();
		durationFormat.setDuration(activityAdapter.getTotalDuration());
		// Add the table rows into the Row View once
		if(footerTable.getChildCount() == 0){
			LayoutInflater.from(this).inflate(R.layout.merge_total_rows, footerTable, true);
		}
		// Set the content
		TableRow rowView = (TableRow)footerTable.getChildAt(footerTable.getChildCount() - 1);
		TextView label = (TextView) rowView.findViewById(R.id.label);
		label.setText(R.string.list_footer_total);

		TextView value = (TextView) rowView.findViewById(R.id.value);
		value.setText(durationFormat.toString());
    	
    };
    
    /**
     * Create an activity
     * 
     */
	private void addActivity(){
		// No id extra is passed, so Editor reads its default of -1.
		Intent activityEditor = new Intent(this, Editor.class);
		startActivity(activityEditor);
	}
	
    /**
     * View the activity
     * 
     */
	private void viewActivity(Activity activity){
		Intent activityViewer = new Intent(this, TabView.class);
		activityViewer.putExtra(TabView.INTENT_EXTRA_ACTIVITY_ID, activity.getId());
		startActivity(activityViewer);
	}
	
	/**
     * Start or stop an activity
     * 
     */
	private void toggleActivity(Activity activity){
		TimeStamp timeStamp = activity.getCurrentTime();
		// A null current time stamp means the activity is off, so the click turns it on; otherwise
		// the click turns it off.
		if(timeStamp == null){
			// Start the time stamp
			new TurnOnActivity.Builder(this).setItem(activity).build().process();
		} else {
			// Stop the time stamp
			new TurnOffActivity.Builder(this).setItem(activity).build().process();
		}
		// Reloads and re-sorts the rows so the toggled activity moves to its new status group,
		// then refreshes the footer total.
		activityAdapter.populateAllActivities();
		updateTotalDuration();
	}
	
	/**
     * Stop all the activities
     * 
     */
	private void stopActivities(){
		// Stops every stored activity, then builds a new adapter so each row shows as stopped and
		// the footer total is recomputed.
		timeKeeperData.getActivityDataProvider().stopAllActivities();
		createListAdapter();
	}	

    /**
     * View the general setting
     * 
     */
	private void openGeneralSettings(){
		Intent generalSettings = new Intent(this, GeneralSettingsActivity.class);
		// Started for a result so that onActivityResult can refresh the help text.
		startActivityForResult(generalSettings, GENERALSETTING_RESULT);
	}
		
	
}
