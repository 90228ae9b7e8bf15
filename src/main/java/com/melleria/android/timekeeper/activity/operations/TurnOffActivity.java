/*
 * Stops the running time stamp of one Activity model by giving the stamp the current time as its
 * end. If the duration falls under the minimum-duration setting, the stamp is deleted with a
 * cancelled message. Otherwise it is saved, and then either the time stamp Editor opens or the
 * message reports the formatted duration. Each activity whose stamp was ended is recorded for
 * getUpdatedActivities. The Builder's showEditor flag lets callers such as TurnOnActivity keep the
 * editor closed.
 */
package com.melleria.android.timekeeper.activity.operations;

import android.content.Context;
import android.content.Intent;

import com.melleria.android.operations.ToastOperation;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.TimestampEditorMode;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.constants.ActivityRequestCodes;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.data.TimeStampDataProvider;
import com.melleria.android.timekeeper.settings.GeneralSettings;
import com.melleria.android.timekeeper.timestamp.DurationFormat;
import com.melleria.android.timekeeper.timestamp.Editor;
import com.melleria.android.timekeeper.timestamp.TimeStamp;

import java.util.ArrayList;
import java.util.Calendar;

public class TurnOffActivity extends ToastOperation<Activity> {
	/**
	 * Copied from the builder. When false, the editor stays closed even if the settings ask for it
	 * at the end.
	 */
	boolean showEditor = true;
	ArrayList<Activity> updatedActivities = new ArrayList<>();
	
	protected TurnOffActivity(TurnOffActivity .Builder builder) {
		super(builder);
		showEditor = builder.showEditor;
	}

	@Override
	protected boolean processItem() {
		boolean processed = false;
		
		Activity activity = getItem();
		// A null item returns false. Any non-null item returns true, even when it was already off.
		if (activity != null) {
			processed = true;
			
			TimeStampDataProvider timeStampData = TimeKeeperDataProvider.INSTANCE.getTimeStampDataProvider();
			TimeStamp timeStamp = activity.getCurrentTime();		
			
			if (timeStamp != null) {
				Calendar now = Calendar.getInstance();
				
				timeStamp.setEndTime(now);
				// Recorded before the duration check, so an activity whose stamp is deleted for
				// being too short is still listed.
				updatedActivities.add(activity);
				
				// The duration is divided by 1000 with truncating integer division. With a minimum
				// of 5, a duration of 4999 gives 4 and the stamp is deleted, while 5000 gives 5
				// and it is kept.
				if (GeneralSettings.getTimeStampMinimumDuration(getContext()) > (timeStamp.getDuration()/1000)) {
					setMessage(
						getContext().getString(
							R.string.timestamp_activity_cancelled,
							activity.getName())
					);
					
					timeStampData.delete(timeStamp);
				}
				else {
					timeStampData.updateTimeStamp(timeStamp);
					
					TimestampEditorMode editorMode = GeneralSettings.getTimestampEditorMode(getContext());
					if (
						showEditor &&
						(editorMode == TimestampEditorMode.AtEnd || 
						 editorMode == TimestampEditorMode.Both)
					) {
						Intent timeStampActivity = new Intent(getContext(), Editor.class);
						timeStampActivity.putExtra(Editor.INTENT_TIMESTAMP_ID, timeStamp.getId());
						
						// A result is requested only when the context is an Android activity. Any
						// other context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
						if (getContext() instanceof android.app.Activity) {
							((android.app.Activity)getContext())
								.startActivityForResult(timeStampActivity, ActivityRequestCodes.RequestUpdate);
						}
						else {
							timeStampActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().startActivity(timeStampActivity);
						}
					}
					else {
						DurationFormat formatter = new DurationFormat();
						formatter.setDuration(timeStamp.getDuration());
						
						setMessage(
							getContext().getString(
								R.string.timestamp_activity_off,
								activity.getName(),
								formatter.toString()
								)
							);
					}
				}
				
				// Clears the active time whether the stamp was deleted or kept.
				activity.setActiveTime(null);
			}
			else {
				setMessage(
					String.format(
						getContext().getString(R.string.activity_already_off),
						activity.getName()));
			}
		}
		
		return processed;
	}
	
	public Activity[] getUpdatedActivities() {
		// Returns a new array with the activities in the order they were processed.
		Activity[] activities = new Activity[updatedActivities.size()];
		return updatedActivities.toArray(activities);
	} 
		
	public static class Builder
		extends ToastOperation.Builder<Activity> {
		boolean showEditor = true;
		
		public Builder(Context context) {
			super(context);
		}
		
		@Override
		public TurnOffActivity build() {
			return new TurnOffActivity(this);			
		}
		
		public void setShowEditor(boolean value) {
			showEditor = value;
		}		
	}

}
