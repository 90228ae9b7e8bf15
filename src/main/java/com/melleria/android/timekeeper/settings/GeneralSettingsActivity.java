/*
 * Shows the general settings screen built from a preference XML resource and keeps the widget
 * image size summary in step with the stored value while the screen is in the foreground. A menu
 * item hands this activity to a confirmation operation that, once processed, clears the default
 * shared preferences and closes the screen. The change listener is registered in onResume and
 * removed in onPause, so summaries update only while the activity is visible.
 */
package com.melleria.android.timekeeper.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.melleria.Operation;
import com.melleria.android.timekeeper.ConfirmOperation;
import com.melleria.android.timekeeper.R;

public class GeneralSettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	Preference timeUnit;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings_general);
		// The result is set to OK before any change, so the caller receives OK however the screen
		// is left.
		setResult(RESULT_OK);
		// Fills the summary once at creation, because the change listener only reacts to later
		// edits.
		initializeImageSizePreference();
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		pref.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		pref.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu from xml.
		getMenuInflater().inflate(R.menu.general_settings_options, menu);

		// Continue with the super's implementation.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {

		case R.id.general_settings_reset_to_default_option:
			resetToDefault();
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		// True means the reset item was handled here; other items go to the superclass.
		return returnValue;
	}

	private void resetToDefault() {
		// The activity itself is passed as the item, so processItem can clear its preferences and
		// finish it.
		Operation<Activity> settingResetOperation = new SettingResetOperation.Builder(
				this)
				.setDialogTitle(
						getString(R.string.general_settings_reset_to_default_option))
				.setDialogMessage(
						getString(R.string.general_settings_reset_to_default_option_confirm))
				.setItem(this).build();
		settingResetOperation.process();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The widget image size has been changed, update the summary
		if (getString(R.string.setting_general_widget_imagesize_key).equals(key)) {
			initializeImageSizePreference();
		}
	}

	@SuppressWarnings("deprecation")
	private void initializeImageSizePreference() {
		Preference imageSizePreference = findPreference(getString(R.string.setting_general_widget_imagesize_key));
		// The preference may be absent from the inflated XML, so the summary is set only when it
		// is found.
		if (imageSizePreference != null) {
			// The size is read back from shared preferences, where an unset value falls back to 2.
			imageSizePreference.setSummary(getString(
					R.string.setting_general_widget_imagesize_summary,
					GeneralSettings.getWidgetImageSize(this)));
		}
	}

	/**
	 * SettingResetOperation
	 * 
	 * Allow the user to confirm the operation before proceeding
	 * 
	 */
	static class SettingResetOperation extends ConfirmOperation<Activity> {

		protected SettingResetOperation(ConfirmOperation.Builder<Activity> builder) {
			super(builder);
		}

		@Override
		protected boolean processItem() {
			Activity item = getItem();
			
			// Clear the setting to the default
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(item);
			// Clears every key in the default shared preferences, not just the ones on this
			// screen; commit writes them synchronously before the activity closes.
			sharedPrefs.edit().clear().commit();
 
			// Finishing closes the screen, so it is not left showing values that no longer exist.
			item.finish();
			return true;
		}

		public static class Builder extends ConfirmOperation.Builder<Activity> {

			public Builder(Context context) {
				super(context);
			}

			@Override
			public Operation<Activity> build() {
				return new SettingResetOperation(this);
			}

		}

	}

}
