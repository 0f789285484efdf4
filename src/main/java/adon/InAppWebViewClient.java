/*
 * Returning false from shouldOverrideUrlLoading lets the web view load every link itself; the
 * activity argument is ignored.
 */
package adon;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the in-app browser's navigation in its own web view, not in the system browser.
 */
public final class InAppWebViewClient extends WebViewClient {
	/**
	 * @param activity the in-app browser; its web view needs nothing more from it
	 */
	public InAppWebViewClient(Activity activity) {
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}
}
