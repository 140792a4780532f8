// Stand-in for the analytics hit builders: a screen-view hit.
package com.google.android.gms.analytics;

import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			return Map.of("&t", "screenview");
		}
	}
}
