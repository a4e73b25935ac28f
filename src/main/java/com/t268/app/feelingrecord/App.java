/*
 * Application object that refreshes the notification from settings at startup and decides whether
 * ads are on. hasAD is true only when the hasAD boolean resource is true and the current time is
 * past a fixed moment in GMT+8. checkADStatus repeats that test so activities can pick up the
 * change while the process lives.
 */
package com.t268.app.feelingrecord;

import android.app.Application;

import com.t268.app.feelingrecord.util.SettingUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class App extends Application {
	
	private long limitTimeMills = 0l ; 
	public boolean hasAD = false ;
	public boolean adEnabledInConfig = false ;
	
	@Override
	public void onCreate() {
		super.onCreate();
		SettingUtil.updateNotification(this);
		
		adEnabledInConfig = getResources().getBoolean(R.bool.hasAD);
		
		// The moment is fixed in GMT+8, so it is the same instant whatever the device's time zone.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
		calendar.set(2012, 3, 17, 20, 0);
		
		limitTimeMills = calendar.getTimeInMillis();
		
		hasAD =  adEnabledInConfig && System.currentTimeMillis() > limitTimeMills ;
		
	}	
	
	public void checkADStatus(){
		hasAD =  adEnabledInConfig && System.currentTimeMillis() > limitTimeMills ;
	}
}
