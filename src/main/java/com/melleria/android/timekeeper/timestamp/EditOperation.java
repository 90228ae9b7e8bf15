/*
 * Opens the timestamp editor for one timestamp, passing its id in the intent, and starts it either
 * for a result or plainly, depending on the request code.
 */
package com.melleria.android.timekeeper.timestamp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melleria.Operation;
import com.melleria.android.operations.ContextOperation;

public class EditOperation extends ContextOperation<TimeStamp> {

	int requestCode = 0;

	protected EditOperation(EditOperation.Builder builder) {
		super(builder);
		this.requestCode = builder.getRequestCode();
	}

	@Override
	protected boolean processItem() {			
		Intent i = new Intent(getContext(), Editor.class);
		i.putExtra(Editor.INTENT_TIMESTAMP_ID, getItem().getId());
		Activity a = (Activity)getContext();
		// A negative request code, such as the Builder default of -1, starts the editor without
		// expecting a result.
		if (a != null && requestCode >= 0) {
			a.startActivityForResult(i, requestCode);
		}
		else {
			getContext().startActivity(i);
		}
		return true;
	}


	public static class Builder extends ContextOperation.Builder<TimeStamp> {

		/**
		 * Stays -1 unless setRequestCode is called; CalendarView passes RequestUpdate.
		 */
		int requestCode = -1;

		public Builder(Context context) {
			super(context);
		}
		
		public int getRequestCode() {
			return this.requestCode;
		}
		
		
		public EditOperation.Builder setRequestCode(int value) {
			this.requestCode = value;
			return this;
		}		
		
		@Override
		public Operation<TimeStamp> build() {
			return new EditOperation(this);
		}
	}	
}
