/*
 * Round pulsing button. Two image views share one drawn half-transparent white circle. The back
 * copy is dimmed and stays still, while the front copy repeatedly grows from nothing to full size
 * about its center.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class OISlinearMenuOpenButtonView extends RelativeLayout {

	private Context context;
	
	public OISlinearMenuOpenButtonView(Context context) {
		super(context);
		this.context = context;
		
		ImageView iBack = new ImageView(context);
		ImageView iFront = new ImageView(context);
		
		// A 120x120 bitmap; a circle of radius 55 centred at 60 with a 4.5 stroke reaches about
		// 57.25, inside the edge.
		Bitmap bitMap = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		bitMap = bitMap.copy(bitMap.getConfig(), true);
		Canvas canvas = new Canvas(bitMap);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(128, 255, 255, 255));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(4.5f);
		paint.setAlpha(128);
		canvas.drawCircle(60, 60, 55, paint);
		
		iBack.setImageBitmap(bitMap);
		// Alpha 85 of 255 dims the static copy.
		iBack.setAlpha(85);
		iFront.setImageBitmap(bitMap);
		this.addView(iBack);
		this.addView(iFront);
		
		// Scales from zero to full size around the view's center, 300 ms per run after a 2000 ms
		// start offset, repeating forever from scratch.
		Animation anim = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setInterpolator(new DecelerateInterpolator());
		anim.setDuration(300);
		anim.setStartOffset(2000);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.RESTART);
		anim.setFillAfter(false);
		iFront.startAnimation(anim);
		
		this.setClickable(true);
	}
}
