/*
 * Renders a fetched ad into a new web view on the AdView. A null ad goes straight to the view's
 * failure path. Otherwise the ad becomes current, and a web view sized to the ad's width and
 * height gets a client and is loaded with the ad's HTML.
 */
package adon;

import android.widget.RelativeLayout;

import com.evrerio.adon.android.AdView;

final class AdRenderTask implements Runnable {
	private final AdView adView;
	private final AdData adData;
	
	AdRenderTask(AdManager manager, AdView aAdView, AdData aAdData) {
		adView = aAdView;
		adData = aAdData;
	}

	@Override
	public final void run() {
		if (adData == null) {
			adView.onAdFailed();
			return;
		}
		
		adView.currentAd = adData;
		try {
			adView.adWebView = new AdWebView(adView.context);

			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					adView.currentAd.width, adView.currentAd.height);
			adView.adWebView.setLayoutParams(lp);
			
			adView.adWebView.adData = adData;
			adView.adWebView.setWebViewClient(new AdWebViewClient(adView, adData,
					adView.adWebView.context));

			String html = adData.html;
			// The distance placeholder div is replaced only when the report carries a location;
			// otherwise the HTML loads with the empty div left in place.
			if (adData.report.location != null) {
				html = html.replace("<div id=\"distance\"></div>",
						adView.adWebView.getDistanceText(adData.report.location));
			}
			adView.adWebView.loadDataWithBaseURL(null, html,
					"text/html", "utf-8", null);
		} catch (Exception e) {
			// Any exception is reported to the manager and then goes through onAdFailed, which
			// notifies the listener and leaves a pending ad with a 120 timeout.
			AdManager.getInstance(adView.context).reportError(adView, e.getMessage());
			adView.onAdFailed();
		}
	}
}
