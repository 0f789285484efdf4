/*
 * Base for the AdView tests. Before each test it starts AdServer on 18765 knowing KEY, clears the
 * AdManager singleton and builds a fresh activity; after each test it stops the server. waitFor,
 * nextRequest and showAd are the shared steps. Every wait is bounded to 10 seconds, so a missing
 * request fails the test instead of hanging it.
 */
package adon;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.evrerio.adon.android.AdOnPlatform;
import com.evrerio.adon.android.AdView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;

/**
 * Starts the stand-in ad server (on the port that the test server.properties names) and an
 * activity to hold the ad views, as a host app would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestCase {
	static final String KEY = "licence-key-1";
	AdServer server;
	Activity activity;

	@Before
	public void startServer() throws Exception {
		server = new AdServer(18765, KEY);
		// The manager is a static singleton; clearing it keeps one test's key, location or stored
		// state from leaking into the next.
		AdManager.instance = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		// Frees the port for the next test's server; ClickTest replaces server, and this stops
		// whichever one is current.
		server.stop();
	}

	/** Runs the main looper until the condition holds, while the SDK's threads work. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The assert fails the test once 10 seconds pass with the condition still false.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs what the SDK's threads posted to the main thread; the short sleep lets
			// those threads progress between checks.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The JSON of the next request that the stand-in received, which must be to the path. */
	String nextRequest(String path) throws InterruptedException {
		// received is filled on the server's handler thread, and poll blocks for up to 10 seconds.
		String request = server.received.poll(10, TimeUnit.SECONDS);
		assertNotNull("no request", request);
		assertTrue(request, request.startsWith("/api/" + path + " "));
		// Entries are "path json"; the path has no space, so the first space ends it.
		return request.substring(request.indexOf(' ') + 1);
	}

	/** An ad view in the activity that shows the stand-in's ad, as its client shows it. */
	AdView showAd(boolean refreshable) throws InterruptedException {
		AdView adView = new AdView(activity);
		// setLicenseKey gives the view RelativeLayout parameters, so it sits in a RelativeLayout
		RelativeLayout layout = new RelativeLayout(activity);
		layout.addView(adView);
		activity.setContentView(layout);
		// Robolectric leaves the activity's window GONE: the test shows it, as the system would
		layout.dispatchWindowVisibilityChanged(View.VISIBLE);
		// Sends the first ad request; the body check below confirms it named KEY.
		adView.setLicenseKey(KEY, AdOnPlatform.TW, refreshable);
		assertTrue(nextRequest("webviewAdReq").contains("\"licensekey\":\"" + KEY + "\""));
		// currentAd is set once the answer has been handled on the main thread.
		waitFor(() -> adView.currentAd != null);
		AdWebView loaded = adView.adWebView;
		// The test calls onPageFinished itself, as a finished load would, so the loaded view goes
		// on screen.
		shadowOf(loaded).getWebViewClient().onPageFinished(loaded, null);
		return adView;
	}
}
