// A small replacement for the org.achartengine chart library, written for this project.

package org.achartengine.renderer;

import java.io.Serializable;
import java.util.ArrayList;

/** The series renderers of a chart, plus settings shared by the whole chart. */
public class DefaultRenderer implements Serializable {
	private final ArrayList<SimpleSeriesRenderer> mRenderers = new ArrayList<SimpleSeriesRenderer>();
	/** Kept only; there are no zoom buttons. */
	private boolean mZoomButtonsVisible;
	private float mLabelsTextSize = 10;
	private float mScale = 1;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public void setZoomButtonsVisible(boolean visible) {
		mZoomButtonsVisible = visible;
	}

	public float getLabelsTextSize() {
		return mLabelsTextSize;
	}

	public void setLabelsTextSize(float size) {
		mLabelsTextSize = size;
	}

	public float getScale() {
		return mScale;
	}

	/** The pie radius is this share of its largest size. */
	public void setScale(float scale) {
		mScale = scale;
	}
}
