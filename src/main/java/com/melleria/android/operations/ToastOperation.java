/*
 * Operation that shows its message as a Toast after the base onProcessed has notified the listener
 * and cleared the item; the message, the duration and whether to show it come from the Builder.
 */
package com.melleria.android.operations;

import android.content.Context;
import android.widget.Toast;

abstract public class ToastOperation<T> extends ContextOperation<T> {
    String message;

    public String getMessage() {
        return message;
    }

    protected void setMessage(String message) {
        this.message = message;
    }

    /**
     * duration is passed to Toast.makeText, so it should be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    int duration;
    boolean showMessage;

    protected int getDuration() {
        return duration;
    }

    protected void setDuration(int duration) {
        this.duration = duration;
    }

    protected ToastOperation(Builder<T> builder) {
        super(builder);
        message = builder.getMessage();
        duration = builder.getDuration();
        showMessage = builder.showMessage;
    }

    protected void onProcessed() {
        super.onProcessed();
        // Skipped when showing is off or the message is null or empty, so an unset message shows
        // nothing.
        if (showMessage && message != null && message.length() != 0) {
            Toast.makeText(getContext(), message, duration).show();
        }
    }

    public static abstract class Builder<T> extends ContextOperation.Builder<T> {
        String message;
        /**
         * Defaults: a short toast, and the message is shown.
         */
        int duration = Toast.LENGTH_SHORT;
        boolean showMessage = true;

        public Builder(Context context) {
            super(context);
        }

        public String getMessage() {
            return message;
        }

        /**
         * Unlike setShowMessage, setMessage and setDuration return void, so they cannot be
         * chained.
         */
        public void setMessage(String message) {
            this.message = message;
        }

        public int getDuration() {
            return duration;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public Builder<T> setShowMessage(boolean value) {
            showMessage = value;
            return this;
        }
    }
}
