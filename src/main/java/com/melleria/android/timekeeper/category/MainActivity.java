/*
 * Lists all categories below a header row for adding one, and a tap toggles a category in a
 * working set of selected ids. The activity id extra sets the mode. Without it (-1) the set is the
 * global category filter in CategoryFilterSetting; with it the set is the categories assigned to
 * that activity. onResume rebuilds the set and a fresh Adapter from storage, every change pushes
 * the whole set into the adapter, and onPause writes it back. A long press offers edit or delete;
 * a delete runs a confirm operation, then drops the category from both the set and the adapter.
 */
package com.melleria.android.timekeeper.category;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melleria.Operation;
import com.melleria.android.timekeeper.CategoryFilterSetting;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;

import java.util.ArrayList;
import java.util.EventObject;

public class MainActivity extends ListActivity {

    /**
     * Key for a long extra holding the activity whose categories are being chosen.
     */
    public static final String INTENT_EXTRA_ACTIVITY_ID = "Activity Id";
    Adapter categoryAdapter;
    /**
     * Created in onResume, so the listeners and menu actions depend on onResume having run.
     */
    ArrayList<Long> selectedCategoryIds;
    ListView categoryList;
    /**
     * Built once on first use; index 0 is edit and 1 is delete, matching CategoryOptionListener.
     */
    CharSequence[] categoryRecordOptions;
    /**
     * -1 selects filter mode; any other value is an activity id.
     */
    private long activityId;
    AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The header row added without data yields a null item, which opens the editor for a
            // new category.
            Category category = (Category)adapterView.getItemAtPosition(position);

            if(category == null)
                editCategory(null);
            else
                toggleSelectedCategory(category);
        }
    };

    AdapterView.OnItemLongClickListener categoryLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
            // Returning false for the header leaves its long press unhandled.
            boolean handled = false;
            Category category = (Category)adapterView.getItemAtPosition(position);

            if(category != null) {
                CategoryOptionListener listener = new CategoryOptionListener(category);
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(category.getName())
                        .setItems(getCategoryRecordOptions(), listener)
                        .create()
                    .show();

                handled = true;
            }
            return handled;
        }
    };

    View.OnClickListener categorySelectionChanged = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the row's Category, set by Adapter.getView.
            Category category = (Category)view.getTag();
            toggleSelectedCategory(category);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activityId = this.getIntent().getLongExtra(INTENT_EXTRA_ACTIVITY_ID, -1);

        // activity does not have its own view, using an injected ListView, so grab it here
        this.categoryList = this.getListView();

        // add the add new category to the top of the list
        View header = this.getLayoutInflater().inflate(R.layout.category_list_header, this.categoryList, false);
        // Added in onCreate, before onResume sets the adapter, since older ListView versions need
        // headers added first.
        this.categoryList.addHeaderView(header);

        this.categoryList.setOnItemLongClickListener(this.categoryLongClickListener);
        this.categoryList.setOnItemClickListener(this.categoryClickListener);
    }

    private CharSequence[] getCategoryRecordOptions()
    {
        if(this.categoryRecordOptions == null) {
            this.categoryRecordOptions = new CharSequence[] {
                    this.getString(R.string.edit),
                    this.getString(R.string.delete)
            };
        }

        return this.categoryRecordOptions;
    }

    protected void deleteCategory(Category category)
    {
        new DeleteOperation.Builder(this)
                .setItem(category)
                .setOnPostProcessListener(new Operation.OnPostProcessListener() {
                    @Override
                    public void onPostProcess(EventObject eventObject) {
                        DeleteOperation operation = (DeleteOperation)eventObject.getSource();
                        Category processed = operation.getItem();

                        // Removing by int index avoids the remove(Object) overload; the adapter is
                        // refreshed only if the deleted id was selected.
                        int index = MainActivity.this.selectedCategoryIds.indexOf(processed.id);
                        if(index != -1) {
                            MainActivity.this.selectedCategoryIds.remove(index);
                            MainActivity.this.updateAdapter();
                        }
                        // Drops the row directly instead of reloading every category.
                        MainActivity.this.categoryAdapter.remove(processed);
                    }
                }).build()
                .process();
    }

    protected void editCategory(Category category)
    {
        // Without the id extra the Editor starts a blank category.
        Intent intent = new Intent(this, Editor.class);
        if(category != null)
            intent.putExtra(Editor.INTENT_CATEGORY_ID, category.getId());
        this.startActivity(intent);
    }

    protected void toggleSelectedCategory(Category category) {
        // With [3, 7] selected, toggling 7 leaves [3] and toggling 5 gives [3, 5].
        int itemIndex = this.selectedCategoryIds.indexOf(category.getId());

        if(itemIndex == -1)
            this.selectedCategoryIds.add(category.id);
        else
            this.selectedCategoryIds.remove(itemIndex);

        this.updateAdapter();
    }

    private void updateAdapter()
    {
        // The adapter copies the ids into its own list and redraws the checkboxes.
        this.categoryAdapter.setSelectedCategories(this.selectedCategoryIds.toArray(new Long[this.selectedCategoryIds.size()]));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause also stores the selection before the Editor opens over this
        // screen.
        this.updateSelection();
    }

    private void updateSelection() {
        Long[] selections = this.selectedCategoryIds.toArray(new Long[this.selectedCategoryIds.size()]);

        if(this.activityId == -1)
        {
            // save the selections as the category filter
            CategoryFilterSetting.setFilteredCategories(selections);
        }
        else {
            // save the selections as the activity's categories
            TimeKeeperDataProvider.INSTANCE.getCategoryDataProvider().resetActivityCategories(this.activityId, selections);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.category_list_options, menu);
        // Returning true lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;

        switch(item.getItemId())
        {
            case R.id.category_list_options_add:
                this.editCategory(null);
                break;
            case R.id.category_list_options_clearall:
                this.clearSelectedItems();
                break;
            default:
                processed = super.onOptionsItemSelected(item);
                break;
        }

        return processed;
    }

    private void clearSelectedItems() {
        this.selectedCategoryIds.clear();
        this.updateAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh list and adapter on each resume pick up categories added or changed in the
        // Editor, because the adapter loads them when it is built.
        this.selectedCategoryIds = new ArrayList<Long>();
        this.categoryAdapter = new Adapter(this);
        // Set before the adapter is attached, so every row inflates with this listener.
        this.categoryAdapter.setCategorySelectionChanged(this.categorySelectionChanged);

        // gather list of current selected items
        if(this.activityId == -1) {
            for (Long id : CategoryFilterSetting.getFilteredCategories()) {
                this.selectedCategoryIds.add(id);
            }
        } else {
            Activity activity = TimeKeeperDataProvider.INSTANCE.getActivityDataProvider().getActivity(this.activityId);
            for(Category category : TimeKeeperDataProvider.INSTANCE.getCategoryDataProvider().getCategories(activity))
                this.selectedCategoryIds.add(category.id);
        }

        // The selection is pushed before the adapter is attached, so the first draw shows the
        // right checkboxes.
        this.updateAdapter();
        this.setListAdapter(categoryAdapter);
    }

    private class CategoryOptionListener implements DialogInterface.OnClickListener {
        Category category;

        CategoryOptionListener(Category category) {
            this.category = category;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int position) {
            // Positions follow getCategoryRecordOptions: 0 edits and 1 deletes; any other position
            // does nothing.
            switch(position) {
                case 0:
                    MainActivity.this.editCategory(this.category);
                    break;
                case 1:
                    MainActivity.this.deleteCategory(this.category);
                    break;
            }
            // Dropped after one use so this listener holds no category once the dialog closes.
            this.category = null;
            dialogInterface.dismiss();
        }
    }
}
