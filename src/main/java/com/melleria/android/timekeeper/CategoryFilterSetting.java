/*
 * Saves the category filter as a comma-separated id list in the settings store and reads it back
 * either as ids or as a display string of sorted names. Reading drops ids whose category no longer
 * exists, which getCategoryFilterNames relies on when it looks up each name.
 */
package com.melleria.android.timekeeper;

import com.melleria.android.timekeeper.data.CategoryDataProvider;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Stores the category filter as comma-joined ids under Settings.CATEGORY_FILTER_SETTINGS.
 */
public enum CategoryFilterSetting {
    INSTANCE;
    final static String settingSeparator = ",";

    public static Long[] getFilteredCategories() {
        ArrayList<Long> filteredCategories = new ArrayList<Long>();
        CategoryDataProvider categoryProvider = TimeKeeperDataProvider.INSTANCE.getCategoryDataProvider();
        String setting = TimeKeeperDataProvider.INSTANCE.getSettingsDataProvider().getSetting(Settings.CATEGORY_FILTER_SETTINGS);
        // With no stored setting the result is an empty array; e.g. "3,,7" with category 7 deleted
        // yields [3], because empty pieces are skipped.
        if (setting != null) {
            String[] filteredCategoryIds = setting.split(settingSeparator);
            for(String categoryIdText : filteredCategoryIds) {
                if (categoryIdText != null && categoryIdText.length() != 0) {
                    // A non-numeric piece makes Long.valueOf throw NumberFormatException, which is
                    // not caught here.
                    Long categoryId = Long.valueOf(categoryIdText);
                    if (categoryProvider.getCategory(categoryId) != null) {
                        filteredCategories.add(categoryId);
                    }
                }
            }
        }
        return filteredCategories.toArray(new Long[filteredCategories.size()]);
    }

    public static void setFilteredCategories(Long[] categoryIds) {
        StringBuilder setting = new StringBuilder();
        for(Long categoryId : categoryIds) {
            setting.append(categoryId).append(settingSeparator);
        }
        // Trims the trailing separator, so [3, 7] is stored as "3,7" and an empty array stores an
        // empty string.
        if (setting.length() > 0) {
            setting.setLength(setting.length() - settingSeparator.length());
        }
        TimeKeeperDataProvider.INSTANCE.getSettingsDataProvider().setSetting(Settings.CATEGORY_FILTER_SETTINGS, setting.toString());
    }

    final static String displaySeparator = ", ";

    public static String getCategoryFilterNames() {
        StringBuilder categories = new StringBuilder();
        CategoryDataProvider categoryProvider = TimeKeeperDataProvider.INSTANCE.getCategoryDataProvider();
        ArrayList<String> categoryNames = new ArrayList<String>();
        Long[] filteredCategoryIds = CategoryFilterSetting.getFilteredCategories();
        for(long id : filteredCategoryIds) {
            // getCategory is non-null here because getFilteredCategories has already left out
            // missing ids.
            categoryNames.add(categoryProvider.getCategory(id).getName());
        }
        // The sort ignores case, so the names "work" and "Home" give "Home, work" once the
        // trailing ", " is removed.
        Collections.sort(categoryNames, String.CASE_INSENSITIVE_ORDER);
        for(String catName : categoryNames) {
            categories.append(catName).append(displaySeparator);
        }
        if (categories.length() > 0) {
            categories.delete(categories.length() - displaySeparator.length(), categories.length());
        }
        return categories.toString();
    }
}
