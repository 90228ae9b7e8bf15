/*
 * A timed entry for one activity, with a start, an optional end and comments. Times are kept both
 * as Calendars and as millisecond values rounded down to whole seconds. Setting a Calendar also
 * refreshes its millisecond copy, while the Utc setters change only the number. getDuration reads
 * the millisecond copies first and falls back to the Calendars, treating a missing end as still
 * running until now. Instances travel between components as Parcelables.
 */
package com.melleria.android.timekeeper.timestamp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Comparator;

public class TimeStamp implements Parcelable {
	long id;
	long activityId;
	private Calendar startTime;
	private long startTimeUtc;
	private Calendar endTime;
	private long endTimeUtc;
	private String comments;
	
	/**
	 * Orders by start time and puts null entries first; when both stamps are non-null, both must
	 * have a start time.
	 */
	public static final Comparator<? super TimeStamp> SORTBY_STARTDATE = new Comparator<TimeStamp>() {
		@Override
		public int compare(TimeStamp x, TimeStamp y ) {
			int result = 0;
			
			if ( x == null && y != null ){
				result = -1;
			} else if ( x != null && y == null){
				result = 1;
			} else if ( x == null && y == null ){
				result = 0;
			} else {
				result = x.getStartTime().compareTo(y.getStartTime());
			}
			return result;
		}
	}; 
	
	public TimeStamp(){
	}	
	
	public long getId(){
		return this.id;
	}
	
	public void setId(long value){
		this.id = value;
	}
	
	public long getActivityId(){
		return this.activityId;
	}
	
	public void setActivityId(long id){
		this.activityId = id;
	}

	public Calendar getStartTime() {
		return startTime;
	}
	
	public long getStartTimeUtc() {
		return startTimeUtc;
	}

	/**
	 * Clears the milliseconds on the given Calendar itself, not a copy, then syncs startTimeUtc; a
	 * null argument leaves startTimeUtc at its previous value.
	 */
	public void setStartTime(Calendar dateTime) {
		this.startTime = dateTime;
		if ( this.startTime != null ){
			TimeStamp.clearMillis(startTime);
			this.startTimeUtc = startTime.getTimeInMillis();
		}
	}
	
	public void setStartTimeUtc(long utcTime) {
		this.startTimeUtc = TimeStamp.clearMillis(utcTime);
	}
	static Calendar clearMillis(Calendar dateTime){
		if ( dateTime != null){
			dateTime.set(Calendar.MILLISECOND, 0);
		}
		return dateTime;
	}
	
	/**
	 * Rounds toward zero to the whole second; for example, 1234567 becomes 1234000.
	 */
	static long clearMillis(long time){
		return (time - (time % 1000));
	}
	public static Calendar getCalendar(){
		final Calendar calendar = Calendar.getInstance();
		TimeStamp.clearMillis(calendar);
		return calendar;
	}

	public Calendar getEndTime() {
		return endTime;
	}
	
	public long getEndTimeUtc() {
		return this.endTimeUtc;
	}

	public void setEndTime(Calendar dateTime) {
		this.endTime = dateTime;
		if ( this.endTime != null ){
			clearMillis(this.endTime);
			this.endTimeUtc = this.endTime.getTimeInMillis();
		}
	}
	
	public void setEndTimeUtc(long utcTime) {
		this.endTimeUtc = clearMillis(utcTime);
	}
	
	public void setComments(String text){
		this.comments = text;
	}
	
	public String getComments(){
		return this.comments;
	}
	
	/**
	 * A stored value of 0 or less counts as unset. Example: startTimeUtc 1000000 with endTimeUtc 0
	 * gives now minus 1000000, so a running stamp grows on each call.
	 */
	public long getDuration(){
		long duration = 0;
		if ( startTimeUtc > 0 ){
			if ( this.endTimeUtc > 0 ){
				duration = this.endTimeUtc - this.startTimeUtc;
			} else {
				Calendar now = getCalendar();
				duration = now.getTimeInMillis() - this.startTimeUtc;
			}
		} else if ( this.getStartTime() != null ){
			Calendar endTime = this.getEndTime();
			if ( endTime == null ){
				endTime = TimeStamp.getCalendar();
			}
			duration = endTime.getTimeInMillis() - this.getStartTime().getTimeInMillis();
		}
		return duration;
	}
	
	/**
	 * Identical references are equal. Otherwise, equality needs equal start Calendars and either
	 * the same end reference (including both null) or equal ends. Id, activity and comments are
	 * ignored.
	 */
	@Override
	public boolean equals(Object o) {
		boolean isEqual = super.equals(o);
		if ( !isEqual ) {
			TimeStamp timestamp = (TimeStamp)o;
			if ( timestamp != null ){
				if ( this.getStartTime().equals(timestamp.getStartTime()) ){
					if  ( this.getEndTime() == timestamp.getEndTime() || (this.getEndTime() != null && this.getEndTime().equals(timestamp.getEndTime())) ){
						isEqual = true;
					}
				}
			}
		}
		return isEqual;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor; the long fields go
		// through writeSerializable as boxed Longs, which the constructor casts back.
		dest.writeLong(this.id);
		dest.writeLong(this.activityId);
		dest.writeSerializable(this.startTime);
		dest.writeSerializable(this.startTimeUtc);
		dest.writeSerializable(this.endTime);
		dest.writeSerializable(this.endTimeUtc);
		dest.writeString(this.comments);
	}
    
	public static final Parcelable.Creator<TimeStamp> CREATOR = new Parcelable.Creator<TimeStamp>() {
        @Override
        public TimeStamp createFromParcel(Parcel in) {
            return new TimeStamp(in);
        }

        @Override
        public TimeStamp[] newArray(int size) {
            return new TimeStamp[size];
        }
    };    	
	
	private TimeStamp(Parcel in) {
		this.id = in.readLong();
		this.activityId = in.readLong();
		this.startTime = (Calendar)in.readSerializable();
		this.startTimeUtc = (Long)in.readSerializable();
		this.endTime = (Calendar)in.readSerializable();
		this.endTimeUtc = (Long)in.readSerializable();
		this.comments = in.readString();
	}

}
