/*
 * Turns finger drawings into small images placed inline in an EditText. Strokes are smoothed into
 * a path, committed to an offscreen bitmap on lift, and widen a shared bounding box. One second
 * after the last lift, unless a new touch cancels it, the handler crops the box, scales it to text
 * height and inserts it as an image over a PTEXT marker, then clears the pad. setMainPaint and
 * bindEditText must run before drawing or touch.
 */
package com.t268.app.feelingrecord.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PaintView extends View {

	/**
	 * Marker text that each inserted image covers, letting getHandSpans tell these images from
	 * other image spans.
	 */
	public static final String PTEXT = "--ptext--";
	private static final int MSG_DELAY = 1000;
	private static final int MSG_END_INPUT = 1001;

	Handler timeoutHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_END_INPUT:
				// Adds a 15 px margin on each side, clamped at 0: a box from 100,50 to 300,120
				// gives left 85, top 35, width 230, height 100.
				int cropLeft = (int) (topX - 15);
				int cropTop = (int) (topY - 15);
				cropLeft = cropLeft > 0 ? cropLeft : 0;
				cropTop = cropTop > 0 ? cropTop : 0;

				int cropWidth = (int) (bottomX - topX) + 30;// 下边界 + 30保证能够截取整个图。
				int cropHeight = (int) (bottomY - topY) + 30;
				// Past the edge, the crop falls back to the full width from 0: on a 250 px pad, 85
				// + 230 = 315 gives left 0, width 250.
				if (cropLeft + cropWidth > mBitmap.getWidth()) {
					cropLeft = 0;
					cropWidth = mBitmap.getWidth();
				}
				if (cropTop + cropHeight > mBitmap.getHeight()) {
					cropTop = 0;
					cropHeight = mBitmap.getHeight();
				}
				// With no move since the reset, the box keeps its reset values, the width comes
				// out negative, and nothing is inserted.
				if (cropWidth > 0 && cropHeight > 0) {
					Bitmap bitmap = Bitmap.createBitmap(mBitmap, cropLeft, cropTop, cropWidth, cropHeight);
					topX = Integer.MAX_VALUE;
					topY = Integer.MAX_VALUE;
					bottomX = 0;
					bottomY = 0;

					// bitmap压缩
					int bitmapWidth = bitmap.getWidth();
					int bitmapHeight = bitmap.getHeight();
					// Wide drawings, over twice as wide as tall, fit by width, others by height,
					// shrinking only and keeping the aspect ratio: with textHeight 58, 230 x 100
					// becomes 58 x 25.
					if (bitmapWidth > bitmapHeight * 2) {
						if (bitmapWidth > textHeight) {
							float s = textHeight / bitmapWidth;
							bitmapWidth = (int) textHeight;
							bitmapHeight = (int) (bitmapHeight * s);
						}
					} else {
						if (bitmapHeight > textHeight) {
							float s = textHeight / bitmapHeight;
							bitmapHeight = (int) textHeight;
							bitmapWidth = (int) (bitmapWidth * s);
						}
					}
					Bitmap newbmp = Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, false);
					formatText(getContext(), mEditText, newbmp);
					// A drawing that needed no scaling is the same bitmap, now shown in the text.
					if (newbmp != bitmap) {
						bitmap.recycle();
					}
				}
				break;
			}
		}
	};

	private EditText mEditText;

	private float topY;

	private float topX;

	private float bottomY;

	private float bottomX;

	private float textHeight;

	public PaintView(Context c) {
		super(c);
	}

	public PaintView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath;
	private Paint mBitmapPaint;
	private Paint mPaint;

	public void setMainPaint(Paint paint) {
		mPaint = paint;
	}

	public void bindEditText(EditText editText) {
		mEditText = editText;
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		// For example, a 32 px line at density 1.5 gives 32 * 1.5 + 10 = 58.
		textHeight = mEditText.getLineHeight() * dm.density + 10;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A size change drops strokes not yet inserted and resets the box to empty, top at the
		// largest int and bottom at 0, so the first point sets all four bounds.
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mPath = new Path();
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		topX = Integer.MAX_VALUE;
		topY = Integer.MAX_VALUE;
		bottomX = 0;
		bottomY = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);

		// Committed strokes are drawn first, then the stroke in progress on top.
		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
		canvas.drawPath(mPath, mPaint);
	}

	private float mX, mY;
	/**
	 * Moves under 4 px on both axes are skipped, so jitter adds no segments.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	private void touch_start(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}

		// The box grows from the last accepted point, so the start point counts once a move
		// follows it.
		if (mX >= bottomX)
			bottomX = mX;
		if (mY >= bottomY)
			bottomY = mY;
		if (mX <= topX)
			topX = mX;
		if (mY <= topY)
			topY = mY;
	}

	private void touch_up() {
		mPath.lineTo(mX, mY);
		// commit the path to our offscreen
		mCanvas.drawPath(mPath, mPaint);
		// kill this so we don't double draw
		mPath.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Cancelling the pending insertion lets strokes made less than a second apart end up
			// in one image.
			timeoutHandler.removeMessages(MSG_END_INPUT);
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			invalidate();
			timeoutHandler.sendEmptyMessageDelayed(MSG_END_INPUT, MSG_DELAY);
			break;
		}
		return true;
	}

	/**
	 * Returns the handwriting images of the text, the image spans over a PTEXT marker, in text
	 * order, which is the order the markers get their images back when a record is shown.
	 */
	public static ImageSpan[] getHandSpans(final Spanned text) {
		List<ImageSpan> hands = new ArrayList<ImageSpan>();
		for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
			if (PTEXT.contentEquals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)))) {
				hands.add(span);
			}
		}
		Collections.sort(hands, new Comparator<ImageSpan>() {
			public int compare(ImageSpan a, ImageSpan b) {
				return text.getSpanStart(a) - text.getSpanStart(b);
			}
		});
		return hands.toArray(new ImageSpan[hands.size()]);
	}

	public void formatText(Context ctx, final EditText view, Bitmap bitmap) {
		int length = PTEXT.length();
		// The cursor ends after the inserted marker, so the span below covers exactly its
		// characters.
		view.getEditableText().insert(view.getSelectionStart(), PTEXT);

		SpannableStringBuilder buffer = new SpannableStringBuilder(view.getText());
		ImageSpan span = new ImageSpan(bitmap);

		buffer.setSpan(span, view.getSelectionStart() - length, view.getSelectionStart(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The builder holds the old spans too; the cursor then goes to the end, not back to the
		// insertion point.
		view.setText(buffer);
		view.setSelection(view.length());
		mBitmap.eraseColor(Color.TRANSPARENT);
		invalidate();
	}
}
