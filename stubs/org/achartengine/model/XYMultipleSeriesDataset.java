// A small replacement for the org.achartengine chart library, written for this project.

package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;

/** The series of a time chart. Series i is drawn with series renderer i. */
public class XYMultipleSeriesDataset implements Serializable {
	private final ArrayList<TimeSeries> mSeries = new ArrayList<TimeSeries>();

	public void addSeries(TimeSeries series) {
		mSeries.add(series);
	}

	public int getSeriesCount() {
		return mSeries.size();
	}

	public TimeSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}
}
