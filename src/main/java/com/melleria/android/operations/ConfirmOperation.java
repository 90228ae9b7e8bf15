/*
 * Operation that asks for confirmation in an AlertDialog before running. process is overridden to
 * build the dialog from the title, message and button labels copied from the Builder, and only the
 * positive button runs the inherited process, which calls processItem and, on success,
 * onProcessed. The negative button has no listener, so it just dismisses the dialog and nothing is
 * processed.
 */
package com.melleria.android.operations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class ConfirmOperation<E> extends ContextOperation<E> {

    private String confirmOk;

    public String getConfirmOkButton() {
        return confirmOk;
    }

    public void setConfirmOk(String confirmOk) {
        this.confirmOk = confirmOk;
    }

    private String confirmCancel;

    public String getConfirmCancelButton() {
        return confirmCancel;
    }

    public void setConfirmCancelButton(String confirmCancelButton) {
        this.confirmCancel = confirmCancelButton;
    }

    private String dialogTitle;

    public String getDialogTitle() {
        return dialogTitle;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle= dialogTitle;
    }

    private String dialogMessage;

    public String getDialogMessage() {
        return dialogMessage;
    }

    public void setDialogMessage(String dialogMessage) {
        this.dialogMessage = dialogMessage;
    }

    protected ConfirmOperation(Builder<E> builder) {
        super(builder);
        setDialogTitle(builder.dialogTitle);
        setDialogMessage(builder.dialogMessage);
        setConfirmOk(builder.confirmOk);
        setConfirmCancelButton(builder.confirmCancel);
    }

    @Override
    public void process() {
        // Returns as soon as the dialog is shown; the work happens later on the UI thread when OK
        // is tapped, and getContext() must be able to host a dialog, such as an Activity.
        new AlertDialog.Builder(getContext())
                .setTitle(getDialogTitle())
                .setMessage(getDialogMessage())
                .setPositiveButton(getConfirmOkButton(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The qualified super call reaches Operation.process directly, bypassing
                        // this override, so the dialog is not shown again.
                        ConfirmOperation.super.process(); //Call the concrete process of confirmable operation
                    }
                })
                .setNegativeButton(getConfirmCancelButton(), null)
                .create()
                .show();
    }

    /**
     * Its setters store the labels and text that the ConfirmOperation constructor copies; values
     * that are never set stay null.
     */
    public static abstract class Builder<E> extends ContextOperation.Builder<E> {
        String confirmOk,confirmCancel, dialogTitle, dialogMessage;

        public Builder(Context context) {
            super(context);
        }

        public Builder<E> setDialogConfirmOkText(String confirmString) {
            confirmOk = confirmString;
            return this;
        }

        public Builder<E> setDialogConfirmCancelText(String confirmCancelString) {
            confirmCancel = confirmCancelString;
            return this;
        }

        public Builder<E> setDialogTitle(String title) {
            dialogTitle = title;
            return this;
        }

        public Builder<E> setDialogMessage(String message) {
            dialogMessage = message;
            return this;
        }
    }
}
