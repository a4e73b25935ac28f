// A small replacement for the org.achartengine chart library, written for this project.

package org.achartengine.model;

import java.io.Serializable;
import java.util.ArrayList;

/** Named values, one slice each in a pie chart. */
public class CategorySeries implements Serializable {
	private final String mTitle;
	private final ArrayList<String> mCategories = new ArrayList<String>();
	private final ArrayList<Double> mValues = new ArrayList<Double>();

	public CategorySeries(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void add(String category, double value) {
		mCategories.add(category);
		mValues.add(value);
	}

	public int getItemCount() {
		return mValues.size();
	}

	public String getCategory(int index) {
		return mCategories.get(index);
	}

	public double getValue(int index) {
		return mValues.get(index);
	}
}
