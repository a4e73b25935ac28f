// A small replacement for the org.achartengine chart library, written for this project.

package org.achartengine;

import android.graphics.Canvas;
import android.graphics.Paint;

/** A chart that draws its data into a rectangle of a canvas. */
abstract class AbstractChart {
	abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);
}
