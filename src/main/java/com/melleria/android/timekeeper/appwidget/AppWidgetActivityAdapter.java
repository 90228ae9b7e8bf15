/*
 * Lists activities for the widget picker, loading either every activity or only those in the given
 * categories from the shared data provider and sorting them by name. Each row uses the platform's
 * two-line list item, with the activity name on top and its widget name below, and the second line
 * is hidden when there is no widget name.
 */
package com.melleria.android.timekeeper.appwidget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;

public class AppWidgetActivityAdapter extends ArrayAdapter<Activity>
{
    public AppWidgetActivityAdapter(Context context,
            Long[] categoryIds)
    {
        super(context, android.R.layout.simple_list_item_2);
        populateItems(categoryIds);
    }
    
    private void populateItems(Long[] categoryIds)
    {
        Activity[] displayedActivities;
        // A null array means no filter and loads all activities. An empty array still takes the
        // category branch.
        if (categoryIds == null)
        {
            // show all activities, since no category filter present
            displayedActivities =
                    TimeKeeperDataProvider.INSTANCE.getActivityDataProvider()
                            .getAllActivities();
        }
        else
        {
            displayedActivities =
                    TimeKeeperDataProvider.INSTANCE.getActivityDataProvider()
                            .getActivitiesByCategories(categoryIds);
        }
        
        for (Activity activity : displayedActivities)
        {
            this.add(activity);
        }
        // Sorting runs once after every item is added, so the positions passed to getView follow
        // name order, not load order.
        this.sort(Activity.getNameComparer());
    }
        
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Check if an existing view is being reused, otherwise inflate the view
        
        View view;
                
        // Recycled rows are reused as they are, so every field and visibility is set again below
        // for each row.
        if (convertView == null)
        {
            // create new inflater
            LayoutInflater inflater = LayoutInflater.from(getContext());
            
            // inflate the given item view
            // create the view result for showing the data entry
            convertView =
                    inflater.inflate(android.R.layout.simple_list_item_2,
                            parent,
                            false);
        }
                
        view = convertView;

        Activity activity = getItem(position);
        
        TextView text1 = ((TextView) view.findViewById(android.R.id.text1));
        text1.setText(activity.getName());
        
        TextView text2 = ((TextView) view.findViewById(android.R.id.text2));
        String widgetDisplay = activity.getWidgetName();
        // Both null and empty widget names hide the line, and setText below still receives that
        // value.
        if (widgetDisplay == null || widgetDisplay.length() == 0)
        {
            // no widget text defined. so just hide it.
            text2.setVisibility(View.GONE);
        }
        else
        {
            // Visibility must be reset here because a recycled row may have been hidden for an
            // earlier activity.
            text2.setVisibility(View.VISIBLE);
        }
        text2.setText(widgetDisplay);        
        
        // return the view
        return view;
    }
    
}
