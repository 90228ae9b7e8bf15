/*
 * Covers the general-settings screen and the GeneralSettings readers, and the migration of a
 * legacy settings row and of the single time unit into preferences. It also covers the home-screen
 * widget: its configuration, a tap that toggles the activity, redraws on update and delete
 * broadcasts, and the click action's format. Robolectric shadows stand in for AppWidgetManager,
 * toasts and dialogs, and widget views are read back from the shadow manager after each action.
 * The last test drives helpers for stamp ranges, grouping by date, the stamp list adapter, the
 * category filter label and HistoryDisplay positions. setUp resets the data and fills the shared
 * fields before each test.
 */
package com.melleria.android.timekeeper.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melleria.Convert;
import com.melleria.android.timekeeper.Application;
import com.melleria.android.timekeeper.HistoryDisplay;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.TestSupport;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.activity.ActivityList;
import com.melleria.android.timekeeper.appwidget.TimeKeeperWidgetConfiguration;
import com.melleria.android.timekeeper.appwidget.TimeKeeperWidgetProvider;
import com.melleria.android.timekeeper.category.Category;
import com.melleria.android.timekeeper.category.CategoryFiltersView;
import com.melleria.android.timekeeper.data.ActivityDataProvider;
import com.melleria.android.timekeeper.data.CategoryDataProvider;
import com.melleria.android.timekeeper.data.SettingDataProvider;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.data.TimeStampDataProvider;
import com.melleria.android.timekeeper.timestamp.DurationFormat;
import com.melleria.android.timekeeper.timestamp.GroupByDate;
import com.melleria.android.timekeeper.timestamp.TimeStamp;
import com.melleria.android.timekeeper.timestamp.TimestampAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsWidgetTest {
    /**
     * Both names are built from the provider class name. The tests append "_" and a widget id to
     * the toggle action.
     */
    static final String TOGGLE = TimeKeeperWidgetProvider.class.getName() + ".INTENT_TOGGLE_ACTIVITY_ACTION";
    static final String EXTRA_ID = TimeKeeperWidgetProvider.class.getName() + ".INTENT_EXTRA_ACTIVITY_ID";

    Context context;
    SharedPreferences prefs;
    ActivityDataProvider activities;
    /**
     * Provider for the raw settings rows; the legacy tests put XML in row 1.
     */
    SettingDataProvider rows;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        activities = TimeKeeperDataProvider.INSTANCE.getActivityDataProvider();
        rows = TimeKeeperDataProvider.INSTANCE.getSettingsDataProvider();
    }

    @Test
    public void settingsScreenHoldsWhatTheCodeReadsChangesTheAppAndResets() {
        ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
        // Read before the screen opens, so these are the values the code falls back on when
        // nothing is stored.
        String codeDefaults = readSettings();
        GeneralSettingsActivity settings = openSettings(list);
        // the screen stores the code's own default under every key the code reads, and no other
        assertEquals("[minimumDuration, reportDisplayMode, singleActiveActivity, timeDisplayModes, timestampEditorMode,"
                + " weekStart, widgetImageSize, widgetTransparentBackground]", new TreeSet<>(prefs.getAll().keySet()).toString());
        // After the screen has written its values, the readers return the same string, so each
        // stored value equals the code's own default.
        assertEquals(codeDefaults, readSettings());

        // every value offered is one the code understands
        int[][] lists = {{R.string.setting_general_timestamp_editor_displaymode_key, 1},
                {R.string.settings_general_report_displayMode_key, 4}, {R.string.settings_report_start_of_the_week_key, 5},
                {R.string.setting_general_widget_imagesize_key, 6}};
        for (int[] row : lists) {
            ListPreference choice = pref(settings, row[0]);
            assertEquals(choice.getEntries().length, choice.getEntryValues().length);
            for (CharSequence value : choice.getEntryValues()) {
                choice.setValue(value.toString());
                // Selecting each offered value must make the reader return that same string.
                assertEquals(value.toString(), readSettings().split("\\|")[row[1]]);
            }
        }
        ListPreference imageSize = pref(settings, R.string.setting_general_widget_imagesize_key);
        // The loop leaves the last offered size selected, and the summary shows its entry text.
        assertEquals("4 home-screen cells", imageSize.getSummary().toString());
        MultiSelectListPreference units = pref(settings, R.string.settings_general_timedisplay_mode_key);
        // With only Minute chosen, 90 000 ms formats as 90 000 / 60 000 = 1.50 minutes.
        units.setValues(new HashSet<>(Arrays.asList("Minute")));
        DurationFormat format = new DurationFormat();
        format.setDuration(90000);
        assertEquals("1.50m", format.toString());
        ((CheckBoxPreference) pref(settings, R.string.setting_category_singleActiveActivity_key)).setChecked(true);
        ((CheckBoxPreference) pref(settings, R.string.setting_widget_textbackground_classic_key)).setChecked(false);
        // The fields are 15 s minimum, the last editor mode Both, only Minute, single active on,
        // the last report mode Daily, the last week start 7, size 4, and background off.
        assertEquals("15|Both|[Minute]|true|Daily|7|4|false", readSettings());

        // the list's help text follows the minimum duration on return: hidden at 0, back above 0
        TextView helpText = list.findViewById(R.id.helpText);
        ((EditTextPreference) pref(settings, R.string.settings_general_minimumDuration_key)).setText("0");
        // Finishing the settings screen and passing its result back makes the list re-read the
        // minimum duration.
        returnTo(list, settings);
        assertEquals(View.GONE, helpText.getVisibility());
        settings = openSettings(list);
        ((EditTextPreference) pref(settings, R.string.settings_general_minimumDuration_key)).setText("30");
        returnTo(list, settings);
        assertEquals(View.VISIBLE, helpText.getVisibility());
        assertEquals("Activities stopped within 30 seconds are cancelled.", helpText.getText().toString());

        // Reset to defaults asks first, then clears and closes
        settings = openSettings(list);
        shadowOf(settings).clickMenuItem(R.id.general_settings_reset_to_default_option);
        // Reset first shows a confirmation, and the clear runs only after the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.isFinishing());
        assertTrue(prefs.getAll().isEmpty());
        returnTo(list, settings);
        // With preferences cleared, the text falls back to the 15-second default.
        assertEquals("Activities stopped within 15 seconds are cancelled.", helpText.getText().toString());
    }

    /**
     * Opens settings from the list's menu. It only peeks at the started intent so that the intent
     * stays queued for returnTo to take later.
     */
    private GeneralSettingsActivity openSettings(ActivityList list) {
        shadowOf(list).clickMenuItem(R.id.timekeeperSettings);
        IntentForResult started = shadowOf(list).peekNextStartedActivityForResult();
        assertEquals(GeneralSettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(GeneralSettingsActivity.class, started.intent).setup().get();
    }

    /**
     * Finishing fixes the result code and data. The queued start is then taken and passed with
     * them to receiveResult, which delivers the result to the list as it would get it on return.
     */
    private static void returnTo(ActivityList list, GeneralSettingsActivity settings) {
        settings.finish();
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        shadowOf(list).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    private <T> T pref(GeneralSettingsActivity settings, int key) {
        return (T) settings.findPreference(context.getString(key));
    }

    private String readSettings() {
        // A fixed field order, 0 to 7, that the index table above relies on. The display modes go
        // through an EnumSet so their order is the enum's, whatever order the array has.
        return GeneralSettings.getTimeStampMinimumDuration(context) + "|" + GeneralSettings.getTimestampEditorMode(context)
                + "|" + EnumSet.copyOf(Arrays.asList(GeneralSettings.getDisplayModes(context)))
                + "|" + GeneralSettings.allowSingleActivePerCategory(context) + "|" + GeneralSettings.getHistoryDisplay(context)
                + "|" + GeneralSettings.getWeekelyReportStartingDay(context) + "|" + GeneralSettings.getWidgetImageSize(context)
                + "|" + GeneralSettings.useTransparentBackgroundWidgetButton(context);
    }

    @Test
    public void applicationStartMovesTheLegacySettingsRowIntoThePreferences() {
        // The legacy settings are XML text in settings row 1.
        rows.setSetting(1L,
                "<settings unitdisplay=\"Minute\"><timeStampSettings minDuration=\"40\" historyDisplay=\"Weekly\" editorMode=\"Both\"/></settings>");
        ((Application) context).onCreate();
        assertEquals("[Minute]", Arrays.toString(GeneralSettings.getDisplayModes(context)));
        assertEquals("40|Both|Weekly", GeneralSettings.getTimeStampMinimumDuration(context) + "|"
                + GeneralSettings.getTimestampEditorMode(context) + "|" + GeneralSettings.getHistoryDisplay(context));
        assertNull(rows.getSetting(1L));
        ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
        assertEquals("Activities stopped within 40 seconds are cancelled.",
                ((TextView) list.findViewById(R.id.helpText)).getText().toString());
    }

    @Test
    public void legacySettingsParserKeepsDefaultsForWhatItCannotRead() {
        // Each case pairs the row text with the expected
        // "unit|minDuration|editorMode|reportDisplay". An empty historyDisplay keeps Daily, and
        // for the empty row nothing at all is stored.
        String[][] cases = {
                {"<settings unitdisplay=\"Day\"><timeStampSettings minDuration=\"5\"/></settings>", "Day|5|AtEnd|Daily"},
                {"<settings unitdisplay=\"Second\"><timeStampSettings minDuration=\"9\" historyDisplay=\"\" editorMode=\"None\"/></settings>", "Second|9|None|Daily"},
                // no unitdisplay: parsing stops at once
                {"<settings><timeStampSettings minDuration=\"5\" historyDisplay=\"Monthly\"/></settings>", "Hour|15|AtEnd|Daily"},
                // minDuration not a number: what follows it keeps its default
                {"<settings unitdisplay=\"Day\"><timeStampSettings minDuration=\"ten\" editorMode=\"None\"/></settings>", "Day|15|AtEnd|Daily"},
                {"", null},
        };
        for (String[] c : cases) {
            // Preferences are cleared so each case's values can only come from its own upgrade.
            prefs.edit().clear().commit();
            rows.setSetting(1L, c[0]);
            GeneralSettings.upgrade(context);
            String stored = prefs.getString("timeDisplayUnit", null) + "|" + prefs.getString("minimumDuration", null)
                    + "|" + prefs.getString("timestampEditorMode", null) + "|" + prefs.getString("reportDisplayMode", null);
            assertEquals(c[0], c[1] == null ? "null|null|null|null" : c[1], stored);
            // The row is deleted only when the text could be read; the empty-text case leaves it
            // in place.
            if (c[1] != null) assertNull(rows.getSetting(1L));
        }
    }

    /**
     * upgrade_136 replaces the old single-unit key with the unit set. A known unit becomes a
     * one-item set, an unknown one gives Second, Minute, Hour and Day, and with no old key the
     * Hour set already stored stays. The old key is gone afterwards in every case.
     */
    @Test
    public void upgrade136TurnsTheSingleUnitIntoAUnitSet() {
        String unitKey = key(R.string.settings_general_timedisplay_unit_key);
        String setKey = key(R.string.settings_general_timedisplay_mode_key);
        String[][] cases = {{"Minute", "[Minute]"}, {"Fortnight", "[Second, Minute, Hour, Day]"}, {null, "[Hour]"}};
        for (String[] c : cases) {
            prefs.edit().clear().putStringSet(setKey, new HashSet<>(Arrays.asList("Hour"))).commit();
            if (c[0] != null) prefs.edit().putString(unitKey, c[0]).commit();
            GeneralSettings.upgrade_136(context);
            assertFalse(prefs.contains(unitKey));
            assertEquals(c[0], c[1], EnumSet.copyOf(Arrays.asList(GeneralSettings.getDisplayModes(context))).toString());
        }
    }

    @Test
    public void widgetConfigurationBindsTheChosenActivityAndLeavingCancels() {
        ShadowAppWidgetManager manager = widgetManager();
        int[] ids = manager.createWidgets(TimeKeeperWidgetProvider.class, R.layout.timekeeper_appwidget, 2);
        // A widget with no activity bound is drawn as "No activity".
        assertEquals("No activity", label(ids[0]));

        TimeKeeperWidgetConfiguration config = configure(ids[0]);
        ListView choices = config.findViewById(R.id.activityList);
        assertEquals("[exercise, internet, study, work]", names(choices));
        TabHost tabs = config.findViewById(R.id.tabhost);
        // Tab 1 holds the category list, with no header row, so position 2 is work.
        tabs.setCurrentTab(1);
        ListView categories = config.findViewById(R.id.categoryList);
        assertEquals("work", ((Category) categories.getItemAtPosition(2)).getName());
        // Choosing a category narrows the activity tab to the activities that carry it, study and
        // work here.
        categories.performItemClick(null, 2, 2);
        tabs.setCurrentTab(0);
        assertEquals("[study, work]", names(choices));
        choices.performItemClick(null, 1, 1);
        assertTrue(config.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The result carries the widget id, as a widget configuration must return it.
        assertEquals(ids[0], shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals("work", activities.getActivityByAppWidgetId(ids[0]).getName());
        assertEquals("work", label(ids[0]));

        TimeKeeperWidgetConfiguration left = configure(ids[1]);
        // Leaving with back gives RESULT_CANCELED and binds nothing to the second widget.
        left.onBackPressed();
        assertTrue(left.isFinishing());
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
        assertNull(activities.getActivityByAppWidgetId(ids[1]));
    }

    /**
     * With one active activity allowed, starting work stops study. Every widget bound to either
     * activity is then redrawn, and a stop inside the minimum duration cancels the stamp.
     */
    @Test
    public void widgetTapTogglesTheActivityAndRedrawsEveryWidgetOfItAndOfThoseItStopped() {
        prefs.edit().putBoolean(key(R.string.setting_category_singleActiveActivity_key), true).commit();
        ShadowAppWidgetManager manager = widgetManager();
        int[] ids = manager.createWidgets(TimeKeeperWidgetProvider.class, R.layout.timekeeper_appwidget, 3);
        // Widgets 0 and 1 show work and widget 2 shows study.
        TimeKeeperWidgetProvider.buildWidgetView(context, ids[0], named("work"));
        TimeKeeperWidgetProvider.buildWidgetView(context, ids[1], named("work"));
        TimeKeeperWidgetProvider.buildWidgetView(context, ids[2], named("study"));

        tap(button(ids[2]));
        assertEquals("study turned on", toast());
        tap(button(ids[0]));
        // Study ran less than the minimum duration, so it is cancelled rather than saved. Both
        // messages go in one toast, separated by a blank line.
        assertEquals("study cancelled: shorter than the minimum duration\n\nwork turned on", toast());
        Activity work = named("work");
        assertNull(named("study").getCurrentTime());
        // A running widget shows the name, a blank line, then the start time as HH:mm.
        String on = "work\n\n" + Convert.toString(work.getCurrentTime().getStartTime(), "HH:mm");
        for (int id : new int[] {ids[0], ids[1]}) {
            assertEquals(on, label(id));
            assertEquals(color(R.color.appwidget_on_text), button(id).getCurrentTextColor());
        }
        assertEquals("study", label(ids[2]));
        assertEquals(color(R.color.appwidget_off_text), button(ids[2]).getCurrentTextColor());

        // the other widget of the same activity stops it (too short: cancelled)
        tap(button(ids[1]));
        assertEquals("work cancelled: shorter than the minimum duration", toast());
        assertNull(named("work").getCurrentTime());
        assertEquals("work", label(ids[0]));
    }

    /**
     * An activity with a widget image is drawn with the image button and a caption, and the
     * caption gains the start time after a space once running. An update broadcast redraws the
     * button background from the classic-background preference. A delete broadcast unbinds only
     * the deleted widget.
     */
    @Test
    public void widgetDrawsImageAndClassicButtonRedrawsOnUpdateAndForgetsDeletedWidgets() {
        ShadowAppWidgetManager manager = widgetManager();
        int[] ids = manager.createWidgets(TimeKeeperWidgetProvider.class, R.layout.timekeeper_appwidget, 2);
        Activity exercise = named("exercise");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Any decodable image serves, so an 8 by 8 PNG is stored as the widget image.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        exercise.setWidgetImage(png.toByteArray());
        activities.updateActivity(exercise);
        TimeKeeperWidgetProvider.buildWidgetView(context, ids[0], exercise);
        TimeKeeperWidgetProvider.buildWidgetView(context, ids[1], named("internet"));
        View image = manager.getViewFor(ids[0]).findViewById(R.id.appwidget_imagebutton);
        TextView caption = manager.getViewFor(ids[0]).findViewById(R.id.appwidget_start_time);
        assertEquals("exercise", caption.getText().toString());
        tap(image);
        // The view is fetched again because the views are recreated on each update, so the old
        // reference shows the earlier state.
        caption = manager.getViewFor(ids[0]).findViewById(R.id.appwidget_start_time);
        assertEquals("exercise " + Convert.toString(named("exercise").getCurrentTime().getStartTime(), "HH:mm"),
                caption.getText().toString());
        assertEquals(color(R.color.appwidget_on_text), caption.getCurrentTextColor());

        assertEquals(color(R.color.appwidget_background_color), ((ColorDrawable) button(ids[1]).getBackground()).getColor());
        prefs.edit().putBoolean(key(R.string.setting_widget_textbackground_classic_key), false).commit();
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        // With the classic background off, the update redraws the button with this other color.
        assertEquals(0xFF303030, ((ColorDrawable) button(ids[1]).getBackground()).getColor());
        assertEquals("internet", label(ids[1]));

        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[1]));
        assertNull(activities.getActivityByAppWidgetId(ids[1]));
        assertEquals("exercise", activities.getActivityByAppWidgetId(ids[0]).getName());
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        // Widget 1 lost its binding on delete, so the next update draws it unbound.
        assertEquals("No activity", label(ids[1]));
    }

    @Test
    public void widgetClickActionCarriesTheWidgetIdAndTheActivity() {
        ShadowAppWidgetManager manager = widgetManager();
        int[] ids = manager.createWidgets(TimeKeeperWidgetProvider.class, R.layout.timekeeper_appwidget, 2);
        TimeKeeperWidgetProvider.buildWidgetView(context, ids[0], named("work"));
        TimeKeeperWidgetProvider.buildWidgetView(context, ids[1], named("work"));
        TimeKeeperWidgetProvider provider = new TimeKeeperWidgetProvider();
        long workId = named("work").getId();

        // the id after the separator names the widget drawn when the activity is unknown
        provider.onReceive(context, new Intent(TOGGLE + "_" + ids[1]).putExtra(EXTRA_ID, 999L));
        assertEquals("No activity", toast());
        assertEquals("No activity", label(ids[1]));
        assertEquals("work", label(ids[0]));

        // with the activity id, every widget of the activity is redrawn whatever the id
        provider.onReceive(context, new Intent(TOGGLE + "_" + ids[1]).putExtra(EXTRA_ID, workId));
        assertNotNull(named("work").getCurrentTime());
        assertTrue(label(ids[0]).startsWith("work\n\n"));
        assertEquals(label(ids[0]), label(ids[1]));

        // the bare action is not a click; a delete without a valid id removes nothing
        ShadowToast.reset();
        provider.onReceive(context, new Intent(TOGGLE));
        provider.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED));
        assertEquals(0, ShadowToast.shownToastCount());
        // Neither the bare action nor the delete without an id removed a binding, so work still
        // has both widgets.
        assertEquals(2, activities.getActivityWidgetIds(named("work")).length);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private ShadowAppWidgetManager widgetManager() {
        // Recreating the views on every update makes getViewFor reflect the latest RemoteViews.
        // button() calls this again on each lookup, which only sets the same flag again.
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(context));
        manager.setAlwaysRecreateViewsDuringUpdate(true);
        return manager;
    }

    private int color(int id) {
        return context.getColor(id);
    }

    private String label(int widgetId) {
        return button(widgetId).getText().toString();
    }

    private Button button(int widgetId) {
        return widgetManager().getViewFor(widgetId).findViewById(R.id.appwidget_button);
    }

    private static void tap(View view) {
        // The click's broadcast is delivered only when the main looper runs, so the looper is
        // idled right after it.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        // setClass sends the broadcast straight to the widget provider.
        context.sendBroadcast(intent.setClass(context, TimeKeeperWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TimeKeeperWidgetConfiguration configure(int widgetId) {
        // Builds the intent the launcher would send when a widget is placed, with the widget's id
        // as an extra.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(context, TimeKeeperWidgetConfiguration.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(TimeKeeperWidgetConfiguration.class, intent).setup().get();
    }

    private String key(int id) {
        return context.getString(id);
    }

    private static String names(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        // The configuration list has no header, so every item is cast to Activity.
        for (int i = 0; i < list.getCount(); i++) names.add(((Activity) list.getItemAtPosition(i)).getName());
        return names.toString();
    }

    @Test
    public void publicHelpersListGroupAndFilterStampsAndCategories() {
        TimeStampDataProvider stamps = TimeKeeperDataProvider.INSTANCE.getTimeStampDataProvider();
        Activity work = named("work");
        // Stamp b crosses midnight into Jan 11 and d is still open; the study stamp checks that
        // other activities stay out.
        long a = stamp(work, "2024-01-10 08:00:00", "2024-01-10 09:00:00", "morning");
        long b = stamp(work, "2024-01-10 23:00:00", "2024-01-11 01:00:00", null);
        long c = stamp(work, "2024-01-12 10:00:00", "2024-01-12 10:30:00", null);
        long d = stamp(work, "2024-01-13 12:00:00", null, null);
        stamp(named("study"), "2024-01-11 10:00:00", "2024-01-11 11:00:00", null);
        // The range matches stamps that overlap it. b ends 01:00 inside it and c lies within it; a
        // ended on the 10th.
        assertEquals("[" + b + ", " + c + "]", range(work, "2024-01-11 00:00:00", "2024-01-12 12:00:00"));
        // d started at 12:00, before the 13:00 range start, and is still open, so it is taken as
        // overlapping.
        assertEquals("[" + d + "]", range(work, "2024-01-13 13:00:00", "2024-01-20 00:00:00"));
        assertEquals("[]", range(work, "2024-01-09 00:00:00", "2024-01-10 07:00:00"));

        GroupByDate groups = new GroupByDate(work);
        groups.populate(-1);
        Calendar[] dates = groups.getAllDates();
        StringBuilder grouped = new StringBuilder();
        for (Calendar date : dates) {
            grouped.append(Convert.toString(date, "MM-dd")).append(ids(groups.getTimeStampsByStartDate(date)));
        }
        // Dates come newest first, and each stamp is grouped by its start date, so b sits under
        // 01-10. Within a day the later start comes first, so b precedes a.
        assertEquals("01-13[" + d + "]01-12[" + c + "]01-10[" + b + ", " + a + "]", grouped.toString());

        ActivityList host = Robolectric.buildActivity(ActivityList.class).setup().get();
        TimestampAdapter adapter = new TimestampAdapter(host);
        adapter.setTimestamp(stamps.getTimeStamps(work, -1, true));
        FrameLayout parent = new FrameLayout(host);
        View first = adapter.getView(0, null, parent);
        // In this list position 0 is a and position 3 is the open stamp d. The hour is printed
        // without a leading zero.
        assertEquals("2024-01-10 8:00:00", ((TextView) first.findViewById(R.id.startDateTime)).getText().toString());
        assertEquals("morning", ((TextView) first.findViewById(R.id.comments)).getText().toString());
        DurationFormat hour = new DurationFormat();
        hour.setDuration(3600000);
        assertEquals(hour.toString(), ((TextView) first.findViewById(R.id.duration)).getText().toString());
        // Reusing the first row as the convert view also checks that the open stamp resets it: the
        // comments are hidden and the duration takes the running color.
        View running = adapter.getView(3, first, parent);
        assertEquals(View.GONE, running.findViewById(R.id.comments).getVisibility());
        assertEquals(0xFF66BB6A, ((TextView) running.findViewById(R.id.duration)).getCurrentTextColor());

        CategoryFiltersView filters = new CategoryFiltersView(host, null);
        TextView label = filters.findViewById(R.id.categoryFilter);
        CategoryDataProvider categories = TimeKeeperDataProvider.INSTANCE.getCategoryDataProvider();
        // The label joins the names in alphabetical order, health from exercise and work from
        // work.
        filters.setCategories(new Long[] {categories.getCategories(work)[0].getId(),
                categories.getCategories(named("exercise"))[0].getId()});
        assertEquals("health, work", label.getText().toString());
        // By default an empty selection hides the label; with hiding turned off the label shows
        // "none".
        filters.setCategories(new Long[0]);
        assertEquals(View.GONE, label.getVisibility());
        filters.setHideIfEmpty(false);
        filters.setCategories(new Long[0]);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("none", label.getText().toString());

        String[] offered = context.getResources().getStringArray(R.array.settings_general_report_displayMode_values);
        // Each position in the offered report values must map to the HistoryDisplay constant of
        // the same name, and position 7 must give Monthly.
        for (int position = 0; position < offered.length; position++) {
            assertEquals(offered[position], HistoryDisplay.getDisplayModeByPosition(position).name());
        }
        assertEquals(HistoryDisplay.Monthly, HistoryDisplay.getDisplayModeByPosition(7));
    }

    private static Activity named(String name) {
        return TestSupport.activityNamed(name);
    }

    private static long stamp(Activity activity, String start, String end, String comments) {
        TimeStamp stamp = new TimeStamp();
        stamp.setActivityId(activity.getId());
        stamp.setStartTime(Convert.toCalendar(start));
        stamp.setEndTime(Convert.toCalendar(end));
        stamp.setComments(comments);
        TimeKeeperDataProvider.INSTANCE.getTimeStampDataProvider().insertTimeStamp(stamp);
        // Returns the id the insert set on the stamp.
        return stamp.getId();
    }

    private static String range(Activity activity, String from, String to) {
        return ids(TimeKeeperDataProvider.INSTANCE.getTimeStampDataProvider()
                .getTimeStampsByRange(activity, Convert.toCalendar(from), Convert.toCalendar(to)));
    }

    private static String ids(TimeStamp[] stamps) {
        ArrayList<Long> ids = new ArrayList<>();
        // The ids keep the order of the array, so the asserts also check the order the provider
        // returns.
        for (TimeStamp stamp : stamps) ids.add(stamp.getId());
        return ids.toString();
    }
}
