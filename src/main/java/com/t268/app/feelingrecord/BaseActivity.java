/*
 * Base activity that reloads the text color from settings in each onResume and applies it, along
 * with the chosen background, to the views its subclasses pass in.
 */
package com.t268.app.feelingrecord;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.t268.app.feelingrecord.util.SettingUtil;

public class BaseActivity extends Activity {

	protected int textColor;
	
	@Override
	protected void onResume() {
		super.onResume();
		// readTextColor's first three entries are taken as red, green and blue. textColor is set
		// only in onResume, so setTextColor called before the first onResume uses the default 0.
		int[] rgbs = SettingUtil.readTextColor(this);
		textColor = Color.rgb(rgbs[0], rgbs[1], rgbs[2]);		
	}
	
	protected void setTextColor(TextView[] views){
		// A null or empty array is a no-op.
		if(views != null && views.length > 0){
			for(TextView view : views){
				view.setTextColor(textColor);
			}
		}
		
	}
	
	/**
	 * Uses the user's background when backgrounds are enabled in settings, otherwise the bundled
	 * main_bg drawable.
	 */
	protected void setBackground(View view){
		boolean backgroundEnabled = SettingUtil.backgroundEnabled(this);
		if(backgroundEnabled){
			SettingUtil.setBackground(this, view);
		}else{
			view.setBackgroundResource(R.drawable.main_bg);
		}
	}
	
	
}
