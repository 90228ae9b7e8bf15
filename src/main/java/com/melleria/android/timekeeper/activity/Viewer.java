/*
 * Shows one activity's name, description, optional widget image and three chronometers (current
 * session, today and total), with a toggle that starts or stops timing. onResume reloads the
 * activity by id each time and redraws through initializeWidgets, which also runs after a toggle
 * and after a confirmed reset. The menu offers edit, a reset behind a confirmation dialog, delete
 * that closes the screen once processed, and CSV export of the activity's timestamps.
 */
package com.melleria.android.timekeeper.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melleria.Operation;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.activity.operations.TurnOffActivity;
import com.melleria.android.timekeeper.activity.operations.TurnOnActivity;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.timestamp.DurationFormat;
import com.melleria.android.timekeeper.timestamp.TimeStamp;

import java.util.EventObject;
import java.util.GregorianCalendar;

public class Viewer extends android.app.Activity {
	static public final String INTENT_EXTRA_ACTIVITY_ID = "ACTIVITY_ID";
	
	/**
	 * Reloaded in every onResume; if it comes back null, the screen finishes.
	 */
	Activity activity;
	
	TimeKeeperDataProvider timeKeeperData;
	long activityId;
	
	Chronometer elapsedTotalTime, elapsedTime, elapsedToday;
	TextView description, name;
	ToggleButton toggleActivity;
	ImageView widgetImage;
	
	/**
	 * Dialog id passed to showDialog and resolved in onCreateDialog.
	 */
	private final int DIALOG_CONFIRM_RESET = 0;

	/**
	 * Shared listener that only cancels the dialog.
	 */
	private static final DialogInterface.OnClickListener defaultCancel = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.activity_view_options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		
		switch (item.getItemId()) {
		case R.id.edit:
			{
				Intent activityEditor = new Intent(Viewer.this, Editor.class);
				activityEditor.putExtra(Editor.INTENT_EXTRA_ACTIVITY_ID, activity.getId());
				startActivity(activityEditor);
			}
			break;
		case R.id.reset:
			showDialog(DIALOG_CONFIRM_RESET);
			break;
		case R.id.delete:
			{
				// The post-process listener closes this screen once the operation has finished
				// processing.
				Operation operation = new DeleteOperation.Builder(Viewer.this).
					setItem(activity).
					setOnPostProcessListener(
						new Operation.OnPostProcessListener() {
							public void onPostProcess(EventObject e) {
								Viewer.this.finish();
							}
						}).build();
			operation.process();
			}
			break;
		case R.id.activity_view_option_export_timestamps:
			exportTimeStamps();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		
		return retVal;
	}

	private void exportTimeStamps() {
		ExportToCsv csvExporter = new ExportToCsv.Builder(
				this,
				activity.getName(),
				TimeKeeperDataProvider.INSTANCE.getTimeStampDataProvider().
					getTimeStamps(activity, -1, true)).build();
		// On success the file name goes into the toast; on failure a dialog shows the exporter's
		// error message.
		if (csvExporter.Export()) {
			Toast toast = Toast.makeText(
					this, 
					String.format(getString(R.string.activity_exported_successfully), csvExporter.getFileName()), Toast.LENGTH_LONG);
			toast.show();

		} else {
			(new AlertDialog.Builder(this))
					.setTitle(R.string.error)
					.setMessage(String.format("%s\n%s", 
							getString(R.string.activity_export_failed),
							csvExporter.getErrorMessage()))
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog retVal;
		switch (id) {
		case DIALOG_CONFIRM_RESET:
			retVal = (new AlertDialog.Builder(Viewer.this))
					.setTitle(R.string.activity_confirm_reset_title).setCancelable(true)
					.setMessage(R.string.activity_confirm_reset_message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									resetActivity();
								}
							}).setNegativeButton(R.string.cancel, defaultCancel)
					.create();
			break;
		default:
			retVal = super.onCreateDialog(id);
			break;
		}
		return retVal;
	}

	/**
	 * Redraws in order: the text, the toggle state, the chronometers, then the image. Each step
	 * reads the activity's current state afresh.
	 */
	private void initializeWidgets() {
		initializeActivityInfo();
		initializeToggleButton();
		initializeElapsedTime();
		initializeWidgetImage();
	}

	private void initializeWidgetImage() {
		Bitmap image = activity.getWidgetImageBitmap();

		if (image == null) {
			widgetImage.setVisibility(View.GONE);
		}
		else {
			widgetImage.setVisibility(View.VISIBLE);
			widgetImage.setImageBitmap(image);
		}
	}

	View.OnClickListener toggleActivityClick = new View.OnClickListener() {
		public void onClick(View v) {
			// No current timestamp means timing is off, so a click starts it; otherwise a click
			// stops it. The widgets are redrawn afterwards because that state has changed.
			if (activity.getCurrentTime() == null) {
				Operation operation = new TurnOnActivity.Builder(Viewer.this).
					setItem(activity).
					build();
				operation.process();
			}
			else {
				Operation operation = new TurnOffActivity.Builder(Viewer.this).
					setItem(activity).build();
				operation.process();
			}
			
			initializeWidgets();
		}
	};
	
	private void initializeActivityInfo() {
		// On and off texts are the same, so the name always shows and only the checked state tells
		// whether timing runs.
		toggleActivity.setTextOn(activity.getName());
		toggleActivity.setTextOff(activity.getName());
		description.setText(activity.getDescription());
	}

	private void resetActivity() {
		timeKeeperData.getTimeStampDataProvider().resetHistory(activity);
		
		initializeWidgets();
	}

	private void initializeToggleButton() {
		TimeStamp timeStamp = activity.getCurrentTime();
		
		toggleActivity.setChecked(timeStamp != null);
	}

	/**
	 * A Chronometer shows the time since its base, so a base of now minus a duration makes it
	 * start at that duration. For example, today 600000 ms at now 1000000 gives base 400000, which
	 * shows 10:00.
	 */
	private void initializeElapsedTime() {
		TimeStamp timeStamp = activity.getCurrentTime();
		long durationToday = 
			timeKeeperData.getTimeStampDataProvider().getTodayInMillis(activity);
		long totalDuration =
			timeKeeperData.getTimeStampDataProvider().getTotalTimeInMillis(activity);
		
		long currentTime = SystemClock.elapsedRealtime();
		
		elapsedTime.setBase(currentTime);
		elapsedToday.setBase(currentTime - durationToday);
		elapsedTotalTime.setBase(currentTime - totalDuration);

		// Stopped chronometers do not tick, so today's and total text are written directly through
		// DurationFormat.
		if (timeStamp == null) {
			elapsedTime.stop();
			elapsedToday.stop();
			elapsedTotalTime.stop();
			
			DurationFormat format = new DurationFormat();
			format.setDuration(durationToday);
			elapsedToday.setText(format.toString());
			
			format.setDuration(totalDuration);
			elapsedTotalTime.setText(format.toString());
			
		} else {
			// Wall-clock length of the running session. Only the current and total bases are
			// shifted by it; today's base stays as computed from getTodayInMillis.
			long duration = new GregorianCalendar().getTimeInMillis() - timeStamp.getStartTime().getTimeInMillis();

			elapsedTime.setBase(currentTime - duration);
			
			elapsedTotalTime.setBase(elapsedTotalTime.getBase() -duration);
			
			elapsedTime.start();
			elapsedToday.start();
			elapsedTotalTime.start();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		timeKeeperData = TimeKeeperDataProvider.INSTANCE;
		activityId = getIntent().getLongExtra(INTENT_EXTRA_ACTIVITY_ID, -1);

		// With no id the screen finishes before any view is set; updateActivity in onResume then
		// also finishes, since activity stays null.
		if (activityId == -1) {
			finish();
		} 
		else {
			setContentView(R.layout.activity_view);
	
			description = (TextView)findViewById(R.id.description);

			toggleActivity = (ToggleButton) findViewById(R.id.toggleActivity);
			toggleActivity.setOnClickListener(toggleActivityClick);
			elapsedTime = (Chronometer) findViewById(R.id.elapsedCurrent);
			elapsedToday = (Chronometer) findViewById(R.id.elapsedToday);
			elapsedTotalTime = (Chronometer) findViewById(R.id.elapsedTotal);
			
			widgetImage = (ImageView)findViewById(R.id.widgetImage);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		elapsedTime.stop();
		elapsedTotalTime.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		updateActivity();
		
		if (activity != null)
			initializeWidgets();
	}

	/**
	 * An id of -1 skips the lookup, so activity stays null and the screen finishes.
	 */
	private void updateActivity() {
		if (activityId != -1)
			activity = timeKeeperData.getActivityDataProvider().getActivity(activityId);
		
		if (activity == null)
			finish();
	}
}
