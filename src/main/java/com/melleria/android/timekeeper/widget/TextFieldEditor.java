/*
 * A vertical layout holding an optional label and an EditText, set up from styled attributes for
 * the name, initial value, hint and input type. Callers read and write the text, attach watchers
 * and show errors through this view. The text is saved and restored by this view through
 * FieldSavedState.
 */
package com.melleria.android.timekeeper.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melleria.Convert;
import com.melleria.android.timekeeper.R;

public class TextFieldEditor extends LinearLayout
{
	TextView fieldName;
	EditText fieldValue;
	final static String STATE_FIELD_VALUE = "STATE_FIELD_VALUE";

	public TextFieldEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setOrientation( LinearLayout.VERTICAL );
		this.setWeightSum(1);

		// Five units, converted by Convert.toPixels, are used as padding on every side.
		int pixels = (int)Convert.toPixels(getResources(), 5);
		this.setPadding(pixels, pixels, pixels, pixels);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.field_text_edit, this, true );

		this.fieldName = ((TextView)this.findViewById( R.id.field ));
		this.fieldValue = (EditText)this.findViewById( R.id.value );
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextFieldEditor);
		final String field = a.getString( R.styleable.TextFieldEditor_name ); 
		// A missing or empty name hides the label altogether.
		if (null==field || 0 == field.length())
			this.fieldName.setVisibility( View.GONE );
		else
			this.fieldName.setText( field  );
		
		this.fieldValue.setText( a.getString( R.styleable.TextFieldEditor_value ) );
		this.fieldValue.setHint( a.getString( R.styleable.TextFieldEditor_value_hint ) );
		// Without an inputType attribute, the field takes multi-line plain text.
		this.fieldValue.setInputType(a.getInt( R.styleable.TextFieldEditor_android_inputType, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE ) );
		
		// Saved child state is keyed by view id, so editors inflated from the same layout would
		// share one entry. This view saves the text itself instead.
		this.fieldValue.setSaveEnabled(false);

		// Releases the TypedArray once every attribute has been read; it must not be used
		// afterwards.
		a.recycle();
	}
	
	public void addTextChangedListener(TextWatcher watcher) {
		this.fieldValue.addTextChangedListener( watcher );
	}

	public void removeTextChangedListener(TextWatcher watcher) {
		this.fieldValue.removeTextChangedListener( watcher );
	}
	
	public String getFieldValue() {
		return this.fieldValue.getText().toString();
	}

	public void setFieldValue(String value) {
		this.fieldValue.setText(value);
	}
	
	public void setError(String error) {
		this.fieldValue.setError(error);
	}
	
	@Override
    protected void onRestoreInstanceState(Parcelable state) {

        FieldSavedState savedState = (FieldSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Restoring goes through setText, so attached TextWatchers fire.
        this.setFieldValue( savedState.getFieldValues().getString(STATE_FIELD_VALUE) );
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        FieldSavedState ss = new FieldSavedState(super.onSaveInstanceState());
        Bundle stateValues = new Bundle();
        stateValues.putString(STATE_FIELD_VALUE, this.getFieldValue() );

        ss.setFieldValues(stateValues);
        return ss;
    }	
}
