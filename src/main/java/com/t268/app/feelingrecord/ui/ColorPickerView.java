package com.t268.app.feelingrecord.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour circle: the ring shows the hues and the centre the current colour. A touch on the ring
 * picks the colour under the finger, shows it in the centre and tells the listener.
 */
public class ColorPickerView extends View {
	private static final int[] COLORS = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
			0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private Paint mRingPaint;
	private Paint mCenterPaint;
	private OnColorChangedListener mListener;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setShader(new SweepGradient(0, 0, COLORS, null));
		mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	public void setOnColorChangeListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	public void initColor(int color) {
		mCenterPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = Math.min(getWidth(), getHeight()) / 2f;
		canvas.translate(getWidth() / 2f, getHeight() / 2f);
		// The ring covers the outer half of the radius; the centre circle sits inside it.
		mRingPaint.setStrokeWidth(r / 2);
		canvas.drawCircle(0, 0, r * 3 / 4, mRingPaint);
		canvas.drawCircle(0, 0, r / 3, mCenterPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() - getWidth() / 2f;
		float y = event.getY() - getHeight() / 2f;
		float r = Math.min(getWidth(), getHeight()) / 2f;
		double distance = Math.hypot(x, y);
		if (distance >= r / 2 && distance <= r) {
			// The angle runs clockwise from the right, as the sweep gradient does.
			float unit = (float) (Math.atan2(y, x) / (2 * Math.PI));
			if (unit < 0) {
				unit += 1;
			}
			int color = interpColor(unit);
			initColor(color);
			if (mListener != null) {
				mListener.colorChanged(color);
			}
		}
		return true;
	}

	private static int interpColor(float unit) {
		float p = unit * (COLORS.length - 1);
		int i = Math.min((int) p, COLORS.length - 2);
		float f = p - i;
		int c0 = COLORS[i];
		int c1 = COLORS[i + 1];
		return Color.rgb(ave(Color.red(c0), Color.red(c1), f), ave(Color.green(c0), Color.green(c1), f),
				ave(Color.blue(c0), Color.blue(c1), f));
	}

	private static int ave(int s, int d, float p) {
		return s + Math.round(p * (d - s));
	}
}
