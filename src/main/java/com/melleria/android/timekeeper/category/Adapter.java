/*
 * Shows every category from the shared data provider as a row sorted by name, with a checkbox that
 * is checked when the category's id is in the adapter's selection list. The owning screen pushes a
 * whole selection in through setSelectedCategories, which redraws the rows. It hears checkbox
 * clicks through a listener that reads the row's Category from the checkbox tag. editCategory
 * opens the Editor activity, passing an id only for an existing category.
 */
package com.melleria.android.timekeeper.category;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.data.CategoryDataProvider;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;

import java.util.ArrayList;

public class Adapter extends ArrayAdapter<Category> {

    TimeKeeperDataProvider dataProvider;
    /**
     * Ids of the rows drawn as checked; getView checks each row with a linear contains lookup.
     */
    ArrayList<Long> selectedCategories;
    /**
     * Handed to each row's checkbox, but only when the row is first inflated, so set it before the
     * list draws any rows.
     */
    View.OnClickListener categorySelectionChanged;

    public Adapter(Context context) {
        super(context, R.layout.category_item);

        this.selectedCategories = new ArrayList<Long>();
        this.dataProvider = TimeKeeperDataProvider.INSTANCE;

        // Loading in the constructor makes the adapter usable as soon as it is built.
        this.populateItems();
    }

    /**
     * Replaces the selection wholesale and keeps duplicates; each element is unboxed to long, so
     * the array must not hold null.
     */
    public void setSelectedCategories(Long[] selected) {
        this.selectedCategories.clear();
        for(long id : selected)
            this.selectedCategories.add(id);

        this.notifyDataSetChanged();
    }

    /**
     * Returns a new array of the current ids in the order they were added.
     */
    public Long[] getSelectedCategories() {
        return this.selectedCategories.toArray(new Long[this.selectedCategories.size()]);
    }

    public void populateItems() {
        // Clearing first keeps a repeated call from listing each category twice.
        this.clear();
        CategoryDataProvider categories = this.dataProvider.getCategoryDataProvider();

        for(Category category : categories.getAllCategories())
            this.add(category);

        this.sort(Category.NAME_COMPARATOR);
    }

    protected void editCategory(Category category) {
        Intent intent = new Intent(this.getContext(), Editor.class);
        if(category != null)
            intent.putExtra(Editor.INTENT_CATEGORY_ID, category.getId());
        this.getContext().startActivity(intent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Category category = this.getItem(position);

        boolean createMode = (view == null);
        if(createMode)
            view = LayoutInflater.from(getContext()).inflate(R.layout.category_item, parent, false);

        TextView name = (TextView)view.findViewById(R.id.category_item_name);
        TextView description = (TextView)view.findViewById(R.id.category_item_description);
        // Rows share view ids, so saving and restoring state by id could write one row's state
        // over the values set here.
        description.setSaveEnabled(false);

        CheckBox selected = (CheckBox)view.findViewById(R.id.category_item_selection);
        selected.setSaveEnabled(false);
        // The tag lets the shared click listener tell which category's checkbox was clicked.
        selected.setTag(category);

        // A null item leaves whatever a recycled row last showed.
        if(category != null) {
            selected.setChecked(this.selectedCategories.contains(category.id));

            name.setText(category.getName());
            String d = category.getDescription();
            // A null or empty description hides the text view so the row collapses to the name
            // alone.
            if(d != null && d.length() != 0) {
                description.setVisibility(View.VISIBLE);
                description.setText(category.getDescription());
            }
            else
            {
                description.setVisibility(View.GONE);
            }
        }

        // the listener is attached only once, when the row view is first inflated
        if(createMode) {
            selected.setOnClickListener(this.categorySelectionChanged);
        }

        return view;
    }

    public void setCategorySelectionChanged(View.OnClickListener listener) {
        this.categorySelectionChanged = listener;
    }
}
