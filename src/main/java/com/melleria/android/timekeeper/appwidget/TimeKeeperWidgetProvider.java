package com.melleria.android.timekeeper.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.melleria.Convert;
import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.activity.operations.TurnOffActivity;
import com.melleria.android.timekeeper.activity.operations.TurnOnActivity;
import com.melleria.android.timekeeper.data.ActivityDataProvider;
import com.melleria.android.timekeeper.data.TimeKeeperDataProvider;
import com.melleria.android.timekeeper.settings.GeneralSettings;
import com.melleria.android.timekeeper.timestamp.TimeStamp;

/**
 * Widget that toggles one activity on or off. The widget-to-activity binding is kept by the
 * activity data provider.
 */
public class TimeKeeperWidgetProvider extends AppWidgetProvider
{
    // arbitrary action common to all provider actions
    final static String INTENT_TOGGLE_ACTIVITY_ACTION =
            "com.melleria.android.timekeeper.appwidget.TimeKeeperWidgetProvider.INTENT_TOGGLE_ACTIVITY_ACTION";
    
    final static String INTENT_EXTRA_ACTIVITY_ID =
            "com.melleria.android.timekeeper.appwidget.TimeKeeperWidgetProvider.INTENT_EXTRA_ACTIVITY_ID";
    final static String INTENT_EXTRA_ACTIVITY_STATUS =
            "com.melleria.android.timekeeper.appwidget.TimeKeeperWidgetProvider.INTENT_EXTRA_ACTIVITY_STATUS";
    
    /**
     * Sits between INTENT_TOGGLE_ACTIVITY_ACTION and the widget id in each click action, e.g.
     * "..._42" for widget 42.
     */
    final static  String actionSeparator = "_";
    
    // Update when an AppWidgetManager.ACTION_APPWIDGET_UPDATE intent is
    // received. this may be called to update the app widget at a scheduled interval,
    // or whenever the user interacts with the widget. Can be overriden but is not required.
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds)
    {
        ActivityDataProvider adp =
                TimeKeeperDataProvider.INSTANCE.getActivityDataProvider();
       
        for (int widgetId : appWidgetIds) 
        {
            // No stored binding gives null, which draws the invalid-widget view.
            Activity activity = adp.getActivityByAppWidgetId(widgetId);
            updateWidgetView(context, widgetId, activity);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        super.onDeleted(context, appWidgetIds);
        
        ActivityDataProvider adp =
                TimeKeeperDataProvider.INSTANCE.getActivityDataProvider();
        for (int widgetId : appWidgetIds) 
        {
            adp.deleteAppWidget(widgetId);
        }
    }
    
    // Handles the toggle action of our widgets and delete requests; everything
    // else goes to the default AppWidgetProvider handling.
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String intentAction = intent.getAction();
        
        int currentAppWidgetId;
                
        // check if the intent is an intent of our app for custom events, otherwise,
        // check if it's a delete request
        ActivityDataProvider adp;
        // The length must be strictly greater, so an action that is only the prefix itself is left
        // to the other branches.
        if (intentAction.length() > INTENT_TOGGLE_ACTIVITY_ACTION.length() &&
                intentAction.substring(0, INTENT_TOGGLE_ACTIVITY_ACTION.length())
                        .equals(INTENT_TOGGLE_ACTIVITY_ACTION))
        {
            // the appWidgetId follows the action and its separator
            String appWidgetIdString =
            intentAction.substring(INTENT_TOGGLE_ACTIVITY_ACTION.length() +
                    actionSeparator.length());
            // The suffix after the separator must be a decimal int. Anything else makes
            // Integer.valueOf throw.
            currentAppWidgetId = Integer.valueOf(appWidgetIdString);
            
            // start the appropriate activity associated with this appwidgetId
            // check if it's running. if it is, then stop it. if not, start it.
            Activity associatedActivity = null;
            Activity[] activitiesUpdated = null;
            // A click intent built for a null activity has no id extra, so -1 marks it as invalid.
            long activityId =
                    intent.getLongExtra(INTENT_EXTRA_ACTIVITY_ID, -1);
            String messageToUser = null;
            adp =
                    TimeKeeperDataProvider.INSTANCE.getActivityDataProvider();
            if (activityId != -1)
            {
                associatedActivity = adp.getActivity(activityId);
                
                if (associatedActivity != null)
                {
                    // if activity status is true, it means it's running, so we turn it off
                    boolean activityStatus =
                            intent.getBooleanExtra(INTENT_EXTRA_ACTIVITY_STATUS,
                                    false);
                    // The status is the one captured when the view was last built, not a fresh
                    // read of the activity.
                    if (activityStatus)
                    {
                        TurnOffActivity.Builder turnOffActivityBuilder =
                                new TurnOffActivity.Builder(context);
                        turnOffActivityBuilder.setItem(associatedActivity);
                        
                        TurnOffActivity turnOffActivity =
                                turnOffActivityBuilder.build();
                        turnOffActivity.process();
                        
                        activitiesUpdated =
                                turnOffActivity.getUpdatedActivities();
                    }
                    else
                    {
                        TurnOnActivity.Builder turnOnActivityBuilder =
                                new TurnOnActivity.Builder(context);
                        turnOnActivityBuilder.setItem(associatedActivity);
                        
                        TurnOnActivity turnOnActivity =
                                turnOnActivityBuilder.build();
                        turnOnActivity.process();
                        
                        activitiesUpdated =
                                turnOnActivity.getUpdatedActivities();                                                
                    }
                    
                    // widgets of the other activities changed by the operation
                    // need to show their new status as well
                    for (Activity activity : activitiesUpdated)
                    {
                        // The clicked activity is skipped here because all of its widgets are
                        // redrawn below.
                        if (activity.getId() != associatedActivity.getId())
                        {
                            Integer[] parentWidgetIds = adp.getActivityWidgetIds(activity);
                            for (int parentWidgetId : parentWidgetIds)
                            {
                                updateWidgetView(context, parentWidgetId, activity);
                            }
                        }
                    }
                }
                else
                {
                    messageToUser = context.getString(R.string.activity_widget_invalid);
                }                
            }
            else
            {
                messageToUser = context.getString(R.string.activity_widget_invalid);
            }

            // show toast notification
            if (messageToUser != null && messageToUser.length() != 0)
            {
                Toast.makeText(context, messageToUser, Toast.LENGTH_SHORT).show();            
            }
            
            // after we press on a widget, we update all widgets at once that are
            // based on the same activity
            if (associatedActivity == null)
            {
                // this will just keep it bound to the currently invalid widget.
                updateWidgetView(context, currentAppWidgetId, associatedActivity);                
            }
            else
            {
                // Every widget bound to this activity is redrawn, not just the one clicked, so
                // they all show the same state.
                Integer[] widgetsAssociatedWithActivity = adp.getActivityWidgetIds(associatedActivity);
                
                for (int widgetId : widgetsAssociatedWithActivity)
                {
                    updateWidgetView(context, widgetId, associatedActivity);
                }
            }            
        }
        // handle delete events ourselves
        else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intentAction))
        {
            // Only a valid id is passed to onDeleted. Otherwise the broadcast is dropped and no
            // binding is removed.
            int mAppWidgetId = intent.getIntExtra( AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            {
                this.onDeleted(context, new int[] {mAppWidgetId});
            }   
        }
        else
        {
            super.onReceive(context, intent);
        }
    }
    
    /**
     * Stores the binding before drawing, so later onUpdate and click handling can find the
     * activity for this widget id.
     */
    public static void buildWidgetView(Context context, int appWidgetId, Activity activity)
    {
        // insert the appWidget id and selected activity into the database, then update the view
        TimeKeeperDataProvider.INSTANCE.getActivityDataProvider()
        .insertAppWidget(appWidgetId,
                activity);
        
        updateWidgetView(context, appWidgetId, activity);
    }

    /**
     * Draws one widget. A null activity gives the invalid text and color, with no click handler
     * attached.
     */
    public static void updateWidgetView(Context context, int appWidgetId, Activity activity)
    {
        RemoteViews views;
        Intent intent =
            new Intent(context, TimeKeeperWidgetProvider.class);
        // we have custom add-on information in the action separated by appWidgetId
        intent.setAction(INTENT_TOGGLE_ACTIVITY_ACTION +
                actionSeparator + String.valueOf(appWidgetId));
                                    
        if (activity == null)
        {
            views = new RemoteViews(context.getPackageName(),
                    R.layout.timekeeper_appwidget);
            views.setTextViewText(R.id.appwidget_button, context.getString(R.string.activity_widget_invalid));
            views.setTextColor(R.id.appwidget_button, Color.parseColor(context.getString(R.color.appwidget_invalid_text)));
        }
        else
        {         
            // A non-null current time means the activity is running.
            boolean activityStatus =
                    (activity.getCurrentTime() != null);
           
            intent.putExtra(INTENT_EXTRA_ACTIVITY_ID, activity.getId());
            intent.putExtra(INTENT_EXTRA_ACTIVITY_STATUS, activityStatus);
            
            // the widget text updates differently according to the activity status

            String activityName = activity.getWidgetName();
            // The widget label falls back to the activity name, unlike the configuration list,
            // which hides the empty second line.
            if (activityName == null || activityName.length() == 0)
            {
                // fall back to the activity name when no widget name is set
                activityName = activity.getName();
            }
            Bitmap widgetImageBitmap =
                    activity.getWidgetImageBitmap();
            TimeStamp currentTimeStamp = activity.getCurrentTime();
            
            // Without an image, the text and the click target are the same button. With an image,
            // the text goes to a separate start-time view and clicks go to the image.
            int resultViewResource = 0;
            int resultTextId = 0;
            if (widgetImageBitmap == null)
            {
                resultTextId = R.id.appwidget_button;
                resultViewResource = R.id.appwidget_button;

                if (GeneralSettings.useTransparentBackgroundWidgetButton(context))
                {
                    // text based button                     
                    views = new RemoteViews(context.getPackageName(),
                            R.layout.timekeeper_appwidget);                    
                }
                else
                {
                    // classic text button layout
                    views = new RemoteViews(context.getPackageName(),
                            R.layout.appwidget_textbutton_classic);                    
                }
                
                if (activityStatus)
                {
                    // A running activity also shows its start time, e.g. "Work\n\n09:30".
                    activityName =
                            String.format("%s\n\n%s", activityName,
                                    Convert.toString(currentTimeStamp.getStartTime(), "HH:mm"));
                }
            }
            else
            {
                resultTextId = R.id.appwidget_start_time;
                resultViewResource = R.id.appwidget_imagebutton;
                
                views = new RemoteViews(context.getPackageName(),
                        R.layout.appwidget_imagebutton);
                views.setImageViewBitmap(resultViewResource, widgetImageBitmap);
                
                if (activityStatus)
                {
                    activityName =
                            context.getString(R.string.appwidget_imagebutton_text_on,
                                    activityName, Convert.toString(
                                            currentTimeStamp.getStartTime(), "HH:mm"));
                }
            }

            views.setTextViewText(resultTextId, activityName);
            int fontColor;
            if (activityStatus)
            {
                fontColor =
                        GeneralSettings.getWidgetOnColor(context);
            }
            else
            {
                fontColor =
                        GeneralSettings.getWidgetOffColor(context);
            }
            views.setTextColor(resultTextId, fontColor);            
            
            // the intent's action carries the appWidgetId, so each widget
            // gets its own pending intent
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(resultViewResource, pendingIntent);
        }
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetId, views);        
    }
}
