/*
 * Checks that a click opens WebInApp with the link and ad width, and that clicks the server
 * refuses or never receives are stored and sent again with the next report. click() plays the web
 * view's part by calling the client's shouldOverrideUrlLoading directly, then reads the click
 * report the server logged.
 */
package adon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evrerio.adon.android.AdView;
import com.evrerio.adon.android.WebInApp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import adserver.AdServer;

public class ClickTest extends StandInTestCase {

	/** Follows the ad's link as the web view would, and returns the click report's items. */
	JSONArray click(AdView adView) throws Exception {
		AdWebView shown = adView.mainWebView;
		String link = "http://shop.example/offer?ad=" + shown.adData.adId;
		// true means the ad's view does not navigate; the link goes to the in-app browser instead.
		assertTrue(shadowOf(shown).getWebViewClient().shouldOverrideUrlLoading(shown, link));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebInApp.class.getName(), browser.getComponent().getClassName());
		assertEquals(link, browser.getStringExtra("url"));
		// 320 comes from the server's X-ADON-AD_WIDTH header.
		assertEquals(320, browser.getIntExtra("adWidth", 0));
		JSONObject report = new JSONObject(nextRequest("webviewAdClick"));
		// the click task holds the manager's lock until it has stored what is left
		synchronized (AdManager.instance) {
			return report.getJSONArray("adClickItemList");
		}
	}

	@Test
	public void refusedOrUnsentClicksAreKeptAndSentAgain() throws Exception {
		AdView adView = showAd(false);
		// Changing the key after the ad is shown makes the click carry the unknown key, which the
		// server refuses with status -8.
		adView.setLicenseKey("unknown-key");
		JSONObject item = click(adView).getJSONObject(0);
		assertEquals(adView.currentAd.adId, item.getString("adId"));
		assertEquals("unknown-key", item.getString("licensekey"));
		// No location has been simulated in this test, so the click reports latitude 0.0.
		assertEquals("0.0", item.getString("lat"));
		assertTrue(item.getString("clickAt").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d .+"));
		// The refused click stays stored.
		assertEquals(1, AdManager.instance.loadClickRecords().records.size());

		// a click that finds no server is stored with the refused one
		server.stop();
		// With the server stopped the report cannot connect; the record is stored off the test
		// thread, hence the wait.
		AdManager.instance.recordAdClick(adView, adView.currentAd);
		waitFor(() -> AdManager.instance.loadClickRecords().records.size() == 2);
		// A new server on the same port knows both keys, so both stored clicks and the new one are
		// accepted.
		server = new AdServer(18765, KEY, "unknown-key");
		adView.setLicenseKey(KEY);
		JSONArray items = click(adView);
		// Two stored clicks and the new one, oldest first; after that the store is empty.
		assertEquals(3, items.length());
		assertEquals("unknown-key", items.getJSONObject(0).getString("licensekey"));
		assertEquals(KEY, items.getJSONObject(2).getString("licensekey"));
		assertTrue(AdManager.instance.loadClickRecords().records.isEmpty());
	}
}
