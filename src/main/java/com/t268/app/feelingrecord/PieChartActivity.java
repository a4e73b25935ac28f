/*
 * Draws a pie chart that counts how many stored feeling records fall on each feeling level.
 * onCreate builds a renderer with one color per slice and fills a category series by querying the
 * provider. onResume wraps the two in a chart view. Renderer and series are saved to the state
 * bundle and restored from it. Android calls onRestoreInstanceState after onCreate and before
 * onResume, so restored objects replace the freshly built ones before the view is made.
 */
package com.t268.app.feelingrecord;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.t268.app.feelingrecord.provider.FeelingProvider;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

public class PieChartActivity extends BaseActivity {
	private static final String[] PROJECTION = new String[]{
									"_id", 
									"_data",
									"date_added", 
									"value"
								};
	
	/**
	 * Column index of "value" within PROJECTION. It must stay in step with that array's order.
	 */
	private static final int IDX_VALUE = 3;
	
	private String[] defaultFeelingDatas;
	
	// 保存各能量状态的值
	private int[] feelingValues;
	
	private int[] colors;

	private GraphicalView mChartView;

	private String mDateFormat;

	private CategorySeries mCurrentSeries;

	private DefaultRenderer mRenderer;

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		mRenderer = (DefaultRenderer) savedState.getSerializable("renderer");
		mCurrentSeries = (CategorySeries) savedState
				.getSerializable("current_series");
		mDateFormat = savedState.getString("date_format");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("renderer", mRenderer);
		outState.putSerializable("current_series", mCurrentSeries);
		outState.putString("date_format", mDateFormat);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.xy_chart);
		
		defaultFeelingDatas = getResources().getStringArray(R.array.default_feelings);
		// One counter per default feeling name. Java starts them all at zero.
		feelingValues = new int[defaultFeelingDatas.length];
		
		colors = new int[] { Color.RED, Color.YELLOW, Color.BLUE, Color.GREEN, Color.CYAN};
		
		buildRenderer();
		
		String seriesTitle = getString(R.string.feeling_values);
		mCurrentSeries = new CategorySeries(seriesTitle);
		
		fillSeries();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The chart view is made only once. Later resumes just repaint it, and the data is not
		// queried again, because fillSeries runs only from onCreate.
		if (mChartView == null) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
			mChartView = ChartFactory.getPieChartView(PieChartActivity.this,
					mCurrentSeries, mRenderer);
			layout.addView(mChartView, new LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT));
		} else {
			mChartView.repaint();
		}
	}
	
	// 从数据库取能量等级对应的数据
	private void fillSeries() {
		Cursor c = getContentResolver().query(FeelingProvider.CONTENT_URI, PROJECTION, null, null, null);
		if (c != null) {
			if(c.moveToFirst()) {
				do {
					int value = c.getInt(IDX_VALUE);
					// Stored levels must lie between 1 and the number of default feelings. For
					// example, rows with values 1, 1 and 3 give counts {2, 0, 1, ...}.
					feelingValues[value-1]++;		// 能量等级从1开始
				} while (c.moveToNext());
			}
			
			c.close();
			c.deactivate();
		}
		
		// 填充数据
		for (int k = 0; k < defaultFeelingDatas.length; k++) {
			mCurrentSeries.add(defaultFeelingDatas[k], feelingValues[k]);
		}
	}

	private void buildRenderer() {
		mRenderer = new DefaultRenderer();
		// Colors go to slices in order, red for the first feeling, and so on.
		for (int color : colors) {
			SimpleSeriesRenderer r = new SimpleSeriesRenderer();
			r.setColor(color);
			mRenderer.addSeriesRenderer(r);
		}
		
		mRenderer.setZoomButtonsVisible(true);
		mRenderer.setLabelsTextSize(20);
		mRenderer.setScale(0.8f);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
}
