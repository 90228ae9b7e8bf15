/*
 * A compound view that turns an array of category ids into one text line of their names, found
 * through the shared data provider and sorted case-insensitively. The names are joined with ", ".
 * When no names result, the hideIfEmpty flag decides the outcome: when true (the default) the text
 * view is hidden, otherwise it shows the "none" string. The layout is inflated in the constructor,
 * so the text view exists before setCategories is called.
 */
package com.melleria.android.timekeeper.category;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.data.CategoryDataProvider;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;

import java.util.ArrayList;
import java.util.Collections;

public class CategoryFiltersView extends LinearLayout {
    TextView categoryFilter;
    /**
     * Read only by setCategories, so a change takes effect on its next call.
     */
    boolean hideIfEmpty = true;

    public CategoryFiltersView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.InitializeView();
    }

    public boolean getHideIfEmpty() {
        return hideIfEmpty;
    }

    public void setHideIfEmpty(boolean hideIfEmpty) {
        this.hideIfEmpty = hideIfEmpty;
    }

    private void InitializeView()
    {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // Attaching to this view makes the inflated children findable through findViewById just
        // below.
        inflater.inflate(R.layout.category_filter_view, this, true);

        categoryFilter = (TextView)findViewById(R.id.categoryFilter);
    }

    /**
     * Every id must resolve to a category, since the lookup result is used directly; for ids of
     * "beta" and "Alpha" the text becomes "Alpha, beta".
     */
    public void setCategories(Long[] filteredCategories)
    {
        StringBuilder categories = new StringBuilder();
        ArrayList<String> names = new ArrayList<String>();
        CategoryDataProvider provider = TimeKeeperDataProvider.INSTANCE.getCategoryDataProvider();

        for(long id :  filteredCategories)
        {
            names.add(provider.getCategory(id).getName());
        }

        // sort
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

        // build final list
        for(String name : names)
        {
            categories.append(name);
            categories.append(", ");
        }

        if(categories.length() > 0)
        {
            // Trims the trailing separator: "Alpha, beta, " is 13 chars, so chars 11 to 13 are
            // removed, leaving "Alpha, beta".
            categories.delete(categories.length() - ", ".length(), categories.length());
        }
        else if(!hideIfEmpty)
        {
            categories.append(getContext().getString(R.string.none));
        }

        // When hideIfEmpty is false, an empty list already has the "none" text, so only the hide
        // case can still be empty here.
        if(categories.length() == 0 && this.hideIfEmpty)
            categoryFilter.setVisibility(View.GONE);
        else
        {
            categoryFilter.setVisibility(View.VISIBLE);
            categoryFilter.setText(categories.toString());
        }
    }
}
