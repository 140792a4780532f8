/*
 * Overlay menu built as a RelativeLayout with four child LinearLayouts: a translucent backdrop, a
 * bottom-left opener, a centered vertical column for content buttons and a bottom-right closing
 * row. placeTo sizes the overlay to the holder minus the top and bottom offsets. It then anchors
 * the four children and resizes any text buttons in the column to fit. Clicks are reported by
 * callers through fireClickListener to the registered listener. reset rebuilds the four children
 * empty, dropping every view added before.
 */
package com.peltevel.android.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class OISlinearButtonMenuView extends RelativeLayout {
	
	public interface ClickListener { public void onClick(String uri); }
	private ClickListener cListener;
	
	public LinearLayout bg;
	public LinearLayout open;
	public LinearLayout content;
	public LinearLayout close;
	
	private Context context;
	
	/**
	 * Usable area from the last accepted placeTo call; the height already excludes both offsets.
	 */
	private int holderWidth;
	private int holderHeight;
	
	public OISlinearButtonMenuView(Context context) {
		super(context);
		this.context = context;
		holderWidth = 0;
		holderHeight = 0;
		this.setVisibility(RelativeLayout.INVISIBLE);
		addButtonPlaceholder();
	}
	
	public void setClickListener(ClickListener l) {
		this.cListener = l;
	}
	
	public void fireClickListener(String uri) {
		if(cListener != null) cListener.onClick(uri);
	}
	
	public void placeTo(int holderWidth, int holderHeight, int offsetTop, int offsetBottom) {
		// Non-positive holder sizes leave the previous layout untouched. Example: holder 1080x1920
		// with offsets 100 and 200 gives a 1080x1620 overlay placed 100 pixels from the top.
		if((holderWidth>0)&&(holderHeight>0)) {
			this.holderWidth = holderWidth;
			this.holderHeight = holderHeight - offsetTop - offsetBottom;
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(this.holderWidth, this.holderHeight);
			p.leftMargin = 0;
			p.topMargin = offsetTop + 0;
			this.setLayoutParams(p);
			// Anchoring runs before sizing, and placeButtons reads the holder size stored just
			// above.
			placeButtonPlaceholder();
			placeButtons();
		}
	}
	
	/**
	 * Children are added in drawing order, so the backdrop sits beneath the opener, the content
	 * column and the closing row.
	 */
	private void addButtonPlaceholder() {
		bg = new LinearLayout(context);
		// Black at alpha 128, about half transparent, hidden until a caller shows it.
		bg.setBackgroundColor(Color.argb(128, 0, 0, 0));
		bg.setVisibility(INVISIBLE);
		this.addView(bg);
		
		open = new LinearLayout(context);
		open.setVisibility(VISIBLE);
		this.addView(open);
		
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setVisibility(INVISIBLE);
		this.addView(content);
		
		close = new LinearLayout(context);
		close.setOrientation(LinearLayout.HORIZONTAL);
		close.setVisibility(INVISIBLE);
		this.addView(close);
	}
	
	private void placeButtonPlaceholder() {
		RelativeLayout.LayoutParams params = null;
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		this.bg.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		this.open.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.content.setLayoutParams(params);
		
		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		this.close.setLayoutParams(params);
	}
	
	private void placeButtons() {
		// With no buttons the per-button share below would divide by zero, so nothing is sized.
		if(this.content.getChildCount()>0) {
			float buttonSpacing = 20;
			
			// Each button gets an equal share of the height less 20 spacing, capped at 95.
			// Example: height 1620 with 4 buttons gives min(405-20, 95)=95; height 300 with 4
			// buttons gives min(75-20, 95)=55.
			float buttonHeight = Math.min((holderHeight / this.content.getChildCount()) - buttonSpacing, 95);
			
			float buttonSpaceRequired = ((buttonHeight + buttonSpacing) * this.content.getChildCount());
			float reducedHeight = 0;
			float reducedSpacing = 0;
			
			if(buttonSpaceRequired >= holderHeight) {
				reducedHeight = (float) (holderHeight - (holderHeight * 0.25));
				reducedSpacing = (float) (buttonSpacing - (buttonSpacing * 0.5));
			}
			
			// Buttons take 45 percent of the overlay width, truncated; a width of 1080 gives 486.
			int buttonWidth = (int) (holderWidth * 0.45);
			
			for(int i = 0; i < this.content.getChildCount(); i++) {
				View btn = this.content.getChildAt(i);
				// Only text buttons are resized; other children in the column keep their size.
				if(btn instanceof OISlinearMenuTextButtonView) {
					((OISlinearMenuTextButtonView)btn).setSize(buttonWidth, (int) buttonHeight);
				}
			}
		}
	}
	
	/**
	 * Removing all views also detaches the old four children, so the public fields are reassigned
	 * to fresh empty layouts and references taken earlier point to detached views.
	 */
	public void reset() {
		this.removeAllViews();
		this.addButtonPlaceholder();
	}
}
