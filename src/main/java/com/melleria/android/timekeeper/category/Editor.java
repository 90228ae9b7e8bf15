/*
 * An activity that edits one category. It reads an optional id extra, then loads that category or
 * starts a blank one, and fills two field editors from it. Save validates the form, then inserts
 * or updates the category and closes; a failed check marks the name field and shows an alert
 * dialog. The name must be non-blank and must not match another category. An unchanged name,
 * ignoring case, skips that check, so a category is never flagged as clashing with itself. Cancel
 * closes without saving.
 */
package com.melleria.android.timekeeper.category;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.widget.TextFieldEditor;

public class Editor extends Activity {
    /**
     * Key for a long extra; leaving it out opens the editor on a new category.
     */
    public static final String INTENT_CATEGORY_ID = "CategoryId";
    /**
     * Id passed to showDialog and matched in onCreateDialog.
     */
    final int DIALOG_INVALID_FORM = 0;
    Category category;
    TextFieldEditor name;
    TextFieldEditor description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.category_edit);

        // try to find category
        long categoryId = this.getIntent().getLongExtra(INTENT_CATEGORY_ID, -1);
        // -1 is the default when the extra is absent; an id with no stored category also falls
        // through to a new one below.
        if(categoryId != -1)
        {
            category = TimeKeeperDataProvider.INSTANCE.getCategoryDataProvider().getCategory(categoryId);
        }

        // if no category found, create a new one
        if(category == null) {
            // saveCategory inserts a category whose id is -1 and updates any other.
            category = new Category();
        }

        name = (TextFieldEditor)this.findViewById(R.id.nameField);
        description = (TextFieldEditor)this.findViewById(R.id.descriptionField);

        Button save = (Button) this.findViewById(R.id.save);
        Button cancel = (Button) this.findViewById(R.id.cancel);

        // Save goes through validation; only a valid form is stored and closed.
        save.setOnClickListener(this.saveAndClose);

        name.setFieldValue(category.getName());
        description.setFieldValue(category.getDescription());

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // The framework keeps a managed dialog after it is first built, so later validation
            // failures reuse this one.
            case DIALOG_INVALID_FORM:
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setMessage(R.string.form_validation_error_message)
                        .setTitle(R.string.form_validation_error_title)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Checks run in order and set an error on the name field for the first one that fails.
     */
    private Boolean isFormValid() {
        Boolean valid = true;
        String s = name.getFieldValue();

        // verify that a name exists
        if(s == null || s.trim().length() == 0)
        {
            name.setError(this.getString(R.string.category_field_name_error_mandatory));
            valid = false;
        }
        // verify that the name is unique amongst all categories
        else {

            // Editing "Work" to "WORK" compares equal ignoring case, so no lookup runs; a new
            // category has a null name, so its name is always checked.
            if((this.category.getName() == null || (s.compareToIgnoreCase(this.category.getName()) != 0)) && TimeKeeperDataProvider.INSTANCE.getCategoryDataProvider().categoryNameExists(s))
            {
                name.setError(this.getString(R.string.category_field_name_error_nonunique));
                valid = false;
            }
        }

        return valid;
    }

    View.OnClickListener saveAndClose = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveCategory();
        }
    };

    private void saveCategory() {
        if(this.isFormValid())
        {
            // Values reach the model only after validation, so a rejected form leaves the category
            // untouched.
            category.setName(name.getFieldValue());
            category.setDescription(description.getFieldValue());

            if(category.getId() == -1)
                TimeKeeperDataProvider.INSTANCE.getCategoryDataProvider().insertCategory(category);
            else
                TimeKeeperDataProvider.INSTANCE.getCategoryDataProvider().updateCategory(category);

            // Finishing returns to the list, whose onResume builds a new adapter and so shows the
            // saved change.
            this.finish();
        }
        else
        {
            this.showDialog(DIALOG_INVALID_FORM);
        }
    }
}
