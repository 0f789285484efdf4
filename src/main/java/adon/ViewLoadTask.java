/*
 * Fetches an ad for one view through AdManager.fetchAd while holding the AdManager.instance lock,
 * so it runs one at a time with other tasks that take that lock.
 */
package adon;

import android.os.Handler;

import com.evrerio.adon.android.AdView;

final class ViewLoadTask implements Runnable {
	private AdManager manager;
	private final AdView adView;
	private final Handler handler;

	ViewLoadTask(AdManager aManager, AdView aAdView, Handler aHandler) {
		manager = aManager;
		adView = aAdView;
		handler = aHandler;
	}
	
	@Override
	public final void run() {
		synchronized (AdManager.instance) {
			AdManager.fetchAd(manager, adView, handler);
		}
	}
}
