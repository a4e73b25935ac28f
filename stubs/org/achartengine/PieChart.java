// A small replacement for the org.achartengine chart library, written for this project.

package org.achartengine;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;

/**
 * One slice per category, sized by its share of the total, in the colour of series renderer i
 * for category i. Slices start at the top and go clockwise. Values of 0 or less get no slice.
 */
class PieChart extends AbstractChart {
	private final CategorySeries mSeries;
	private final DefaultRenderer mRenderer;

	PieChart(CategorySeries series, DefaultRenderer renderer) {
		mSeries = series;
		mRenderer = renderer;
	}

	@Override
	void draw(Canvas canvas, int x, int y, int width, int height, Paint paint) {
		double total = 0;
		for (int i = 0; i < mSeries.getItemCount(); i++) {
			total += Math.max(0, mSeries.getValue(i));
		}
		if (total <= 0) {
			return;
		}
		float radius = Math.min(width, height) * 0.45f * mRenderer.getScale();
		float cx = x + width / 2f, cy = y + height / 2f;
		RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
		paint.setStyle(Paint.Style.FILL);
		float start = -90;
		for (int i = 0; i < mSeries.getItemCount(); i++) {
			double value = mSeries.getValue(i);
			if (value <= 0) {
				continue;
			}
			float sweep = (float) (value / total * 360);
			paint.setColor(i < mRenderer.getSeriesRendererCount()
					? mRenderer.getSeriesRendererAt(i).getColor() : Color.GRAY);
			canvas.drawArc(oval, start, sweep, true, paint);
			start += sweep;
		}
	}
}
