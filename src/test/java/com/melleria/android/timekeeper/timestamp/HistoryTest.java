/*
 * Robolectric tests for the History report screen and the screens it opens: the custom-search
 * filter, the timestamp editor and the viewer. They also cover the report rules in
 * LoadTimestampsTask, today's total and the weekly range. setUp forces the default zone to UTC,
 * sets the report to monthly, fixes `month` two months back and inserts three stamps on its days 1
 * to 3, which most tests reach by paging back. launch and finishLoading wait for the background
 * load, polling until the list view becomes visible. groups, footer and groupsOf turn the report
 * into "label=value" strings so each assertion compares plain lists.
 */
package com.melleria.android.timekeeper.timestamp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.melleria.CalendarUtils;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.TestSupport;
import com.melleria.android.timekeeper.TimeKeeper;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.activity.History;
import com.melleria.android.timekeeper.activity.TabView;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.data.TimeStampDataProvider;
import com.melleria.android.timekeeper.timestamp.customsearch.FilterView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Holds the default zone from before setUp so tearDown can restore it; setUp changes a
     * process-wide setting.
     */
    private TimeZone zone;
    /** First day of the month two months back: wholly past, never within the last two weeks. */
    private Calendar month;
    /**
     * The tests keep plan and run to look up their ids after edits and deletes.
     */
    private TimeStamp plan, run;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
        zone = TimeZone.getDefault();
        // With no daylight saving in UTC, each day is exactly 24 hours, so the hour arithmetic in
        // at() lands on exact clock times and day boundaries.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Monthly mode makes the report open on the current month, which is why its titles are
        // checked with "MMM yyyy".
        setting(R.string.settings_general_report_displayMode_key, "Monthly");
        // Midnight today, moved to the 1st and then back two months. If today is the 17th, this
        // becomes the 1st of the month before last at 00:00.
        month = day(Calendar.getInstance(), 0);
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.add(Calendar.MONTH, -2);
        // These stamps give day 1 two stamps (2h + 30m = 2h 30m). The exercise stamp runs from
        // 23:00 on day 2 to 01:00 on day 3, so the report shows 1h on each of those days.
        plan = stamp("work", at(1, 9, 0), at(1, 11, 0), "plan");
        stamp("study", at(1, 13, 0), at(1, 13, 30), null);
        run = stamp("exercise", at(2, 23, 0), at(3, 1, 0), "night run");
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }


    @Test
    public void reportsFromSettingAndMenuGroupDaysWithTotalsAndPageByButtonsAndGestures() throws Exception {
        // "2" is the value of Calendar.MONDAY, so weekly reports start on Monday, matching the
        // calendar built below.
        setting(R.string.settings_report_start_of_the_week_key, "2");
        Calendar monday = day(Calendar.getInstance(), 0);
        monday.setFirstDayOfWeek(Calendar.MONDAY);
        // With Monday as the first day, this moves to the Monday of the current week; going back 7
        // days gives last week's Monday, one weekly page back.
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        monday.add(Calendar.DAY_OF_YEAR, -7);
        Calendar wednesday = day(monday, 2);
        wednesday.set(Calendar.HOUR_OF_DAY, 10);
        // A 45-minute stamp at 10:00 on last week's Wednesday. The fixture stamps are two months
        // back, so this is the only stamp in that week.
        stamp("internet", wednesday, add(wednesday, 45 * 60000), null);

        History history = launch(historyFromLauncher());
        assertEquals(format("MMM yyyy", Calendar.getInstance()), title(history));
        // The first click shows a ProgressDialog while loading and already moves one month back,
        // so one more page reaches `month`.
        history.findViewById(R.id.prevList).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        finishLoading(history);
        assertFalse(progress.isShowing());
        pageBack(history, 1);
        assertEquals(format("MMM yyyy", month), title(history));
        // Durations leave out zero minutes ("1h 0s"). Day 1 sums 2h work and 30m study.
        assertEquals(List.of(day(1) + " (2)=2h 30m 0s", day(2) + " (1)=1h 0s", day(3) + " (1)=1h 0s"), groups(history));
        // Footer rows are per activity in name order, then the Total. Exercise counts both halves
        // of the night run: 2h + 30m + 2h = 4h 30m.
        assertEquals(List.of("exercise=2h 0s", "study=30m 0s", "work=2h 0s", "Total=4h 30m 0s"), footer(history));
        history.findViewById(R.id.nextList).performClick();
        finishLoading(history);
        Calendar next = (Calendar) month.clone();
        next.add(Calendar.MONTH, 1);
        assertEquals(format("MMM yyyy", next), title(history));

        // After switching to weekly, one page back must reach last week, so the weekly view starts
        // from the current week.
        shadowOf(history).clickMenuItem(R.id.history_weekly);
        finishLoading(history);
        pageBack(history, 1);
        // WEEK_OF_YEAR is read from `monday`, whose first day of the week is Monday, the same
        // start as the setting.
        assertEquals("Week " + monday.get(Calendar.WEEK_OF_YEAR) + ", " + monday.get(Calendar.YEAR), title(history));
        assertEquals(List.of(day(wednesday) + " (1)=45m 0s"), groups(history));
        assertEquals(List.of("internet=45m 0s"), footer(history));

        // Daily mode opens on today. Today has no stamps, so the content shows "Nothing found" and
        // the footer is empty.
        shadowOf(history).clickMenuItem(R.id.history_daily);
        finishLoading(history);
        assertEquals(format("d MMM yyyy", Calendar.getInstance()), title(history));
        LinearLayout content = history.findViewById(R.id.contentlayout);
        assertEquals("Nothing found", ((TextView) content.getChildAt(1)).getText().toString());
        assertTrue(footer(history).isEmpty());
        // A left-to-right stroke pages back one day, and the reverse stroke pages forward again.
        swipe(history, 50, 400); // the "previous" gesture of res/raw/gestures_navigation
        finishLoading(history);
        assertEquals(format("d MMM yyyy", day(Calendar.getInstance(), -1)), title(history));
        swipe(history, 400, 50); // "next"
        finishLoading(history);
        assertEquals(format("d MMM yyyy", Calendar.getInstance()), title(history));
    }

    @Test
    public void tabViewHistoryTabShowsOnlyThatActivity() throws Exception {
        // The tab host gets work's id, and its history tab intent must carry that filter into
        // History.
        Intent tabs = new Intent(RuntimeEnvironment.getApplication(), TabView.class)
                .putExtra(TabView.INTENT_EXTRA_ACTIVITY_ID, TestSupport.activityNamed("work").getId());
        TabView tabView = Robolectric.buildActivity(TabView.class, tabs).setup().get();
        History history = launch(shadowOf(shadowOf(tabView.getTabHost()).getSpecByTag("history")).getContentAsIntent());
        // Two pages back reach `month`, where only the 09:00–11:00 work stamp remains after the
        // study and exercise stamps are filtered out.
        pageBack(history, 2);
        assertEquals(List.of(day(1) + " (1)=2h 0s"), groups(history));
        assertEquals(List.of("work=2h 0s"), footer(history));
    }


    @Test
    public void customSearchReportsTheChosenRangeAndActivitiesAndReloadsAfterDelete() throws Exception {
        History history = launch(historyFromLauncher());
        pageBack(history, 2);
        FilterView cancelled = openSearch(history).get();
        // Cancelling the filter must leave the report on the same month with its three day groups.
        cancelled.findViewById(R.id.cancel).performClick();
        returnResult(history, cancelled);
        assertEquals(format("MMM yyyy", month), title(history));
        assertEquals(3, groups(history).size());

        ActivityController<FilterView> search = openSearch(history);
        FilterView filter = search.get();
        pickDate(filter.findViewById(R.id.fromDate), at(1, 0, 0));
        pickDate(filter.findViewById(R.id.toDate), at(2, 0, 0));
        // Child 5 of the filter layout holds one checkbox per activity: work, study, exercise and
        // internet. Clicking the labels contained in "work exercise" checks only work and
        // exercise.
        LinearLayout boxes = (LinearLayout) ((LinearLayout) filter.findViewById(R.id.customFilters)).getChildAt(5);
        assertEquals(4, boxes.getChildCount());
        for (int i = 0; i < 4; i++) {
            TextView box = (TextView) boxes.getChildAt(i);
            if ("work exercise".contains(box.getText())) box.performClick();
        }
        // recreate() rebuilds the activity as a configuration change does; each box must keep its
        // checked state, and the box label is the assertion message.
        filter = search.recreate().get(); // a rotation keeps the checked boxes
        boxes = (LinearLayout) ((LinearLayout) filter.findViewById(R.id.customFilters)).getChildAt(5);
        for (int i = 0; i < 4; i++) {
            CheckBox box = (CheckBox) boxes.getChildAt(i);
            assertEquals(box.getText().toString(), "work exercise".contains(box.getText()), box.isChecked());
        }
        // The range is days 1 to 2, so the run's day-3 hour is cut off. Exercise totals 1h, and
        // the study stamp is dropped by the activity filter.
        filter.findViewById(R.id.search).performClick();
        returnResult(history, filter);
        finishLoading(history);
        assertEquals("Custom search", title(history));
        // Custom search has no paging, so the previous button is hidden.
        assertEquals(View.GONE, history.findViewById(R.id.prevList).getVisibility());
        assertEquals(List.of(day(1) + " (1)=2h 0s", day(2) + " (1)=1h 0s"), groups(history));
        assertEquals(List.of("exercise=1h 0s", "work=2h 0s", "Total=3h 0s"), footer(history));

        // The first stamp of the first day is plan. Deleting it empties day 1, and the reloaded
        // report keeps only day 2.
        contextMenu(history, "Delete");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this timestamp?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishLoading(history);
        assertNull(provider().getTimeStamp(plan.getId()));
        assertEquals(List.of(day(2) + " (1)=1h 0s"), groups(history));
        assertEquals(List.of("exercise=1h 0s"), footer(history));
    }


    @Test
    public void editorOpensFromRowOrContextMenuSavesSetsEndToNowAndRefusesStartAfterEnd() throws Exception {
        History history = launch(historyFromLauncher());
        pageBack(history, 2);
        ExpandableListView list = history.findViewById(R.id.listview);
        int flat = firstStamp(list);
        // A row click needs the child index among the visible rows, so the first visible position
        // is subtracted from the flat list position.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
        Intent opened = shadowOf(history).getNextStartedActivityForResult().intent;
        assertEquals(Editor.class.getName(), opened.getComponent().getClassName());
        assertEquals(plan.getId(), opened.getLongExtra(Editor.INTENT_TIMESTAMP_ID, -1));
        contextMenu(history, "Edit");
        // The context menu's Edit must start exactly the same intent as a row click; toUri(0)
        // compares action, component and extras as text.
        assertEquals(opened.toUri(0), shadowOf(history).getNextStartedActivityForResult().intent.toUri(0));

        Editor editor = Robolectric.buildActivity(Editor.class, opened).setup().get();
        assertEquals("Timestamp of work", editor.getTitle().toString());
        // Times show in UTC because of setUp, so plan reads 09:00:00-11:00:00.
        assertEquals("09:00:00-11:00:00", text(editor.findViewById(R.id.startDateTime), R.id.timeButton) + "-"
                + text(editor.findViewById(R.id.endDateTime), R.id.timeButton));
        EditText comments = editor.findViewById(R.id.commentsField).findViewById(R.id.value);
        assertEquals("plan", comments.getText().toString());
        comments.setText("plan B");
        editor.findViewById(R.id.save).performClick();
        assertTrue(editor.isFinishing());
        assertEquals("plan B", provider().getTimeStamp(plan.getId()).getComments());
        // The editor's result is handed to History as the system would hand it over, and History
        // then reloads the report.
        shadowOf(history).receiveResult(opened, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        finishLoading(history);
        assertEquals("plan B", ((TimeStamp) ((Map<?, ?>) list.getExpandableListAdapter().getChild(0, 0)).get("timestamp")).getComments());

        // A stamp started an hour ago with no end is still running, so the editor hides its end
        // field until the user asks to set one.
        TimeStamp running = stamp("study", add(Calendar.getInstance(), -3600000), null, null);
        editor = editor(running);
        assertEquals(View.GONE, editor.findViewById(R.id.endDateTime).getVisibility());
        editor.findViewById(R.id.setEndDateTime).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.endDateTime).getVisibility());
        editor.findViewById(R.id.save).performClick();
        assertTrue(provider().getTimeStamp(running.getId()).getEndTime() != null);

        editor = editor(plan);
        // Moving the start onto day 2 puts it after the 11:00 end on day 1. Save must refuse, keep
        // the editor open and leave the stored start unchanged.
        pickDate(editor.findViewById(R.id.startDateTime), at(2, 0, 0));
        editor.findViewById(R.id.save).performClick();
        assertEquals("The start is after the end.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(editor.isFinishing());
        assertEquals(at(1, 9, 0), provider().getTimeStamp(plan.getId()).getStartTime());
    }


    @Test
    public void emailExportsCsvWithActivityNamesAndSendsTotalsOrOnlyToastsWhenEmpty() throws Exception {
        // The export writes to external storage, so storage must report as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity work = TestSupport.activityNamed("work");
        // A comma and quotes in the name test CSV quoting of the activity column.
        work.setName("work, \"paid\"");
        TimeKeeperDataProvider.INSTANCE.getActivityDataProvider().updateActivity(work);
        History history = launch(historyFromLauncher());
        // The current month has no stamps, so emailing only shows a toast and starts nothing.
        shadowOf(history).clickMenuItem(R.id.email_result);
        assertEquals("The report has no timestamps to send.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(history).getNextStartedActivity());

        pageBack(history, 2);
        shadowOf(history).clickMenuItem(R.id.email_result);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Exported to "));
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The body text holds one "name: total" line per activity plus the Total. The lines are
        // compared as a set, so their order is not fixed.
        assertEquals(new HashSet<>(List.of("exercise: 2h 0s", "study: 30m 0s", "work, \"paid\": 2h 0s", "Total: 4h 30m 0s")),
                new HashSet<>(List.of(send.getStringExtra(Intent.EXTRA_TEXT).split("\n"))));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        List<String> csv = Files.readAllLines(new File(files.get(0).getPath()).toPath());
        assertEquals("Start,End,Activity,Comments", csv.get(0));
        // The name is quoted with its inner quotes doubled, and the comments column is quoted too.
        assertTrue(csv.contains(stampText(plan) + ",\"work, \"\"paid\"\"\",\"plan\""));
        // Header, plan, study and the two halves of the night run make five lines.
        assertEquals(5, csv.size()); // the night run is split over its two days
    }


    @Test
    public void viewerShowsTheStampAndItsMenuEditsAndDeletes() throws Exception {
        History history = launch(historyFromLauncher());
        // ViewOperation starts the Viewer for `run`. The Viewer shows the whole stamp, unsplit,
        // with its 2h duration and its comment.
        new ViewOperation.Builder(history).setItem(run).build().process();
        Viewer viewer = Robolectric.buildActivity(Viewer.class, shadowOf(history).getNextStartedActivity()).setup().get();
        assertEquals(stampText(run), text(viewer, R.id.startDateTime) + "," + text(viewer, R.id.endDateTime));
        assertEquals("2h 0s night run", text(viewer, R.id.duration) + " " + text(viewer, R.id.comments));
        TimeStamp running = stamp("work", Calendar.getInstance(), null, null);
        Viewer open = Robolectric.buildActivity(Viewer.class, new Intent().putExtra(Viewer.INTENT_TIMESTAMP_ID, running.getId())).setup().get();
        // A stamp with no end shows "in process" as its end.
        assertEquals("in process", text(open, R.id.endDateTime));

        shadowOf(viewer).clickMenuItem(R.id.edit);
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Editor.class.getName(), edit.getComponent().getClassName());
        assertEquals(run.getId(), edit.getLongExtra(Editor.INTENT_TIMESTAMP_ID, -1));
        shadowOf(viewer).clickMenuItem(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion finishes only after pending main-looper work runs; then the viewer closes
        // and the stamp is gone.
        idle();
        assertTrue(viewer.isFinishing());
        assertNull(provider().getTimeStamp(run.getId()));
    }

    // ---- rules ----

    @Test
    public void loadTaskClipsStampsToEachDayAcrossMidnightAndStopsAtToday() {
        // This work stamp runs from day 4 at 20:00 to day 6 at 04:00: 4h on day 4, a full day on
        // day 5 and 4h on day 6.
        stamp("work", at(4, 20, 0), at(6, 4, 0), null);
        // The range starts on day 2, so plan on day 1 is left out, and study is not among the
        // chosen activities.
        Object[] result = load(at(2, 0, 0), at(6, 0, 0), "work", "exercise");
        assertEquals(List.of(day(2) + " (1)=1h 0s", day(3) + " (1)=1h 0s", day(4) + " (1)=4h 0s",
                day(5) + " (1)=1d 0s", day(6) + " (1)=4h 0s"), groupsOf(result));
        assertEquals(at(3, 0, 0), child(result, 0).getEndTime());
        assertEquals(at(3, 0, 0), child(result, 1).getStartTime());
        assertEquals(at(3, 1, 0), child(result, 1).getEndTime());
        // result[3] maps each activity to milliseconds. Exercise is 2h = 7200000, and work is 4h +
        // 24h + 4h = 32h = 115200000.
        assertEquals("{exercise=7200000, work=115200000}", new TreeMap<>((Map<?, ?>) result[3]).toString());

        Calendar today = day(Calendar.getInstance(), 0);
        // This study stamp has no end, so the loader splits it at today's midnight and leaves the
        // today part open.
        stamp("study", add(today, -3600000), null, null); // running since 23:00 yesterday
        // Today plus 34h is tomorrow at 10:00. The report stops at today, so this stamp forms no
        // group.
        stamp("study", add(today, 34 * 3600000), add(today, 35 * 3600000), null); // tomorrow
        result = load(day(today, -1), day(today, 5), "study");
        assertEquals(2, groupsOf(result).size());
        assertEquals(today, child(result, 0).getEndTime());
        assertEquals(today, child(result, 1).getStartTime());
        assertNull(child(result, 1).getEndTime());
    }

    @Test
    public void todayInMillisCountsOnlyTheStampsPartsOfToday() {
        Calendar midnight = day(Calendar.getInstance(), 0);
        long sinceMidnight = System.currentTimeMillis() - midnight.getTimeInMillis();
        // This stamp starts at 22:00 yesterday and ends halfway through today; only its part after
        // midnight counts.
        TimeStamp across = stamp("work", add(midnight, -7200000), add(midnight, sinceMidnight / 2), null);
        TimeStamp later = stamp("work", add(midnight, sinceMidnight / 2), add(midnight, sinceMidnight * 3 / 4), null);
        // A work stamp entirely yesterday, and below a study stamp today of another activity, must
        // both be left out.
        stamp("work", add(midnight, -18000000), add(midnight, -7200000), null);
        stamp("study", midnight, add(midnight, sinceMidnight / 2), null);
        // If 8h have passed since midnight, `across` adds 4h and `later` adds 2h, for 6h.
        long expected = across.getEndTime().getTimeInMillis() - midnight.getTimeInMillis() + later.getDuration();
        assertEquals(expected, provider().getTodayInMillis(TestSupport.activityNamed("work")));
    }

    @Test
    public void weeklyRangeStartsOnTheWeekStartSettingAndSpansSevenDays() {
        Calendar today = day(Calendar.getInstance(), 0);
        // The values are 1, 2 and 7. A fresh WeeklyView reads the setting just written each time.
        for (int weekStart : new int[] {Calendar.SUNDAY, Calendar.MONDAY, Calendar.SATURDAY}) {
            setting(R.string.settings_report_start_of_the_week_key, String.valueOf(weekStart));
            WeeklyView view = new WeeklyView(RuntimeEnvironment.getApplication());
            LoadTimestampsTask.ExecutionInfo info = view.getExecutionInfo(null);
            Calendar from = info.getStartDateTime();
            assertEquals(weekStart, from.get(Calendar.DAY_OF_WEEK));
            assertEquals(day(from, 0), from);
            // The start is midnight on the chosen weekday, within the seven days up to today.
            assertTrue(!from.after(today) && today.getTimeInMillis() - from.getTimeInMillis() < 7 * DateUtils.DAY_IN_MILLIS);
            // The end is the midnight six days after the start, so the range names seven whole
            // days.
            assertEquals(6 * DateUtils.DAY_IN_MILLIS, info.getEndDateTime().getTimeInMillis() - from.getTimeInMillis());
            // Paging back once must move the start back exactly seven days.
            view.addDelta(-1);
            assertEquals(day(from, -7), view.getExecutionInfo(null).getStartDateTime());
        }
    }

    // ---- helpers ----

    private static TimeStampDataProvider provider() {
        return TimeKeeperDataProvider.INSTANCE.getTimeStampDataProvider();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as posted results and dialog callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setting(int key, String value) {
        // commit() writes synchronously, so activities built right after read the new value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(key), value).commit();
    }

    /** Midnight of the given calendar's date moved by some days. */
    private static Calendar day(Calendar date, int days) {
        // The clone keeps the caller's calendar unchanged.
        Calendar c = (Calendar) date.clone();
        CalendarUtils.clearTime(c);
        c.add(Calendar.DAY_OF_YEAR, days);
        return c;
    }

    private Calendar at(int dayOfMonth, int hour, int minute) {
        // Offsets from `month` in milliseconds. The 24L makes the sum long. Example: at(2, 23, 0)
        // = (24 + 23) × 3600000 = 169200000 ms, which is day 2 at 23:00.
        return add(month, ((dayOfMonth - 1) * 24L + hour) * 3600000 + minute * 60000L);
    }

    private static Calendar add(Calendar c, long millis) {
        // Moves by exact milliseconds and keeps c's zone and first day of the week.
        Calendar moved = (Calendar) c.clone();
        moved.setTimeInMillis(c.getTimeInMillis() + millis);
        return moved;
    }

    private static String format(String pattern, Calendar c) {
        // Locale.US fixes English month names; the zone is the UTC default set in setUp.
        return new SimpleDateFormat(pattern, Locale.US).format(c.getTime());
    }

    private String day(int dayOfMonth) {
        return day(at(dayOfMonth, 0, 0));
    }

    /** A report's day group heading. */
    private static String day(Calendar day) {
        // Formats the date only, in the app's locale and the default zone.
        return DateUtils.formatDateTime(RuntimeEnvironment.getApplication(), day.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE);
    }

    private static String stampText(TimeStamp ts) {
        // Start and end as "yyyy-MM-dd HH:mm:ss", the form the CSV and the Viewer use.
        return format("yyyy-MM-dd HH:mm:ss", ts.getStartTime()) + "," + format("yyyy-MM-dd HH:mm:ss", ts.getEndTime());
    }

    private static String text(Object parent, int id) {
        // Accepts either a view or an activity; for an activity it searches from the window's
        // decor view.
        View view = parent instanceof View ? (View) parent : ((android.app.Activity) parent).getWindow().getDecorView();
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static TimeStamp stamp(String activity, Calendar start, Calendar end, String comments) {
        TimeStamp ts = new TimeStamp();
        // A null end stores a running stamp. The tests read ids from the returned object after the
        // insert.
        ts.setActivityId(TestSupport.activityNamed(activity).getId());
        ts.setStartTime(start);
        ts.setEndTime(end);
        ts.setComments(comments);
        provider().insertTimeStamp(ts);
        return ts;
    }

    private static Editor editor(TimeStamp ts) {
        return Robolectric.buildActivity(Editor.class, new Intent().putExtra(Editor.INTENT_TIMESTAMP_ID, ts.getId())).setup().get();
    }

    private static Intent historyFromLauncher() {
        TimeKeeper launcher = Robolectric.buildActivity(TimeKeeper.class).setup().get();
        // Takes the intent of the launcher's history tab, so History starts with the extras the
        // launcher gives it.
        return shadowOf(shadowOf(launcher.getTabHost()).getSpecByTag("history")).getContentAsIntent();
    }

    private static History launch(Intent intent) throws InterruptedException {
        // setup() drives the activity through create, start and resume before waiting for its
        // first load.
        History history = Robolectric.buildActivity(History.class, intent).setup().get();
        finishLoading(history);
        return history;
    }

    /** Lets LoadTimestampsTask run on its own thread and post its result to the view. */
    private static void finishLoading(android.app.Activity activity) throws InterruptedException {
        // Up to 500 passes of 10 ms, about 5 seconds. The load thread posts to the main looper, so
        // each pass idles it before checking whether the list is shown.
        for (int i = 0; i < 500; i++) {
            idle();
            if (activity.findViewById(R.id.listview).getVisibility() == View.VISIBLE) return;
            Thread.sleep(10);
        }
        fail("the report did not load");
    }

    private static void pageBack(History history, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // Each click waits for its load, so the next click starts from the new page.
            history.findViewById(R.id.prevList).performClick();
            finishLoading(history);
        }
    }

    /** Draws a slightly bowed horizontal stroke on the report's gesture overlay. */
    private static void swipe(android.app.Activity activity, float fromX, float toX) {
        View overlay = activity.findViewById(R.id.gestures);
        long t = SystemClock.uptimeMillis();
        // Fifteen moves over 320 ms at y = 200, bowed by 8·sin(πi/15). At i = 7 that is about
        // 207.96, so the stroke is not a perfect line.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        for (int i = 1; i <= 15; i++) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 15, 200 + (float) (8 * Math.sin(Math.PI * i / 15)), 0));
        }
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 320, MotionEvent.ACTION_UP, toX, 200, 0));
        // Advances the looper clock 2 seconds so the overlay's delayed handling of the stroke
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static String title(History history) {
        return text(history, R.id.timestamp_history_title);
    }

    private static ArrayList<String> groups(History history) {
        ExpandableListAdapter adapter = ((ExpandableListView) history.findViewById(R.id.listview)).getExpandableListAdapter();
        ArrayList<Object> data = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) data.add(adapter.getGroup(i));
        // Wraps the adapter's groups as element 0 so groupsOf reads them like a load result.
        return groupsOf(new Object[] {data});
    }

    private static ArrayList<String> footer(History history) {
        TableLayout table = history.findViewById(R.id.footerTable);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // Each footer row becomes "label=value", for example "Total=4h 30m 0s".
            rows.add(text(row, R.id.label) + "=" + text(row, R.id.value));
        }
        return rows;
    }

    /** Expands the first day and gives the list position of its first stamp. */
    private static int firstStamp(ExpandableListView list) {
        // Expanding group 0 gives its children flat list positions.
        list.expandGroup(0);
        idle();
        return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
    }

    /** Long-presses the first stamp's row and picks an item of the context menu it shows. */
    private static void contextMenu(History history, String item) {
        ExpandableListView list = history.findViewById(R.id.listview);
        // The long press must be handled, and the context menu then appears as the latest
        // AlertDialog.
        assertTrue(list.getChildAt(firstStamp(list) - list.getFirstVisiblePosition()).performLongClick());
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++) items.add(String.valueOf(shadowOf(menu).getAdapter().getItem(i)));
        // The menu items are matched by their text, as the caller names them ("Edit", "Delete").
        shadowOf(menu).clickOnItem(items.indexOf(item));
        idle();
    }

    private static ActivityController<FilterView> openSearch(History history) {
        shadowOf(history).clickMenuItem(R.id.report_search);
        ShadowActivity.IntentForResult search = shadowOf(history).getNextStartedActivityForResult();
        // The request code must match History's, because History uses it to route the filter's
        // result.
        assertEquals(History.REQUEST_SEARCH_FILTER, search.requestCode);
        return Robolectric.buildActivity(FilterView.class, search.intent).setup();
    }

    private static void returnResult(History history, FilterView filter) {
        assertTrue(filter.isFinishing());
        // The filter must have finished with a result; its own intent stands for the request being
        // answered.
        shadowOf(history).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
    }

    /** Opens the field's date picker and sets the date, as a user does. */
    private static void pickDate(View field, Calendar date) {
        field.findViewById(R.id.dateButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Only year, month and day are set; confirming the dialog applies them to the field.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Runs the report load for the given days and activities on this thread. */
    private static Object[] load(Calendar from, Calendar to, String... names) {
        LoadTimestampsTask.ExecutionInfo info = new LoadTimestampsTask.ExecutionInfo();
        info.setStartDateTime(from);
        info.setEndDateTime(to);
        Activity[] activities = new Activity[names.length];
        for (int i = 0; i < names.length; i++) activities[i] = TestSupport.activityNamed(names[i]);
        info.setActivities(activities);
        // doInBackground runs synchronously here with no view. Element 0 holds the day group maps,
        // 1 one child list per group, and 3 the per-activity millisecond totals.
        return new LoadTimestampsTask(null).doInBackground(info);
    }

    private static ArrayList<String> groupsOf(Object[] result) {
        ArrayList<String> groups = new ArrayList<>();
        // Each group map gives its heading under "date" and its formatted total under "total".
        for (Object group : (List<?>) result[0]) groups.add(((Map<?, ?>) group).get("date") + "=" + ((Map<?, ?>) group).get("total"));
        return groups;
    }

    /** The only stamp of a day group. */
    private static TimeStamp child(Object[] result, int group) {
        // Reads the "timestamp" of the first child map in the group's child list.
        return (TimeStamp) ((Map<?, ?>) ((List<?>) ((List<?>) result[1]).get(group)).get(0)).get("timestamp");
    }
}
