/*
 * Adapts an array of TimeStamps to list rows that show the start date and time, optional comments,
 * and a unitless duration whose text style marks stamps that are still running.
 */
package com.melleria.android.timekeeper.timestamp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melleria.Convert;
import com.melleria.android.timekeeper.R;

public class TimestampAdapter extends ArrayAdapter<TimeStamp> {

	public TimestampAdapter(Context context ) {
		super(context, R.layout.timestamp_item);
	}
	
	/**
	 * Appends to the adapter's current items without clearing them; by default, each add notifies
	 * the list of the change.
	 */
	public void setTimestamp(TimeStamp[] timestamps){
		for ( TimeStamp timestamp : timestamps ){
			this.add(timestamp);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// Recycled rows are reused as they are, so every field below is set or hidden on each
		// call.
		if ( rowView == null )
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
	        rowView = inflater.inflate(R.layout.timestamp_item, parent, false);
		}
		
		TimeStamp timestamp = this.getItem(position);
		TextView itemTextView;
		
		itemTextView = (TextView)rowView.findViewById(R.id.startDateTime);
		itemTextView.setText(Convert.toString(timestamp.getStartTime(), "yyyy-MM-dd H:mm:ss"));
		
		itemTextView = (TextView)rowView.findViewById(R.id.comments);
		if ( (timestamp.getComments() == null || timestamp.getComments().length() == 0) ){
			itemTextView.setVisibility(View.GONE);
		} else {
			itemTextView.setVisibility(View.VISIBLE);
			itemTextView.setText(timestamp.getComments());
		}
		
		itemTextView = (TextView)rowView.findViewById(R.id.duration);
		DurationFormat duration = new DurationFormat();
		duration.setDuration(timestamp.getDuration());
		duration.setHideUnit(true);
		itemTextView.setText(duration.toString());
		// A null end means the stamp is still running, and getDuration then measures it up to now.
		if (timestamp.getEndTime() == null ){
			itemTextView.setTextAppearance(getContext(), R.style.TimeStampListInProcess);
		} else {
			itemTextView.setTextAppearance(getContext(), R.style.TimeStampListNotInProcess);
		}

		return rowView;
	}

}
