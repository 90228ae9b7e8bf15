/*
 * Robolectric tests for the launcher and the activities list, run on a freshly seeded database.
 * The first test checks which screen each tab opens and that the tab intents carry no activity id,
 * then reads back the seeded categories and activities. The second test checks the list's filter
 * label, rows, help text and footer total. It then starts and stops one activity and sees the
 * footer add the new duration at once.
 */
package com.melleria.android.timekeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.activity.ActivityList;
import com.melleria.android.timekeeper.activity.History;
import com.melleria.android.timekeeper.category.Category;
import com.melleria.android.timekeeper.category.MainActivity;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Before
    public void setUp() throws Exception {
        // This drops the data provider's static state, so the test below seeds and reads the
        // database belonging to this test's application.
        TestSupport.resetData();
    }

    @Test
    public void launcherHostsThreeTabsAndFirstStartSeedsTheDatabase() {
        TimeKeeper launcher = Robolectric.buildActivity(TimeKeeper.class).setup().get();
        TabHost tabHost = launcher.getTabHost();
        assertEquals(ActivityList.class.getName(), contentOf(tabHost, "activities").getComponent().getClassName());
        Intent categories = contentOf(tabHost, "categories");
        assertEquals(MainActivity.class.getName(), categories.getComponent().getClassName());
        // Getting the -1 default back shows that the launcher puts no activity id on the category
        // tab's intent.
        assertEquals(-1, categories.getLongExtra(MainActivity.INTENT_EXTRA_ACTIVITY_ID, -1));
        Intent history = contentOf(tabHost, "history");
        assertEquals(History.class.getName(), history.getComponent().getClassName());
        assertEquals(-1, history.getLongExtra(History.INTENT_LONG_EXTRA_ACTIVITY_ID, -1));

        ArrayList<String> names = new ArrayList<>();
        for (Category category : TimeKeeperDataProvider.INSTANCE.getCategoryDataProvider().getAllCategories()) {
            names.add(category.getName());
        }
        // The seeded categories come back in name order.
        assertEquals("[health, pastime, work]", names.toString());
        names.clear();
        for (Activity activity : TimeKeeperDataProvider.INSTANCE.getActivityDataProvider().getAllActivities()) {
            // Takes the first category of each seeded activity, so a seeded activity with no
            // category would fail here.
            names.add(activity.getName() + ":" + TimeKeeperDataProvider.INSTANCE.getCategoryDataProvider().getCategories(activity)[0].getName());
        }
        assertEquals("[exercise:health, internet:pastime, study:work, work:work]", names.toString());
    }

    @Test
    public void activitiesListShowsSeededActivitiesFilterLabelAndTotal() {
        ActivityList list = Robolectric.buildActivity(ActivityList.class).setup().get();
        assertEquals("none", ((TextView) list.findViewById(R.id.categoryFilter)).getText().toString());
        ListView listView = list.findViewById(R.id.activityList);
        // header, four activities, footer
        assertEquals(6, listView.getCount());
        ArrayList<String> names = new ArrayList<>();
        // Positions 1 to 4 are the activity rows. Position 0 is the header and position 5 is the
        // footer.
        for (int i = 1; i <= 4; i++) names.add(((Activity) listView.getItemAtPosition(i)).getName());
        assertEquals("[exercise, internet, study, work]", names.toString());
        TextView helpText = list.findViewById(R.id.helpText);
        assertEquals("Activities stopped within 15 seconds are cancelled.", helpText.getText().toString());
        TextView total = list.findViewById(R.id.value);
        // Nothing has been timed yet, so the footer total starts at zero seconds.
        assertEquals("0s", total.getText().toString());

        // a tap starts internet; after ten minutes a second tap stops it, and the footer counts it at once
        listView.performItemClick(null, 2, 0);
        // Moving the running stamp's start back ten minutes puts it well past the 15-second
        // minimum, so the stop keeps the stamp instead of cancelling it.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, -10);
        ((Activity) listView.getItemAtPosition(1)).getCurrentTime().setStartTime(start);
        // A running activity is listed first, so internet now sits at position 1, and the second
        // tap there stops it.
        listView.performItemClick(null, 1, 0);
        // Either 0 or 1 second is accepted, because a second may tick over between backdating the
        // start and stopping.
        assertTrue(total.getText().toString(), total.getText().toString().matches("10m [01]s"));
    }

    private static Intent contentOf(TabHost tabHost, String tag) {
        // Tab content is only described by an intent, so the shadows are used to read the intent
        // back out of the tab spec.
        return shadowOf(shadowOf(tabHost).getSpecByTag(tag)).getContentAsIntent();
    }
}
