// Stand-in for the video ad SDK's entry point.
package com.peltevel.android;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.peltevel.android.controller.OISinstreamController;
import com.peltevel.android.model.OISmodel;

public class OIS {

	public OIS(Activity activity) {
		OISmodel.setContext(activity);
	}

	public OISinstreamController instreamController(RelativeLayout holder) {
		return new OISinstreamController();
	}
}
