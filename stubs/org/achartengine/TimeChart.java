// A small replacement for the org.achartengine chart library, written for this project.

package org.achartengine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Joins the points of each series in time order. x runs from the earliest to the latest point of
 * all series, y from the renderer's minimum to its maximum.
 */
class TimeChart extends AbstractChart {
	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;
	private final String mFormat;

	TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
		mDataset = dataset;
		mRenderer = renderer;
		mFormat = format;
	}

	@Override
	void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		if (mRenderer.isApplyBackgroundColor()) {
			canvas.drawColor(mRenderer.getBackgroundColor());
		}
		// The x and y ranges of the data. Series are sorted by time, so the ends give the x range.
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			TimeSeries series = mDataset.getSeriesAt(s);
			int n = series.getItemCount();
			if (n > 0) {
				minX = Math.min(minX, series.getX(0));
				maxX = Math.max(maxX, series.getX(n - 1));
			}
			for (int i = 0; i < n; i++) {
				minY = Math.min(minY, series.getY(i));
				maxY = Math.max(maxY, series.getY(i));
			}
		}
		if (!Double.isNaN(mRenderer.getYAxisMin())) {
			minY = mRenderer.getYAxisMin();
		}
		if (!Double.isNaN(mRenderer.getYAxisMax())) {
			maxY = mRenderer.getYAxisMax();
		}

		// The plot area, with room for the labels on the left and below.
		float ts = mRenderer.getLabelsTextSize();
		float left = x + ts * 2.5f, right = x + width - ts;
		float top = y + ts, bottom = y + height - ts * 2;

		paint.setTextSize(ts);
		paint.setColor(mRenderer.getLabelsColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);
		if (minX > maxX) {
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.RIGHT);
		if (minY <= maxY) {
			canvas.drawText(number(minY), left - 4, bottom, paint);
			canvas.drawText(number(maxY), left - 4, top + ts, paint);
		}
		SimpleDateFormat format = new SimpleDateFormat(mFormat);
		float labelY = bottom + ts + 2;
		if (minX == maxX) {
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(format.format(new Date((long) minX)), (left + right) / 2, labelY, paint);
		} else {
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(format.format(new Date((long) minX)), left, labelY, paint);
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(format.format(new Date((long) maxX)), right, labelY, paint);
		}

		for (int s = 0; s < mDataset.getSeriesCount(); s++) {
			TimeSeries series = mDataset.getSeriesAt(s);
			int n = series.getItemCount();
			if (n == 0) {
				continue;
			}
			SimpleSeriesRenderer r = s < mRenderer.getSeriesRendererCount()
					? mRenderer.getSeriesRendererAt(s) : new XYSeriesRenderer();
			XYSeriesRenderer xr = r instanceof XYSeriesRenderer ? (XYSeriesRenderer) r : null;
			float[] px = new float[n];
			float[] py = new float[n];
			Path line = new Path();
			for (int i = 0; i < n; i++) {
				// A single time is drawn in the middle, a flat y range at the bottom.
				px[i] = maxX == minX ? (left + right) / 2
						: (float) (left + (series.getX(i) - minX) / (maxX - minX) * (right - left));
				py[i] = maxY <= minY ? bottom
						: (float) (bottom - (series.getY(i) - minY) / (maxY - minY) * (bottom - top));
				if (i == 0) {
					line.moveTo(px[i], py[i]);
				} else {
					line.lineTo(px[i], py[i]);
				}
			}
			if (xr != null && xr.isFillBelowLine()) {
				Path fill = new Path(line);
				fill.lineTo(px[n - 1], bottom);
				fill.lineTo(px[0], bottom);
				fill.close();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(xr.getFillBelowLineColor());
				canvas.drawPath(fill, paint);
			}
			paint.setColor(r.getColor());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			canvas.drawPath(line, paint);
			if (xr != null && xr.getPointStyle() == PointStyle.DIAMOND) {
				float d = mRenderer.getPointSize();
				paint.setStyle(xr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
				for (int i = 0; i < n; i++) {
					Path diamond = new Path();
					diamond.moveTo(px[i], py[i] - d);
					diamond.lineTo(px[i] + d, py[i]);
					diamond.lineTo(px[i], py[i] + d);
					diamond.lineTo(px[i] - d, py[i]);
					diamond.close();
					canvas.drawPath(diamond, paint);
				}
			}
		}
	}

	/** Whole numbers without a fraction, so 6.0 reads 6. */
	private static String number(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}
}
