/*
 * Renders timestamp rows under date groups in an expandable list. Group rows come from the base
 * adapter's key-to-view mapping, while each child row is built here from the TimeStamp stored
 * under the "timestamp" key of its child map. A child shows its start time and activity name, a
 * duration styled by whether the stamp is still running, and its comments when present. Activity
 * names are looked up through the data provider once per id and then kept in activityMap.
 */
package com.melleria.android.timekeeper.timestamp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import com.melleria.Convert;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupExpandableListAdapter extends SimpleExpandableListAdapter {
	Context context;
	LayoutInflater inflater;
	/**
	 * Cache of activity id to name, filled lazily and never cleared, so a name changed after its
	 * first lookup keeps its old value for as long as this adapter exists.
	 */
	HashMap<Long, String> activityMap = new HashMap<>();
	
	public GroupExpandableListAdapter(Context context, List<? extends Map<String, ?>> groupData, int groupLayout,
			String[] groupFrom, int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo ) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		if ( rowView == null ){
			rowView = inflater.inflate(R.layout.timestamp_grouplist_childitem, parent, false);
		}
		
		HashMap<String, TimeStamp> item = (HashMap<String, TimeStamp>)getChild(groupPosition, childPosition);
		TimeStamp timestamp = item.get("timestamp");
		
		if ( timestamp != null ){
			TextView itemTime = (TextView)rowView.findViewById(R.id.childitem_time);
			TextView itemDurationOn = (TextView)rowView.findViewById(R.id.childitem_duration_on);
			TextView itemDurationOff = (TextView)rowView.findViewById(R.id.childitem_duration_off);
			TextView itemComments = (TextView)rowView.findViewById(R.id.childitem_comments);

			DurationFormat durationFormat = new DurationFormat();
			durationFormat.setDuration(timestamp.getDuration());
			// Both duration fields are hidden first because a recycled row may still show the
			// field set for its previous stamp.
			itemDurationOn.setVisibility(View.GONE);
			itemDurationOff.setVisibility(View.GONE);
			// running timestamps use the "on" style
			TextView currentDurationField = ( timestamp.getEndTime() == null ) ? itemDurationOn : itemDurationOff ;
			currentDurationField.setVisibility(View.VISIBLE);
			currentDurationField.setText(durationFormat.toString());
			
			String name = getActivityName(timestamp.getActivityId());
			String display = String.format("%s %s", Convert.toString(timestamp.getStartTime(), "HH:mm:ss"), name);
			itemTime.setText(display);
			String comments = timestamp.getComments();
			// The else branch matters for recycled rows too: without it, an empty comment would
			// leave the previous row's comment text visible.
			if ( !(comments == null || comments.length() == 0)){
				itemComments.setVisibility(View.VISIBLE);
				itemComments.setText(comments);
			} else {
				itemComments.setVisibility(View.GONE);
			}
		}
		return rowView;
	}
	private String getActivityName( long activityId){
		String name;
		if ( activityMap.containsKey(activityId)){
			name = activityMap.get(activityId);
		} else {
			Activity activity = TimeKeeperDataProvider.INSTANCE.getActivityDataProvider().getActivity(activityId);
			name = activity.getName();
			activityMap.put(activityId, name);
		}
		return name;
	}
}
