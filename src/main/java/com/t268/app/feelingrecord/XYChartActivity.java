/*
 * Reads every feeling record from FeelingProvider and plots its value against its date_added time
 * as one filled green time-series chart with a fixed 0 to 6 y range. onCreate builds the dataset
 * and renderer and fills the series through fillSeries. onResume then wraps them in a chart view
 * inside R.id.chart, but only once, and on later resumes it only repaints that view. The dataset,
 * renderers, current series and date format are saved into the instance-state Bundle and read back
 * when the activity is recreated. Android does this after onCreate and before onResume, so the
 * chart view is built from the restored objects.
 */
package com.t268.app.feelingrecord;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.LinearLayout;

import com.t268.app.feelingrecord.provider.FeelingProvider;

import java.util.Calendar;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class XYChartActivity extends BaseActivity{

	/**
	 * Column order matters here: IDX_DATE and IDX_VALUE are positions in this array, so reordering
	 * it means changing both indexes.
	 */
	private static final String[] PROJECTION = new String[] { "_id",
		"_data", "date_added", "value" };

	private static final int IDX_DATE = 2;
	private static final int IDX_VALUE = 3;

	private GraphicalView mChartView;

	private TimeSeries mCurrentSeries;

	private XYSeriesRenderer mCurrentRenderer;

	private String mDateFormat;

	private XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();

	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);

		// Replaces the dataset and renderer that onCreate already built; mChartView is still null
		// in a recreated activity, so onResume builds the view over these restored objects.
		mDataset = (XYMultipleSeriesDataset) savedState.getSerializable("dataset");
		mRenderer = (XYMultipleSeriesRenderer) savedState.getSerializable("renderer");
		mCurrentSeries = (TimeSeries) savedState.getSerializable("current_series");
		mCurrentRenderer = (XYSeriesRenderer) savedState.getSerializable("current_renderer");
		mDateFormat = savedState.getString("date_format");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putSerializable("dataset", mDataset);
		outState.putSerializable("renderer", mRenderer);
		outState.putSerializable("current_series", mCurrentSeries);
		outState.putSerializable("current_renderer", mCurrentRenderer);
		outState.putString("date_format", mDateFormat);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.xy_chart);

		String seriesTitle = getString(R.string.feeling_values);
		TimeSeries series = new TimeSeries(seriesTitle);
		mDataset.addSeries(series);
		mCurrentSeries = series;
		
		XYSeriesRenderer renderer = new XYSeriesRenderer();
		renderer.setColor(Color.GREEN);
		renderer.setFillBelowLine(true);
		// An alpha of 100 out of 255 makes the area under the line a translucent form of the green
		// line color.
		renderer.setFillBelowLineColor(Color.argb(100, 0, 0xff, 0));
		renderer.setPointStyle(PointStyle.DIAMOND);
		renderer.setFillPoints(true);
		mRenderer.addSeriesRenderer(renderer);
		
		// The background of the executable area around the grid
		mRenderer.setMarginsColor(Color.argb(0, 0xff, 0, 0));
		// Set the background color of the legend, the graph
		mRenderer.setBackgroundColor(Color.TRANSPARENT);
		// Start the background color setting function
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setZoomButtonsVisible(true);
		
		// Set the left y-axis minimum value, the maximum value
		mRenderer.setYAxisMin(0);
		mRenderer.setYAxisMax(6);
		
		mRenderer.setShowGrid(true);
		
		// Set the horizontal coordinate title
		mRenderer.setXTitle(getString(R.string.x));
		// Set the vertical axis of the title  
		mRenderer.setYTitle(getString(R.string.y));
		// Set the point size on the legend (Note: different to the thickness of the drawing point) 
		mRenderer.setPointSize(6.0f);
		
		// Kept so that the single series' renderer is saved and restored together with the
		// dataset.
		mCurrentRenderer = renderer;

		// Must run after mCurrentSeries is assigned above, because fillSeries adds its points
		// straight to that series.
		fillSeries();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The chart view is created once per activity instance; on later resumes, repaint redraws
		// the same dataset.
		if (mChartView == null) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
			// "HH" is the 24-hour clock, so morning and evening times differ.
			mChartView = ChartFactory.getTimeChartView(this, mDataset, mRenderer,"HH:mm MM/dd/yyyy");
			layout.addView(mChartView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
		} else {
			mChartView.repaint();
		}
	}

	private void fillSeries() {
		
		// No selection or sort order is passed, so every record is read in the provider's default
		// order and the series gets one point per row.
		Cursor cursor = getContentResolver().query(FeelingProvider.CONTENT_URI,
				PROJECTION, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int value = cursor.getInt(IDX_VALUE);
					long timeMills = cursor.getLong(IDX_DATE);
					Calendar calendar= Calendar.getInstance();
					// date_added is treated as milliseconds since the epoch and becomes the Date x
					// value of the point.
					calendar.setTimeInMillis(timeMills);
					mCurrentSeries.add(calendar.getTime(), value);
					
				} while (cursor.moveToNext());
			}
			cursor.close();
			cursor.deactivate();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity adds no touch handling of its own here; events go to the default Activity
		// behavior.
		return super.onTouchEvent(event);
	}
}
