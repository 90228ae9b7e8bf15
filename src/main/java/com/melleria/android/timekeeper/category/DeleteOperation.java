/*
 * A confirmable operation that deletes one Category. The Builder presets the dialog title and
 * message from string resources. build() yields a DeleteOperation whose processItem deletes the
 * held item through the shared category data provider and returns true.
 */
package com.melleria.android.timekeeper.category;

import android.content.Context;

import com.melleria.android.timekeeper.ConfirmOperation;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;

public class DeleteOperation extends ConfirmOperation<Category> {
    protected DeleteOperation(Builder builder) {
        super(builder);
    }

    @Override
    protected boolean processItem() {
        TimeKeeperDataProvider.INSTANCE.getCategoryDataProvider().deleteCategory(getItem());
        return true;
    }

    public static class Builder extends ConfirmOperation.Builder<Category>{
        public Builder(Context context) {
            super(context);
            this.setDialogTitle(getString(R.string.category_confirm_delete_title));
            this.setDialogMessage(getString(R.string.category_confirm_delete_message));
        }

        @Override
        public com.melleria.android.operations.ConfirmOperation<Category> build() {
            return new DeleteOperation(this);
        }
    }
}
