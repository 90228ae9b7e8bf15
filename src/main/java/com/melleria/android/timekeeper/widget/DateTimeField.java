/*
 * Shows one Calendar value as a date button and a time button. Tapping either button opens a
 * picker, and the picked value is written into that same Calendar; the button text is then
 * refreshed and every registered listener is told. getDateTime creates the value lazily as the
 * current time with seconds zeroed. The pickers read the value through getDateTime when they open,
 * so it exists before setDate or setTime run. Across state saves, the value travels as a string
 * inside a FieldSavedState.
 */
package com.melleria.android.timekeeper.widget;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.melleria.Convert;
import com.melleria.android.timekeeper.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;

public class DateTimeField extends LinearLayout {

    Button dateButton;
    Button timeButton;
    static final String SHOWTIME_ATTRIBUTE = "showtime";
    static final String FIELD_STATE_DATETIME_VALUE = "FIELD_STATE_DATETIME_VALUE";
    /**
     * Held by reference, so the Calendar passed to setDateTime is the one the pickers later
     * change.
     */
    private Calendar dateTime;
	/**
	 * Pattern for the time button text; a new pattern takes effect on the next time update.
	 */
	private String timeFormat = "HH:mm:ss";

    public DateTimeField(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initializeViews(attrs);
    }

    public DateTimeField(Context context) {
        super(context);

        this.initializeViews(null);
    }

    /**
     * Refreshes both buttons but does not notify listeners. The argument must not be null, because
     * the date text is read from it.
     */
    public void setDateTime(Calendar dateTime) {
        this.dateTime = dateTime;
        this.setDateDisplay(dateTime);
        this.timeButton.setText( Convert.toString( this.getDateTime(), timeFormat ) );
    }

    private void setDateDisplay(Calendar dateTime) {
        this.dateButton.setText(DateUtils.formatDateTime(getContext(), dateTime.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_SHOW_YEAR));
    }
    
    public void setTimeFormat(String timeFormat) {
		this.timeFormat = timeFormat;
	}

    /**
     * For example, first called at 09:15:42, it returns today at 09:15:00 and keeps that instance
     * for later calls.
     */
    public Calendar getDateTime() {
        if (null == this.dateTime) {
            this.dateTime = Calendar.getInstance();
            this.dateTime.set(Calendar.SECOND, 0);
        }
        return this.dateTime;
    }

    private void initializeViews(AttributeSet attrs) {
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.field_datetime, this, true);

        this.dateButton = (Button) this.findViewById(R.id.dateButton);
        this.timeButton = (Button) this.findViewById(R.id.timeButton);

        dateButton.setOnClickListener(this.dateClickListener);
        timeButton.setOnClickListener(this.timeClickListener);

        // Child view state is saved by view id, and this view saves the whole value itself, so the
        // buttons keep none of their own.
        this.dateButton.setSaveEnabled(false);
        this.timeButton.setSaveEnabled(false);

        if (null != attrs) {
            // Read without a namespace and defaulting to true. When the field is built from code
            // with no attributes, the time button stays as the layout sets it.
            boolean showtime = attrs.getAttributeBooleanValue(null, SHOWTIME_ATTRIBUTE, true);
            this.timeButton.setVisibility(showtime ? View.VISIBLE: View.GONE);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        FieldSavedState fieldState = (FieldSavedState) state;
        super.onRestoreInstanceState(fieldState.getSuperState());

        // setDateTime redraws both buttons from the restored value; listeners are not called.
        this.setDateTime(Convert.toCalendar(fieldState.getFieldValues().getString(
                FIELD_STATE_DATETIME_VALUE)));
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        FieldSavedState fieldState = new FieldSavedState(super.onSaveInstanceState());
        Bundle fieldValue = new Bundle();
        fieldValue.putString(FIELD_STATE_DATETIME_VALUE, Convert.toString(this.getDateTime()));
        fieldState.setFieldValues(fieldValue);
        return fieldState;
    }

    private OnClickListener timeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // The last argument, false, asks for a 12-hour picker. Seconds are reset, so choosing
            // 14:30 over 09:15:42 gives 14:30:00.
            TimePickerDialog timeDialog = new TimePickerDialog(v.getContext(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            setTime(hourOfDay, minute, 0);
                        }
                    }, getDateTime().get(Calendar.HOUR_OF_DAY), getDateTime()
                            .get(Calendar.MINUTE), false);

            timeDialog.show();
        }
    };

    private OnClickListener dateClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            DatePickerDialog datePicker = new DatePickerDialog(v.getContext(),
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                int dayOfMonth) {
                            // monthOfYear is zero-based like Calendar.MONTH, so it is stored
                            // unchanged.
                            setDate(year, monthOfYear, dayOfMonth);
                        }

                    }, getDateTime().get(Calendar.YEAR), getDateTime().get(Calendar.MONTH),
                    getDateTime().get(Calendar.DAY_OF_MONTH));

            datePicker.show();
        }
    };

    private void setTime(int hourOfDay, int minute, int second) {
        this.dateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        this.dateTime.set(Calendar.MINUTE, minute);
        this.dateTime.set(Calendar.SECOND, second);

        this.timeButton.setText(Convert.toString(this.dateTime, this.timeFormat));
        this.onDateTimeChanged();
    }

    private void setDate(int year, int monthOfYear, int dayOfMonth) {
        this.dateTime.set(Calendar.YEAR, year);
        this.dateTime.set(Calendar.MONTH, monthOfYear);
        this.dateTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        this.setDateDisplay(this.dateTime);
        this.onDateTimeChanged();
    }

    /**
     * Duplicates are allowed; removal drops the first matching entry.
     */
    ArrayList<DateTimeChangedListener> dateChangedListeners = new ArrayList<DateTimeChangedListener>();

    public void addDateTimeChangedListeners(DateTimeChangedListener listener) {
        this.dateChangedListeners.add(listener);
    }

    public void removeDateTimeChangedListener(DateTimeChangedListener listener) {
        this.dateChangedListeners.remove(listener);
    }

    /**
     * Each listener gets its own EventObject with this field as the source. Only picker changes
     * reach here.
     */
    private void onDateTimeChanged() {
        for (DateTimeChangedListener listener : this.dateChangedListeners) {
            listener.dateTimeChanged(new EventObject(this));
        }
    }

    public interface DateTimeChangedListener {
        void dateTimeChanged(EventObject event);
    }
}
