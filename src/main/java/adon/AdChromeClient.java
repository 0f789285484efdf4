/*
 * Swaps the in-app browser between its page and a full-screen custom view. onShowCustomView hides
 * the web view and close button and lays the video over the whole layout. goBack takes the video
 * out and tells the web view through the stored callback. Neither method makes the page visible
 * again, and viewMode stays VIDEO after goBack, so the caller must restore the page.
 */
package adon;

import android.app.Activity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * The in-app browser's chrome client: a full-screen video hides the page and close button until
 * goBack ends it.
 */
public final class AdChromeClient extends WebChromeClient {
	/**
	 * Public so the browser activity can read it; this class only ever sets it to VIDEO.
	 */
	public ViewMode viewMode = ViewMode.WEBVIEW;
	private final RelativeLayout layout;
	private final WebView webView;
	private final Button closeButton;
	private View customView = null;
	private CustomViewCallback customViewCallback = null;

	/**
	 * @param activity not used, may be null
	 */
	public AdChromeClient(Activity activity, RelativeLayout aLayout, WebView aWebView,
			Button aCloseButton) {
		layout = aLayout;
		webView = aWebView;
		closeButton = aCloseButton;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Kept so goBack can remove this exact view and end it through its own callback.
		customView = view;
		customViewCallback = callback;
		viewMode = ViewMode.VIDEO;
		webView.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		layout.addView(view, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Ends a showing video. The view mode stays, so the caller knows to show the page again.
	 */
	public void goBack() {
		// With no video showing, back has nothing to end here, and the callback would be null.
		if (customView == null) {
			return;
		}
		layout.removeView(customView);
		// Called after the view leaves the layout, so the web view learns the video is gone.
		customViewCallback.onCustomViewHidden();
		// Cleared so a second goBack returns early instead of calling a finished callback again.
		customView = null;
		customViewCallback = null;
	}
}
