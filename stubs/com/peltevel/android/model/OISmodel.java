// Stand-in for the video ad SDK's model: the context the SDK was started with.
package com.peltevel.android.model;

import android.content.Context;

public class OISmodel {

	private static Context context;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		OISmodel.context = context;
	}
}
