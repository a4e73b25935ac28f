/*
 * Draws the feeling chart for home-screen widgets and wires the widget's buttons. On the first
 * update in a process, updateAppWidget builds a static dataset, renderer, chart view, RemoteViews
 * and a PendingIntent to the main screen. On every update it refills the series from
 * FeelingProvider, renders the chart off-screen into a bitmap and pushes the result to the widget.
 * All widget instances share these static fields, so each update reworks the same RemoteViews
 * before handing it to AppWidgetManager. The voice and video buttons open Settings when
 * audio/video is off, and otherwise open FeelingRecord with an action.
 */
package com.t268.app.feelingrecord.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.t268.app.feelingrecord.FeelingRecord;
import com.t268.app.feelingrecord.R;
import com.t268.app.feelingrecord.Settings;
import com.t268.app.feelingrecord.provider.FeelingProvider;
import com.t268.app.feelingrecord.util.SettingUtil;

import java.util.Calendar;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * This class defines what will happen with our widget "FeelingRecord".
 *
 */
public class FeelingRecordAppWidgetProvider extends AppWidgetProvider {

	
	/**
	 * These statics are built together on first use and live as long as the process; a null
	 * mRenderer is the only sign that they still need building.
	 */
	private static XYMultipleSeriesDataset mDataset;

	private static XYMultipleSeriesRenderer mRenderer;

	private static TimeSeries mCurrentSeries;

	private static GraphicalView mChartView;

	private static RemoteViews remoteViews;

	private static PendingIntent voiceIntent;

	private static PendingIntent videoIntent;

	private static PendingIntent mainIntent;


	/**
	 * Positions 2 and 3 of this array are IDX_DATE and IDX_VALUE, so the two must change together.
	 */
	private static final String[] PROJECTION = new String[] { "_id",
		"_data", "date_added", "value" };

	private static final int IDX_DATE = 2;
	private static final int IDX_VALUE = 3;

	/**
	 * fill the series
	 * 
	 * @param context
	 */
	private static void fillSeries(Context context) {
		Cursor cursor = context.getContentResolver().query(FeelingProvider.CONTENT_URI,
				PROJECTION, null, null, null);
		// Cleared before reading, so repeated updates do not pile up duplicate points, and a null
		// cursor leaves the chart empty. mCurrentSeries has to exist already, which holds because
		// only updateAppWidget calls this, after its first-time setup.
		mCurrentSeries.clear();
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int value = cursor.getInt(IDX_VALUE);
					long timeMills = cursor.getLong(IDX_DATE);
					Calendar calendar= Calendar.getInstance();
					calendar.setTimeInMillis(timeMills);
					mCurrentSeries.add(calendar.getTime(), value);

				} while (cursor.moveToNext());
			}
			cursor.close();
			cursor.deactivate();
		}
	}


	/**
	 * Update all widget
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Every id is redrawn in turn, each with the same shared RemoteViews.
		final int N = appWidgetIds.length;

		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];

			// update the Widget
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		PackageManager pm = context.getPackageManager();
		// Enables this provider component by its fixed package and class name, without stopping
		// the app process.
		pm.setComponentEnabledSetting(new ComponentName("com.t268.app.feelingrecord",
		"com.t268.app.feelingrecord.appwidget.FeelingRecordAppWidgetProvider"), 
		PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
		PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		PackageManager pm = context.getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName("com.t268.app.feelingrecord",
		"com.t268.app.feelingrecord.appwidget.FeelingRecordAppWidgetProvider"), 
		PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
		PackageManager.DONT_KILL_APP);
	}


	/**
	 * Main method to draw the widget chart
	 * @param context
	 * @param appWidgetManager
	 * @param appWidgetId
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {
		// Statics are null again whenever the process has been recreated, so this branch runs
		// again then.
		if (mRenderer == null) {
			mDataset = new XYMultipleSeriesDataset();
			mRenderer = new XYMultipleSeriesRenderer();
			String seriesTitle = context.getString(R.string.feeling_values);
			mCurrentSeries = new TimeSeries(seriesTitle);
			mDataset.addSeries(mCurrentSeries);
			XYSeriesRenderer renderer = new XYSeriesRenderer();
			renderer.setColor(Color.GREEN);
			renderer.setPointStyle(PointStyle.DIAMOND);
			renderer.setFillPoints(true);


			mRenderer.addSeriesRenderer(renderer);
			mRenderer.setMarginsColor(Color.argb(0, 0xff, 0, 0));
			mRenderer.setBackgroundColor(Color.TRANSPARENT);
			mRenderer.setApplyBackgroundColor(true);

			// y-direction minimum
			mRenderer.setYAxisMin(0);
			// Y-direction Max
			mRenderer.setYAxisMax(6);

			//  Set the horizontal coordinate title
			mRenderer.setXTitle(context.getString(R.string.x));
			// Set the vertical axis of the title 
			mRenderer.setYTitle(context.getString(R.string.y));
			// Set the point size on the legend (Note: different to the thickness of the drawing point) 
			mRenderer.setPointSize(2.0f);
			// Unlike the activity chart, the legend is hidden, the point size is smaller and the
			// labels are white.
			mRenderer.setShowLegend(false);
			mRenderer.setLabelsColor(Color.WHITE);

			remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget_provider);

			// This view is never attached to a window; it exists only to be drawn into a bitmap
			// further down.
			mChartView = ChartFactory.getTimeChartView(context, mDataset, mRenderer,
			"MM/dd");


			Intent intent = new Intent(context, FeelingRecord.class);
			// Every PendingIntent here uses request code 0. They stay distinct because their
			// Intents differ by class or action, except the two Settings ones, which are equal.
			mainIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		}	
		// Without audio/video enabled, the record buttons open the settings screen
		if (!SettingUtil.avEnabled(context)) {
			Intent settings = new Intent(context, Settings.class);			
			voiceIntent = PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE);
			videoIntent=  PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE);
		} else {

			Intent voice = new Intent(context, FeelingRecord.class);
			voice.setAction("voicerecord");

			Intent video = new Intent(context, FeelingRecord.class);
			video.setAction("videorecord");
			// Sets the setting of the voice or video, then the button's Intent
			voiceIntent = PendingIntent.getActivity(context, 0, voice, PendingIntent.FLAG_IMMUTABLE);
			videoIntent =  PendingIntent.getActivity(context, 0,  video, PendingIntent.FLAG_IMMUTABLE);		
		}		

		// Button intents are set again on each update, because the audio/video setting may have
		// changed since the last one.
		remoteViews.setOnClickPendingIntent(R.id.btnVoiceRecord, voiceIntent);
		remoteViews.setOnClickPendingIntent(R.id.btnVideoRecord, videoIntent);

		// The chart is always shown and the nopoints view always hidden, whether or not the series
		// has any points.
		remoteViews.setViewVisibility(R.id.chartview, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.nopoints, View.GONE);

		fillSeries(context);
		// convert the graphical view to the image of the view
		mChartView.setDrawingCacheEnabled(true);
		// The detached view has no size of its own, so it is laid out by hand at 200 by 200 pixels
		// before its drawing cache is built; the bitmap gets that size.
		mChartView.layout(0, 0, 200, 200);
		mChartView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		mChartView.buildDrawingCache(true);
		Bitmap b = null;
		// With no cache, the chart image and its click intent are not set in this pass; only the
		// buttons are refreshed.
		if (mChartView.getDrawingCache() != null) {
			b = Bitmap.createBitmap(mChartView.getDrawingCache());
			remoteViews.setImageViewBitmap(R.id.chartview, b);
			remoteViews.setOnClickPendingIntent(R.id.chartview, mainIntent);
		}
		// Caching is turned off after the bitmap is taken, so the next update builds a fresh cache
		// with the new points.
		mChartView.setDrawingCacheEnabled(false);
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

	}
 	
}
