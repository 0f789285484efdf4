/*
 * Runs on adView.refreshHandler and reposts itself every second; the counter and the
 * last-requested ad together decide when AdManager.requestAd goes out.
 */
package adon;

import com.evrerio.adon.android.AdView;

/**
 * The auto-refresh loop. Once a second it asks for a new ad when the shown ad's refresh time has
 * passed since the last request, or after a failed request when the pending ad's timeout has. No
 * request goes out while the view is paused, hidden or not refreshable. Its first run comes with
 * setLicenseKey's own request, which it counts as the last one.
 */
public final class AdRefreshTask implements Runnable {
	private final AdView adView;
	// @var seconds seconds since the last request
	private int seconds = 0;
	// @var shownAtRequest the ad shown when the last request went out
	private AdData shownAtRequest = null;

	public AdRefreshTask(AdView aAdView) {
		adView = aAdView;
	}

	@Override
	public final void run() {
		// -1 means no delay applies, so no request goes out on this run.
		int wait = -1;
		// currentAd differs from shownAtRequest only when a new ad arrived since the last request.
		// Example: an ad with refreshTime 30 is shown, and at 30 a request goes out, making it
		// shownAtRequest. If that answer fails, currentAd still equals shownAtRequest, so
		// pendingAd.timeout (say 120) becomes the wait.
		if (adView.currentAd != null && adView.currentAd != shownAtRequest) {
			wait = adView.currentAd.refreshTime;
		} else if (adView.pendingAd != null) {
			wait = adView.pendingAd.timeout;
		}
		if (wait >= 0 && seconds >= wait && adView.refreshable && !adView.paused
				&& adView.windowVisible) {
			seconds = 0;
			shownAtRequest = adView.currentAd;
			AdManager.getInstance(adView.context).requestAd(adView, adView.handler);
		}
		// Reset to 0 and then counted to 1 in the same run, so the run 30 seconds later sees 30.
		seconds++;
		adView.refreshHandler.postDelayed(this, 1000);
	}
}
