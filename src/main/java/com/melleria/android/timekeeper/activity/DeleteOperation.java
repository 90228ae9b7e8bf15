/*
 * Deletes an activity after confirmation. The Builder presets the dialog title and message, and
 * processItem removes the item through the shared data provider and returns true.
 */
package com.melleria.android.timekeeper.activity;

import android.content.Context;

import com.melleria.android.timekeeper.ConfirmOperation;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;

public class DeleteOperation extends ConfirmOperation<Activity> {
	
	protected DeleteOperation(DeleteOperation.Builder builder) {
		super(builder);
	}

	@Override
	protected boolean processItem() {
		TimeKeeperDataProvider.INSTANCE.getActivityDataProvider().deleteActivity(getItem());
		return true;
	}

	public static class Builder extends ConfirmOperation.Builder<Activity>{

		public Builder(Context context){
			super(context);
			// Set Default values
			setDialogTitle(getString(R.string.activity_confirm_delete_title));
			setDialogMessage(getString(R.string.activity_confirm_delete_message));
		}
		
		@Override
		public DeleteOperation build() {
			return new DeleteOperation(this);
		};
		
	}

}
