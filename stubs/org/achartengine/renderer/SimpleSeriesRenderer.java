// A small replacement for the org.achartengine chart library, written for this project.

package org.achartengine.renderer;

import android.graphics.Color;

import java.io.Serializable;

/** How one series, or one pie slice, is drawn. */
public class SimpleSeriesRenderer implements Serializable {
	private int mColor = Color.BLUE;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}
}
