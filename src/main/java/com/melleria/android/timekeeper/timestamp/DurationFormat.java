/*
 * Formats a millisecond duration as text. The display units come from the general settings and the
 * unit labels from the DurationFormat string array. Units are kept largest first. Every unit
 * except the smallest shows a whole count, and the smallest shows the remainder as a decimal.
 */
package com.melleria.android.timekeeper.timestamp;

import android.content.res.Resources;

import com.melleria.android.timekeeper.Application;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.settings.GeneralSettings;

import java.util.Comparator;
import java.util.TreeSet;

/**
 * Custom formatting for displaying a duration of time.
 *
 */

public class DurationFormat {

	static final long MillisInSecond = 1000;
	static final long MillisInMinute = MillisInSecond * 60;
	static final long MillisInHour = MillisInMinute * 60;
	static final long MillisInDay = MillisInHour * 24;

	private long timeInMillis = 0;
	private String hourText = "h";
	private String minuteText = "m";
	private String secondText = "s";
	private String dayText = "d";
	private boolean hideUnit;
	private TreeSet<DisplayMode> displayModes;

	public DurationFormat() {
		// The comparator orders modes largest first, and a duplicate mode collapses into one
		// entry.
		displayModes = new TreeSet<DisplayMode>(new DisplayModeTimeComparator());
		DisplayMode[] modes = GeneralSettings.getDisplayModes(Application.getContext());
		setDisplayModes(modes);
		Resources res = Application.getContext().getResources();
		// The array is read in day, hour, minute, second order, so it needs at least four items.
		final String[] format = res.getStringArray(R.array.DurationFormat);
		setDayText(format[0]);	
		setHourText(format[1]);	
		setMinuteText(format[2]);	
		setSecondText(format[3]);	
	}

	public void setHideUnit(boolean value) {
		this.hideUnit = value;
	}
	public void setDayText(String value) {
		this.dayText = value;
	}
	public void setHourText(String value) {
		this.hourText = value;
	}
	public void setMinuteText(String value) {
		this.minuteText = value;
	}
	public void setSecondText(String value) {
		this.secondText = value;
	}
	public void setDisplayModes(DisplayMode[] value) {
		// Modes are added to those already present and never replace them.
		for (DisplayMode mode : value) {
			displayModes.add(mode);
		}
	}

	public void setDuration(long timeInMillis) {
		this.timeInMillis = timeInMillis;
	}


	private String getDisplayText() {
		long value = this.timeInMillis;
		// The last unit gets two decimals unless it is seconds, which switches the format to none.
		String format = "%.2f%s";
		StringBuilder text = new StringBuilder();

		String unitText;
		int cnt = displayModes.size();
		for (DisplayMode mode : displayModes) {
			switch(mode) {
			case Day:
				unitText = dayText;
				break;
			case Hour:
				unitText = hourText;
				break;
			case Minute:
				unitText = minuteText;
				break;
			case Second:
				unitText = secondText;
				format = "%.0f%s";
				break;
			default:
				unitText = hourText;
				break;
			}
			long millisInUnit = mode.getMillisInUnit();
			// The pre-decrement makes every mode except the last take a whole count, and zero
			// counts are left out. E.g. with hour and minute and 5430000 ms: 1 hour, leaving
			// 1830000, then 30.50 minutes.
			if (--cnt > 0) {
				long calculated = value / millisInUnit;
				value = value % millisInUnit;
				if (calculated > 0) {
					text.append(String.format("%d%s ", calculated, unitText));
				}
			}
			else {
				float calculated = (float)value / millisInUnit;
				value = 0;
				text.append(String.format(format, calculated, unitText));
			}
		}

		return text.toString().trim();
	}

	public enum DisplayMode {
		Second(MillisInSecond),
		Minute(MillisInMinute),
		Hour(MillisInHour),
		Day(MillisInDay);

		private long millisInUnit;

		DisplayMode(long value) {
			this.millisInUnit = value;
		}

		public long getMillisInUnit() {
			return this.millisInUnit;
		}

		/**
		 * Lists every mode, largest first.
		 */
		public static DisplayMode[] getAllModes() {
			return new DisplayMode[]{
				DisplayMode.Day,	
				DisplayMode.Hour,	
				DisplayMode.Minute,	
				DisplayMode.Second	
			};
		}

	}

	//Sort the modes from highest value to lowest
	class DisplayModeTimeComparator implements Comparator<DisplayMode>{
		@Override
		public int compare(DisplayMode m1, DisplayMode m2) {
			
			// Larger units sort first; taking the sign of the difference gives -1, 0 or 1, so Day
			// precedes Hour.
			long d = m2.getMillisInUnit() - m1.getMillisInUnit();
			return d == 0 ? 0 : (d > 0 ? 1 : -1);
		}
	}

	@Override
	public String toString() {
		return this.getDisplayText();
	}
}
