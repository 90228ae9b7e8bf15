package com.melleria.android.timekeeper.timestamp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.data.TimeStampDataProvider;
import com.melleria.android.timekeeper.widget.DateTimeField;
import com.melleria.android.timekeeper.widget.TextFieldEditor;

import java.util.Calendar;
import java.util.EventObject;

/**
 * Edits one stored timestamp whose id comes in INTENT_TIMESTAMP_ID. Field changes go straight to
 * the in-memory timestamp and reach storage only when save passes validation. Save ends with
 * RESULT_OK; cancel finishes without setting a result.
 */
public class Editor extends Activity {

	public static final String INTENT_TIMESTAMP_ID = "INTENT_TIMESTAMP_ID";

	private TimeStamp timeStamp;
	private TimeStampDataProvider timeStampData;
	private TextView durationField;
	private TextFieldEditor commentsField;
	private DateTimeField startDate;
	private DateTimeField endDate;
	private Button setEndDateTime;

	View.OnClickListener saveTimeStamp = new View.OnClickListener() {
		public void onClick(View view) {
			if (saveTimeStamp()) {
				setResult(RESULT_OK);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		//Get the timestamp id if it was passed in the intent
		final long timeStampId = intent.getLongExtra(INTENT_TIMESTAMP_ID, -1);

		//Get the timestamp data provider
		timeStampData = TimeKeeperDataProvider.INSTANCE.getTimeStampDataProvider();

		//Check if this is a restart when the screen is rotated
		timeStamp = (TimeStamp) getLastNonConfigurationInstance();

		//If nothing was retained from a prior configuration then
		//retrieve the timestamp for the given id (if there was an id)
		if (timeStamp == null && timeStampId != -1) {
			// A fresh load happens only when nothing was retained, so unsaved edits survive a
			// rotation. A missing id arrives as -1 and skips the load.
			timeStamp = timeStampData.getTimeStamp(timeStampId);
		}

		// Without an id or a matching record, the activity closes before any view is set, and none
		// of the setup below runs.
		if (timeStamp == null) {
			finish();	//Something is wrong, don't do anything
		} else {
			com.melleria.android.timekeeper.activity.Activity activity = TimeKeeperDataProvider.INSTANCE.getActivityDataProvider().getActivity(timeStamp.getActivityId());
			setTitle(getString(R.string.timestamp_activity_title, activity.getName()));
			setContentView(R.layout.timestamp_editor);
			commentsField = (TextFieldEditor)this.findViewById(R.id.commentsField);
			Button save = (Button)this.findViewById(R.id.save);
			startDate = (DateTimeField)this.findViewById(R.id.startDateTime);
			endDate = (DateTimeField)this.findViewById(R.id.endDateTime);
			durationField = (TextView)this.findViewById(R.id.durationField);
			setEndDateTime = (Button)this.findViewById(R.id.setEndDateTime);


			// Both date listeners change only the in-memory timestamp; storage is updated on save.
			startDate.addDateTimeChangedListeners(new DateTimeField.DateTimeChangedListener() {
				@Override
				public void dateTimeChanged(EventObject e) {
					//Apply the date time
					timeStamp.setStartTime(startDate.getDateTime());
					updateDuration();
				}
			});

			endDate.addDateTimeChangedListeners(new DateTimeField.DateTimeChangedListener() {
				@Override
				public void dateTimeChanged(EventObject e) {
					//Apply the date time
					timeStamp.setEndTime(endDate.getDateTime());
					updateDuration();
				}
			});

			commentsField.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					//Apply the comments
					timeStamp.setComments(s.toString());
				}
				@Override
				public void afterTextChanged(Editable s) {
					//Do nothing
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					//Do nothing
				}
			});

			// Fills an open timestamp's end with the current time, then swaps the button for the
			// end field.
			setEndDateTime.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					//Set the end date and time of the TimeStamp
					timeStamp.setEndTime(Calendar.getInstance());
					updateEndFieldViews();
					updateDuration();
				}
			});

			updateDuration();

			// An open timestamp has no end field to edit until the button sets one.
			if (timeStamp.getEndTime() == null) {
				endDate.setVisibility(View.GONE);
			}
			save.setOnClickListener(saveTimeStamp);

			commentsField.setFieldValue(timeStamp.getComments());
			Button cancel = (Button)this.findViewById(R.id.cancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			//Update the views with the current timestamp data
			startDate.setDateTime(timeStamp.getStartTime());
			updateEndFieldViews();
		}
	}

	protected void updateEndFieldViews() {
		if (timeStamp.getEndTime() == null) {
			//If not end date, then hide end date and show the set to 'Set to current' button
			setEndDateTime.setVisibility(View.VISIBLE);
			endDate.setVisibility(View.GONE);
		}
		else {
			//If there is an end date, then show only the end date
			setEndDateTime.setVisibility(View.GONE);
			endDate.setDateTime(timeStamp.getEndTime());
			endDate.setVisibility(View.VISIBLE);
		}
	}

	protected void updateDuration() {
		DurationFormat df = new DurationFormat();
		String durationText;
		// An open timestamp is shown in italics with an in-progress label.
		if (timeStamp.getEndTime() == null) {
			df.setDuration(timeStamp.getDuration());
			durationText = String.format("%s - %s", df.toString(), getString(R.string.timestamp_inprocess));
			durationField.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
		}
		else {
			//Get the duration
			df.setDuration(timeStamp.getDuration());
			durationText = df.toString();
			durationField.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		}
		durationField.setText(durationText);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Picked up by getLastNonConfigurationInstance in onCreate after a rotation.
		return timeStamp;
	}

	/**
	 * Verify that the TimeStamp attributes have valid values.
	 * @return True if attributes have valid values, else False.
	 */
	private boolean validateTimeStamp() {
		boolean valid = true;
		if (this.timeStamp.getEndTime() != null) {
			// Compares the field values. A start equal to the end is allowed; a start after it
			// blocks the save. With no end time nothing is checked.
			if (startDate.getDateTime().compareTo(endDate.getDateTime()) > 0) {

				new AlertDialog.Builder(this)
				.setTitle(R.string.error)
				.setMessage(R.string.timestamp_error_start_after_end)
				.setPositiveButton(R.string.ok, null)
				.create()
				.show();
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * Validate and the save the timestamp.
	 * @return True if the TimeStamp was saved, else False.
	 */
	private boolean saveTimeStamp() {
		boolean saved = false;
		//Verify and validate the timestamp attributes
		if (this.validateTimeStamp()) {
			// Written only after validation succeeds.
			timeStampData.updateTimeStamp(this.timeStamp);
			saved = true;
		}
		return saved;
	}
}
