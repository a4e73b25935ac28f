/*
 * A started service that redraws this app's home-screen widgets. Each start asks AppWidgetManager
 * for the ids bound to the provider component and passes each id to the provider's static
 * updateAppWidget. onBind returns null, so clients cannot bind to it.
 */
package com.t268.app.feelingrecord;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.t268.app.feelingrecord.appwidget.FeelingRecordAppWidgetProvider;

/*
 * Widget update service, refreshes every app widget of this app when started.
 * */
public class WidgetUpdateService extends Service {
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onStart(Intent intent,int startId) {
	
	updateWidget();
}
    
    private void updateWidget() {
	
	
	AppWidgetManager am = AppWidgetManager.getInstance(this);
	
	// The package and class strings must match the provider's manifest entry, or no widget ids are
	// found.
	ComponentName componentName = new ComponentName("com.t268.app.feelingrecord", "com.t268.app.feelingrecord.appwidget.FeelingRecordAppWidgetProvider");
	int appWidgetIds[] = am.getAppWidgetIds(componentName);
	if(appWidgetIds != null) {
	    for(int i = 0; i < appWidgetIds.length;i++) {
		int appWidgetId = appWidgetIds[i];
		FeelingRecordAppWidgetProvider.updateAppWidget(this, am, appWidgetId);
	    }
	    
	    return;
	}
	
    }
    
    

}
