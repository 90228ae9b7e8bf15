/*
 * Holds a category's id, name and description as plain mutable fields. It also provides a
 * comparator that orders categories by name, ignoring case.
 */
package com.melleria.android.timekeeper.category;

import java.util.Comparator;

/**
 * A category of activities. An id of -1 marks one not yet saved.
 */
public class Category {
    /**
     * This stays -1 until the category is stored. The fields are package-visible, so code in this
     * package can read and set them directly.
     */
    long id = -1;
    String name;
    String description;

    public static final Comparator<Category> NAME_COMPARATOR = new Comparator<Category>() {
        @Override
        public int compare(Category category1, Category category2) {
            // Both names must be non-null. Names such as "Work" and "work" compare as equal, so
            // their order then depends on the sort that uses this comparator.
            return category1.getName().compareToIgnoreCase(category2.getName());
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
