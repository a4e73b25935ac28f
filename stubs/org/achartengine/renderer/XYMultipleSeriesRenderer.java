// A small replacement for the org.achartengine chart library, written for this project.

package org.achartengine.renderer;

import android.graphics.Color;

/** Settings of a time chart. Series renderers added here should be XYSeriesRenderers. */
public class XYMultipleSeriesRenderer extends DefaultRenderer {
	/** NaN means the y range follows the data. */
	private double mYAxisMin = Double.NaN;
	private double mYAxisMax = Double.NaN;
	private float mPointSize = 3;
	private int mBackgroundColor = Color.BLACK;
	private boolean mApplyBackgroundColor;
	private int mLabelsColor = Color.LTGRAY;
	// Kept only; they do not change the drawing.
	private int mMarginsColor;
	private boolean mShowGrid;
	private String mXTitle = "";
	private String mYTitle = "";
	private boolean mShowLegend = true;

	public double getYAxisMin() {
		return mYAxisMin;
	}

	public void setYAxisMin(double min) {
		mYAxisMin = min;
	}

	public double getYAxisMax() {
		return mYAxisMax;
	}

	public void setYAxisMax(double max) {
		mYAxisMax = max;
	}

	public float getPointSize() {
		return mPointSize;
	}

	/** Half the width of a point mark, in pixels. */
	public void setPointSize(float size) {
		mPointSize = size;
	}

	public int getBackgroundColor() {
		return mBackgroundColor;
	}

	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	public boolean isApplyBackgroundColor() {
		return mApplyBackgroundColor;
	}

	public void setApplyBackgroundColor(boolean apply) {
		mApplyBackgroundColor = apply;
	}

	public int getLabelsColor() {
		return mLabelsColor;
	}

	/** The colour of the axes and their labels. */
	public void setLabelsColor(int color) {
		mLabelsColor = color;
	}

	public void setMarginsColor(int color) {
		mMarginsColor = color;
	}

	public void setShowGrid(boolean show) {
		mShowGrid = show;
	}

	public void setXTitle(String title) {
		mXTitle = title;
	}

	public void setYTitle(String title) {
		mYTitle = title;
	}

	public void setShowLegend(boolean show) {
		mShowLegend = show;
	}
}
