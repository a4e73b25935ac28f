// A small replacement for the org.achartengine chart library, written for this project.

package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/**
 * A view that draws its chart into its own bounds. It reads the data each time it draws, so it
 * also works when only laid out by hand and drawn into a drawing cache.
 */
public class GraphicalView extends View {
	private final AbstractChart mChart;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GraphicalView(Context context, AbstractChart chart) {
		super(context);
		mChart = chart;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mChart.draw(canvas, 0, 0, getWidth(), getHeight(), mPaint);
	}

	/** Draws again with the current data. Can be called from any thread. */
	public void repaint() {
		postInvalidate();
	}
}
