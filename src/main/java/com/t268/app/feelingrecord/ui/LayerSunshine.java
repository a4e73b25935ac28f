/*
 * Shows a bitmap, decoded once in the constructor, at the view's top-left corner, and moves the
 * whole view with a tween when play is called.
 */
package com.t268.app.feelingrecord.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.t268.app.feelingrecord.R;

public class LayerSunshine extends View {
	private Context mContext;
	private Bitmap mBitmap;
	private Animation mAnimation;

	public LayerSunshine(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.veryhappy)).getBitmap();
	}
	
	public void play() {
		// Each call loads a new animation, so the motion starts again from the beginning.
		mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.veryhappy);
		startAnimation(mAnimation);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(mBitmap, 0, 0, null);
	}
	
}
