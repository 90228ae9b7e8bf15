/*
 * ConfirmOperation whose builder presets the OK and Cancel button labels from this app's string
 * resources; callers can still replace them through the builder setters.
 */
package com.melleria.android.timekeeper;

import android.content.Context;

public abstract class ConfirmOperation<E> extends com.melleria.android.operations.ConfirmOperation<E> {

    protected ConfirmOperation(Builder<E> builder) {
        super(builder);
    }

    public static abstract class Builder<E> extends com.melleria.android.operations.ConfirmOperation.Builder<E> {
        public Builder(Context context) {
            super(context);
            setDialogConfirmOkText(getString(R.string.ok))
                    .setDialogConfirmCancelText(getString(R.string.cancel));
        }
    }
}
