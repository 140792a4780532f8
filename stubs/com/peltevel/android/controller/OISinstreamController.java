// Stand-in for the video ad SDK's in-stream controller: no ad is served,
// so the content starts at once, as the SDK does when it has no ad.
package com.peltevel.android.controller;

import java.util.ArrayList;

public class OISinstreamController {

	public interface ResponseListener {
		void willShowAd();
		void proceedStart();
		void proceedEnd();
		boolean handleClickThru(String URL);
		void hideControls();
		void pauseContent(boolean pause);
		void linearPreparedToPlay();
		void midrollIsActive(boolean active);
		void showControls();
		void updateProgress(int durationTime, int positionTime, int bufferPercent);
		int[] updateDimensions(int adWidth, int adHeight);
		void didFailLoad();
	}

	public static class Config {
		private final ArrayList<String> prerolls = new ArrayList<String>();

		public void addPreroll(String url) {
			prerolls.add(url);
		}
	}

	private final Config config = new Config();
	private ResponseListener listener;

	public void setResponseListener(ResponseListener listener) {
		this.listener = listener;
	}

	public Config config() {
		return config;
	}

	public void onBeforeContent() {
		listener.proceedStart();
	}

	public void resize() {}
}
