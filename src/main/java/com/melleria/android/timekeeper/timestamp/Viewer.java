/*
 * Shows one time stamp read-only, using the id passed under INTENT_TIMESTAMP_ID, and offers edit
 * and delete from the options menu. onCreate reads the id and finds the text views. onResume then
 * loads the stamp from the shared data provider and fills the views, so every return to the screen
 * shows current data. Edit hands the same id to the Editor, and delete closes the viewer once the
 * delete operation reports it is done.
 */
package com.melleria.android.timekeeper.timestamp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.melleria.Convert;
import com.melleria.Operation;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.data.TimeStampDataProvider;

import java.util.EventObject;

public class Viewer extends Activity {
	private TimeStampDataProvider timeStampData;
	public static final String INTENT_TIMESTAMP_ID = "INTENT_TIMESTAMP_ID";

	/**
	 * Holds -1 when the launching intent carried no id. onCreate closes the screen in that case.
	 */
	long timeStampId;
	TimeStamp timeStamp;

	TextView startDate;
	TextView endDate;
	TextView duration;
	TextView comments;

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.timestamp_view_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
		case R.id.edit:
			startEditor();
			break;
		case R.id.delete:
			// finish() runs only from the operation's post-process callback, so the viewer stays
			// open until the delete operation has finished its processing.
			new DeleteOperation.Builder(this)
				.setItem(timeStamp)
				.setOnPostProcessListener(new Operation.OnPostProcessListener() {
					
					@Override
					public void onPostProcess(EventObject e) {
						finish();
					}
				})
				.build()
				.process();
			break;
		default:
			processed = super.onOptionsItemSelected(item);
			break;
		}
		return processed;
	}
	
	private void startEditor() {
		Intent intent = new Intent(this, Editor.class);
		// The Editor is given the id under this class's own key, so both screens share one extra
		// name.
		intent.putExtra(INTENT_TIMESTAMP_ID, timeStamp.getId());
		startActivity(intent);		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timestamp_view);

		// -1 is the fallback for a missing extra and doubles as the "no time stamp" marker.
		timeStampId = getIntent().getLongExtra(INTENT_TIMESTAMP_ID, -1);
		if (timeStampId == -1) {
			this.finish();
		} else {
			timeStampData = TimeKeeperDataProvider.INSTANCE.getTimeStampDataProvider();

			startDate = (TextView) findViewById(R.id.startDateTime);
			endDate = (TextView) findViewById(R.id.endDateTime);
			
			duration = (TextView) findViewById(R.id.duration);
			comments = (TextView) findViewById(R.id.comments);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The stamp is reloaded on each resume rather than once in onCreate, so changes saved in
		// the Editor appear when the user comes back.
		timeStamp = timeStampData.getTimeStamp(timeStampId);
		
		InitializeWidgets();
	}

	private void InitializeWidgets() {
		
		DurationFormat format = new DurationFormat();
		format.setDuration(timeStamp.getDuration());
		
		
		startDate.setText(Convert.toString(timeStamp.getStartTime()));
		// A null end time means the stamp is still running, so a fixed "in process" string is
		// shown in place of a date.
		if (timeStamp.getEndTime() == null)
			endDate.setText(R.string.timestamp_inprocess);
		else
			endDate.setText(Convert.toString(timeStamp.getEndTime()));
		duration.setText(format.toString());
		
		comments.setText(timeStamp.getComments());
	}
}
