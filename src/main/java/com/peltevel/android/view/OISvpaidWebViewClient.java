/*
 * Web view client that, after each page load, notifies an optional listener, clears the view's
 * background and switches it to a software layer. It hands tel and sms links to the dialer and
 * messaging apps instead of letting the web view load them.
 */
package com.peltevel.android.view;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peltevel.android.model.OISmodel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class OISvpaidWebViewClient extends WebViewClient {

	public interface ClientListener { public void onFinish(); }
	private ClientListener cListener;
	
	public void setClientListener(ClientListener listener) {
		cListener = listener;
	}

	@Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if(cListener!=null) cListener.onFinish();
        view.setBackgroundColor(Color.TRANSPARENT);
        // The version check keeps the reflective call off platforms before API 11.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) setLayerType(view);
	}
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setLayerType(WebView view) {
       try {
           Method setLayerTypeMethod =
                   view.getClass().getMethod("setLayerType", int.class, Paint.class);
           setLayerTypeMethod.invoke(view, View.LAYER_TYPE_SOFTWARE, null);
       } catch (NoSuchMethodException e) {
       } catch (IllegalArgumentException e) {
           e.printStackTrace();
       } catch (IllegalAccessException e) {
           e.printStackTrace();
       } catch (InvocationTargetException e) {
           e.printStackTrace();
       }
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String URL){
    	// Returning true stops the web view from loading the URL; only tel and sms links are
    	// handled here, and all others load normally.
    	boolean retValue = true;
    	
    	if(Uri.parse(URL).getScheme().equals("tel")) {
    		try {
		    	// ACTION_DIAL opens the dialer with the number filled in but does not place the
		    	// call. A missing dialer app is ignored.
		    	Intent callIntent = new Intent(Intent.ACTION_DIAL);
		    	callIntent.setData(Uri.parse(URL));
		        OISmodel.getContext().startActivity(callIntent);
            }
            catch(ActivityNotFoundException e) {
            }
    	}
    	else if(Uri.parse(URL).getScheme().equals("sms")) {
            try {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                // The address starts after the four-character sms: prefix and ends at any question
                // mark. Example: sms:5551234?body=Hi gives address 5551234 and body Hi.
                int parmIndex = URL.indexOf('?');
                String address;
                if (parmIndex == -1) {
                    address = URL.substring(4);
                } else {
                    address = URL.substring(4, parmIndex);
                    String query = URL.substring(parmIndex + 1);
                    // Only a query beginning with body= is read, and its text is taken as is up to
                    // the end, with no URL decoding.
                    if (query.startsWith("body=")) {
                        smsIntent.putExtra("sms_body", query.substring(5));
                    }
                }

                smsIntent.setData(Uri.parse("sms:" + address));
                smsIntent.putExtra("address", address);
                smsIntent.setType("vnd.android-dir/mms-sms");
                OISmodel.getContext().startActivity(smsIntent);
            }
            catch(ActivityNotFoundException e) {
            }
    	}
    	else retValue=false;
    	
    	return retValue;
    }
}
