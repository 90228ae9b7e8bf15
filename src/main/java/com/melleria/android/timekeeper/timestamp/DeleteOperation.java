/*
 * Deletes one timestamp through the shared data provider after a confirmation step; the Builder
 * sets the dialog title and message.
 */
package com.melleria.android.timekeeper.timestamp;

import android.content.Context;

import com.melleria.android.operations.ConfirmOperation;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;

public class DeleteOperation extends ConfirmOperation<TimeStamp> {

	protected DeleteOperation(Builder builder) {
		super(builder);
	}

	@Override
	protected boolean processItem() {
		// Returns true once the delete call returns; no result from the provider is checked.
		TimeKeeperDataProvider.INSTANCE.getTimeStampDataProvider().delete(getItem());
		return true;
	}


	public static class Builder extends com.melleria.android.timekeeper.ConfirmOperation.Builder<TimeStamp> {

		public Builder(Context context) {
			super(context);
			setDialogTitle(context.getString(R.string.timestamp_confirm_delete_title));
			setDialogMessage(context.getString(R.string.timestamp_confirm_delete_message));
		}

		@Override
		public DeleteOperation build() {
			return new DeleteOperation(this);
		}
	}	
}
