/*
 * Hosts two chart screens as tabs, each tab launching its own activity through an intent and using
 * an image as its indicator. setupTabs creates both indicator images and adds the XY tab before
 * the pie tab. onTabChanged then swaps the on and off images so only the selected tab looks
 * active.
 */
package com.t268.app.feelingrecord;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TabHost;

public class ChartsActivity extends TabActivity implements TabHost.OnTabChangeListener {
	/**
	 * Tab ids, matched by onTabChanged to pick which indicator shows as active.
	 */
	private static final String TAB_XY = "xy_chart";
	private static final String TAB_PIE = "pie_chart";
	
	private TabHost mTabHost;
	private ImageView tab_xy_view;
	private ImageView tab_pie_view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initUI();
		fillData();
	}

	private void fillData() {

		setupTabs();
	}

	private void initUI() {
		setContentView(R.layout.charts);
	}
	
	private void setupTabs() {
		tab_xy_view = new ImageView(this);
		tab_pie_view = new ImageView(this);
		mTabHost = getTabHost();
		mTabHost.setOnTabChangedListener(this);
		setupXYChartTab();
		setupPieChartTab();
	}
	
	private void setupXYChartTab() {
		// Starts on because this tab is added first and is the one the TabHost shows first.
		tab_xy_view.setImageResource(R.drawable.tab_xy_on);
		Intent intent = new Intent(this, XYChartActivity.class);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_XY).setIndicator(tab_xy_view).setContent(intent));
	}
	
	private void setupPieChartTab() {
		tab_pie_view.setImageResource(R.drawable.tab_pie_off);
		Intent intent = new Intent(this, PieChartActivity.class);
		mTabHost.addTab(mTabHost.newTabSpec(TAB_PIE).setIndicator(tab_pie_view).setContent(intent));
	}

    /**  
     * OnTabChangeListener interface
     */ 
	@Override
	public void onTabChanged(String tabId) {
		// An id other than the two tab ids leaves both images unchanged.
		if (tabId.equals(TAB_XY)) {
			tab_xy_view.setImageResource(R.drawable.tab_xy_on);
			tab_pie_view.setImageResource(R.drawable.tab_pie_off);
		} else if (tabId.equals(TAB_PIE)) {
			tab_xy_view.setImageResource(R.drawable.tab_xy_off);
			tab_pie_view.setImageResource(R.drawable.tab_pie_on);
		}
	}
}
