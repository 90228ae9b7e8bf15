package com.melleria.android.timekeeper;

import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;

import java.lang.reflect.Field;

/** Shared test helpers: every Robolectric test gets a new application and database. */
public final class TestSupport {
    private TestSupport() {}

    /** Drops the data provider's static helper and providers so the test's database is used. */
    public static void resetData() throws Exception {
        for (String name : new String[] {"data", "settingData", "activityData", "categoryData", "timestampData"}) {
            Field field = TimeKeeperDataProvider.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    public static Activity activityNamed(String name) {
        for (Activity activity : TimeKeeperDataProvider.INSTANCE.getActivityDataProvider().getAllActivities()) {
            if (activity.getName().equals(name)) return activity;
        }
        return null;
    }
}
