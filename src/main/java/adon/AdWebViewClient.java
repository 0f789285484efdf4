/*
 * Each new ad's web view gets its own client holding that ad. The page loads off screen and is
 * swapped into the AdView only once it finishes. Any link the page follows is cancelled in the ad
 * view, recorded as a click and reopened in WebInApp.
 */
package adon;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrerio.adon.android.AdView;
import com.evrerio.adon.android.WebInApp;

/**
 * Shows a new ad once its page has loaded, and turns a followed link into a click.
 */
final class AdWebViewClient extends WebViewClient {
	private final AdView adView;
	private final AdData adData;
	private final Context context;

	AdWebViewClient(AdView aAdView, AdData aAdData, Context aContext) {
		adView = aAdView;
		adData = aAdData;
		context = aContext;
	}

	/**
	 * The loaded web view takes the place of the one shown so far.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		// The shown view can finish loading again. Only a different view is swapped in, so the
		// shown one is not removed and re-added.
		if (view != adView.mainWebView) {
			adView.removeView(adView.mainWebView);
			adView.addView(view);
			adView.mainWebView = (AdWebView) view;
		}
	}

	/**
	 * A link followed in the ad is a click: it is recorded and reported, and the link opens in
	 * the in-app browser.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		AdManager.getInstance(context).recordAdClick(adView, adData);
		Intent intent = new Intent(context, WebInApp.class);
		intent.putExtra("url", url);
		intent.putExtra("adWidth", adData.width);
		// Needed because context need not be an activity, and starting an activity from any other
		// context requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// true stops the ad's web view from navigating, so the ad stays on screen.
		return true;
	}
}
