/*
 * Builds the launcher as a tab host whose three tabs each start another screen: the activities
 * list, the category screen and the history. Every tab's content is a bare Intent with no extras.
 * The tags "activities", "categories" and "history" are the keys that tests use to look the tabs
 * up.
 */
package com.melleria.android.timekeeper;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.melleria.android.timekeeper.activity.ActivityList;
import com.melleria.android.timekeeper.activity.History;
import com.melleria.android.timekeeper.category.MainActivity;

/**
 * The launcher: the activities list, the category filter and the history of the filtered
 * activities as tabs.
 */
public class TimeKeeper extends TabActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must hold the TabHost that getTabHost returns, so it has to be set before any
		// tab is added.
		setContentView(R.layout.tab_view);

		TabHost tabHost = getTabHost();
		// The first tab added is the one the TabHost shows at start, so the activities list is the
		// opening screen.
		tabHost.addTab(tabHost.newTabSpec("activities")
			.setIndicator(getString(R.string.activity_tab))
			.setContent(new Intent(this, ActivityList.class)));
		tabHost.addTab(tabHost.newTabSpec("categories")
			.setIndicator(getString(R.string.category_tab))
			.setContent(new Intent(this, MainActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("history")
			.setIndicator(getString(R.string.activity_history_tab))
			.setContent(new Intent(this, History.class)));
	}
}
