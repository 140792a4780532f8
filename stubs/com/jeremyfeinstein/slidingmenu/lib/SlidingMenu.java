// Stand-in for the SlidingMenu library: a menu behind the activity's content,
// which toggle() uncovers by sliding the content aside.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout behind;
	private final FrameLayout above;
	private int behindOffset;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		behind.setVisibility(GONE);
		above = new FrameLayout(context);
		addView(behind);
		addView(above);
	}

	// one side, one touch mode, no fade or parallax here
	public void setMode(int mode) {}

	public void setTouchModeAbove(int mode) {}

	public void setFadeDegree(float degree) {}

	public void setBehindScrollScale(float scale) {}

	public void setBehindOffsetRes(int res) {
		behindOffset = getResources().getDimensionPixelSize(res);
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		content.addView(this);
	}

	public void setMenu(View menu) {
		behind.addView(menu);
	}

	public void toggle() {
		toggle(true);
	}

	/**
	 * The animate flag is ignored and the switch is instant, unlike the SlidingMenu library, which
	 * slides the content when asked to animate.
	 */
	public void toggle(boolean animate) {
		boolean show = behind.getVisibility() != VISIBLE;
		behind.setVisibility(show ? VISIBLE : GONE);
		above.setTranslationX(show ? getWidth() - behindOffset : 0);
	}
}
