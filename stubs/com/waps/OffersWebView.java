/*
 * Stand-in for the com.waps ad and points SDK, written for this project.
 */
package com.waps;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Offers page. Offline: it only shows the address it was given as text.
 */
public class OffersWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String url = intent.getStringExtra("URL");
		if (url == null) {
			String offersUrl = intent.getStringExtra("Offers_URL");
			String params = intent.getStringExtra("URL_PARAMS");
			url = (offersUrl == null ? "" : offersUrl) + (params == null ? "" : params);
		}
		TextView text = new TextView(this);
		text.setText(url);
		setContentView(text);
	}
}
