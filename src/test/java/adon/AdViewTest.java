/*
 * Drives AdView end to end against the local AdServer under Robolectric. The tests cover showing
 * an ad, listener failures, auto-refresh timing, request encryption, distance rewriting and error
 * reports. They read requests in order from server.received and advance the main looper's clock by
 * hand, so the refresh loop's one-second posts run only when idleSeconds or waitFor moves it.
 * Answers handled on other threads reach the view as waitFor idles the looper.
 */
package adon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.evrerio.adon.android.AdOnPlatform;
import com.evrerio.adon.android.AdView;

import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Test;

public class AdViewTest extends StandInTestCase {

	@Test
	public void knownKeyShowsTheServersAd() throws Exception {
		AdView adView = showAd(false);
		AdWebView shown = adView.mainWebView;
		// adWebView is the newest loaded view; after showAd's onPageFinished it is also the shown
		// one and the view's only child.
		assertSame(adView.adWebView, shown);
		assertEquals(1, adView.getChildCount());
		// 320 is the width the server sends in X-ADON-AD_WIDTH.
		assertEquals(320, shown.getLayoutParams().width);
		String html = shadowOf(shown).getLastLoadDataWithBaseURL().data;
		System.out.println("rendered ad: " + html);
		// The server's link carries the ad id, so a match proves the shown page is this ad's body.
		assertTrue(html.contains("<a href=\"http://shop.example/offer?ad=" + adView.currentAd.adId + "\">"));
	}

	@Test
	public void unknownKeyReachesTheListener() throws Exception {
		AdView adView = new AdView(activity);
		List<AdView> failed = new ArrayList<>();
		adView.setAdListener(failed::add);
		// The server answers status -8 for a key it doesn't know, and that must end in
		// onFailedToRecevieAd on this view.
		adView.setLicenseKey("unknown-key", AdOnPlatform.CN, false);
		assertTrue(nextRequest("webviewAdReq").contains("\"licensekey\":\"unknown-key\""));
		waitFor(() -> !failed.isEmpty());
		assertSame(adView, failed.get(0));
		// The failed answer stays as pendingAd, with the 120-second timeout the test expects, and
		// no ad becomes current.
		assertEquals(120, adView.pendingAd.timeout);
		assertNull(adView.currentAd);
	}

	/**
	 * Moves the main looper's clock and runs every post due in that span, including each
	 * one-second run of the refresh task.
	 */
	void idleSeconds(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	void assertNoRequest() throws InterruptedException {
		// 300 ms is a short grace for a request that would already be in flight.
		assertNull(server.received.poll(300, TimeUnit.MILLISECONDS));
	}

	/**
	 * Counts listener failures, so assertRefreshed can tell a failed answer from no answer at all.
	 */
	final AtomicInteger failures = new AtomicInteger();

	/** The next refresh goes out; returns once its answer, an ad or a failure, has been handled. */
	void assertRefreshed(AdView adView) throws Exception {
		// An answered refresh either replaces currentAd or adds a failure, so the wait covers both
		// outcomes.
		AdData before = adView.currentAd;
		int failedBefore = failures.get();
		nextRequest("webviewAdReq");
		waitFor(() -> adView.currentAd != before || failures.get() > failedBefore);
	}

	@Test
	public void refreshesAfterTheRefreshTimeUnlessPausedOrRefreshedByHand() throws Exception {
		AdView adView = showAd(true);
		adView.setAdListener(view -> failures.incrementAndGet());
		// The server's refreshTime is 30, so nothing goes out after 29 seconds.
		idleSeconds(29);
		assertNoRequest();
		// The run at 30 seconds sends the request.
		idleSeconds(1);
		assertRefreshed(adView);

		// While paused the task keeps counting but sends nothing; 60 seconds is well past the 30.
		adView.pauseAdAutoRefresh();
		idleSeconds(60);
		assertNoRequest();
		// The counter is already past 30 after the pause, so the first run after restarting sends
		// at once.
		adView.restartAdAutoRefresh();
		idleSeconds(1);
		assertRefreshed(adView);

		// a failed refresh waits the pending ad's timeout
		adView.setLicenseKey("unknown-key");
		// currentAd is the ad from the last refresh, so its 30-second refresh time applies, and
		// this request, carrying the unknown key, is refused.
		idleSeconds(30);
		assertRefreshed(adView);
		assertEquals(120, adView.pendingAd.timeout);
		// The refusal left currentAd equal to the ad shown at request time, so 120 is the wait:
		// nothing at 119 seconds, a retry at 120 that fails too.
		idleSeconds(119);
		assertNoRequest();
		idleSeconds(1);
		assertRefreshed(adView);
		// Both refusals reached the listener.
		assertEquals(2, failures.get());

		// With the known key back, a refresh by hand brings a new ad.
		adView.setLicenseKey(KEY);
		adView.refreshAd();
		assertRefreshed(adView);
		// After a refresh by hand, 300 seconds (ten refresh times) pass with no request.
		idleSeconds(300);
		assertNoRequest();
	}

	@Test
	public void sameRequestIsEncryptedDifferentlyEachTime() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		// A 2048-bit key gives the 256-byte blocks the server decrypts.
		Cipher cipher = CipherUtil.createEncryptCipher(generator.generateKeyPair().getPublic());
		byte[] request = "{\"method\":\"webviewAdReq\"}".getBytes("UTF-8");
		// Equal requests must encrypt differently, which holds because the PKCS#1 v1.5 padding in
		// each block is random.
		assertFalse(Arrays.equals(CipherUtil.encryptChunked(request, cipher), CipherUtil.encryptChunked(request, cipher)));
	}

	@Test
	public void newLocationRewritesTheDistanceInShownAds() throws Exception {
		AdView adView = showAd(false);
		AdView empty = new AdView(activity);
		LocationManager locationManager = activity.getSystemService(LocationManager.class);
		Location here = new Location(locationManager.getBestProvider(new Criteria(), true));
		// 0.1 degree of latitude north of the ad's place is about 11.1 km.
		here.setLatitude(server.latitude + 0.1);
		here.setLongitude(server.longitude);
		shadowOf(locationManager).simulateLocation(here);
		// Runs the posted location update, so the manager stores the fix and rewrites the shown
		// ads.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(server.latitude + 0.1, AdManager.instance.latitude, 1e-9);
		String html = shadowOf(adView.mainWebView).getLastLoadDataWithBaseURL().data;
		// The shown page was reloaded with the distance placeholder filled in.
		assertTrue(html, html.contains("<div id=\"distance\">11.1 km</div>"));
		// A view that never received an ad gets no page load.
		assertNull(shadowOf(empty.mainWebView).getLastLoadDataWithBaseURL());
	}

	@Test
	public void errorsAreReportedWithTheKeyAndTime() throws Exception {
		AdView adView = showAd(false);
		// A message passed to loadAd is reported to webviewSdkError with the view's key and the
		// time.
		adView.loadAd("page failed");
		JSONObject report = new JSONObject(nextRequest("webviewSdkError"));
		assertEquals(KEY, report.getString("licensekey"));
		assertEquals(KEY + " generate error: page failed", report.getString("error"));
		// Only the date part of the time format (the yyyy/MM/dd shape seen in the click test) is
		// compared, so a second ticking by does not fail the check.
		assertTrue(report.getString("errorAt").startsWith(AdManager.currentTimeString().substring(0, 10)));
	}
}
