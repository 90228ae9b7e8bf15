/*
 * Starts timing one Activity model that is not already running. When the settings allow only one
 * active activity per category, every running activity in the same category is stopped first
 * through a TurnOffActivity built with setShowMessage(false). Their messages are gathered ahead of
 * the turned-on line. The activity is then turned on through the data provider, and the time stamp
 * Editor may open on its new stamp. An activity that is already running only receives a message
 * with its start time.
 */
package com.melleria.android.timekeeper.activity.operations;

import android.content.Context;
import android.content.Intent;

import com.melleria.Convert;
import com.melleria.android.operations.ToastOperation;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.TimestampEditorMode;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.constants.ActivityRequestCodes;
import com.melleria.android.timekeeper.data.ActivityDataProvider;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.settings.GeneralSettings;
import com.melleria.android.timekeeper.timestamp.Editor;
import com.melleria.android.timekeeper.timestamp.TimeStamp;

import java.util.ArrayList;

public class TurnOnActivity extends ToastOperation<Activity> {
	/**
	 * Filled with each stopped activity first and then the started one.
	 */
	ArrayList<Activity> updatedActivities = new ArrayList<>();
	
	protected TurnOnActivity(TurnOnActivity.Builder builder) {
		super(builder);
	}
	
	@Override
	protected boolean processItem() {
		boolean processed = false;
		
		Activity activity = getItem();
		if (activity != null) {
			processed = true;
			
			Context context = getContext();
			ActivityDataProvider data = TimeKeeperDataProvider.INSTANCE.getActivityDataProvider();
			TimestampEditorMode editorMode = GeneralSettings.getTimestampEditorMode(getContext());
			// True for AtStart or Both. Below, it also decides whether the end editor may open for
			// stopped activities.
			boolean showStartEditor = (editorMode == TimestampEditorMode.AtStart ||
					editorMode == TimestampEditorMode.Both);
			
			TimeStamp timeStamp = activity.getCurrentTime();
			
			if (timeStamp == null) {
				StringBuilder toastMessage = new StringBuilder();
				
				if (GeneralSettings.allowSingleActivePerCategory(context)) {
					// This activity has no current stamp at this point, so the filter below skips
					// it even if it appears in the list.
					Activity[] catActivities = data.getSameCategoryActivities(activity);
					
					ArrayList<Activity> onActivities = new ArrayList<>();
					for (Activity catActivity : catActivities) {
						if (catActivity.getCurrentTime() != null) {
							onActivities.add(catActivity);
						}
					}
					
					if (onActivities.size() > 0) {
						// One builder serves all stopped activities, and setItem changes its item
						// before each build.
						TurnOffActivity.Builder builder = new TurnOffActivity.Builder(context);
						builder.setShowMessage(false);
						
						// No end editor opens when the start editor will, or when more than one
						// is stopped, so at most one editor opens.
						if (showStartEditor || onActivities.size() > 1) {
							builder.setShowEditor(false);
						}

						for (Activity onActivity : onActivities) {
							updatedActivities.add(onActivity);
							builder.setItem(onActivity);
							TurnOffActivity offOperation = builder.build();							
							offOperation.process();
							
							String operationMessage = offOperation.getMessage();
							// Null or empty messages are skipped, and each kept message ends with
							// a newline.
							if (operationMessage != null && 
								offOperation.getMessage().length() != 0) {
								toastMessage
									.append(operationMessage)
									.append("\n");
							}
						}

						// Adds a blank line between the stop messages and the turned-on line, as
						// in "A off\nB off\n\nX on".
						if (toastMessage.length() > 0)
							toastMessage.append("\n");							
					}
				}
				
				toastMessage.append(context.getString(R.string.activity_turned_on, activity.getName()));
				updatedActivities.add(activity);
				// Must come before the editor block, which reads the id of
				// activity.getCurrentTime() and so relies on this call having given the activity a
				// current stamp.
				data.turnOnActivity(activity);
				
				if (showStartEditor) {
					Intent timeStampActivity = new Intent(getContext(), Editor.class);
					timeStampActivity.putExtra(
						Editor.INTENT_TIMESTAMP_ID, 
						activity.getCurrentTime().getId());
					
					// Same launch rule as for the end editor: a result request from an Android
					// activity, otherwise a new task.
					if (getContext() instanceof android.app.Activity) {
						android.app.Activity appActivity = (android.app.Activity)getContext();
						appActivity.startActivityForResult(timeStampActivity, ActivityRequestCodes.RequestUpdate);
					}
					else {
						timeStampActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getContext().startActivity(timeStampActivity);	
					}
				}
					
				if (toastMessage.length() > 0)
					setMessage(toastMessage.toString());				
			}
			else {
				// An activity that is already on is left unchanged. The message is the already-on
				// text, a dash, and its start time converted by Convert.toString.
				String activityInfo = String.format(
						getContext().getString(R.string.activity_already_on),
						activity.getName()
					);
				
				setMessage(
					String.format(
						"%s - %s",
						activityInfo,
						Convert.toString(timeStamp.getStartTime())
					));				
			}
		}
		
		return processed;
	}
	
	public Activity[] getUpdatedActivities() {
		// Returns a new array with the stopped activities first and the started one last.
		Activity[] activities = new Activity[updatedActivities.size()];
		return updatedActivities.toArray(activities);
	} 	
	
	public static class Builder
		extends ToastOperation.Builder<Activity> {
		public Builder(Context context) {
			super(context);
		}
		
		@Override
		public TurnOnActivity build() {
			return new TurnOnActivity(this);			
		}
	}
}
