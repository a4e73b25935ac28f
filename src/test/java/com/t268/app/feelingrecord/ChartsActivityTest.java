/*
 * Tests the charts screen: a tab host with one tab each for the XY and pie chart activities, and
 * the two charts fed from the provider. Rows are inserted with only a value and a date, one hour
 * apart from a fixed start time. The XY test draws the chart with native graphics and finds the
 * highest pure green pixel. The pie test reads the series the activity puts into its saved
 * instance state.
 */
package com.t268.app.feelingrecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.ImageView;

import com.t268.app.feelingrecord.provider.FeelingProvider;

import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ChartsActivityTest {

	/**
	 * Each value is dated 3,600,000 ms, one hour, after the one before, so 1, 5 and 3 fall at the
	 * start, at start plus 1 h and at start plus 2 h.
	 */
	private void add(int... values) {
		for (int i = 0; i < values.length; i++) {
			ContentValues v = new ContentValues();
			v.put("value", values[i]);
			v.put("date_added", 1600000000000L + i * 3600000L);
			RuntimeEnvironment.getApplication().getContentResolver().insert(FeelingProvider.CONTENT_URI, v);
		}
	}

	/**
	 * Returns the resource id the tab's indicator image was created from; the cast fails if the
	 * indicator is not an ImageView.
	 */
	private int icon(TabHost host, String tag) {
		View view = shadowOf(shadowOf(host).getSpecByTag(tag)).getIndicatorAsView();
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	/** Two tabs, one per chart, whose icons follow the selected tab. */
	@Test
	public void tabIconsFollowSelection() {
		ChartsActivity charts = Robolectric.buildActivity(ChartsActivity.class).setup().get();
		TabHost host = charts.getTabHost();
		assertEquals(XYChartActivity.class.getName(), shadowOf(shadowOf(host).getSpecByTag("xy_chart"))
				.getContentAsIntent().getComponent().getClassName());
		assertEquals(PieChartActivity.class.getName(), shadowOf(shadowOf(host).getSpecByTag("pie_chart"))
				.getContentAsIntent().getComponent().getClassName());
		assertEquals(R.drawable.tab_xy_on, icon(host, "xy_chart"));
		assertEquals(R.drawable.tab_pie_off, icon(host, "pie_chart"));
		// Switching tabs must swap both icons: the selected tab shows its on drawable and the
		// other its off drawable.
		host.setCurrentTab(1);
		assertEquals("pie_chart", host.getCurrentTabTag());
		assertEquals(R.drawable.tab_xy_off, icon(host, "xy_chart"));
		assertEquals(R.drawable.tab_pie_on, icon(host, "pie_chart"));
		// Switching back restores the first state, so the icon swap works in both directions.
		host.setCurrentTab(0);
		assertEquals(R.drawable.tab_xy_on, icon(host, "xy_chart"));
		assertEquals(R.drawable.tab_pie_off, icon(host, "pie_chart"));
	}

	/** The XY chart draws the values over time in the series green. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void xyChartDrawsValues() {
		add(1, 5, 3);
		XYChartActivity xy = Robolectric.buildActivity(XYChartActivity.class).setup().get();
		// The chart is expected as the first child added to the chart layout.
		View chart = ((LinearLayout) xy.findViewById(R.id.chart)).getChildAt(0);
		assertTrue(chart instanceof GraphicalView);
		// The chart must already have a non-zero size from layout, or createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		chart.draw(new Canvas(bitmap));
		// The highest green pixel is value 5's point, near the top of the 0 to 6 axis.
		int top = -1;
		// Rows are scanned from the top, and the outer loop stops after the first row with a pixel
		// exactly equal to Color.GREEN.
		for (int y = 0; y < bitmap.getHeight() && top < 0; y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (bitmap.getPixel(x, y) == Color.GREEN) {
					top = y;
				}
			}
		}
		// The point for 5, the highest value, must lie in the top quarter of the chart's height.
		assertTrue(top >= 0 && top < bitmap.getHeight() / 4);
	}

	/** The pie counts records per star level; 1,1,3 give slices for 1 and 3 only. */
	@Test
	public void pieChartCountsLevels() {
		add(1, 1, 3);
		ActivityController<PieChartActivity> pie = Robolectric.buildActivity(PieChartActivity.class).setup();
		assertTrue(((LinearLayout) pie.get().findViewById(R.id.chart)).getChildAt(0) instanceof GraphicalView);
		Bundle state = new Bundle();
		// Saving state makes the activity write its series under "current_series", which is read
		// back here.
		pie.saveInstanceState(state);
		CategorySeries series = (CategorySeries) state.getSerializable("current_series");
		assertEquals(5, series.getItemCount());
		// Index 0 is level 1 with two records and index 2 is level 3 with one, while levels 2, 4
		// and 5 stay at 0.
		double[] expected = {2, 0, 1, 0, 0};
		for (int i = 0; i < 5; i++) {
			assertEquals(expected[i], series.getValue(i), 0);
		}
	}
}
