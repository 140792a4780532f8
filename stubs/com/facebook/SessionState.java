// Stand-in for the social sign-in session states.
package com.facebook;

/**
 * Only two of the real SDK's states; none is closed.
 */
public enum SessionState {
	CREATED, OPENED
}
