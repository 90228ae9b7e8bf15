/*
 * Writes a set of time stamps to a UTF-8 CSV file in the app's external root folder. A Builder
 * supplies the context, file name prefix and time stamps. Export checks that storage is mounted
 * and writable, writes a header and one line per time stamp, then stores either the file Uri or an
 * error message for the caller to read. The columns are start, end, an optional activity name, and
 * comments; the name and comments are quoted, with inner quotes doubled. Activity names are
 * fetched once per id and cached.
 */
package com.melleria.android.timekeeper.activity;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.melleria.Convert;
import com.melleria.android.timekeeper.Application;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.timestamp.TimeStamp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.HashMap;

public class ExportToCsv {
	TimeStamp[] timeStamps;
	String fileName;
	String errorMessage;
	boolean exportActivityName = false;
	/**
	 * Stays null unless Export finishes writing and closing the file.
	 */
	Uri exportedFileUri = null;
	Context context;
	final String separator = "," ;
	String fileNamePrefix;

	/**
	 * Cache of activity id to name, so each id is looked up only once per export.
	 */
	HashMap<Long, String> activityNameMap = new HashMap<Long, String>();

	private ExportToCsv(Builder builder) {
		timeStamps = builder.getTimeStamps();
		fileNamePrefix = builder.getFileNamePrefix();
		exportActivityName = builder.getExportActivityName();
		context = builder.getContext();
	}

	/**
	 * Builds the name on first use and caches it, so later calls return the same timestamped name.
	 * For example, prefix "a:b" gives "a_b-" followed by the yyyyMMdd_HHmmss time and ".csv".
	 */
	public String getFileName(){
		if(fileName == null){
			fileName = replaceFileName(fileNamePrefix) + "-" + Convert.toString(Calendar.getInstance(), "yyyyMMdd_HHmmss") + ".csv";
		}
		return fileName;
	}
	
	private String replaceFileName(String value){
		String replacedValue = value;
		// Windows file name 
		char[] ILLEGAL_CHARACTERS = { '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };
		// Replace each illegal character
		for (char invalidCharacter : ILLEGAL_CHARACTERS) {
			// String.replace swaps every occurrence of the character, not just the first.
			replacedValue = replacedValue.replace(invalidCharacter, '_');
		}
		return replacedValue;
	}
	
	public String getErrorMessage(){
		return errorMessage;
	}
	
	private String getString(int resourceId){
		return Application.getContext().getString(resourceId);
	}
	
	public Uri getExportedFileUri(){
		return exportedFileUri;
	}
	
	/**
	 * Returns true only after the file is written and closed; on false, getErrorMessage explains
	 * why.
	 */
	public boolean Export(){
		boolean exported = false;
        String extStorageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(extStorageState)){
        	File root = Application.getExternalRootFolder();
        	if(root.canWrite()){
        		File csvFile = new File(root,getFileName());
				OutputStreamWriter output;
	            try {
					// If the file already exists, createNewFile returns false, but the
					// FileOutputStream below still truncates and overwrites it.
					csvFile.createNewFile();
					FileOutputStream outputFile = new FileOutputStream(csvFile);
					output = new OutputStreamWriter(outputFile, "UTF-8");
					BufferedWriter out = new BufferedWriter(output);
					// export the header
					exportHeader(out);
					// export each timestamp
					exportTimeStamps(out);
					// Closing flushes the buffered text to the file; the Uri is set only after
					// that succeeds.
					out.close();
					exportedFileUri = Uri.fromFile(csvFile);
					// Set only once the file is closed, so a failed write or close reports false.
					exported = true;
				} catch (IOException ex) {
					errorMessage = ex.getMessage();
				}
        	} else {
        		errorMessage = getString(R.string.exportToCsv_error_unable_to_write);
        	}
        } else {
        	errorMessage = getString(R.string.error_external_stroage_not_available);
        }	        


		return exported;
	}
	
	private void exportTimeStamps(BufferedWriter out){
		// Each record has its own try, so a failed write skips only that line and the loop goes
		// on.
		for(TimeStamp timeStamp:timeStamps){
			try {
				StringBuilder recordLine = new StringBuilder();
				// Start Time
				recordLine.append(Convert.toString(timeStamp.getStartTime())).append(",");
				// End Time
				if(timeStamp.getEndTime() != null){
					recordLine.append(Convert.toString(timeStamp.getEndTime()));
				}
				// The end column is left empty when there is no end time. For example, a stamp
				// with no end and the comment He said "hi" becomes the start value, then ,, then
				// "He said ""hi""".
				recordLine.append(",");
				if(exportActivityName){
					// Quoted like the comments, so a comma or quote in a name keeps its column.
					recordLine.append("\"").append(getActivityName(timeStamp.getActivityId()).replace("\"", "\"\"")).append("\",");
				}
				// Comments
				if(timeStamp.getComments() != null){
					// Quotes wrap the comment and each inner quote is doubled, so commas and
					// quotes stay inside one CSV field.
					recordLine.append("\"").append(timeStamp.getComments().replace("\"", "\"\"")).append("\"");
				}
				// Write out the record
				out.write(recordLine.toString());
				out.newLine();
			} catch (IOException e) {
				// Ignore individual time stamp error
			}
		}
	}
	
	/**
	 * Fetches the name from the data provider only on the first request for an id; later requests
	 * read the map.
	 */
	private String getActivityName(long activityId){
		if(!activityNameMap.containsKey(activityId)){
			// Get the activity name
            Activity activity = TimeKeeperDataProvider.INSTANCE.getActivityDataProvider().getActivity(activityId);
            // Add record to map
            activityNameMap.put(activityId, activity.getName());
		}
		return activityNameMap.get(activityId);
	}
	
	/**
	 * The header columns follow the same order as the record columns, and include the activity
	 * name column only when exportActivityName is set.
	 */
	private void exportHeader(BufferedWriter out){
		try {
			StringBuilder headerLine = new StringBuilder();
			headerLine
					.append(context.getString(R.string.timestamp_field_start))
					.append(separator)
					.append(context.getString(R.string.timestamp_field_end))
					.append(separator);
			if(exportActivityName){
				headerLine
					.append(context.getString(R.string.exportcsv_activitycolunm_name))
					.append(separator);
			}
			headerLine.append(context.getString(R.string.timestamp_field_comments));
			// Write out the header
			out.write(headerLine.toString());
			out.newLine();
		} catch (IOException e) {
			// Ignore header error
		}
	}
	
    /**
     * exportActivityName defaults to false unless setExportActivityName is called.
     */
    public static class Builder {
    	private TimeStamp[] timeStamps;
    	private String fileNamePrefix;
		private boolean exportActivityName;
		private Context context;
    	
		public Builder setExportActivityName(boolean value){
			exportActivityName = value;
			return this;
		}
		
    	public Context getContext(){
    		return context;
    	}
    	
    	public boolean getExportActivityName(){
    		return exportActivityName;
    	}
    	
    	public String getFileNamePrefix(){
    		return fileNamePrefix;
    	}
    	
    	public TimeStamp[] getTimeStamps(){
    		return timeStamps;
    	}
    	
    	public Builder(Context context,  String fileNamePrefix, TimeStamp[] timeStamps){
    		this.context = context;
    		this.fileNamePrefix = fileNamePrefix;
    		this.timeStamps = timeStamps;
    	}
    	
    	public ExportToCsv build(){
    		return new ExportToCsv(this);
    	}
    	
    }

}
