/*
 * Edits one Activity model in a fragment that is kept across configuration changes. onCreate takes
 * the model from saved state, or creates a new one when the host reports id -1, or loads it from
 * the data provider. The text watchers write every edit straight into that model, and onResume
 * copies the model back into the fields. Save checks the name, then either inserts the model and
 * resets its categories to the current filter or updates it, and then finishes the host. A picked
 * gallery image is read by a LoadImageTask whose owner follows the host through detach and attach.
 */
package com.melleria.android.timekeeper.activity.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melleria.android.ImageUtils;
import com.melleria.android.LoadImageTask;
import com.melleria.android.timekeeper.CategoryFilterSetting;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.activity.ActivityProvider;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.settings.GeneralSettings;

public class Edit extends Fragment {
	/**
	 * Bundle key under which onSaveInstanceState stores the parcelled model and onCreate reads it
	 * back.
	 */
	final static String Activity_State_Key = "com.melleria.android.timekeeper.activity.fragments.edit.activity";
	/**
	 * Request code that ties the gallery pick started from widgetImage to its result in
	 * onActivityResult.
	 */
	final static int IMAGE_ACTIVITY_REQUEST_CODE = 1010;
	/**
	 * Kept so that onAttach and onDetach can point a running load at the current host.
	 */
	LoadImageTask loadImageTask;
	/**
	 * The model being edited, not an Android activity. Every listener reads and writes it, so it
	 * must be set before any view callback runs.
	 */
	Activity activity;
	
	EditText activityName;
	EditText activityDescription;
	EditText widgetName;
	ImageButton widgetImage;
	TextView widgetImageSummary;
	Button clearWidgetImage;
	
	private View.OnClickListener cancelClicked =
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops the edits without saving, since nothing is written to the data provider
				// before Save.
				activity = null;
				getActivity().finish();
			}
		};
		
	private View.OnClickListener saveClicked =
		new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateWidgets()) {
					// A new model is inserted first, because the id that resetActivityCategories
					// needs comes from the insert. An existing model is only updated and keeps its
					// categories.
					if (activity.isNew()) {
						TimeKeeperDataProvider
							.INSTANCE
							.getActivityDataProvider()
							.insertActivity(activity);
						
						TimeKeeperDataProvider
							.INSTANCE
							.getCategoryDataProvider()
							.resetActivityCategories(activity.getId(), CategoryFilterSetting.getFilteredCategories());
					}
					else {
						TimeKeeperDataProvider
							.INSTANCE
							.getActivityDataProvider()
							.updateActivity(activity);
					}
					
					getActivity().finish();
				}
				else {
					// Invalid input keeps the screen open; validateWidgets has already set an
					// error on the name field.
					new AlertDialog.Builder(getActivity())
						.setTitle(R.string.form_validation_error_title)
						.setMessage(R.string.form_validation_error_message)
						.setPositiveButton(R.string.ok, null)
						.show();
				}
			}
		};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.activity_fragment_edit,
				container,
				false);
		
		activityName = (EditText)view.findViewById(R.id.activity_edit_field_name);
		activityDescription = (EditText)view.findViewById(R.id.activity_edit_field_description);
		widgetName = (EditText)view.findViewById(R.id.activity_edit_field_widgetName);
		widgetImage = (ImageButton)view.findViewById(R.id.activity_widget_settings_image_value);
		widgetImageSummary = (TextView)view.findViewById(R.id.activity_widget_settings_image_summary);
		clearWidgetImage = (Button)view.findViewById(R.id.activity_widget_settings_image_clear);
		
		Button saveActivity = (Button)view.findViewById(R.id.saveActivity);
		Button cancel = (Button)view.findViewById(R.id.cancelActivity);
		
		saveActivity.setOnClickListener(saveClicked);
		cancel.setOnClickListener(cancelClicked);
		clearWidgetImage.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Setting the stored image to null and refreshing all fields hides the clear
				// button and the size summary.
				activity.setWidgetImage(null);
				initializeWidgets();
			}
		});
		
		// The watchers are attached before onResume fills the fields. The setText calls there
		// therefore also fire afterTextChanged and write the same values back into the model.
		activityName.addTextChangedListener( 
			new TextWatcher() {
	    		@Override
	    		public void onTextChanged(CharSequence cs, int start, int before, int count) { 
	        		// this will be called anytime the textbox is changed
	        		// cs is the new character sequence
	    		}
	    		@Override
	    		public void beforeTextChanged(CharSequence cs, int start, int count, int after) { 
	    		}
	    		@Override
	    		public void afterTextChanged(Editable cs) { 
	        		// this will be called immediately AFTER the textbox has changed
	    			activity.setName(cs.toString());
	    		}
			});
		
		activityDescription.addTextChangedListener( 
				new TextWatcher() {
		    		@Override
		    		public void onTextChanged(CharSequence cs, int start, int before, int count) { 
		        		// this will be called anytime the textbox is changed
		        		// cs is the new character sequence
		    		}
		    		@Override
		    		public void beforeTextChanged(CharSequence cs, int start, int count, int after) { 
		    		}
		    		@Override
		    		public void afterTextChanged(Editable cs) { 
		        		// this will be called immediately AFTER the textbox has changed
		    			activity.setDescription(cs.toString());
		    		}
				});
		
		widgetName.addTextChangedListener(
				new TextWatcher() {
		    		@Override
		    		public void onTextChanged(CharSequence cs, int start, int before, int count) { 
		        		// this will be called anytime the textbox is changed
		        		// cs is the new character sequence
		    		}
		    		@Override
		    		public void beforeTextChanged(CharSequence cs, int start, int count, int after) { 
		    		}
		    		@Override
		    		public void afterTextChanged(Editable cs) { 
		        		// this will be called immediately AFTER the textbox has changed
		    			activity.setWidgetName(cs.toString());
		    		}
				});
		
		widgetImage.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// ACTION_PICK on the external images store lets the user choose an image, and the
				// choice arrives in onActivityResult under IMAGE_ACTIVITY_REQUEST_CODE.
				Intent intent = new Intent(
						Intent.ACTION_PICK, 
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				startActivityForResult(intent, IMAGE_ACTIVITY_REQUEST_CODE);				
			}
		});
		
		// With the instance retained, onCreate does not run again on a configuration change, so
		// the model and any pending load survive while this view is rebuilt.
		setRetainInstance(true);
		
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Saved state takes priority over the host's id, so edits survive when the fragment is
		// recreated from a bundle.
		if (savedInstanceState != null && savedInstanceState.containsKey(Activity_State_Key)) {
			activity = savedInstanceState.getParcelable(Activity_State_Key);
		}
		else {
			// The host must implement ActivityProvider or this cast throws. An id of -1 means the
			// activity is new.
			long activityId = ((ActivityProvider)getActivity()).getActivityId();
			if (activityId == -1) {
				activity = new Activity();
			}
			else {
				activity = TimeKeeperDataProvider
					.INSTANCE
					.getActivityDataProvider()
					.getActivity(activityId);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The model must be Parcelable to be stored here.
		outState.putParcelable(Activity_State_Key, activity);
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		// Refreshes every field from the model each time the fragment resumes.
		initializeWidgets();
	}
	
	private void initializeWidgets() {
		activityName.setText(activity.getName());
		activityDescription.setText(activity.getDescription());
		widgetName.setText(activity.getWidgetName());
		initializeImageView();
	}
	
	private void initializeImageView() {
		// A null bitmap hides the clear button and the summary. Otherwise the summary string
		// receives the bitmap's width and height, for example 96 and 96 for a 96 by 96 image.
		Bitmap bitmap = activity.getWidgetImageBitmap();
		widgetImage.setImageBitmap(bitmap);
		if (bitmap == null) {				
			clearWidgetImage.setVisibility(View.INVISIBLE);
			widgetImageSummary.setVisibility(View.INVISIBLE);
		}
		else {
			clearWidgetImage.setVisibility(View.VISIBLE);
			widgetImageSummary.setVisibility(View.VISIBLE);

			widgetImageSummary.setText(
				getString(
					R.string.activity_widget_image_summary,
					bitmap.getWidth(),
					bitmap.getHeight()));
		}
	}
	
	protected boolean validateWidgets() {
		boolean valid = true;
		
		String name = activity.getName();
		// Only the name is checked. A null name, or one made only of spaces such as "   ", trims
		// to length zero and is rejected.
		if (name == null || name.trim().length() == 0) {
			activityName.setError(getString(R.string.activity_edit_error_missing_name));
			valid = false;
		}
		
		return valid;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled picks and other request codes are ignored.
		if (requestCode == IMAGE_ACTIVITY_REQUEST_CODE &&
			resultCode == android.app.Activity.RESULT_OK) {
			LoadImageTask.LoadImageTaskParam taskParam = new LoadImageTask.LoadImageTaskParam();
			// Any exception while opening the stream or reading the size settings sets taskParam
			// to null. In that case no load starts and the image stays as it was.
			try {
				taskParam.setImageStream(
					getActivity()
						.getContentResolver()
						.openInputStream(data.getData()));
				
				Context context = getActivity();
				int widgetSize = GeneralSettings.getWidgetImageSize(context);
				// The widget size setting is converted to pixels and used as both the maximum
				// height and the maximum width, so the loaded image is bounded by a square.
				int requestedSize = ImageUtils.getWidgetSizeInPixel(widgetSize, context);
				
				taskParam.setMaxHeight(requestedSize);
				taskParam.setMaxWidth(requestedSize);
			}
			catch (Exception ex) {
				taskParam = null;
			}
			
			if (taskParam != null && taskParam.getImageStream() != null) {
				loadImageTask = new LoadImageTask();
				loadImageTask.setOwner(getActivity());
				
				// When loading finishes, the bytes replace the model's image and only the image
				// view and its summary are refreshed.
				loadImageTask.imageLoaded = new LoadImageTask.OnImageLoaded() {					
					@Override
					public void imageLoaded(byte[] content) {
						activity.setWidgetImage(content);
						initializeImageView();
					}
				};
				
				loadImageTask.execute(taskParam);
			}						
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		
		if (loadImageTask != null) {
			// Clears the owner so the task holds no reference to the departing host; onAttach
			// hands it the new one.
			loadImageTask.setOwner(null);
		}
	}

	@Override
	public void onAttach(android.app.Activity activity) {
		super.onAttach(activity);
		
		if (loadImageTask != null) {
			loadImageTask.setOwner(activity);
		}
	}	
}
