// A small replacement for the org.achartengine chart library, written for this project.

package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

/** How one time series is drawn: line colour, point marks and the fill below the line. */
public class XYSeriesRenderer extends SimpleSeriesRenderer {
	/** No points are marked while this is null. */
	private PointStyle mPointStyle;
	private boolean mFillPoints;
	private boolean mFillBelowLine;
	private int mFillBelowLineColor;

	public PointStyle getPointStyle() {
		return mPointStyle;
	}

	public void setPointStyle(PointStyle style) {
		mPointStyle = style;
	}

	public boolean isFillPoints() {
		return mFillPoints;
	}

	public void setFillPoints(boolean fill) {
		mFillPoints = fill;
	}

	public boolean isFillBelowLine() {
		return mFillBelowLine;
	}

	public void setFillBelowLine(boolean fill) {
		mFillBelowLine = fill;
	}

	public int getFillBelowLineColor() {
		return mFillBelowLineColor;
	}

	public void setFillBelowLineColor(int color) {
		mFillBelowLineColor = color;
	}
}
