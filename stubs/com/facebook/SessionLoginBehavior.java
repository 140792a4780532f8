// Stand-in for the social sign-in login behaviours.
package com.facebook;

/**
 * Only one of the real SDK's login behaviours.
 */
public enum SessionLoginBehavior {
	SUPPRESS_SSO
}
