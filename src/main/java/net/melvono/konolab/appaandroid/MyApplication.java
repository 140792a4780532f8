/*
 * Keeps one analytics Tracker per application, created on the first getDefaultTracker call; the
 * method is synchronized so two first calls at once still create just one.
 */
package net.melvono.konolab.appaandroid;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApplication extends Application {

	private static final String TRACKING_ID = "UA-00000000-1";

	private Tracker mTracker;

	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
		}
		return mTracker;
	}
}
