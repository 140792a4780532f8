/*
 * WebView that shows a VAST icon image by wrapping it in a small HTML page with a scaling script
 * read from the classpath. The first loadResource loads the whole page. Later calls and
 * loadHighlightResource only swap the image source through JavaScript, so they rely on that page
 * already being loaded. When a page finishes loading, the web view client notifies the finish
 * listener, and this view then calls scaleAd in the page. Touches are consumed and reported as
 * down and up events to the touch listener, together with the current icon.
 */
package com.peltevel.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.peltevel.android.model.OISvast2;
import com.peltevel.android.model.OISvpaidInterface;
import com.peltevel.android.utils.OIShttp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class OISlinearIconView extends WebView {

	private OISvast2.SClinearIcon icon;
	private TouchListener tListener;
	private OISvpaidWebViewClient client;
	private FinishListener fListener;
	/**
	 * Set after the first full page load, so later loads only replace the image source.
	 */
	private boolean iconIsLoaded = false;
	
	public interface TouchListener {
		public void onTouchUp(OISlinearIconView view, OISvast2.SClinearIcon staticResource); 
		public void onTouchDown(OISlinearIconView view, OISvast2.SClinearIcon staticResource);
	}
	public interface FinishListener { public void onFinish(); }
	
	
	public OISlinearIconView(Context context) {
		super(context);
		init();
		addListener();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		this.setVerticalScrollBarEnabled(false);
	    this.setHorizontalScrollBarEnabled(false);
	    this.setBackgroundColor(Color.TRANSPARENT);
	    this.setBackgroundDrawable(null);
	    // The version check plus reflection keep setLayerType off older platforms; any exception
	    // is swallowed and the default layer type stays.
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		    try {
		        Method method = View.class.getMethod("setLayerType", Integer.TYPE, Paint.class);
		        method.invoke(this, View.LAYER_TYPE_SOFTWARE, new Paint());
		    } catch (Exception e) { }
	    }
	    // Starts at 50 percent scale, with zoom turned off in the settings below.
	    this.setInitialScale(50);
	    this.setPadding(0, 0, 0, 0);
	    this.setId(333);
	    WebSettings settings = this.getSettings();
	    // JavaScript is needed by the scaler script and by the javascript: URLs that swap images
	    // and call scaleAd.
	    settings.setJavaScriptEnabled(true);
	    settings.setJavaScriptCanOpenWindowsAutomatically(false);
	    settings.setSupportMultipleWindows(false);
	    settings.setSupportZoom(false);
	    settings.setBuiltInZoomControls(false);
		settings.setLoadsImagesAutomatically(true);
	    client = new OISvpaidWebViewClient();
	    // The external finish listener runs before scaleAd is injected into the page.
	    client.setClientListener(new OISvpaidWebViewClient.ClientListener(){ @Override public void onFinish() {
	    	if(fListener != null) fListener.onFinish();
	    	onLoadFinish();
	    }});
	    this.setWebChromeClient(new WebChromeClient() {
	      @Override
	      public boolean onConsoleMessage(ConsoleMessage cm) {
			return true;
	      }
	    });
		this.setWebViewClient(client);
	}
	
	private void onLoadFinish() {
		this.loadUrl("javascript:scaleAd();");
	}
	
	/**
	 * Gives the anonymous touch listener a reference to this view.
	 */
	private OISlinearIconView getView() { return this; }
	
	public void setIcon(OISvast2.SClinearIcon icon) {
		this.icon = icon;
	}
	
	private void addListener() {
		this.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(tListener!=null) {
					// The listener receives whatever icon is set at touch time, which may be null.
					// Moves and cancels are consumed too but go unreported.
					if((event.getAction() == MotionEvent.ACTION_UP)) { tListener.onTouchUp(getView(), icon); }
					if((event.getAction() == MotionEvent.ACTION_DOWN)) { tListener.onTouchDown(getView(), icon); }
				}
				return true;
			}
		});
	}

	/**
	 * The resource name resolves against the package of the model interface class. Any failure,
	 * including a missing resource, prints the stack trace and yields an empty script.
	 */
	private String OISimageScalerJS() {
	    StringBuffer sb = new StringBuffer();
	    try (InputStream in = OISvpaidInterface.class.getResourceAsStream("OISimageScaler.js");
	            BufferedReader r = new BufferedReader(new InputStreamReader(in))) {
            String line = null;
            while ((line = r.readLine()) != null) {
                sb.append(line+"\n");
            }
            return sb.toString();
		}
		catch(Exception e){
			e.printStackTrace();
			return "";
		}
	}
	
	public void loadResource() {
		// Needs an icon with a non-empty resource; otherwise nothing loads.
		if((icon!=null)&&(icon.resource!=null)&&(icon.resource.length()>0)) {
			String imgUri = OIShttp.setPlaceholder(icon.resource);
			
			// The page defines scaleMode before the script and calls scaleAd both when the image
			// loads and when the body resizes.
			String html = 
				"<html>"
				+ "<head>"
				+ "<script type='text/javascript' language='javascript'> var scaleMode = \"scale\"; "
				+ OISimageScalerJS()
				+ "</script>"
				+ "</head>"
				+ "<body onresize=\"scaleAd();\" style=\"margin: 0px; padding: 0px;\">"
				+ "<img src=\"" + imgUri + "\" id=\"ad\" onload=\"scaleAd();\"/>"
				+ "</body>"
				+ "</html>";
			if(!iconIsLoaded) {
				// Loads with an empty base URL and utf-8 encoding; the flag then prevents any
				// further full page load.
				this.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
				this.iconIsLoaded = true;
			}
			else {
				// Later calls only change the src of the img with id ad, so the page and its
				// script stay in place.
				this.loadUrl("javascript:document.getElementById(\"ad\").src=\"" + imgUri + "\"");
			}
		}
	}
	
	public void loadHighlightResource() {
		// The highlight swap needs a non-empty hiResource and targets the img from the first full
		// load.
		if((icon!=null)&&(icon.hiResource!=null)&&(icon.hiResource.length()>0)) {
			String imgUri = OIShttp.setPlaceholder(icon.hiResource);
			this.loadUrl("javascript:document.getElementById(\"ad\").src=\"" + imgUri + "\"");
		}
	}
	
	/**
	 * Sets an exact pixel size and a position by margins, so the parent must be a RelativeLayout.
	 */
	public void setDimensions(int holderX, int holderY, int holderWidth, int holderHeight) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(holderWidth, holderHeight);
		params.leftMargin = holderX;
		params.topMargin = holderY;
		this.setLayoutParams(params);
	}
	
	public void setTouchListener(TouchListener listener) {
		tListener = listener;
	}
	
	public void setFinishListener(FinishListener listener) {
		fListener = listener;
	}
}
