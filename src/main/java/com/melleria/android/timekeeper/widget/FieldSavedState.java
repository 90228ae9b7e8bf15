/*
 * Carries a view's own values in a Bundle next to the superclass state, so DateTimeField and
 * TextFieldEditor can save and restore their contents.
 */
package com.melleria.android.timekeeper.widget;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class FieldSavedState extends View.BaseSavedState {

    Bundle fieldValues;

    public Bundle getFieldValues() {
        return fieldValues;
    }

    public void setFieldValues(Bundle value) {
        this.fieldValues = value;
    }

    public FieldSavedState(Parcelable superState) {
        super(superState);
    }

    private FieldSavedState(Parcel in) {
        // Reads in the same order that writeToParcel writes: superclass state first, then the
        // Bundle.
        super(in);
        this.setFieldValues(in.readBundle());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeBundle(this.getFieldValues());
    }

    /**
     * Used by the platform to rebuild instances from a Parcel.
     */
    public static final Creator<FieldSavedState> CREATOR = new Creator<FieldSavedState>() {
        public FieldSavedState createFromParcel(Parcel in) {
            return new FieldSavedState(in);
        }

        public FieldSavedState[] newArray(int size) {
            return new FieldSavedState[size];
        }
    };
}
