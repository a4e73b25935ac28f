/*
 * Shows a single cloud bitmap drawn unscaled at the view's top-left corner, and moves the whole
 * view with a tween animation when play is called.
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

public class LayerCloud1 extends View {
	private Context mContext;
	private Bitmap mBitmap;
	private Animation mAnimation;

	public LayerCloud1(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.layer_cloud1)).getBitmap();
		
	}
	
	/**
	 * Loads a new animation object on each call, so a second call restarts the motion from its
	 * first frame instead of resuming it.
	 */
	public void play() {
		mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cloud1);
		startAnimation(mAnimation);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(mBitmap, 0, 0, null);
	}

}
