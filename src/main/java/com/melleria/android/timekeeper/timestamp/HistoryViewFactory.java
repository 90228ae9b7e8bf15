/*
 * Maps a HistoryDisplay mode to a new history view bound to the stored context.
 */
package com.melleria.android.timekeeper.timestamp;

import android.content.Context;

import com.melleria.android.timekeeper.HistoryDisplay;
import com.melleria.android.timekeeper.timestamp.reportviews.CustomView;

public class HistoryViewFactory {
	Context context;
	public HistoryViewFactory( Context context ){
		this.context = context;
	}
	
	public ITimestampHistoryView createHistoryView( HistoryDisplay mode){
		ITimestampHistoryView result = null;
		switch (mode){
			// Where default sits does not affect matching: Weekly, Custom and Daily get their own
			// views, and every other mode gets MonthlyView.
			default:
				result = new MonthlyView(context);
				break;
			case Weekly:
				result = new WeeklyView(context);
				break;
			case Custom:
				result = new CustomView(context);
				break;
			case Daily:
				result = new DailyView(context);
				break;
		}
		
		return result;
	}

}
