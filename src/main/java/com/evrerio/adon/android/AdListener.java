/*
 * Has a single abstract method, so a lambda or method reference can serve as a listener, as the
 * tests do.
 */
package com.evrerio.adon.android;

public interface AdListener {
	/**
	 * Called on the main thread when no ad could be shown.
	 */
	void onFailedToRecevieAd(AdView adView);
}
