/*
 * Robolectric tests that check the home-screen widget draws a chart image and sets where its two
 * buttons lead, before and after the update service runs. The helpers read the rendered widget
 * views from the shadow AppWidgetManager. chart checks that the chart ImageView is visible and
 * holds a bitmap. tap clicks a button and reports which activity and action were started. The
 * first test runs without the "enableAV" preference and sees both buttons open Settings. The
 * second test sets that preference and runs WidgetUpdateService, then sees a new chart drawable
 * and buttons that start the recording actions of FeelingRecord.
 */
package com.t268.app.feelingrecord.appwidget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.t268.app.feelingrecord.FeelingRecord;
import com.t268.app.feelingrecord.R;
import com.t268.app.feelingrecord.Settings;
import com.t268.app.feelingrecord.WidgetUpdateService;
import com.t268.app.feelingrecord.provider.FeelingProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class FeelingRecordAppWidgetProviderTest {
	private Application app = RuntimeEnvironment.getApplication();
	private ShadowAppWidgetManager am = shadowOf(AppWidgetManager.getInstance(app));

	/**
	 * Returns "class:action". A null action is concatenated as the text "null", which is what the
	 * first test expects. A click that starts no activity makes getNextStartedActivity return
	 * null, and the test then fails with an exception.
	 */
	private String tap(int widget, int button) {
		am.getViewFor(widget).findViewById(button).performClick();
		Intent i = shadowOf(app).getNextStartedActivity();
		return i.getComponent().getClassName() + ":" + i.getAction();
	}

	private Drawable chart(int widget) {
		ImageView chart = am.getViewFor(widget).findViewById(R.id.chartview);
		assertEquals(View.VISIBLE, chart.getVisibility());
		assertTrue(chart.getDrawable() instanceof BitmapDrawable);
		return chart.getDrawable();
	}

	@Test
	public void onUpdateDrawsChartAndButtonsOpenSettings() {
		// One record with value 4 and date_added 1000 gives the chart a point to draw.
		ContentValues cv = new ContentValues();
		cv.put("_data", "x");
		cv.put("value", 4);
		cv.put("date_added", 1000L);
		app.getContentResolver().insert(FeelingProvider.CONTENT_URI, cv);
		// createWidgets makes two widgets and runs the provider's update for them, so each one
		// must already have its chart and buttons.
		for (int id : am.createWidgets(FeelingRecordAppWidgetProvider.class, R.layout.appwidget_provider, 2)) {
			chart(id);
			assertEquals(Settings.class.getName() + ":null", tap(id, R.id.btnVoiceRecord));
			assertEquals(Settings.class.getName() + ":null", tap(id, R.id.btnVideoRecord));
		}
	}

	@Test
	public void updateServiceRedrawsEveryWidgetWithRecordButtons() {
		int[] ids = am.createWidgets(FeelingRecordAppWidgetProvider.class, R.layout.appwidget_provider, 2);
		// Keeps the first-rendered drawable so that the identity check after the service run
		// proves the chart was replaced.
		Drawable before = chart(ids[1]);
		// commit writes synchronously, so the service sees the flag when it reads the preferences.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableAV", true).commit();
		Robolectric.buildService(WidgetUpdateService.class).create().startCommand(0, 1);
		assertNotSame(before, chart(ids[1]));
		for (int id : ids) {
			assertEquals(FeelingRecord.class.getName() + ":voicerecord", tap(id, R.id.btnVoiceRecord));
			assertEquals(FeelingRecord.class.getName() + ":videorecord", tap(id, R.id.btnVideoRecord));
		}
	}
}
