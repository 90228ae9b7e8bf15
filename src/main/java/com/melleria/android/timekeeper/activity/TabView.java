/*
 * Hosts three tabs (details, categories and history) for one activity, each launching its own
 * screen with the activity id read from this screen's intent.
 */
package com.melleria.android.timekeeper.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.melleria.android.timekeeper.R;
import com.melleria.android.timekeeper.category.MainActivity;

public class TabView extends TabActivity {
	public static final String INTENT_EXTRA_ACTIVITY_ID = "Activity Id";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.tab_view);

        TabHost tabHost = getTabHost();

        // -1 when the extra is absent; the value is forwarded unchanged to all three tabs.
        long activityId = getIntent().getLongExtra(INTENT_EXTRA_ACTIVITY_ID, -1);

        Intent intent;
        TabHost.TabSpec spec;

        intent = new Intent().setClass(this, Viewer.class)
        	.putExtra(Viewer.INTENT_EXTRA_ACTIVITY_ID, activityId);
        spec = tabHost.newTabSpec("activity").
			setIndicator(this.getString(R.string.activity_detail_tab)).
			setContent(intent);
        tabHost.addTab(spec);

        // Viewer and History each receive the id under their own extra key, while MainActivity
        // receives it under this class's key.
        intent = new Intent().setClass(this, MainActivity.class)
        	.putExtra(INTENT_EXTRA_ACTIVITY_ID, activityId);
        spec = tabHost.newTabSpec("categories").
			setIndicator(this.getString(R.string.activity_category_tab)).
			setContent(intent);
        tabHost.addTab(spec);

        intent = new Intent().setClass(this, History.class)
    			.putExtra(History.INTENT_LONG_EXTRA_ACTIVITY_ID, activityId);
        spec = tabHost.newTabSpec("history")
        	.setIndicator(this.getString(R.string.activity_history_tab))
        	.setContent(intent);
        tabHost.addTab(spec);
	}
}
