// A small replacement for the org.achartengine chart library, written for this project.

package org.achartengine;

import android.content.Context;

import org.achartengine.model.CategorySeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** Builds chart views. The views keep the given objects and draw their current contents. */
public class ChartFactory {
	private ChartFactory() {
	}

	/** format is a SimpleDateFormat pattern for the x labels, the first and last time. */
	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		return new GraphicalView(context, new TimeChart(dataset, renderer, format));
	}

	public static GraphicalView getPieChartView(Context context, CategorySeries series,
			DefaultRenderer renderer) {
		return new GraphicalView(context, new PieChart(series, renderer));
	}
}
