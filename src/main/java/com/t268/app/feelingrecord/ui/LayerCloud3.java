/*
 * Shows a cloud image, decoded once from a drawable in the constructor, drawn at the view's
 * top-left corner; play moves the whole view with a tween animation.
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

public class LayerCloud3 extends View {
	private Context mContext;
	private Bitmap mBitmap;
	private Animation mAnimation;

	public LayerCloud3(Context context, AttributeSet attrs) {
		super(context, attrs);
    	mContext = context;
		mBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.layer_cloud3)).getBitmap();
	}
	
	/**
	 * Each call loads a new animation and starts it, so the motion begins again from its start.
	 */
	public void play() {
		mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cloud3);
		startAnimation(mAnimation);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(mBitmap, 0, 0, null);
	}
}
