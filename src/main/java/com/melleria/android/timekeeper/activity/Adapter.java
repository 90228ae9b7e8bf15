/*
 * An ArrayAdapter that loads activities for the current category filter, sorts turned-on ones
 * first, and renders each row with a name, a toggle button and a timer. populateAllActivities
 * fills the adapter's items and also keeps the loaded array in the activities field, which
 * getTotalDuration sums. The constructor calls populateAllActivities, so a new Adapter is filled
 * at once. The toggle click listener must be set before rows are created, because it is attached
 * only when a row view is inflated.
 */
package com.melleria.android.timekeeper.activity;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melleria.android.timekeeper.CategoryFilterSetting;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.timestamp.DurationFormat;
import com.melleria.android.timekeeper.timestamp.TimeStamp;

public class Adapter extends ArrayAdapter<Activity> {
	
	/**
	 * Keeps the array in the order the data provider returned it; sorting affects only the
	 * adapter's own item list.
	 */
	Activity[] activities;
	TimeKeeperDataProvider dataProvider = TimeKeeperDataProvider.INSTANCE;

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		// Recycled views already carry the listener from when they were inflated, so only new
		// views attach it.
		if(view == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.activity_item, parent, false);
			ToggleButton stampButton = (ToggleButton) view.findViewById(R.id.toggleActivity);
			if(toggleClicked != null){
				stampButton.setOnClickListener(toggleClicked);
			}
		}
		Activity listAdapterActivity = this.getItem(position);
		// Activity Name
		TextView textView = (TextView) view.findViewById(R.id.activity_item_name);
		if(textView != null){
			textView.setText(listAdapterActivity.getName());
		}
		ToggleButton stampButton = (ToggleButton) view.findViewById(R.id.toggleActivity);
		// The tag tells the one shared click listener which activity the button belongs to.
		stampButton.setTag(listAdapterActivity);
		
		// Timer
		TextView timerName = (TextView) view.findViewById(R.id.timer1name);
		if(timerName != null){
			TimeStamp timeStamp = listAdapterActivity.getCurrentTime();
			timerName.setText(timeStamp == null ? R.string.activity_view_total : R.string.activity_view_current);
		
			Chronometer timerView = (Chronometer) view.findViewById(R.id.timer1);
			if(timerView != null){
				// A recycled view may carry a running chronometer from another row, so it is
				// stopped. The view then shows the stored total as fixed text.
				if (timeStamp == null){
					// Stop the chronometer
					DurationFormat currentDuration = new DurationFormat();
					Long totalDuration = dataProvider.getTimeStampDataProvider().getTotalTimeInMillis(listAdapterActivity);
					currentDuration.setDuration(totalDuration);
					timerView.setText(currentDuration.toString());
					stampButton.setChecked(false);
					timerView.stop();
				} else {
					// Sets the base to now minus the duration, so the chronometer starts from that
					// duration. This treats getDuration as milliseconds, the unit elapsedRealtime
					// uses; for example, 90000 shows 01:30 and keeps counting.
					timerView.setBase(SystemClock.elapsedRealtime() - timeStamp.getDuration());
					timerView.start();
					stampButton.setChecked(true);
				}
				
			}
		}
		
		return view;

	}
	
	// Property changed methods
	View.OnClickListener toggleClicked;
	
	/**
	 * "Stop(Start)" button clicked handler
	 * 
	 * @return
	 */
	public View.OnClickListener getToggleClicked() {
		return toggleClicked;
	}
  
	
	public void setToggleClicked(View.OnClickListener toggleClicked) {
		this.toggleClicked = toggleClicked;
	}

	
	/**
	 * Clears the items first so repeated calls do not duplicate rows. A null or empty filter loads
	 * every activity.
	 */
	public void populateAllActivities(){
		this.clear();
		Long[] categories = CategoryFilterSetting.getFilteredCategories();
		if(categories != null && categories.length > 0){
			activities = dataProvider.getActivityDataProvider().getActivitiesByCategories(categories);
		} else {
			activities = dataProvider.getActivityDataProvider().getAllActivities();
		}
		for(Activity activity: activities){
			this.add(activity);
		}
		// Sorted after every add, so running activities come first and names follow
		// case-insensitive order.
		this.sort(Activity.getStatusComparer());
	}
	
	public Long getTotalDuration(){
		// Sums over every activity loaded for the current filter, which is the same set that the
		// rows show.
		Long totalDuration = dataProvider.getTimeStampDataProvider().getTotalTimeInMillis(activities);

		return totalDuration;
	}
	
	public Adapter(Context context){
		// The layout resource is unused as getView inflates its own layout.  
		// However it is good practice to provide a resource to avoid a null value
		super(context, R.layout.activity_item);
		populateAllActivities();
	}
	
}
