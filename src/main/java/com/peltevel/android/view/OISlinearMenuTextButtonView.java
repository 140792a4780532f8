/*
 * Menu button drawn as two rounded-rectangle bitmaps, an outlined back and a filled front, under a
 * centred black title. setSize redraws both bitmaps and resizes the title to the new size. The
 * constructor starts at 1x1, and the button menu resizes the button later.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class OISlinearMenuTextButtonView extends RelativeLayout {

	private Context context;
	private int w;
	private int h;
	private ImageView iBack;
	private ImageView iFront;
	private TextView text;
	
	public OISlinearMenuTextButtonView(Context context, String title) {
		super(context);
		this.context = context;
		
		iBack = new ImageView(context);
		iFront = new ImageView(context);
		text = new TextView(context);
		
		text.setTextSize(13);
		text.setText(title);
		text.setGravity(Gravity.CENTER);
		text.setTextColor(Color.BLACK);
		
		// Bitmaps need a positive size, so a 1x1 placeholder is drawn before the real dimensions
		// are known.
		this.setSize(1, 1);
		
		this.addView(iBack);
		this.addView(iFront);
		this.addView(text);
		this.setClickable(true);
	}
	
	/**
	 * Width and height must be positive for the bitmaps, and each call allocates two new bitmaps.
	 */
	public void setSize(int width, int height) {
		w = width;
		h = height;
		
		Bitmap backBitMap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		backBitMap = backBitMap.copy(backBitMap.getConfig(), true);
		Canvas backCanvas = new Canvas(backBitMap);

		Bitmap frontBitMap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		frontBitMap = frontBitMap.copy(frontBitMap.getConfig(), true);
		Canvas frontCanvas = new Canvas(frontBitMap);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(128, 255, 255, 255));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4.5f);
		paint.setAlpha(128);
		// Outline inset 5 pixels with a 30 pixel corner radius; a 486x95 button gives a rectangle
		// from (5,5) to (481,90).
		RectF targetRect = new RectF(5, 5, (w-5), (h-5));
		backCanvas.drawRoundRect(targetRect, 30, 30, paint);
		
		// setColor overrides the earlier setAlpha, so the filled front is drawn at alpha 150,
		// inset 7 so it sits just inside the outline.
		paint.setColor(Color.argb(150, 255, 255, 255));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		targetRect = new RectF(7, 7, (w-7), (h-7));
		frontCanvas.drawRoundRect(targetRect, 30, 30, paint);
		
		iBack.setImageBitmap(backBitMap);
		iFront.setImageBitmap(frontBitMap);
		// The title box matches the button size, so center gravity puts the text over the shapes.
		text.setLayoutParams(new LayoutParams(w, h));
	}
}
