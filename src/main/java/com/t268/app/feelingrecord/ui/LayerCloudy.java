/*
 * Plays a frame-by-frame cloud animation as the view's background while a tween animation moves
 * the view, both started together by play.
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

public class LayerCloudy extends View {
    private Context mContext;
    private AnimationDrawable mAnimationFrame;
    private Animation mAnimation;

	public LayerCloudy(Context context, AttributeSet attrs) {
		super(context, attrs);
    	mContext = context;
    	// The ImageView only inflates the frame animation resource into an AnimationDrawable,
    	// which becomes this view's background; onDraw adds nothing, so the background is all that
    	// shows.
    	ImageView img = new ImageView(mContext);
    	img.setBackgroundResource(R.anim.cloudy);
    	mAnimationFrame = (AnimationDrawable)img.getBackground();
        setBackgroundDrawable(mAnimationFrame);
        
		mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.cloud_tween);
	}
	
	public void play() {
        mAnimationFrame.start();
        startAnimation(mAnimation);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

}
