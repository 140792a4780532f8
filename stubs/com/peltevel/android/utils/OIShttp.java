// Stand-in for the video ad SDK's HTTP helper: fills an ad URL's placeholders.
package com.peltevel.android.utils;

import java.util.Random;

public class OIShttp {

	public static String setPlaceholder(String url) {
		return url.replaceAll("\\[random\\]|%5Brandom%5D", "" + new Random().nextInt(Integer.MAX_VALUE))
				.replaceAll("\\[timestamp\\]|%5Btimestamp%5D", "" + System.currentTimeMillis());
	}
}
