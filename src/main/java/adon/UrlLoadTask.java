package adon;

import com.evrerio.adon.android.AdView;

/**
 * Hands the URL to sendSdkError under the AdManager.instance lock, serialised with the other
 * manager tasks.
 */
final class UrlLoadTask implements Runnable {
	private AdManager manager;
	private final AdView adView;
	private final String url;

	UrlLoadTask(AdManager aManager, AdView aAdView, String aUrl) {
		manager = aManager;
		adView = aAdView;
		url = aUrl;
	}
	
	@Override
	public final void run() {
		synchronized (AdManager.instance) {
			AdManager.sendSdkError(manager, adView, url);
		}
	}
}
