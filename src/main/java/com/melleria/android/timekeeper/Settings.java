/*
 * Non-instantiable holder of two distinct long ids for settings groups.
 */
package com.melleria.android.timekeeper;

public class Settings {

    private Settings() {};

    public static final long CATEGORY_FILTER_SETTINGS = 0L;
    public static final long GENERAL_SETTINGS = 1L;

}
