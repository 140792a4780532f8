// Stand-in for the video ad SDK's VAST 2 model: an ad icon's image URLs.
package com.peltevel.android.model;

public class OISvast2 {

	public static class SClinearIcon {
		public String resource;
		public String hiResource;
	}
}
