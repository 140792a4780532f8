/*
 * Video view for a linear ad that sizes itself inside a holder area according to a display mode
 * and reports touch and playback events to optional listeners. Callers set the holder size and
 * offset with setDimensions and the clip size with setMediaDimensions. onMeasure then computes the
 * drawn size and writes the combined offsets into the RelativeLayout margins. start, pause,
 * completion and regaining window focus each forward to the state listener when one is set. The
 * view begins invisible and measured to zero, so a caller must size it and make it visible.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

public class OISlinearAdView extends VideoView {
	
	public enum DisplayMode { ORIGINAL_UNSCALED, ORIGINAL_SCALED, SCALED_NOASPECT }
	public interface TouchListener { public void onTouch(); }
	public interface StateListener { public void onFinish(); public void onFocus(); public void onPlay(); public void onPause(); }
	private TouchListener tListener;
	private StateListener sListener;
	
	/**
	 * Extra margins added to the centering offset that onMeasure computes; they are set together
	 * with the holder size.
	 */
	private int addOffsetX = 0;
	private int addOffsetY = 0;
	/**
	 * Holder size; while it or the media size is zero, onMeasure skips scaling and measures to the
	 * raw holder size.
	 */
	private int holderWidth = 0;
	private int holderHeight = 0;
	private int mediaWidth = 0;
	private int mediaHeight = 0;
	/**
	 * When false, setDimensions ignores every call, freezing the current holder size and offsets.
	 */
	private boolean resizeable = true;
	private DisplayMode screenMode = DisplayMode.ORIGINAL_SCALED;
	
	
	public OISlinearAdView(Context context) {
		super(context);
		init();
		addListener();
	}
	
	private void init() {
		// A zero holder size keeps onMeasure on its fallback branch until real dimensions arrive;
		// resizeable is still true here, so the call takes effect.
		this.setDimensions(0, 0, 0, 0);
		this.setClickable(true);
		this.bringToFront();
		this.setVisibility(INVISIBLE);
		this.setId(111);
	}
	
	private void addListener() {
		this.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger lifting notifies the listener, but returning true consumes every
				// event, so the VideoView's own touch handling is skipped.
				if((event.getAction() == MotionEvent.ACTION_UP)&&(tListener!=null)) { tListener.onTouch(); }
				return true;
			}
		});
		this.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(sListener != null) sListener.onFinish();
			}
		});
	}
	
	public void setDimensions(int width, int height, int offsetX, int offsetY) {
		if(resizeable==true) {
			this.holderWidth = width;
			this.holderHeight = height;
			this.addOffsetX = offsetX;
			this.addOffsetY = offsetY;
			// Fixes the surface buffer to the holder size, then requests a layout pass so
			// onMeasure recomputes with the new values.
			this.getHolder().setFixedSize(holderWidth, holderHeight);
			this.requestLayout();
			this.invalidate();
		}
	}
	
	/**
	 * The media size only feeds the next measure pass; nothing here requests a layout.
	 */
	public void setMediaDimensions(int width, int height) {
		this.mediaWidth = width;
		this.mediaHeight = height;
	}
	
	public void setTouchListener(TouchListener listener) {
		tListener = listener;
	}
	
	public void setStateListener(StateListener listener) {
		sListener = listener;
	}
	public boolean isResizeable() {
		return resizeable;
	}
	public void setResizeable(boolean resizeable) {
		this.resizeable = resizeable;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Scaling needs all four sizes to be positive; otherwise the view takes the raw holder
		// size, which is 0x0 before setDimensions.
		if((holderWidth>0)&&(holderHeight>0)&&(mediaWidth>0)&&(mediaHeight>0)) {
			
			int width = 1;
			int height = 1;
			int offsetX = 0;
			int offsetY = 0;
			
			if(screenMode == DisplayMode.ORIGINAL_SCALED) {
				double holderAspectRatio = (double)holderWidth/holderHeight;
				double mediaAspectRatio = (double)mediaWidth/mediaHeight;
				// A clip narrower than the holder fills the height and is centered horizontally.
				// Example: holder 1280x720 (1.78) and clip 640x480 (1.33) give width
				// round(1.333*720)=960, height 720 and offsetX (1280-960)/2=160.
				if(mediaAspectRatio < holderAspectRatio) {
					width = (int) Math.round(((double)mediaWidth/mediaHeight)*holderHeight);
					height = holderHeight;
					offsetX = Math.round((holderWidth-width)/2);
				}
				else {
					// Otherwise the width is filled. Example: holder 1280x720 and clip 1920x800
					// give height round(0.4167*1280)=533 and offsetY (720-533)/2=93.
					width = holderWidth;
					height = (int) Math.round(((double)mediaHeight/mediaWidth)*holderWidth);
					offsetY = Math.round((holderHeight-height)/2);
				}
			}
			else if(screenMode == DisplayMode.SCALED_NOASPECT) {
				width = holderWidth;
				height = holderHeight;
			}
			else if(screenMode == DisplayMode.ORIGINAL_UNSCALED) {
				// Unscaled mode uses the clip's pixel size with no centering offset.
				width = mediaWidth;
				height = mediaHeight;
			}
			
			// The parent must be a RelativeLayout, or the cast throws. Margins are written during
			// measure, so layout places the video at the holder offset plus the centering offset.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.getLayoutParams();
			lp.leftMargin = addOffsetX + offsetX;
			lp.topMargin = addOffsetY + offsetY;
			this.setLayoutParams(lp);
			
			this.setMeasuredDimension(width, height);
		}
	    else {
	    	this.setMeasuredDimension(holderWidth, holderHeight);
	    }
	}
	
	/**
	 * Takes effect on the next measure pass; no layout is requested here.
	 */
	public void setScreenMode(DisplayMode mode) {
		this.screenMode = mode;
	}


	@Override
	public void pause() {
		super.pause();
		if(sListener != null) sListener.onPause();
	}

	@Override
	public void start() {
		super.start();
		if(sListener != null) sListener.onPlay();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Only gaining focus is reported; losing it calls no listener.
		if(hasWindowFocus == true) {
			if(sListener != null) sListener.onFocus();
		}
	}
	
}
