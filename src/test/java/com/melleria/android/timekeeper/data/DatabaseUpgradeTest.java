/*
 * Builds the database file as each schema version 1 to 5 left it, with one activity, one category
 * and two stamps, then reads it back through TimeKeeperDataProvider. writeOldDatabase creates the
 * fixture for each version. closeHelper closes the provider's open helper by reflection, so each
 * round can delete and replace the file. The checks cover the old rows read back, writes to the
 * newer columns and tables, and a stored version of 6 at the end.
 */
package com.melleria.android.timekeeper.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melleria.Convert;
import com.melleria.android.timekeeper.TestSupport;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.timestamp.TimeStamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
    }

    @Test
    public void databaseOfEachOlderVersionOpensAtVersionSixWithItsRows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (int version = 1; version <= 5; version++) {
            // The helper from the previous round is closed first, so no open connection holds the
            // file that is about to be deleted.
            closeHelper();
            File file = context.getDatabasePath("TimeKeeperDatabase");
            context.deleteDatabase("TimeKeeperDatabase");
            // openOrCreateDatabase needs the databases directory to exist.
            file.getParentFile().mkdirs();
            writeOldDatabase(SQLiteDatabase.openOrCreateDatabase(file, null), version);
            // The reset comes after the file is written, and the reads below then expect this
            // file's rows.
            TestSupport.resetData();

            String at = "from version " + version;
            TimeKeeperDataProvider data = TimeKeeperDataProvider.INSTANCE;
            ActivityDataProvider activities = data.getActivityDataProvider();
            TimeStampDataProvider stamps = data.getTimeStampDataProvider();
            Activity legacy = activities.getActivity(7);
            // The WidgetName column exists only from version 2, so earlier rounds expect null,
            // which the concatenation renders as "null".
            assertEquals(at, "legacy|old row|" + (version >= 2 ? "leg" : null),
                    legacy.getName() + "|" + legacy.getDescription() + "|" + legacy.getWidgetName());
            assertEquals(at, "old", data.getCategoryDataProvider().getCategories(legacy)[0].getName());
            assertEquals(at, 1, activities.getActivitiesByCategories(new Long[] {3L}).length);
            // Stamp 1 ran 10:00 to 11:00, 3 600 000 ms. Stamp 2 is open with duration 0, so the
            // total is still that one hour, and getActivityLastTime returns the open stamp 2.
            TimeStamp[] kept = stamps.getTimeStamps(legacy, -1, true);
            assertEquals(at, 2, kept.length);
            assertEquals(at, "done", kept[0].getComments());
            assertEquals(at, 3600000, kept[0].getDuration());
            assertEquals(at, 3600000, stamps.getTotalTimeInMillis(legacy));
            assertEquals(at, 2, stamps.getActivityLastTime(legacy).getId());
            assertEquals(at, 1, stamps.getTimeStampsByDate(legacy, Convert.toCalendar("2020-03-04 12:00:00")).length);
            // The widget table exists from version 3, so widget 42 resolves to the activity only
            // from then on and is null before.
            assertEquals(at, version >= 3 ? "legacy" : null,
                    version >= 3 ? activities.getActivityByAppWidgetId(42).getName() : activities.getActivityByAppWidgetId(42));
            assertEquals(at, version >= 2 ? "kept" : null, data.getSettingsDataProvider().getSetting(5L));

            // the new columns and tables take writes
            activities.turnOffActivity(legacy);
            activities.insertAppWidget(43, legacy);
            assertTrue(at, Arrays.asList(activities.getActivityWidgetIds(legacy)).contains(43));
            Activity fresh = new Activity();
            fresh.setName("fresh");
            // Even rounds that started below version 5 must store and return the image bytes.
            fresh.setWidgetImage(new byte[] {1, 2, 3});
            activities.insertActivity(fresh);
            assertArrayEquals(at, new byte[] {1, 2, 3}, activities.getActivity(fresh.getId()).getWidgetImage());
            activities.turnOnActivity(fresh);
            assertTrue(at, stamps.getActivityLastTime(fresh).getStartTimeUtc() > 0);
            data.getSettingsDataProvider().setSetting(0L, "3");
            assertEquals(at, "3", data.getSettingsDataProvider().getSetting(0L));
            assertNull(at, stamps.getActivityLastTime(activities.getActivity(7)));
            // A separate read-only connection reads the version stored in the file, which must be
            // 6 after the upgrade.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
                assertEquals(at, 6, db.getVersion());
            }
        }
    }

    /** The schema each version had, read from the upgrade steps that follow it. */
    private static void writeOldDatabase(SQLiteDatabase db, int version) {
        db.execSQL("CREATE TABLE Activities (ID INTEGER PRIMARY KEY,Name TEXT,Description TEXT"
                + (version >= 2 ? ",WidgetName TEXT,Settings TEXT" : "") + (version >= 5 ? ",WidgetImage BLOB" : "") + ")");
        db.execSQL("CREATE TABLE Categories (ID INTEGER PRIMARY KEY,Name TEXT UNIQUE,Description TEXT)");
        db.execSQL("CREATE TABLE Activities_Categories (ActivityID INTEGER,CategoryID INTEGER,PRIMARY KEY (ActivityID, CategoryID))");
        db.execSQL("CREATE TABLE Activities_TimeStamps (ID INTEGER PRIMARY KEY,ActivityID INTEGER,Start TEXT,End TEXT,Duration SQLITE_UINT64,Comments TEXT)");
        if (version >= 2) db.execSQL("CREATE TABLE Settings (ID INTEGER PRIMARY KEY,Settings TEXT)");
        if (version >= 3) db.execSQL("CREATE TABLE Activities_AppWidget (ID INTEGER PRIMARY KEY,ActivityID INTEGER)");
        db.execSQL("INSERT INTO Activities (ID,Name,Description) VALUES (7,'legacy','old row')");
        if (version >= 2) db.execSQL("UPDATE Activities SET WidgetName = 'leg'");
        db.execSQL("INSERT INTO Categories VALUES (3,'old','')");
        db.execSQL("INSERT INTO Activities_Categories VALUES (7,3)");
        db.execSQL("INSERT INTO Activities_TimeStamps VALUES (1,7,'2020-03-04 10:00:00','2020-03-04 11:00:00',3600000,'done')");
        db.execSQL("INSERT INTO Activities_TimeStamps VALUES (2,7,'2020-03-05 09:00:00',NULL,0,NULL)");
        if (version >= 2) db.execSQL("INSERT INTO Settings VALUES (5,'kept')");
        if (version >= 3) db.execSQL("INSERT INTO Activities_AppWidget VALUES (42,7)");
        // The stored version is the number the open helper compares with its own on open to decide
        // which upgrade steps to run.
        db.setVersion(version);
        db.close();
    }

    /**
     * Reads the private static field data and closes the helper if one is set; it is null when
     * nothing has opened the database yet.
     */
    private static void closeHelper() throws Exception {
        Field field = TimeKeeperDataProvider.class.getDeclaredField("data");
        field.setAccessible(true);
        SQLiteOpenHelper helper = (SQLiteOpenHelper) field.get(null);
        if (helper != null) helper.close();
    }
}
