/*
 * Runs the setup screen shown when a widget is placed, with one tab listing activities and one
 * listing categories. selectedCategories starts from the stored category filter, and each tap on a
 * category toggles its id. Returning to the activity tab rebuilds the activity list only if the
 * sorted id string differs from categoryFilters, which is recorded at the last rebuild. Picking an
 * activity binds it to the widget id through TimeKeeperWidgetProvider.buildWidgetView, returns
 * RESULT_OK with that id and closes. Leaving any other way keeps the RESULT_CANCELED set during
 * creation.
 */
package com.melleria.android.timekeeper.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;

import com.melleria.android.timekeeper.CategoryFilterSetting;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.category.Adapter;
import com.melleria.android.timekeeper.category.Category;

import java.util.ArrayList;
import java.util.Collections;

public class TimeKeeperWidgetConfiguration extends Activity
{
    ListView activityList;
    ListView categoryList;
    Adapter categoryAdapter;
    
    /**
     * Taken from the launching intent, and it stays INVALID_APPWIDGET_ID when the extra is absent.
     */
    int appWidgetId;

    /**
     * Never null, so the activity adapter always gets an array, possibly empty.
     * getSelectedCategoryIds re-sorts it in place.
     */
    ArrayList<Long> selectedCategories = new ArrayList<Long>();
    /**
     * Signature of the selection used for the current activity list; for example, ids 7 and 3 give
     * "3|7|".
     */
    String categoryFilters = "";
    
    final String ACTIVITY_TAB_ID = "activityList";
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Set the view layout resource to use.
        setContentView(R.layout.widget_configuration);

        TabHost tabhost = (TabHost)findViewById(R.id.tabhost);
        
        tabhost.setup();
        
        TabHost.TabSpec spec = tabhost.newTabSpec(ACTIVITY_TAB_ID);
        spec.setContent(R.id.activityList);
        spec.setIndicator(this.getString(R.string.activity_tab));
        
        tabhost.addTab(spec);
        tabhost.setOnTabChangedListener(tabChanged);
        
        spec = tabhost.newTabSpec("categoryList");
        spec.setContent(R.id.categoryList);
        spec.setIndicator(this.getString(R.string.category_tab));
        
        tabhost.addTab(spec);
        
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.        
        setResult(RESULT_CANCELED);

        // Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // finish() does not return from onCreate, so the setup below still runs before the
            // activity closes.
            this.finish();
        }
        
        // retrieves the activity category filter settings so the user has the
        // same defaults. same for activity list adapter
        for (Long id : CategoryFilterSetting.getFilteredCategories())
        {
            // Ids are copied into this screen's own list, so toggling categories here changes only
            // selectedCategories.
            selectedCategories.add(id);
        }
        
        activityList = (ListView) this.findViewById(R.id.activityList);
        activityList.setTextFilterEnabled(true);
        activityList.setOnItemClickListener(activitySelected);
        
        categoryList = (ListView) this.findViewById(R.id.categoryList);
        categoryList.setTextFilterEnabled(true);
        
        categoryAdapter = new Adapter(this);
        // Passes the initial selection to the category adapter before the adapter is attached to
        // its list.
        updateCategoryListAdapter();
        
        categoryList.setAdapter(categoryAdapter);                
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int index,
                long id)
            {
                Category category = (Category)adapter.getItemAtPosition(index);

                // looks like we clicked the field to select/deselect a category for activity filtering
                if (selectedCategories.contains(category.getId()))
                {
                    // remove category id from list
                    selectedCategories.remove(Long.valueOf(category.getId()));
                }
                else
                {
                    // add category id to list
                    selectedCategories.add(Long.valueOf(category.getId()));
                }
                
                // Only the category adapter is refreshed on each toggle. Rebuilding the activity
                // list waits until the activity tab is shown again.
                updateCategoryListAdapter();
            }
        });
                        
        // The first build also records categoryFilters, which later tab changes compare against.
        updateActivityListAdapter();
    }
    
    private TabHost.OnTabChangeListener tabChanged = new TabHost.OnTabChangeListener()
    {
        @Override
        public void onTabChanged(String tabId)
        {   
            if (tabId.equals(ACTIVITY_TAB_ID))
            {
                // if category filter has changed since last accessing this list, we need to rebuild the list
                String newCategoryFilter = getSelectedCategoryIds();
                // compareTo is non-zero exactly when the strings differ. Selecting 3 and then
                // deselecting it restores the old string, so no rebuild happens.
                if (categoryFilters.compareTo(newCategoryFilter) != 0)
                {
                    updateActivityListAdapter();
                }
            }
        }
    };
    
    private AdapterView.OnItemClickListener activitySelected =
            new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id)
                {
                    // Uses the fully qualified name because the simple name Activity refers to
                    // android.app.Activity in this file.
                    updateWidget((com.melleria.android.timekeeper.activity.Activity)parent.getItemAtPosition(position));
                }
            };
            
    private void updateActivityListAdapter()
    {
        // The signature is recorded before the adapter is built, so the next tab change compares
        // against the selection actually shown.
        categoryFilters = getSelectedCategoryIds();
        AppWidgetActivityAdapter widgetAdapter =
                new AppWidgetActivityAdapter(this, selectedCategories.toArray(new Long[selectedCategories.size()]));
        activityList.setAdapter(widgetAdapter);
    }
    
    private void updateCategoryListAdapter()
    {
        categoryAdapter.setSelectedCategories(selectedCategories.toArray(new Long[selectedCategories.size()]));
    }    
    
    private void updateWidget(com.melleria.android.timekeeper.activity.Activity activity)
    {
        // Stores the widget binding and draws the widget before the result is returned to the
        // host.
        TimeKeeperWidgetProvider.buildWidgetView(this, appWidgetId, activity);

        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        // The host matches the result to the widget being placed by this id.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        this.finish();                
    }
    
    private String getSelectedCategoryIds()
    {
        StringBuilder builder = new StringBuilder();
        // Sorting in place makes the same set yield the same string whatever the toggle order; for
        // example, toggling 7 and then 3 gives "3|7|".
        Collections.sort(selectedCategories);
        for (Long id : selectedCategories)
        {
            builder.append(id).append("|");
        }
        return builder.toString();
    }
}
