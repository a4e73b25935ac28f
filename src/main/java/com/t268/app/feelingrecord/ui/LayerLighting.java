/*
 * Shows a frame-by-frame lightning background with a tween animation and ties visibility to that
 * tween: the view turns visible when the tween starts and is removed from layout when it ends.
 * play starts both animations; the tween is loaded once in the constructor, so each call replays
 * the same object.
 */
package com.t268.app.feelingrecord.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.t268.app.feelingrecord.R;

public class LayerLighting extends View implements Animation.AnimationListener {
    private Context mContext;
    private AnimationDrawable mAnimationFrame;
    private Animation mAnimation;

	public LayerLighting(Context context, AttributeSet attrs) {
		super(context, attrs);
    	mContext = context;
    	ImageView img = new ImageView(mContext);
    	img.setBackgroundResource(R.anim.lighting);
    	mAnimationFrame = (AnimationDrawable)img.getBackground();
        setBackgroundDrawable(mAnimationFrame);
        
		mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.lighting_tween);
		mAnimation.setAnimationListener(this);
	}
	
	public void play() {
        mAnimationFrame.start();
        startAnimation(mAnimation);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// GONE also frees the view's space in layout; repeats of the tween leave visibility
		// unchanged.
		setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		setVisibility(View.VISIBLE);
	}

}
