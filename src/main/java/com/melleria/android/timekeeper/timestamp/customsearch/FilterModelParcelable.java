/*
 * Wraps a FilterModel so it can travel in an intent extra. It writes both dates as strings through
 * Convert and the activity ids as a long array inside one Bundle. CREATOR reads that Bundle back
 * and rebuilds a model through the model's own setters.
 */
package com.melleria.android.timekeeper.timestamp.customsearch;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.Convert;

public class FilterModelParcelable implements Parcelable
{

	FilterModel	model;

	public FilterModelParcelable(FilterModel model) {
		this.model = model;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// With a null model nothing at all is written to the parcel.
		if (model != null) {
			Bundle bundle = new Bundle();
			bundle.putString("fromDate", Convert.toString(model.getFromDate()));
			bundle.putString("toDate", Convert.toString(model.getToDate()));
			bundle.putLongArray("activities", model.getActivities());
			out.writeBundle(bundle);
		}
	}

	/**
	 * Android needs this public static CREATOR to rebuild the object on the receiving side.
	 */
	public static final Parcelable.Creator<FilterModelParcelable>	CREATOR
															= new Parcelable.Creator<FilterModelParcelable>()
															{
																public FilterModelParcelable[] newArray(int size) {
																	return new FilterModelParcelable[size];
																}

																public FilterModelParcelable createFromParcel(
																	Parcel source) {
																	Bundle bundle = source.readBundle();
																	FilterModelParcelable parcelable
																		= new FilterModelParcelable(null);
																	// A null bundle leaves the returned wrapper holding
																	// a null model.
																	if (bundle != null) {
																		FilterModel model = new FilterModel();
																		// The setters clone the parsed Calendars and clear
																		// their time, so the rebuilt dates are day-only like
																		// the originals.
																		model.setToDate(Convert
																			.toCalendar(bundle
																				.getString("toDate")));
																		model.setFromtDate(Convert
																			.toCalendar(bundle
																				.getString("fromDate")));
																		model.setActivities(bundle
																			.getLongArray("activities"));
																		parcelable.model = model;
																	}
																	return parcelable;
																}
															};

	public FilterModel getFilterModel() {
		return model;
	}
}
