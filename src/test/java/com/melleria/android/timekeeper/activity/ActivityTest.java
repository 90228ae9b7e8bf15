/*
 * Robolectric tests that run activity tracking end to end. They cover starting and stopping from
 * the list and from the viewer, the minimum-duration and single-active-per-category rules, and the
 * timestamp editor modes. They also cover the activity editor, widget images, reset, delete and
 * CSV export, plus the duration format and image sizing helpers. Each test starts from a newly
 * seeded database and steers behaviour by writing default shared preferences before building the
 * screen under test. The helpers create stamps with times relative to now, look activities up by
 * name, and inspect the intents that the shadows record instead of starting them.
 */
package com.melleria.android.timekeeper.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melleria.android.ImageUtils;
import com.melleria.android.timekeeper.Application;
import com.melleria.android.timekeeper.CategoryFilterSetting;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.TestSupport;
import com.melleria.android.timekeeper.activity.operations.TurnOffActivity;
import com.melleria.android.timekeeper.activity.operations.TurnOnActivity;
import com.melleria.android.timekeeper.category.Category;
import com.melleria.android.timekeeper.data.ActivityDataProvider;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.timestamp.DurationFormat;
import com.melleria.android.timekeeper.timestamp.TimeStamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityTest {
	private Context context;
	private TimeKeeperDataProvider data;

	@Before
	public void setUp() throws Exception {
		// The reset must come before INSTANCE is used, so that the providers rebuild on this
		// test's database.
		TestSupport.resetData();
		context = Application.getContext();
		// This field is assigned after the reset, so the test uses the fresh providers.
		data = TimeKeeperDataProvider.INSTANCE;
	}

	// ---- start / stop ----

	@Test
	public void tappingRowStartsAndTappingToggleStopsWithToasts() {
		// With mode "None" no timestamp editor opens, so no started activity is expected at the
		// end.
		pref(R.string.setting_general_timestamp_editor_displaymode_key, "None");
		// A minimum of 0 keeps the stamp of an immediate stop instead of deleting it.
		pref(R.string.settings_general_minimumDuration_key, "0");
		ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
		ListView listView = list.findViewById(R.id.activityList);

		listView.performItemClick(null, 3, 0); // study, third of four by name
		assertEquals("study turned on", ShadowToast.getTextOfLatestToast());
		assertNotNull(named("study").getCurrentTime());
		assertEquals("study", ((Activity) listView.getItemAtPosition(1)).getName()); // running first

		// The toggle in row 1 is the running study's, so clicking it stops study.
		toggleOfRow(listView, 1).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("study turned off after "));
		// Once stopped, study drops back to its place in name order, position 3.
		assertEquals("study", ((Activity) listView.getItemAtPosition(3)).getName());
		TimeStamp[] stamps = stamps(named("study"));
		assertEquals(1, stamps.length);
		assertNotNull(stamps[0].getEndTime());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	/**
	 * No minimum is set here, so the default minimum applies, and a start followed at once by a
	 * stop falls below it.
	 */
	@Test
	public void stampShorterThanMinimumIsDeletedWithCancelledMessage() {
		pref(R.string.setting_general_timestamp_editor_displaymode_key, "None");
		ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
		ListView listView = list.findViewById(R.id.activityList);
		listView.performItemClick(null, 1, 0);
		// Exercise is first by name and stays first while running, so the same position starts it
		// and then stops it.
		listView.performItemClick(null, 1, 0);
		assertEquals("exercise cancelled: shorter than the minimum duration", ShadowToast.getTextOfLatestToast());
		// A cancelled stamp is deleted, not just ended.
		assertEquals(0, stamps(named("exercise")).length);
		assertNull(named("exercise").getCurrentTime());
	}

	@Test
	public void singleActivePerCategoryStopsRunningOnesOfItsCategories() {
		prefBool(R.string.setting_category_singleActiveActivity_key, true);
		ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
		ListView listView = list.findViewById(R.id.activityList);
		listView.performItemClick(null, 4, 0); // work
		listView.performItemClick(null, 4, 0); // study (same category), now last again
		// The stopped work ran for under the default minimum, so it was cancelled. Its message and
		// the start message are joined by a blank line in one toast.
		assertEquals("work cancelled: shorter than the minimum duration\n\nstudy turned on",
				ShadowToast.getTextOfLatestToast());
		assertNull(named("work").getCurrentTime());
		assertNotNull(named("study").getCurrentTime());
	}

	@Test
	public void editorModeBothOpensTimestampEditorForNewAndEndedStamp() {
		// Mode "Both" opens the timestamp editor when a stamp starts and again when it ends.
		pref(R.string.setting_general_timestamp_editor_displaymode_key, "Both");
		pref(R.string.settings_general_minimumDuration_key, "0");
		ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
		ListView listView = list.findViewById(R.id.activityList);
		listView.performItemClick(null, 1, 0);
		// The stamp id is captured while the stamp is running, so both editor launches can be
		// checked against the same stamp.
		long stampId = named("exercise").getCurrentTime().getId();
		assertTimestampEditor(shadowOf(list).getNextStartedActivityForResult(), stampId);
		listView.performItemClick(null, 1, 0);
		assertTimestampEditor(shadowOf(list).getNextStartedActivityForResult(), stampId);
		// Opening the editor does not hold up the stop: the stamp already has its end time.
		assertNotNull(data.getTimeStampDataProvider().getTimeStamp(stampId).getEndTime());
	}

	@Test
	public void menuStopAllStopsEveryActivityAndFooterShowsTotal() {
		// These activities are turned on through the provider before the list is built, so the
		// list opens with them already running.
		ActivityDataProvider activities = data.getActivityDataProvider();
		activities.turnOnActivity(named("work"));
		activities.turnOnActivity(named("internet"));
		// Adds a finished stamp running from two hours ago to one hour ago, which is one hour
		// long.
		addStamp(named("internet"), 7200, 3600, null);
		ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
		ListView listView = list.findViewById(R.id.activityList);
		// Both internet and work are running, and running activities come first by name, so
		// internet leads.
		assertEquals("internet", ((Activity) listView.getItemAtPosition(1)).getName());

		assertTrue(shadowOf(list).clickMenuItem(R.id.stopActivities));
		for (Activity activity : activities.getAllActivities()) assertNull(activity.getCurrentTime());
		// With nothing running, plain name order returns and exercise is first.
		assertEquals("exercise", ((Activity) listView.getItemAtPosition(1)).getName());
		// The stamps of work and internet that were just stopped fall under the default minimum
		// and are cancelled, so only the one-hour stamp counts.
		assertEquals("1h 0s", ((TextView) list.findViewById(R.id.value)).getText().toString());
	}

	// ---- create / edit ----

	@Test
	public void headerAndMenuAddOpenEditorThatSavesNewActivityWithFilterCategories() {
		Category health = categoryNamed("health");
		// The filter is set before the list is built, so the editor opened from the list takes
		// health as the new activity's category.
		CategoryFilterSetting.setFilteredCategories(new Long[] {health.getId()});
		ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
		((ListView) list.findViewById(R.id.activityList)).performItemClick(null, 0, 0);
		// Position 0 is the header, and clicking it starts the editor for a new activity.
		Intent fromHeader = shadowOf(list).getNextStartedActivity();
		assertEquals(Editor.class.getName(), fromHeader.getComponent().getClassName());
		assertTrue(shadowOf(list).clickMenuItem(R.id.addActivity));
		assertEquals(Editor.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		// Building the editor from the header's intent gives it the same extras that the list
		// passed on.
		Editor editor = Robolectric.buildActivity(Editor.class, fromHeader).setup().get();
		((EditText) editor.findViewById(R.id.activity_edit_field_name)).setText("yoga");
		((EditText) editor.findViewById(R.id.activity_edit_field_description)).setText("mornings");
		((EditText) editor.findViewById(R.id.activity_edit_field_widgetName)).setText("Yoga");
		editor.findViewById(R.id.saveActivity).performClick();

		assertTrue(editor.isFinishing());
		Activity yoga = named("yoga");
		assertEquals("mornings", yoga.getDescription());
		assertEquals("Yoga", yoga.getWidgetName());
		Category[] categories = data.getCategoryDataProvider().getCategories(yoga);
		assertEquals(1, categories.length);
		// The single category is the filter's health category.
		assertEquals("health", categories[0].getName());
	}

	@Test
	public void emptyNameShowsFieldErrorAndDialogAndCancelSavesNothing() {
		// An editor started without an activity id edits a new activity.
		Editor editor = Robolectric.buildActivity(Editor.class).setup().get();
		EditText name = editor.findViewById(R.id.activity_edit_field_name);
		// A name made only of spaces fails the check, the same as an empty name.
		name.setText("   ");
		editor.findViewById(R.id.saveActivity).performClick();
		assertEquals("A name is required", name.getError().toString());
		assertEquals("Invalid entry", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The editor stays open after the failed save.
		assertFalse(editor.isFinishing());

		name.setText("idle");
		editor.findViewById(R.id.cancelActivity).performClick();
		assertTrue(editor.isFinishing());
		// Cancel discards the typed name, so the four seeded activities are all that remain.
		assertEquals(4, data.getActivityDataProvider().getAllActivities().length);
	}

	@Test
	public void viewerMenuEditOpensEditorThatUpdatesTheActivity() {
		Viewer viewer = viewerOf(named("work"));
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.edit));
		Intent edit = shadowOf(viewer).getNextStartedActivity();
		Editor editor = Robolectric.buildActivity(Editor.class, edit).setup().get();
		EditText name = editor.findViewById(R.id.activity_edit_field_name);
		assertEquals("work", name.getText().toString());
		name.setText("office");
		((EditText) editor.findViewById(R.id.activity_edit_field_widgetName)).setText("Off");
		editor.findViewById(R.id.saveActivity).performClick();

		Activity office = named("office");
		// The id from the edit intent is kept, so the save updated the existing row rather than
		// adding one. The -2 default could not match any activity.
		assertEquals(edit.getLongExtra(Editor.INTENT_EXTRA_ACTIVITY_ID, -2), office.getId());
		assertEquals("Off", office.getWidgetName());
		assertNull(named("work"));
		// The rename replaced "work" without changing the number of activities.
		assertEquals(4, data.getActivityDataProvider().getAllActivities().length);
	}

	// ---- widget image ----

	@Test
	public void pickedImageIsDownscaledToWidgetSizeStoredAndClearable() throws Exception {
		// One cell is 70 x 1 - 30 = 40 dp, which at the default mdpi density is 40 pixels.
		pref(R.string.setting_general_widget_imagesize_key, "1"); // 40 dp
		// Background tasks run inline, so the image is decoded before the result handling returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The shadow resolver serves a 200 x 100 PNG for this URI, standing in for a gallery
		// image.
		shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png(200, 100)));
		Activity work = named("work");
		Intent intent = new Intent(context, Editor.class).putExtra(Editor.INTENT_EXTRA_ACTIVITY_ID, work.getId());
		Editor editor = Robolectric.buildActivity(Editor.class, intent).setup().get();

		editor.findViewById(R.id.activity_widget_settings_image_value).performClick();
		IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Feeds the picked URI back as the result of the pick request.
		shadowOf(editor).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(uri));
		// Runs the UI work that the decode posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();

		TextView summary = editor.findViewById(R.id.activity_widget_settings_image_summary);
		// Decoding 200 x 100 into a 40 x 40 box works in two steps. Halving once gives 100 x 50,
		// which is still at least 40 x 40, so the sample size is 2. Halving again gives a height
		// of 25, which is too small, so the decode stops at 100 x 50. It is then scaled by
		// min(40/100, 40/50) = 0.4 to 40 x 20.
		assertEquals("40 x 20 pixels", summary.getText().toString());
		Button clear = editor.findViewById(R.id.activity_widget_settings_image_clear);
		assertEquals(View.VISIBLE, clear.getVisibility());
		editor.findViewById(R.id.saveActivity).performClick();
		byte[] stored = named("work").getWidgetImage();
		Bitmap bitmap = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		assertEquals(40, bitmap.getWidth());
		assertEquals(20, bitmap.getHeight());
		// The stored bytes begin with the PNG signature.
		assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(stored, 4));

		// A new editor built from the same intent loads the stored image.
		Editor again = Robolectric.buildActivity(Editor.class, intent).setup().get();
		again.findViewById(R.id.activity_widget_settings_image_clear).performClick();
		assertEquals(View.INVISIBLE, again.findViewById(R.id.activity_widget_settings_image_summary).getVisibility());
		again.findViewById(R.id.saveActivity).performClick();
		// Clearing the image and saving removes the stored image.
		assertNull(named("work").getWidgetImage());
	}

	// ---- view, reset, delete, export ----

	@Test
	public void longPressOpensTabViewWhoseViewerShowsAndTogglesTheActivity() {
		pref(R.string.setting_general_timestamp_editor_displaymode_key, "None");
		Activity work = named("work");
		work.setDescription("paid");
		// The image is stored directly, so the viewer shows it at its own 30-pixel size.
		work.setWidgetImage(png(30, 30));
		data.getActivityDataProvider().updateActivity(work);
		ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
		ListView listView = list.findViewById(R.id.activityList);
		// Lets the list lay out its rows, so getChildAt returns a view.
		shadowOf(Looper.getMainLooper()).idle();
		// Position 4 is work in name order, after the header at 0. A long press returns true and
		// starts the tab view for that activity.
		assertTrue(listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(4), 4, 0));
		Intent tabIntent = shadowOf(list).getNextStartedActivity();

		TabView tabView = Robolectric.buildActivity(TabView.class, tabIntent).setup().get();
		TabHost tabHost = tabView.getTabHost();
		assertEquals(History.class.getName(), tabContent(tabHost, "history").getComponent().getClassName());
		assertEquals(work.getId(), tabContent(tabHost, "history").getLongExtra(History.INTENT_LONG_EXTRA_ACTIVITY_ID, -1));
		// The history tab and the categories tab both carry the activity id.
		assertEquals(work.getId(), tabContent(tabHost, "categories").getLongExtra(TabView.INTENT_EXTRA_ACTIVITY_ID, -1));
		// The viewer is built from the "activity" tab's intent, as the tab host would build it.
		Viewer viewer = Robolectric.buildActivity(Viewer.class, tabContent(tabHost, "activity")).setup().get();

		ToggleButton toggle = viewer.findViewById(R.id.toggleActivity);
		assertEquals("work", toggle.getText().toString());
		assertFalse(toggle.isChecked());
		assertEquals("paid", ((TextView) viewer.findViewById(R.id.description)).getText().toString());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.widgetImage).getVisibility());
		assertEquals(30, ((ImageView) viewer.findViewById(R.id.widgetImage)).getDrawable().getIntrinsicWidth());
		// Work has no stamps yet, so both counters show zero.
		assertEquals("0s", ((Chronometer) viewer.findViewById(R.id.elapsedToday)).getText().toString());
		assertEquals("0s", ((Chronometer) viewer.findViewById(R.id.elapsedTotal)).getText().toString());

		toggle.performClick();
		assertTrue(toggle.isChecked());
		assertNotNull(named("work").getCurrentTime());
		toggle.performClick();
		assertFalse(toggle.isChecked());
		assertNull(named("work").getCurrentTime());
		// The stop came straight after the start, which is under the default minimum, so the stamp
		// was cancelled.
		assertEquals("work cancelled: shorter than the minimum duration", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resetHistoryAfterConfirmDeletesTheStamps() {
		Activity work = named("work");
		// Gives work a one-hour stamp for the reset to delete.
		addStamp(work, 7200, 3600, null);
		Viewer viewer = viewerOf(work);
		assertEquals("1h 0s", ((Chronometer) viewer.findViewById(R.id.elapsedTotal)).getText().toString());
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.reset));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Reset history", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the confirm click before the result is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, stamps(work).length);
		// The viewer's total is refreshed after the reset.
		assertEquals("0s", ((Chronometer) viewer.findViewById(R.id.elapsedTotal)).getText().toString());
	}

	@Test
	public void deleteAfterConfirmRemovesActivityStampsLinksAndClosesScreen() {
		Activity work = named("work");
		addStamp(work, 7200, 3600, null);
		// Links app widget 42 to work, so the test can check that the delete also removes widget
		// links.
		data.getActivityDataProvider().insertAppWidget(42, work);
		Viewer viewer = viewerOf(work);
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.delete));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Nothing is deleted and the screen stays open until the dialog is confirmed.
		assertFalse(viewer.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(viewer.isFinishing());
		assertNull(data.getActivityDataProvider().getActivity(work.getId()));
		assertEquals(0, stamps(work).length);
		assertEquals(0, data.getCategoryDataProvider().getCategories(work).length);
		assertEquals(0, data.getActivityDataProvider().getActivityWidgetIds(work).length);
		// The widget id no longer maps to any activity.
		assertNull(data.getActivityDataProvider().getActivityByAppWidgetId(42));
	}

	@Test
	public void exportWritesCsvUnderExternalFolderAndToastsItsName() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity work = named("work");
		// The comment contains quotes, so the test can check how the CSV escapes them.
		addStamp(work, 7200, 3600, "said \"hi\"");
		// A ten-minute stamp ending now, with no comment.
		addStamp(work, 600, 0, null);
		Viewer viewer = viewerOf(work);
		// a zone where it is now 15:xx, so the name's hour shows whether the clock is 24-hour
		TimeZone zone = TimeZone.getDefault();
		// Worked example: if the UTC hour is 9, the offset is 15 - 9 = +6 and the local hour
		// becomes 15. If the UTC hour is 23, the offset is GMT-8.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 15 - utcHour)));
		String before, after;
		try {
			// The date and hour are taken both before and after the click, so the test still
			// passes if the hour rolls over in between.
			SimpleDateFormat dateAndHour = new SimpleDateFormat("yyyyMMdd_HH");
			before = dateAndHour.format(new Date());
			assertTrue(shadowOf(viewer).clickMenuItem(R.id.activity_view_option_export_timestamps));
			after = dateAndHour.format(new Date());
		} finally {
			// Restores the JVM default zone so that later tests are not shifted.
			TimeZone.setDefault(zone);
		}

		String toast = ShadowToast.getTextOfLatestToast();
		// The file name is the activity name, the date, the hour, then four more digits, with a
		// .csv extension.
		assertTrue(toast, toast.matches("Exported to work-(" + before + "|" + after + ")\\d{4}\\.csv"));
		File csv = new File(Application.getExternalRootFolder(), toast.substring("Exported to ".length()));
		List<String> lines = Files.readAllLines(csv.toPath());
		// The file holds a header line plus one line per stamp.
		assertEquals(3, lines.size());
		assertEquals("Start,End,Comments", lines.get(0));
		// The comment is quoted and its inner quotes are doubled, following the usual CSV rule.
		assertTrue(lines.get(1), lines.get(1).matches("[-0-9]{10} [:0-9]{8},[-0-9]{10} [:0-9]{8},\"said \"\"hi\"\"\""));
		// A null comment leaves the last field empty.
		assertTrue(lines.get(2), lines.get(2).matches("[-0-9]{10} [:0-9]{8},[-0-9]{10} [:0-9]{8},"));
	}

	@Test
	public void exportWithStorageNotMountedShowsErrorDialog() {
		// With storage not mounted, the export shows an error dialog instead of writing a file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		Viewer viewer = viewerOf(named("work"));
		assertTrue(shadowOf(viewer).clickMenuItem(R.id.activity_view_option_export_timestamps));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertEquals("The export failed.\nExternal storage is not available.", shadowOf(dialog).getMessage().toString());
	}

	// ---- rules ----

	@Test
	public void minimumDurationBoundaryKeepsStampsOfExactlyTheMinimum() {
		pref(R.string.setting_general_timestamp_editor_displaymode_key, "None");
		// A minimum of 20 seconds makes 19 seconds the case just below it and 20 seconds the exact
		// boundary.
		pref(R.string.settings_general_minimumDuration_key, "20");
		ActivityDataProvider activities = data.getActivityDataProvider();
		for (long seconds : new long[] {19, 20}) {
			// Each duration is run through both stop paths: the TurnOffActivity operation and the
			// provider's turnOffActivity.
			for (boolean viaOperation : new boolean[] {true, false}) {
				Activity work = named("work");
				activities.turnOnActivity(work);
				waitForFreshSecond();
				// The start is backdated after the wait, so the measured length is exactly this
				// many seconds.
				backdate(work.getCurrentTime(), seconds);
				if (viaOperation) {
					new TurnOffActivity.Builder(context).setItem(work).build().process();
				} else {
					assertTrue(activities.turnOffActivity(work));
				}
				assertNull(work.getCurrentTime());
				// A stamp is kept only when it lasted at least the minimum, which here is 20
				// seconds.
				assertEquals(seconds + "s via " + viaOperation, seconds >= 20 ? 1 : 0, stamps(work).length);
				// Clears the stamps so the next round counts from zero.
				data.getTimeStampDataProvider().resetHistory(work);
			}
		}
		// turnOffActivity reports false when the activity is not running.
		assertFalse(activities.turnOffActivity(named("work")));
		pref(R.string.settings_general_minimumDuration_key, "x"); // not a number: no minimum
		activities.turnOnActivity(named("work"));
		activities.turnOffActivity(named("work"));
		// Without a minimum, even an immediate stop keeps its stamp.
		assertEquals(1, stamps(named("work")).length);
	}

	@Test
	public void singleActivePerCategoryTurnsOffOnlySameCategoryAndOnlyWhenSet() {
		// A minimum of 0 keeps every stamp, so the cleanup and counts below do not depend on
		// durations.
		pref(R.string.settings_general_minimumDuration_key, "0");
		ActivityDataProvider activities = data.getActivityDataProvider();
		activities.turnOnActivity(named("work"));
		// The single-active setting is not yet set, so starting study does not stop work, even
		// though they share a category.
		new TurnOnActivity.Builder(context).setItem(named("study")).build().process();
		assertNotNull(named("work").getCurrentTime()); // setting off: both run
		activities.stopAllActivities();
		// Removes the stamps that the round above left on work, so the later lookup of work's
		// first stamp finds the new one.
		data.getTimeStampDataProvider().resetHistory(named("work"));

		prefBool(R.string.setting_category_singleActiveActivity_key, true);
		pref(R.string.setting_general_timestamp_editor_displaymode_key, "AtEnd");
		// A host activity is built so that the operations can start the timestamp editor for a
		// result and the shadow can record it.
		ActivityList host = Robolectric.buildActivity(ActivityList.class).setup().get();
		activities.turnOnActivity(named("work"));
		activities.turnOnActivity(named("exercise"));
		TurnOnActivity on = (TurnOnActivity) new TurnOnActivity.Builder(host).setItem(named("study")).build();
		on.process();
		// The updated activities are listed in this order: first the one that was stopped, then
		// the one that was started.
		assertEquals(Arrays.asList("work", "study"), namesOf(on.getUpdatedActivities()));
		assertNull(named("work").getCurrentTime());
		assertNotNull(named("exercise").getCurrentTime()); // other category keeps running
		// AtEnd: the end editor opens for the stopped stamp, none for the new one
		assertTimestampEditor(shadowOf(host).getNextStartedActivityForResult(), stamps(named("work"))[0].getId());
		// Under "AtEnd", starting study opens no editor.
		assertNull(shadowOf(host).getNextStartedActivityForResult());

		// Both: only the start editor opens, the stopped one gets none
		pref(R.string.setting_general_timestamp_editor_displaymode_key, "Both");
		on = (TurnOnActivity) new TurnOnActivity.Builder(host).setItem(named("work")).build();
		on.process();
		// Study shares work's category, so starting work stopped study.
		assertNull(named("study").getCurrentTime());
		// Under "Both", the editor that opens is the start editor for work's new stamp.
		assertTimestampEditor(shadowOf(host).getNextStartedActivityForResult(), named("work").getCurrentTime().getId());
		assertNull(shadowOf(host).getNextStartedActivityForResult());
	}

	@Test
	public void durationFormatFollowsTheUnitSettings() {
		long millis = 90061000L; // 1d 1h 1m 1s
		assertEquals("1d 1h 1m 1s", format(millis));
		units("Hour", "Minute");
		// Worked example: 90061 s is 25 h plus 61 s, and 61 s is 1.0167 minutes. The smallest
		// chosen unit carries the remainder with two decimals, which gives 1.02m.
		assertEquals("25h 1.02m", format(millis));
		// 5430 s is 1 h plus 1830 s, and 1830 s is 30.5 minutes.
		assertEquals("1h 30.50m", format(5430000L));
		units("Second");
		assertEquals("5430s", format(5430000L));
		units("Day", "Second");
		// One day is 86400 s, which leaves 90061 - 86400 = 3661 s.
		assertEquals("1d 3661s", format(millis));
		units("Day");
		// Zero is still shown in the only chosen unit, with two decimals.
		assertEquals("0.00d", format(0L));
	}

	@Test
	public void imageUtilsSizesWidgetsAndFitsImagesKeepingAspect() throws Exception {
		int[] pixels = {40, 110, 180, 250}; // 70 x cells - 30 dp at the default mdpi density
		for (int cells = 1; cells <= 4; cells++) {
			assertEquals(pixels[cells - 1], ImageUtils.getWidgetSizeInPixel(cells, context));
		}
		int[][] cases = { // source w, h, box w, h, expected w, h
			{400, 200, 110, 110, 110, 55},
			{1000, 500, 110, 110, 110, 55},
			{200, 1000, 110, 110, 22, 110},
			{50, 20, 110, 110, 50, 20},
			{300, 300, 40, 40, 40, 40},
		};
		// Two more traced cases. For 1000 x 500, the sample size of 4 gives 250 x 125, which is
		// scaled by 0.44 to 110 x 55. For 200 x 1000, halving would make the width 100, below 110,
		// so the sample size stays 1 and a scale of 0.11 gives 22 x 110. The 50 x 20 case would
		// need a scale above 1, so it is left at its size and never scaled up.
		for (int[] c : cases) {
			Bitmap bitmap = ImageUtils.decodeSampledBitmapFromBytes(png(c[0], c[1]), c[2], c[3]);
			assertEquals(Arrays.toString(c), c[4] + "x" + c[5], bitmap.getWidth() + "x" + bitmap.getHeight());
		}
	}

	// ---- helpers ----

	private void pref(int key, String value) {
		// The commit is synchronous, so the setting is in place before the screen under test reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(key), value).commit();
	}

	private void prefBool(int key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(key), value).commit();
	}

	private void units(String... modes) {
		// The display units are stored as a string set. The modes passed here replace any earlier
		// set.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putStringSet(context.getString(R.string.settings_general_timedisplay_mode_key), new HashSet<>(Arrays.asList(modes)))
				.commit();
	}

	private static String format(long millis) {
		DurationFormat format = new DurationFormat();
		format.setDuration(millis);
		return format.toString();
	}

	private Activity named(String name) {
		return TestSupport.activityNamed(name);
	}

	private Category categoryNamed(String name) {
		for (Category category : data.getCategoryDataProvider().getAllCategories()) {
			if (category.getName().equals(name)) return category;
		}
		return null;
	}

	private TimeStamp[] stamps(Activity activity) {
		// Reads the activity's stamps from the provider, with -1 and true as the last two
		// arguments.
		return data.getTimeStampDataProvider().getTimeStamps(activity, -1, true);
	}

	private static List<String> namesOf(Activity[] activities) {
		String[] names = new String[activities.length];
		// Keeps the array's order, so tests can assert on the order in which operations report
		// activities.
		for (int i = 0; i < names.length; i++) names[i] = activities[i].getName();
		return Arrays.asList(names);
	}

	/** Moves a running stamp's start back by the given seconds, in memory and in the database. */
	private void backdate(TimeStamp stamp, long seconds) {
		Calendar start = Calendar.getInstance();
		start.add(Calendar.SECOND, (int) -seconds);
		stamp.setStartTime(start);
		// The update is written through the provider, so screens and operations that reload the
		// stamp see the earlier start.
		data.getTimeStampDataProvider().updateTimeStamp(stamp);
	}

	/**
	 * Both times are given as seconds before now. For example, 7200 and 3600 give a one-hour stamp
	 * that ended an hour ago.
	 */
	private void addStamp(Activity activity, int startSecondsAgo, int endSecondsAgo, String comments) {
		TimeStamp stamp = new TimeStamp();
		stamp.setActivityId(activity.getId());
		Calendar start = Calendar.getInstance();
		start.add(Calendar.SECOND, -startSecondsAgo);
		stamp.setStartTime(start);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.SECOND, -endSecondsAgo);
		stamp.setEndTime(end);
		stamp.setComments(comments);
		data.getTimeStampDataProvider().insertTimeStamp(stamp);
	}

	/** Stamps hold whole seconds; starting just after a second ticks keeps the measured duration exact. */
	private static void waitForFreshSecond() {
		while (Calendar.getInstance().get(Calendar.MILLISECOND) > 100) Thread.yield();
	}

	private Viewer viewerOf(Activity activity) {
		Intent intent = new Intent(context, Viewer.class).putExtra(Viewer.INTENT_EXTRA_ACTIVITY_ID, activity.getId());
		return Robolectric.buildActivity(Viewer.class, intent).setup().get();
	}

	private static ToggleButton toggleOfRow(ListView listView, int position) {
		// Lets the list lay out its rows first, because getChildAt only sees rows that exist.
		shadowOf(Looper.getMainLooper()).idle();
		// Child views are indexed from the first visible row, not from the adapter position.
		View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
		return row.findViewById(R.id.toggleActivity);
	}

	private static Intent tabContent(TabHost tabHost, String tag) {
		return shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
	}

	private static void assertTimestampEditor(IntentForResult started, long stampId) {
		// This is the timestamp editor, not this package's activity Editor, so its name is written
		// out in full.
		assertEquals(com.melleria.android.timekeeper.timestamp.Editor.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(stampId, started.intent.getLongExtra(com.melleria.android.timekeeper.timestamp.Editor.INTENT_TIMESTAMP_ID, -1));
	}

	private static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Fills the bitmap with one opaque colour and encodes it as a lossless PNG, so a decode
		// returns the same size.
		bitmap.eraseColor(0xFF3366CC);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
