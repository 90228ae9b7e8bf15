/*
 * Exercises the category feature under Robolectric: the categories tab (MainActivity) as the
 * global filter and as one activity's category list, the category Editor, deleting by long press,
 * CategoryFilterSetting, and the provider's category queries. Each test builds activities, clicks
 * list rows, check boxes and menu items, and then reads the stored state back through the
 * singleton TimeKeeperDataProvider.INSTANCE. Row views exist only after the helpers lay out the
 * list, and dialog clicks are followed by idling the main looper so posted work runs. The expected
 * strings assume the seeded activities exercise, internet, study and work and the categories
 * health, pastime and work.
 */
package com.melleria.android.timekeeper.category;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.melleria.android.timekeeper.CategoryFilterSetting;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.TestSupport;
import com.melleria.android.timekeeper.TimeKeeper;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.activity.ActivityList;
import com.melleria.android.timekeeper.activity.History;
import com.melleria.android.timekeeper.activity.TabView;
import com.melleria.android.timekeeper.data.CategoryDataProvider;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.timestamp.TimeStamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
    // Rows of the categories list: the "add" header, then health, pastime, work.
    private static final int HEALTH = 1, PASTIME = 2, WORK = 3;

    /**
     * Each test starts from TestSupport.resetData, so the counts and names in the asserts do not
     * carry over from a previous test.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
    }

    /**
     * Filter mode, where the categories tab is reached from the launcher's tab host. The test
     * checks that the selection made there is saved on pause, that the other tabs apply it when
     * they resume, and that a new activity takes its categories.
     */
    @Test
    public void filterTabSelectionIsSavedAndFollowedByListHistoryAndNewActivities() throws Exception {
        // The launcher is built only for its tab host, which hands out the intent of each tab;
        // each tab's content is then built as its own activity from that intent.
        TimeKeeper launcher = Robolectric.buildActivity(TimeKeeper.class).setup().get();
        Activity study = TestSupport.activityNamed("study");
        // Gives study both work and health, so a health plus work filter matches study alone,
        // because an activity must carry every filtered category (see activitiesByCategories
        // below).
        provider().resetActivityCategories(study.getId(), new Long[] {id("work"), id("health")});
        // Finished stamps for study and work give the history report one row for each, so the
        // unfiltered totals list both of them before Total.
        stamp(study);
        stamp(TestSupport.activityNamed("work"));

        ActivityController<ActivityList> activities = Robolectric.buildActivity(ActivityList.class, tabIntent(launcher, "activities")).setup();
        ActivityController<History> history = Robolectric.buildActivity(History.class, tabIntent(launcher, "history")).setup();
        assertEquals("[study, work, Total]", totalLabels(history.get()));

        ActivityController<MainActivity> tab = Robolectric.buildActivity(MainActivity.class, tabIntent(launcher, "categories")).setup();
        ListView list = tab.get().getListView();
        // A click on a row and a click on its check box toggle the same selection: row work plus
        // box health gives health and work, shown in row order as [health, pastime, work].
        clickRow(list, WORK);
        checkBox(list, HEALTH).performClick();
        assertEquals("[true, false, true]", checks(list));
        shadowOf(tab.get()).clickMenuItem(R.id.category_list_options_clearall);
        assertEquals("[false, false, false]", checks(list));
        // Work by box, health by row, pastime by row and then off again by box leaves health and
        // work, which checks that the two kinds of click stay in step.
        checkBox(list, WORK).performClick();
        clickRow(list, HEALTH);
        clickRow(list, PASTIME);
        checkBox(list, PASTIME).performClick();
        assertEquals("[true, false, true]", checks(list));
        // The selection is written only on pause, and it reads back in the order work, health.
        tab.pause();
        assertArrayEquals(new Long[] {id("work"), id("health")}, CategoryFilterSetting.getFilteredCategories());

        // back on the other tabs: they reload on resume
        ListView rows = activities.pause().resume().get().findViewById(R.id.activityList);
        assertEquals(3, rows.getCount()); // header, study, footer
        assertEquals("study", ((Activity) rows.getItemAtPosition(1)).getName());
        // The filter label lists the category names in alphabetical order, separated by a comma.
        assertEquals("health, work", ((TextView) activities.get().findViewById(R.id.categoryFilter)).getText().toString());
        // The work activity carries only work and not health, so under the two-category filter the
        // report keeps study alone.
        assertEquals("[study]", totalLabels(history.pause().resume().get()));

        // Position 0 of the activity list is the header that starts the activity editor.
        rows.performItemClick(row(rows, 0), 0, 0); // the "add an activity" header
        Intent editor = shadowOf(activities.get()).getNextStartedActivity();
        com.melleria.android.timekeeper.activity.Editor created =
                Robolectric.buildActivity(com.melleria.android.timekeeper.activity.Editor.class, editor).setup().get();
        ((EditText) created.findViewById(R.id.activity_edit_field_name)).setText("reading");
        created.findViewById(R.id.saveActivity).performClick();
        // The new activity has no categories chosen in its editor, so health and work can only
        // come from the active filter.
        assertEquals("[health, work]", categoryNames(TestSupport.activityNamed("reading")));
    }

    /**
     * Per-activity mode, where the tab is started from an activity's TabView. Here the tab edits
     * only that activity's links and leaves the global filter empty.
     */
    @Test
    public void activityCategoriesTabShowsAndSavesThatActivitysCategoriesOnly() {
        ActivityList activities = Robolectric.buildActivity(ActivityList.class).setup().get();
        ListView rows = activities.findViewById(R.id.activityList);
        // header, exercise, internet, study, work: a long press on study opens its TabView
        assertTrue(row(rows, 3).performLongClick());
        // The long press started a TabView for study; its "categories" tab intent is what opens
        // the per-activity mode of MainActivity.
        TabView tabView = Robolectric.buildActivity(TabView.class, shadowOf(activities).getNextStartedActivity()).setup().get();

        ActivityController<MainActivity> tab = Robolectric.buildActivity(MainActivity.class, tabIntent(tabView, "categories")).setup();
        ListView list = tab.get().getListView();
        // Study starts out linked only to work in the seeded data.
        assertEquals("[false, false, true]", checks(list));
        checkBox(list, WORK).performClick();
        clickRow(list, PASTIME);
        clickRow(list, HEALTH);
        // Work off, pastime on and health on give [true, true, false] in the order health,
        // pastime, work.
        assertEquals("[true, true, false]", checks(list));
        tab.pause();

        // Only study's links change on pause. The work and internet activities keep their seeded
        // single category, and nothing is written to the filter setting.
        assertEquals("[health, pastime]", categoryNames(TestSupport.activityNamed("study")));
        assertEquals("[work]", categoryNames(TestSupport.activityNamed("work")));
        assertEquals("[pastime]", categoryNames(TestSupport.activityNamed("internet")));
        assertEquals(0, CategoryFilterSetting.getFilteredCategories().length);
    }

    /**
     * Both the header row and the Add menu item open the category Editor with no category id,
     * which creates a category. A long press followed by Edit opens the same Editor with an id,
     * and saving there renames the category in place.
     */
    @Test
    public void headerAndMenuAddCreateACategoryAndLongPressEditRenamesIt() {
        ActivityController<MainActivity> tab = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity screen = tab.get();
        ListView list = screen.getListView();
        // Row 0 is the "add" header, not a category.
        clickRow(list, 0);
        Intent fromHeader = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).clickMenuItem(R.id.category_list_options_add);
        Intent fromMenu = shadowOf(screen).getNextStartedActivity();
        for (Intent intent : new Intent[] {fromHeader, fromMenu}) {
            assertEquals(Editor.class.getName(), intent.getComponent().getClassName());
            assertFalse(intent.hasExtra(Editor.INTENT_CATEGORY_ID));
        }

        Editor editor = Robolectric.buildActivity(Editor.class, fromHeader).setup().get();
        // An empty name keeps the editor open, marks the field and shows the validation dialog; a
        // name that another category uses does the same with a different error.
        assertFalse(save(editor, "").isFinishing());
        assertEquals("A name is required", nameError(editor));
        assertValidationDialogShown();
        assertFalse(save(editor, "health").isFinishing());
        assertEquals("Another category has this name", nameError(editor));
        assertValidationDialogShown();
        assertTrue(save(editor, "chores").isFinishing());

        // The list reloads on resume. The adapter count minus the header gives 4 categories, and
        // "chores" sorts ahead of health, so it lands at row 1.
        tab.pause().resume();
        assertEquals(4, list.getAdapter().getCount() - 1);
        assertEquals("chores", ((Category) list.getItemAtPosition(1)).getName());
        // Index 0 of the long-press options is Edit.
        longPress(list, 1).clickOnItem(0); // Edit
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(Editor.class.getName(), edit.getComponent().getClassName());
        Editor renaming = Robolectric.buildActivity(Editor.class, edit).setup().get();
        assertEquals("chores", nameField(renaming).getText().toString());
        assertTrue(save(renaming, "housework").isFinishing());
        // The rename keeps the count at 4 and the id from the edit intent, so the row is changed
        // rather than replaced.
        assertNull(category("chores"));
        assertEquals(4, provider().getAllCategories().length);
        assertEquals("housework", provider().getCategory(edit.getLongExtra(Editor.INTENT_CATEGORY_ID, -1)).getName());
    }

    /**
     * Deleting from the long-press menu waits for confirmation. It then removes the category, the
     * links from its activities, and its id from the filter selection.
     */
    @Test
    public void longPressDeleteAsksThenRemovesTheCategoryItsLinksAndItsSelection() {
        // The filter holds pastime and work before the tab opens, so the removal of pastime from
        // the selection can be observed.
        CategoryFilterSetting.setFilteredCategories(new Long[] {id("pastime"), id("work")});
        ActivityController<MainActivity> tab = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = tab.get().getListView();
        long pastime = id("pastime");

        longPress(list, PASTIME).clickOnItem(1); // Delete
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this category?", shadowOf(confirm).getMessage().toString());
        // Before the confirm button is clicked all 3 categories are still stored.
        assertEquals(3, provider().getAllCategories().length);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so the delete has happened before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(provider().getCategory(pastime));
        // Internet was linked only to pastime, so it is left with no categories.
        assertEquals("[]", categoryNames(TestSupport.activityNamed("internet")));
        assertEquals(2, list.getAdapter().getCount() - 1);
        // Health and work remain: health unchecked, and work still checked because the filter kept
        // it.
        assertEquals("[false, true]", checks(list));
        tab.pause();
        // On pause the filter is written to settings row 0 as text, here only the id of work.
        assertEquals(String.valueOf(id("work")), TimeKeeperDataProvider.INSTANCE.getSettingsDataProvider().getSetting(0L));
    }

    /**
     * getActivitiesByCategories returns an activity only if it carries every id asked for, and
     * returns all activities when it is given no ids or null.
     */
    @Test
    public void activitiesByCategoriesNeedEveryCategory() {
        Robolectric.buildActivity(TimeKeeper.class).setup();
        provider().resetActivityCategories(TestSupport.activityNamed("study").getId(), new Long[] {id("work"), id("health")});
        // Work alone matches both study and the work activity; adding health leaves study; health
        // with pastime matches none, since no activity carries both.
        assertEquals("[study, work]", activityNames(new Long[] {id("work")}));
        assertEquals("[study]", activityNames(new Long[] {id("health"), id("work")}));
        assertEquals("[]", activityNames(new Long[] {id("health"), id("pastime")}));
        assertEquals("[exercise, internet, study, work]", activityNames(new Long[0]));
        assertEquals("[exercise, internet, study, work]", activityNames(null));
    }

    /**
     * Stored ids that no longer name a category, whether deleted or never present like 999, are
     * left out when the filter is read back. The names string is sorted and comma-joined, and it
     * is empty for an empty filter.
     */
    @Test
    public void categoryFilterSettingRoundTripsAndDropsDeletedCategories() {
        Robolectric.buildActivity(TimeKeeper.class).setup();
        assertEquals(0, CategoryFilterSetting.getFilteredCategories().length);
        Long[] chosen = {id("work"), id("health")};
        CategoryFilterSetting.setFilteredCategories(chosen);
        assertArrayEquals(chosen, CategoryFilterSetting.getFilteredCategories());
        assertEquals("health, work", CategoryFilterSetting.getCategoryFilterNames());

        provider().deleteCategory(category("health"));
        assertArrayEquals(new Long[] {id("work")}, CategoryFilterSetting.getFilteredCategories());
        CategoryFilterSetting.setFilteredCategories(new Long[] {id("pastime"), 999L});
        assertArrayEquals(new Long[] {id("pastime")}, CategoryFilterSetting.getFilteredCategories());

        CategoryFilterSetting.setFilteredCategories(new Long[0]);
        assertEquals(0, CategoryFilterSetting.getFilteredCategories().length);
        assertEquals("", CategoryFilterSetting.getCategoryFilterNames());
    }

    /**
     * A name may not match another category's, but a category may keep its own name or change only
     * its case. A name of spaces counts as missing, and a failed save stores nothing.
     */
    @Test
    public void editorNameMustDifferFromOtherCategoriesButMayKeepItsOwnInAnyCase() {
        Robolectric.buildActivity(TimeKeeper.class).setup();
        long work = id("work");
        assertTrue(save(editorFor(work), "work").isFinishing());
        // Saving "WORK" over "work" is allowed and stored as typed, so the clash check skips the
        // category being edited.
        assertTrue(save(editorFor(work), "WORK").isFinishing());
        assertEquals("WORK", provider().getCategory(work).getName());

        Editor toOther = save(editorFor(work), "health");
        assertFalse(toOther.isFinishing());
        assertEquals("Another category has this name", nameError(toOther));
        // With -1, an id no category has, a taken name is still rejected.
        Editor newOne = save(editorFor(-1), "pastime");
        assertFalse(newOne.isFinishing());
        assertEquals("Another category has this name", nameError(newOne));
        Editor blank = save(editorFor(-1), "   ");
        assertFalse(blank.isFinishing());
        assertEquals("A name is required", nameError(blank));
        // None of the failed saves added a category, so the seeded 3 remain.
        assertEquals(3, provider().getAllCategories().length);
    }

    private static CategoryDataProvider provider() {
        return TimeKeeperDataProvider.INSTANCE.getCategoryDataProvider();
    }

    /**
     * Scans all categories for an exact, case-sensitive name and returns null if none matches, so
     * id() throws on an unknown name.
     */
    private static Category category(String name) {
        for (Category category : provider().getAllCategories()) {
            if (category.getName().equals(name)) return category;
        }
        return null;
    }

    private static long id(String name) {
        return category(name).getId();
    }

    /**
     * The names are sorted so that the expected string does not depend on the order the provider
     * returns them in.
     */
    private static String categoryNames(Activity activity) {
        ArrayList<String> names = new ArrayList<>();
        for (Category category : provider().getCategories(activity)) names.add(category.getName());
        Collections.sort(names);
        return names.toString();
    }

    private static String activityNames(Long[] categoryIds) {
        ArrayList<String> names = new ArrayList<>();
        for (Activity activity : TimeKeeperDataProvider.INSTANCE.getActivityDataProvider().getActivitiesByCategories(categoryIds)) {
            names.add(activity.getName());
        }
        Collections.sort(names);
        return names.toString();
    }

    /**
     * A stamp that started two minutes ago and has ended, so the history report has a finished
     * duration to total.
     */
    private static void stamp(Activity activity) {
        TimeStamp stamp = new TimeStamp();
        stamp.setActivityId(activity.getId());
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, -2);
        stamp.setStartTime(start);
        stamp.setEndTime(Calendar.getInstance());
        TimeKeeperDataProvider.INSTANCE.getTimeStampDataProvider().insertTimeStamp(stamp);
    }

    /**
     * Looks up the tab spec by tag in the host's TabHost and returns the intent that the tab would
     * start.
     */
    private static Intent tabIntent(TabActivity host, String tag) {
        return shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
    }

    /**
     * ListView creates row views only during layout, so the list is first measured and laid out at
     * 480 by 2000 pixels, tall enough for every row these tests reach. getChildAt counts from the
     * first visible row, so the position is offset by it.
     */
    private static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void clickRow(ListView list, int position) {
        // Passes the row view, its position and its adapter id, the same arguments a real tap
        // gives the item-click listener.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    private static CheckBox checkBox(ListView list, int position) {
        return row(list, position).findViewById(R.id.category_item_selection);
    }

    private static String checks(ListView list) {
        ArrayList<Boolean> checks = new ArrayList<>();
        // Starts at 1 to skip the header, so entry 0 is the first category row.
        for (int i = 1; i < list.getCount(); i++) checks.add(checkBox(list, i).isChecked());
        return checks.toString();
    }

    private static ShadowAlertDialog longPress(ListView list, int position) {
        // Asserts that the long press was handled and that the options dialog offers Edit then
        // Delete. It returns the shadow so the caller can pick an index, 0 for Edit or 1 for
        // Delete.
        assertTrue(row(list, position).performLongClick()); // the list hands it to its long-click listener
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[Edit, Delete]", java.util.Arrays.toString(shadowOf(options).getItems()));
        return shadowOf(options);
    }

    private static Editor editorFor(long categoryId) {
        // The intent carries only the id extra; every other field of the Editor comes from its own
        // lookup of that id.
        Intent intent = new Intent().putExtra(Editor.INTENT_CATEGORY_ID, categoryId);
        return Robolectric.buildActivity(Editor.class, intent).setup().get();
    }

    private static EditText nameField(Editor editor) {
        // The name field is a compound view, and the text input is its child with id value.
        return editor.findViewById(R.id.nameField).findViewById(R.id.value);
    }

    /** Types the name and clicks Save. */
    private static Editor save(Editor editor, String name) {
        nameField(editor).setText(name);
        editor.findViewById(R.id.save).performClick();
        // Returns the same editor so the caller can go on to check isFinishing or nameError.
        return editor;
    }

    private static String nameError(Editor editor) {
        CharSequence error = nameField(editor).getError();
        // Null when the field has no error set.
        return error == null ? null : error.toString();
    }

    /**
     * Checks the message, closes the dialog with its positive button, idles the looper and checks
     * that it closed, so the next failed save is seen showing a dialog of its own.
     */
    private static void assertValidationDialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please correct the marked fields.", shadowOf((AlertDialog) dialog).getMessage().toString());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static String totalLabels(History history) throws InterruptedException {
        TableLayout table = history.findViewById(R.id.footerTable);
        // the report loads in an AsyncTask and posts its totals back to the main looper
        for (int i = 0; i < 500 && table.getChildCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            labels.add(((TextView) table.getChildAt(i).findViewById(R.id.label)).getText().toString());
        }
        return labels.toString();
    }
}
