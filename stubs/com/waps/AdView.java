/*
 * Stand-in for the com.waps ad and points SDK, written for this project.
 */
package com.waps;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a plain ad placeholder inside the given layout. No network.
 */
public class AdView {

	private Context mContext;
	private LinearLayout mLayout;

	public AdView(Context context, LinearLayout layout) {
		mContext = context;
		mLayout = layout;
	}

	/**
	 * Adds the placeholder; the refresh interval is ignored.
	 */
	public void DisplayAd(int seconds) {
		if (mLayout == null) {
			return;
		}
		TextView ad = new TextView(mContext);
		ad.setText("Ad");
		mLayout.addView(ad);
	}
}
