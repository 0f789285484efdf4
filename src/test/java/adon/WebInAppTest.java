/*
 * Checks the in-app browser activity opened with url and adWidth extras. It must load the url,
 * size the close button to the ad, finish on a blank url, and let back end a full-screen video
 * before finishing. Private fields are read by reflection, and the web view's chrome client is
 * driven directly to show a video.
 */
package adon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.evrerio.adon.android.WebInApp;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebInAppTest {
	static final String URL = "http://shop.example/offer";

	/**
	 * Builds the activity through its whole start-up with the same extras AdWebViewClient puts on
	 * the intent.
	 */
	static WebInApp open(String url, int adWidth) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebInApp.class)
				.putExtra("url", url).putExtra("adWidth", adWidth);
		return Robolectric.buildActivity(WebInApp.class, intent).setup().get();
	}

	@Test
	public void loadsTheUrlWithACloseButtonSizedForTheAd() {
		// Pairs of ad width and expected close-button size in pixels: a 480-wide ad gets 75, a
		// 320-wide ad gets 50.
		for (int[] widthAndSize : new int[][] { { 480, 75 }, { 320, 50 } }) {
			WebInApp browser = open(URL, widthAndSize[0]);
			WebView webView = ReflectionHelpers.getField(browser, "webView");
			assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
			Button close = ReflectionHelpers.getField(browser, "closeButton");
			assertEquals(widthAndSize[1], close.getLayoutParams().width);
			assertEquals(widthAndSize[1], close.getLayoutParams().height);
			// The drawable itself has that width, not just the layout slot.
			assertEquals(widthAndSize[1], close.getBackground().getIntrinsicWidth());
			assertFalse(browser.isFinishing());
			// A click on close finishes the browser.
			close.performClick();
			assertTrue(browser.isFinishing());
		}
	}

	@Test
	public void blankUrlFinishes() {
		// A whitespace-only url counts as blank, so the activity finishes during setup.
		assertTrue(open(" ", 480).isFinishing());
	}

	@Test
	public void backEndsAVideoThenFinishes() {
		WebInApp browser = open(URL, 320);
		WebView webView = ReflectionHelpers.getField(browser, "webView");
		View video = new View(browser);
		AtomicBoolean hidden = new AtomicBoolean();
		// The lambda is the CustomViewCallback; hidden records that onCustomViewHidden was called.
		shadowOf(webView).getWebChromeClient().onShowCustomView(video, () -> hidden.set(true));
		assertEquals(ViewMode.VIDEO, browser.chromeClient.viewMode);
		assertEquals(View.GONE, webView.getVisibility());

		// The first back ends the video: callback called, view removed, page and close button
		// shown again, and the activity kept.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(hidden.get());
		assertNull(video.getParent());
		assertEquals(View.VISIBLE, webView.getVisibility());
		assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(browser, "closeButton")).getVisibility());
		assertFalse(browser.isFinishing());

		// With no video showing, back finishes the browser.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(browser.isFinishing());
	}
}
