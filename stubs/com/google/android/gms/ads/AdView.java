// Stand-in for the banner ad view: the app never creates one.
package com.google.android.gms.ads;

/**
 * A plain object, where the real AdView is a view.
 */
public class AdView {

	public void resume() {}

	public void pause() {}

	public void destroy() {}
}
