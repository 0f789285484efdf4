package adon;

import com.evrerio.adon.android.AdView;

/**
 * Records a click on the view's ad under the AdManager.instance lock, like the other manager tasks.
 */
final class AdLoadTask implements Runnable {
	private AdManager manager;
	private final AdView adView;
	private final AdData adData;

	AdLoadTask(AdManager aManager, AdView aAdView, AdData aAdData) {
		manager = aManager;
		adView = aAdView;
		adData = aAdData;
	}
	
	@Override
	public final void run() {
		synchronized (AdManager.instance) {
			AdManager.recordClick(manager, adView, adData);
		}
	}
}
