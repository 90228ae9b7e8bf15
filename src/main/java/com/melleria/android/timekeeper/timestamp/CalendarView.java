/*
 * Shows the timestamps of a period as an expandable list, with a footer table of per-activity
 * totals. Subclasses supply the date range through getExecutionInfo. update clears the old results
 * and starts a LoadTimestampsTask. onTaskCompleted stores the loaded data in viewInfo, and
 * updateCalendarView rebuilds the adapter and totals from it. The next and previous controls shift
 * delta by one and reload, and getCache and updateFromCache carry the task, viewInfo, delta and
 * activities across a view recreation as a four-element array in that order.
 */
package com.melleria.android.timekeeper.timestamp;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melleria.Convert;
import com.melleria.Operation;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.constants.ActivityRequestCodes;
import com.melleria.android.timekeeper.timestamp.customsearch.FilterModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public abstract class CalendarView implements ITimestampHistoryView, LoadTimestampsTask.ILoadItemsTaskOwner {

	/**
	 * Non-null only while a load is running; onTaskCompleted resets it to null, and getCache and
	 * updateFromCache use that to choose between reattaching the task and redrawing from viewInfo.
	 */
	LoadTimestampsTask loadItemsTask;
	/**
	 * Holds the last loaded group and child data, expand position, totals and title; the context
	 * menu handlers read timestamps from it, and a cache restore reuses it.
	 */
	ReportViewInfo viewInfo = new ReportViewInfo();
	Context context;
	/**
	 * Offset of the shown period from the current one, in units the subclass chooses; DailyView
	 * treats it as days, so -1 means yesterday.
	 */
	int delta = 0;
	View calendarView;
	ExpandableListView daylistView;
	ViewGroup contentLayout;
	TableLayout footerTable;
	View nextList;
	View prevList;
	Activity[] activities;
	TextView reportTitle;
	TextView reportDescription;
	FilterModel filterData;

	/**
	 * Constructor
	 * @param context
	 */
	public CalendarView(Context context) {
		super();
		this.context = context;
		this.calendarView = LayoutInflater.from(context).inflate(R.layout.timestamp_calendar_view, null);
		this.contentLayout = (ViewGroup) this.calendarView.findViewById(R.id.contentlayout);
		this.daylistView = (ExpandableListView) this.calendarView.findViewById(R.id.listview);

		//Add totals table as footer to list view.
		View totalTable = LayoutInflater.from(context).inflate(R.layout.list_footer_total, null);
		this.footerTable = (TableLayout)totalTable.findViewById(R.id.footerTable);
		// The footer is added as not selectable, so tapping the totals does not act as a list
		// item.
		this.daylistView.addFooterView(totalTable, null, false);

		daylistView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            	ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

				int type = ExpandableListView.getPackedPositionType(info.packedPosition);

				int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
				int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
				// Only child rows, each holding one timestamp, get edit and delete items; group
				// rows get no menu.
				if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				    // Group and child positions index viewInfo.childData directly, which is the
				    // same list handed to the adapter in updateCalendarView.
				    Map<String, TimeStamp> map = viewInfo.childData.get(group).get(child);
				    TimeStamp ts = map.get("timestamp");
				    menu.setHeaderTitle(Convert.toString(ts.getStartTime()));
				    menu.add(ContextMenu.NONE, R.id.edit, ContextMenu.NONE, R.string.edit);
				    menu.add(ContextMenu.NONE, R.id.delete, ContextMenu.NONE, R.string.delete);
				}
           }
        });

		daylistView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            	SimpleExpandableListAdapter adapter = (SimpleExpandableListAdapter) parent.getExpandableListAdapter();
            	HashMap<String, TimeStamp> child = (HashMap<String, TimeStamp>) adapter.getChild(groupPosition, childPosition);
            	TimeStamp ts = child.get("timestamp");
            	// Tapping a timestamp opens it for editing with the RequestUpdate request code;
            	// returning true marks the click as handled.
            	Operation operation = new EditOperation.Builder(getContext())
    			.setRequestCode(ActivityRequestCodes.RequestUpdate)
    			.setItem(ts)
    			.build();
            	operation.process();
    			return true;
            }
        });


		this.nextList = this.calendarView.findViewById(R.id.nextList);
		this.prevList = this.calendarView.findViewById(R.id.prevList);
		reportTitle = (TextView) this.calendarView.findViewById(R.id.timestamp_history_title);
		reportDescription = (TextView) this.calendarView.findViewById(R.id.timestamp_history_description);

		// When showNavigation returns false both buttons are removed from the layout (GONE); this
		// class returns true.
		int visibility = showNavigation() ? View.VISIBLE : View.GONE;
		nextList.setVisibility(visibility);
		prevList.setVisibility(visibility);
		// Each click moves delta by one before reloading, so getExecutionInfo sees the new offset.
		nextList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onNextListClicked();
				update();
			}
		});

		prevList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onPrevListClicked();
				update();
			}
		});
	}

	@Override
	public boolean showNavigation() {
		return true;
	}

	private void onNextListClicked() {
		this.delta++;
	}

	private void onPrevListClicked() {
		this.delta--;
	}

	/**
	 * Retrieves the current day offset.
	 * @return
	 */
	protected int getDelta() {
		return this.delta;
	}

	@Override
	public int addDelta(int delta) {
		this.delta += delta;
		return this.delta;
	}

	@Override
	public void cancelUpdate() {
		// Passing true allows the running task to be interrupted; nothing happens when no load is
		// in progress.
		if (this.loadItemsTask != null) {
			this.loadItemsTask.cancel(true);
		}
	}

	@Override
	public View getView() {
		return this.calendarView;
	}

	@Override
	public void setActivities(Activity[] activities) {
		this.activities = activities;
	}

	@Override
	public void updateFromCache(Object cache) {
		// Expects the array built by getCache: task, view info, delta, activities, in that order.
		Object cacheedValues[] = (Object[])cache;
		this.loadItemsTask = (LoadTimestampsTask)cacheedValues[0];
		this.viewInfo = (ReportViewInfo) cacheedValues[1];
		this.delta = (Integer)cacheedValues[2];
		this.activities = (Activity[])cacheedValues[3];
		setReportTitle(this.viewInfo.title, this.viewInfo.description);

		// A load still in flight gets this view as its new owner so its completion reaches
		// onTaskCompleted here; otherwise the cached data is drawn straight away.
		if (this.loadItemsTask != null) {
			this.loadItemsTask.setOwner(this);
		}
		else {
			updateCalendarView();
		}
	}

	@Override
	public Object getCache() {
		// Detaching the owner keeps a running task from reporting into this view once it is handed
		// on through the cache.
		if (this.loadItemsTask != null) {
			this.loadItemsTask.removeOwner();
		}
		return new Object[] {
			this.loadItemsTask,
			this.viewInfo,
			Integer.valueOf(this.delta),
			this.activities
		};
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean processed = false;
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		// Menu items exist only for child rows, so a group position falls through and the method
		// returns false.
		if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			// Get the group and child position.
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);

			Map<String, TimeStamp> map = viewInfo.childData.get(groupPos).get(childPos);
		    TimeStamp ts = map.get("timestamp");
			Operation operation = null;
			switch (item.getItemId()) {
				case R.id.edit:
					operation = new EditOperation.Builder(getContext())
					.setRequestCode(ActivityRequestCodes.RequestUpdate)
					.setItem(ts)
					.build();
					operation.process();
					processed = true;
					break;
		        // Delete reloads the list only after the operation finishes, through the
		        // post-process listener.
		        case R.id.delete:
					operation = new DeleteOperation.Builder(getContext())
					.setItem(ts)
					.setOnPostProcessListener(new Operation.OnPostProcessListener() {
						@Override
						public void onPostProcess(EventObject e) {
							CalendarView.this.update();
						}
					})
					.build();
					operation.process();
					processed = true;
					break;
				default:
					break;
			}
		}
		return processed;
	}

	/**
	 * Title and description are also kept in viewInfo so updateFromCache can show them again.
	 */
	protected void setReportTitle(String title, String description) {
		viewInfo.title = title;
		viewInfo.description = description;

		reportTitle.setText(title);
		// A null or empty description hides the field instead of showing blank text.
		if (description == null || description.length() == 0) {
			reportDescription.setVisibility(View.GONE);
		}
		else {
			reportDescription.setVisibility(View.VISIBLE);
			reportDescription.setText(description);
		}
	}

	@Override
	public void update() {
		// Clears the old totals and hides the list until the new data arrives in
		// updateCalendarView.
		footerTable.removeAllViews();
		daylistView.setVisibility(View.INVISIBLE);
		//Remove all views except for first (list view).
		int i = contentLayout.getChildCount();
		while (--i > 0) {
			contentLayout.removeViewAt(i);
		}
		// getExecutionInfo runs here, before execute, so a subclass can set the report title while
		// it builds the range.
		this.loadItemsTask = new LoadTimestampsTask(this);
		this.loadItemsTask.execute(this.getExecutionInfo(this.activities));
	}

	/**
	 * Describes which activities and dates to load for the current delta; update calls it on each
	 * reload.
	 */
	protected abstract LoadTimestampsTask.ExecutionInfo getExecutionInfo(Activity[] activities);

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void onTaskCompleted(ArrayList<Map<String, String>> groupData, ArrayList<ArrayList<Map<String, TimeStamp>>> childData, int expandPosition, HashMap<String, Long> activityTotals) {
		this.viewInfo.groupData = groupData;
		this.viewInfo.childData = childData;
		this.viewInfo.expandPosition = expandPosition;
		this.viewInfo.activityTotals = activityTotals;
    	// Clearing the task marks the load as finished, so a later getCache hands over no task and
    	// updateFromCache redraws from viewInfo.
    	loadItemsTask = null;
    	updateCalendarView();
	}

	@Override
	public ReportViewInfo getReportViewInfo() {
		return this.viewInfo;
	}

	private void updateCalendarView() {
		// Set up our adapter
		daylistView.setVisibility(View.VISIBLE);
        // Group rows bind the date and total keys of each group map; child rows use the same item
        // layout with no key mapping here.
        GroupExpandableListAdapter listAdapter =
                new GroupExpandableListAdapter(
                		context,
                		viewInfo.groupData,																//Group data
                        R.layout.timestamp_grouplist_item,											//Layout for group row
                        new String[] { "date", "total" },											//Source fields in map.
                        new int[] { R.id.groupDate, R.id.groupTotal },								//Destination fields (fields in layout)
                        viewInfo.childData,																//Child data
                        R.layout.timestamp_grouplist_item,
                        null,
                        null
                        );
        daylistView.setAdapter(listAdapter);
        // The expand position is used only if it names an existing group, so -1 or a position past
        // the end leaves all groups collapsed.
        if (viewInfo.expandPosition >= 0 && viewInfo.expandPosition < listAdapter.getGroupCount()) {
        	daylistView.expandGroup(viewInfo.expandPosition);
        }

        DurationFormat df = new DurationFormat();
		// An empty totals map shows a not-found message in contentLayout, which the next update
		// removes.
		if (viewInfo.activityTotals.size() == 0) {
			TextView notfound = (TextView)LayoutInflater.from(context).inflate(R.layout.error_message, contentLayout, false);
			notfound.setText(R.string.timestamp_listview_notfound);
			contentLayout.addView(notfound);
		}
		else {
			//Display the totals for each Activity
			ArrayList<String> activityNames = new ArrayList<String>(viewInfo.activityTotals.keySet());
			// Activities are listed alphabetically, ignoring case.
			Collections.sort(activityNames, String.CASE_INSENSITIVE_ORDER);
			long overallTotal = 0;

			for (String activityName : activityNames) {
				long activityTotal = viewInfo.activityTotals.get(activityName);
				// Activities with zero time get no row and add nothing to the overall total.
				if (activityTotal > 0) {
					df.setDuration(activityTotal);
					InsertTotalRow(activityName, df.toString());
					overallTotal += activityTotal;
				}
			}
			//If there is more than one activity then do the overall total
			if (activityNames.size() > 1) {
				df.setDuration(overallTotal);
				InsertTotalRow(context.getString(R.string.list_footer_total),
						df.toString());
			}
		}
	}

	private void InsertTotalRow(String name, String value) {
        // Attaching while inflating puts the new row into footerTable, so it is read back as the
        // table's last child.
        LayoutInflater.from(context).inflate(R.layout.merge_total_rows, footerTable, true);
		TableRow row = (TableRow)footerTable.getChildAt(footerTable.getChildCount()-1);
        TextView labelTv = (TextView) row.findViewById(R.id.label);
        TextView valueTv = (TextView) row.findViewById(R.id.value);
        labelTv.setText(name);
        valueTv.setText(value);
	}

	@Override
	public void setFilterData(FilterModel filterData) {
		this.filterData = filterData;
	}

	public FilterModel getFilterData() {
		return this.filterData;
	}
}
