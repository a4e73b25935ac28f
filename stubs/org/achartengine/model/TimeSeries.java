// A small replacement for the org.achartengine chart library, written for this project.

package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/** Values over time, kept sorted by time. x is the time in milliseconds. */
public class TimeSeries implements Serializable {
	private final String mTitle;
	private final ArrayList<Double> mX = new ArrayList<Double>();
	private final ArrayList<Double> mY = new ArrayList<Double>();

	public TimeSeries(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	/** Inserts the point after any points at the same or an earlier time. */
	public void add(Date x, double y) {
		double time = x.getTime();
		int i = mX.size();
		while (i > 0 && mX.get(i - 1) > time) {
			i--;
		}
		mX.add(i, time);
		mY.add(i, y);
	}

	public void clear() {
		mX.clear();
		mY.clear();
	}

	public int getItemCount() {
		return mX.size();
	}

	public double getX(int index) {
		return mX.get(index);
	}

	public double getY(int index) {
		return mY.get(index);
	}
}
