/*
 * Opens the Viewer screen for one TimeStamp by passing its id in an intent extra. The nested
 * Builder only passes the context up to ContextOperation and creates this operation.
 */
package com.melleria.android.timekeeper.timestamp;

import android.content.Context;
import android.content.Intent;

import com.melleria.Operation;
import com.melleria.android.operations.ContextOperation;

public class ViewOperation extends ContextOperation<TimeStamp> {

	public static class Builder extends ContextOperation.Builder<TimeStamp> {

		public Builder(Context context) {
			super(context);
		}

		@Override
		public Operation<TimeStamp> build() {
			return new ViewOperation(this);
		}
	}

	protected ViewOperation(Builder builder) {
		super(builder);
	}

	@Override
	protected boolean processItem() {
		boolean processed = false;
		TimeStamp timestamp = getItem();
		// When there is no item, no activity is started and false is returned, so the caller sees
		// the item as not processed.
		if (timestamp != null) {
			Intent intent = new Intent(getContext(), Viewer.class);
			intent.putExtra(Viewer.INTENT_TIMESTAMP_ID, timestamp.id);
			getContext().startActivity(intent);
			processed = true;
		}
		return processed;
	}

}
