package com.melleria.android.timekeeper.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.melleria.android.timekeeper.HistoryDisplay;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.Settings;
import com.melleria.android.timekeeper.TimestampEditorMode;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.timestamp.DurationFormat;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;

/**
 * Holds the legacy settings parsed from XML during upgrade(); the static getters read
 * SharedPreferences directly and never use these fields.
 */
public class GeneralSettings {

	/**
	 * The default display mode.
	 */
	DurationFormat.DisplayMode displayMode = DurationFormat.DisplayMode.Hour;

	/**
	 * The default History Display
	 */
	HistoryDisplay historyDisplay = HistoryDisplay.Daily;

	/**
	 * The default Timestamp editor dialog display mode
	 */
	TimestampEditorMode timestampEditorMode = TimestampEditorMode.AtEnd;

	/**
	 * Copied into preferences as a string by upgrade(), matching the string form
	 * getTimeStampMinimumDuration parses.
	 */
	long timeStampMinimumDuration = 15; // in seconds

	/**
	 * This method returns the widget image size
	 * 
	 * @param context
	 *            the context
	 * @return widget image size
	 */
	public static int getWidgetImageSize(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Stored as a string, so it is parsed here; the default is 2.
		String value = pref.getString(
				context.getString(R.string.setting_general_widget_imagesize_key), "2");
		return Integer.valueOf(value);
	}

	/**
	 * This method returns whether a transparent background for the widget
	 * buttons should be used
	 * 
	 * @param context
	 *            the context
	 * @return true if a transparent background should be used; false otherwise
	 */
	public static boolean useTransparentBackgroundWidgetButton(Context context) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return pref.getBoolean(context.getString(R.string.setting_widget_textbackground_classic_key), true);
	}

	/**
	 * Get the edit mode for the timestampeditor
	 * 
	 * @param context
	 *            the context
	 * @return the DisplayMode to use when edit timestamp
	 */
	public static TimestampEditorMode getTimestampEditorMode(Context context) {
		SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
		TimestampEditorMode timestampEditorMode = TimestampEditorMode.valueOf(sharedPreference.getString(context.getString(R.string.setting_general_timestamp_editor_displaymode_key),TimestampEditorMode.AtEnd.toString()));
		return timestampEditorMode;
	}	
	
	/**
	 * Check whether only a single activity can be active per category
	 * 
	 * @param context
	 *            the context
	 * @return true if only a single activity can be active per category;
	 *         false otherwise
	 */
	public static boolean allowSingleActivePerCategory(Context context) {
		SharedPreferences sharedPreference = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreference
				.getBoolean(
						context.getString(R.string.setting_category_singleActiveActivity_key),
						false);

	}

	/**
	 * Get the default unit to use for displaying values in the UI. This value
	 * will be stored in the sharedPreference
	 * 
	 * @param context
	 *            the context
	 * @return the DisplayMode to use by default
	 */
	public static DurationFormat.DisplayMode getDisplayMode(Context context) {
		SharedPreferences sharedPreference = PreferenceManager
				.getDefaultSharedPreferences(context);
		DurationFormat.DisplayMode displayMode = DurationFormat.DisplayMode
				.valueOf(sharedPreference
						.getString(
								context.getString(R.string.settings_general_timedisplay_unit_key),
								DurationFormat.DisplayMode.Hour.toString()));
		return displayMode;
	}

	/**
	 * Get the mode for displaying duration in the UI. This value will be stored
	 * in the sharedPreference
	 * 
	 * @param context
	 *            the context
	 * @return the DisplayModes to use
	 */
	public static DurationFormat.DisplayMode[] getDisplayModes(Context context) {
		ArrayList<DurationFormat.DisplayMode> displayModes = new ArrayList<DurationFormat.DisplayMode>();
		SharedPreferences sharedPreference = PreferenceManager
				.getDefaultSharedPreferences(context);
		Set<String> displayModeValues = sharedPreference.getStringSet(
				context.getString(R.string.settings_general_timedisplay_mode_key),
				null);
		// A missing or empty set means every display mode is enabled.
		if(displayModeValues == null || displayModeValues.size()==0){
			displayModes.addAll(Arrays.asList(DurationFormat.DisplayMode.getAllModes()));
		}
		else {
			// The returned order follows the stored set's iteration order, not the enum order.
			for(String displayModeValue : displayModeValues){
				displayModes.add(DurationFormat.DisplayMode.valueOf(displayModeValue));
			}
		}
		return displayModes.toArray(new DurationFormat.DisplayMode[displayModes.size()]);
	}
	
	/**
	 * Get the Minimum duration for a timestamp
	 * 
	 * @param context
	 *            the context
	 * @return the Duration in seconds
	 */
	public static long getTimeStampMinimumDuration(Context context) {
		SharedPreferences sharedPreference = PreferenceManager
				.getDefaultSharedPreferences(context);
		String value = sharedPreference
				.getString(
						context.getString(
								R.string.settings_general_minimumDuration_key),
						"15");
		// A stored value that is not a whole number returns 0, not the default of 15.
		long l=0;
		try {
			l = Long.valueOf(value);
		} catch (Exception nfe) {
		}
		return l;
	}

	/**
	 * Get the History Display
	 * 
	 * @param context
	 *            the context
	 * @return the display to use for History Display
	 */
	public static HistoryDisplay getHistoryDisplay(Context context) {
		SharedPreferences sharedPreference = PreferenceManager
				.getDefaultSharedPreferences(context);
		HistoryDisplay historyDisplay = HistoryDisplay
				.valueOf(sharedPreference
						.getString(
								context.getString(R.string.settings_general_report_displayMode_key),
								HistoryDisplay.Daily.toString()));
		return historyDisplay;
	}

	/**
	 * Get the widget on color
	 * 
	 * @param context the context
	 * @return the color to use
	 */
	public static int getWidgetOnColor(Context context) {
		SharedPreferences sharedPreference = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreference
				.getInt(context
						.getString(R.string.settings_general_widget_foreground_color_key),
						context.getResources().getColor(
								R.color.appwidget_on_text));
	}

	/**
	 * Get the widget off color
	 * 
	 * @param context
	 *            the context
	 * @return the color to use
	 */
	public static int getWidgetOffColor(Context context) {
		SharedPreferences sharedPreference = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreference
				.getInt(context
						.getString(R.string.settings_general_widget_off_color_key),
						context.getResources().getColor(
								R.color.appwidget_off_text));
	}

	/**
	 * Get the weekly report starting day settings
	 * 
	 * @param context
	 *            the ontext
	 * @return the starting day of the week to use
	 */
	public static int getWeekelyReportStartingDay(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Stored as a string and parsed here; the default is Sunday.
		String value = settings.getString(
				context.getString(R.string.settings_report_start_of_the_week_key), String.valueOf(Calendar.SUNDAY));
		return Integer.valueOf(value);
	}

	
	private final String topElement = "settings";
	private final String timeStampElement = "timeStampSettings";

	/**
	 * Instances are created only by upgrade() to hold parsed XML values.
	 */
	private GeneralSettings() {

	}

	private TimestampEditorMode getTimestampEditorMode() {
		return this.timestampEditorMode;
	}
	
	private void setTimestampEditorMode(TimestampEditorMode timestampEditorMode) {
		this.timestampEditorMode = timestampEditorMode;
	}
	
	private HistoryDisplay getHistoryDisplay(){
		return this.historyDisplay;
	}
	
	private void setHistoryDisplay(HistoryDisplay historyDisplay) {
		this.historyDisplay = historyDisplay;
	}
	
	private long getTimeStampMinimumDuration(){
		return this.timeStampMinimumDuration;
	}
	
	private void setTimeStampMinimumDuration(long timeStampMinimumDuration){
		this.timeStampMinimumDuration = timeStampMinimumDuration;
	}
	
	private DurationFormat.DisplayMode getDisplayMode() {
		return this.displayMode;
	}

	private void setDisplayMode(DurationFormat.DisplayMode displayMode) {
		this.displayMode = displayMode;
	}

	
	/**
	 * Moves the legacy XML setting under GENERAL_SETTINGS into SharedPreferences. Because the row
	 * is deleted afterwards, later calls find no data and do nothing.
	 */
	public static void upgrade (Context context) {
		String xmlData = TimeKeeperDataProvider.INSTANCE.getSettingsDataProvider().getSetting(Settings.GENERAL_SETTINGS);
		if (xmlData != null && xmlData.length() > 0) {
			GeneralSettings generalSettings = new GeneralSettings();
			generalSettings.parseXml(xmlData);
			
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Writes the single-unit key that upgrade_136 later converts into the display mode
			// set.
			editor.putString(context.getString(R.string.settings_general_timedisplay_unit_key), generalSettings.getDisplayMode().toString());
			editor.putString(context.getString(R.string.settings_general_minimumDuration_key), String.valueOf(generalSettings.getTimeStampMinimumDuration()));
			editor.putString(context.getString(R.string.setting_general_timestamp_editor_displaymode_key), generalSettings.getTimestampEditorMode().toString());
			editor.putString(context.getString(R.string.settings_general_report_displayMode_key), generalSettings.getHistoryDisplay().toString());
			editor.commit();
			
			// Deleted only after the preferences are committed, so the legacy values are copied
			// before their source goes away.
			TimeKeeperDataProvider.INSTANCE.getSettingsDataProvider().deleteSetting(Settings.GENERAL_SETTINGS);
		}
	}

	/**
	 * Converts the single display unit key into a set under the display mode key. Removing the old
	 * key makes repeat calls do nothing, because of the contains() check.
	 */
	public static void upgrade_136 (Context context) {
		String timeDisplayUnitKey = context.getString(R.string.settings_general_timedisplay_unit_key);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences.contains(timeDisplayUnitKey)) {
			HashSet<String> displayModes = new HashSet<String>();
			try {
				// A null or unknown stored name throws here, and the catch then enables all modes
				// instead.
				DurationFormat.DisplayMode displayMode = DurationFormat.DisplayMode.valueOf(sharedPreferences.getString(timeDisplayUnitKey, null));
				if(displayMode !=null)
					displayModes.add(displayMode.toString());
			}
			catch (Exception e){
				for(DurationFormat.DisplayMode displayModeAll :DurationFormat.DisplayMode.getAllModes()){
					displayModes.add(displayModeAll.toString());
				}
			}
			SharedPreferences.Editor sharedEditor = sharedPreferences.edit();
			sharedEditor.putStringSet(context.getString(R.string.settings_general_timedisplay_mode_key), displayModes);
			sharedEditor.remove(timeDisplayUnitKey);
			sharedEditor.commit();
		}

	}
	
	/**
	 * Attributes are read from two elements: "settings" holds unitdisplay, and "timeStampSettings"
	 * holds minDuration plus the optional historyDisplay and editorMode. Any exception ends
	 * parsing. Values set before it stay, and the rest keep the field defaults.
	 */
	private void parseXml(String xmlData) {
		String attribValue;
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			pullParser.setInput(new StringReader(xmlData));
			int event = pullParser.getEventType();
			String tag;

			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					tag = pullParser.getName();
					// unitdisplay is required here; if it is missing, Enum.valueOf throws and
					// parsing stops.
					if (tag.equals(topElement)) {
						attribValue = pullParser.getAttributeValue("",
								"unitdisplay");
						this.setDisplayMode(Enum.valueOf(
								DurationFormat.DisplayMode.class, attribValue));
					} else if (tag.equals(timeStampElement)) {
						attribValue = pullParser.getAttributeValue("", "minDuration");
						// If minDuration is missing or not a number, parsing stops, so
						// historyDisplay and editorMode keep their defaults.
						this.setTimeStampMinimumDuration(Long.valueOf(attribValue));

						attribValue = pullParser.getAttributeValue("", "historyDisplay");
						// If this attribute is absent or empty, the default history display is
						// kept.
						if(attribValue != null && attribValue.length() != 0){
							this.setHistoryDisplay(Enum.valueOf(HistoryDisplay.class, attribValue));
						}
						
						attribValue = pullParser.getAttributeValue("", "editorMode");
						if(attribValue != null && attribValue.length() != 0){
							this.setTimestampEditorMode(Enum.valueOf(TimestampEditorMode.class, attribValue));
						}
					}
					break;
				}
				// Only START_TAG events matter; all other events just advance the parser.
				event = pullParser.next();
			}
		} catch (Exception e) {

		}
	}

}
