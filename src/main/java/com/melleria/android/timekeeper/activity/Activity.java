/*
 * Holds one tracked activity's data and carries it between components in a Parcel. The private
 * Parcel constructor reads the fields in the same order that writeToParcel writes them: name,
 * description, id, active time stamp, widget name, widget image. An id of -1 marks a record that
 * has not been stored yet. A non-null active time stamp marks the activity as turned on. The
 * status comparator sorts turned-on activities ahead of turned-off ones, then by name.
 */
package com.melleria.android.timekeeper.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.melleria.android.timekeeper.timestamp.TimeStamp;

import java.util.Comparator;

public class Activity implements Parcelable {

	// Configuration holding
	private long id = -1;
	private String name;
	private String description;
	private TimeStamp activeTime;
	private String widgetName;
	/**
	 * setWidgetImage stores null in place of an empty array, and getWidgetImageBitmap treats an
	 * empty array as no image.
	 */
	byte[] widgetImage;

	// Constructors
	public Activity(){
	}
	
	// Parcelling Methods
	
	private Activity(Parcel in){
		// A Parcel has no field names, so this order must match writeToParcel exactly; a mismatch
		// puts values into the wrong fields.
		name = in.readString();
		description = in.readString();
		id = in.readLong();
		// Read the TimeStamp object
		activeTime = (TimeStamp) in.readParcelable(TimeStamp.class.getClassLoader());
		widgetName = in.readString();
		// createByteArray returns null when writeByteArray was given null, so a missing image
		// comes back as null.
		widgetImage = in.createByteArray();
	}

	/**
	 * Decodes the bytes again on every call. Returns null when no image is stored, or when
	 * BitmapFactory cannot decode the bytes.
	 */
	public Bitmap getWidgetImageBitmap(){
		Bitmap widgetBitmap = null;
		if(widgetImage != null && widgetImage.length != 0){
			widgetBitmap = BitmapFactory.decodeByteArray(widgetImage, 0, widgetImage.length);
		}
		return widgetBitmap;
	}
	
	public byte[] getWidgetImage() {
		return widgetImage;
	}

	public void setWidgetImage(byte[] widgetImage) {
		if(widgetImage == null || widgetImage.length == 0){
			this.widgetImage = null;
		} else {
			this.widgetImage = widgetImage;
		}
	}

	public long getId(){
		return id;
	}
	
	public void setId(long value){
		id = value;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setActiveTime(TimeStamp timeStamp){
		activeTime = timeStamp;
	}
	
	/**
	 * Returns the time stamp given to setActiveTime; null means the activity is turned off.
	 */
	public TimeStamp getCurrentTime(){
		return activeTime;
	}
	
	public void setWidgetName(String value){
		widgetName = value;
	}
	
	public String getWidgetName(){
		return widgetName;
	}
	
	/**
	 * Relies on the field's default of -1, which stays until setId assigns a stored id.
	 */
	public boolean isNew(){
		return (getId() == -1);
	}

	@Override
	public String toString(){
		// For example, name "Run" with description "Morning" gives "Run - Morning", and a null
		// description gives just "Run".
		return getName() + (getDescription() == null ? "" : " - " + getDescription());
	}
	
	/**
	 * Ranks activities with a current time stamp before those without, then by name ignoring case.
	 * For example, a turned-on "zebra" sorts before a turned-off "apple".
	 */
	private static final Comparator<Activity> statusComparer = new Comparator<Activity>() {
		@Override
		public int compare(Activity object1, Activity object2) {
			int result = 0;
			if(object1.getCurrentTime() != null && object2.getCurrentTime() == null){
				result = -1;
			} else if(object1.getCurrentTime() == null && object2.getCurrentTime() != null){
				result = 1;
			} 
			// Both names must be non-null here, since compareToIgnoreCase is called on the first
			// name with the second as its argument.
			if(result == 0){
				// Statuses are the same.  Compare the activity names
				result = object1.getName().compareToIgnoreCase(object2.getName());
			} 
			return result;
		}
	};
	
	private static final Comparator<Activity> nameComparer = new Comparator<Activity>() {
		@Override
		public int compare(Activity object1, Activity object2) {
			return object1.getName().compareToIgnoreCase(object2.getName());
		}
	};
	
	public static Comparator<Activity> getStatusComparer(){
		return statusComparer;
	}
	
	public static Comparator<Activity> getNameComparer(){
		return nameComparer;
	}

	// Parcelable methods
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(description);
		dest.writeLong(id);
		dest.writeParcelable(activeTime, flags);
		dest.writeString(widgetName);
		dest.writeByteArray(widgetImage);
	}

    /**
     * Android recreates Activity objects from a Parcel through this public static CREATOR field;
     * newArray supplies typed arrays.
     */
    public static final Parcelable.Creator<Activity> CREATOR
    = new Parcelable.Creator<Activity>() {
        public Activity createFromParcel(Parcel in) {
            return new Activity(in);
        }

        public Activity[] newArray(int size) {
            return new Activity[size];
        }
    };
	
}
