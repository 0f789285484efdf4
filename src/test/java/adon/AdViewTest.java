package adon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evrerio.adon.android.AdOnPlatform;
import com.evrerio.adon.android.AdView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AdViewTest extends StandInTestCase {

	@Test
	public void knownKeyShowsTheServersAd() throws Exception {
		AdView adView = showAd(false);
		AdWebView shown = adView.mainWebView;
		assertSame(adView.adWebView, shown);
		assertEquals(1, adView.getChildCount());
		assertEquals(320, shown.getLayoutParams().width);
		String html = shadowOf(shown).getLastLoadDataWithBaseURL().data;
		System.out.println("rendered ad: " + html);
		assertTrue(html.contains("<a href=\"http://shop.example/offer?ad=" + adView.currentAd.adId + "\">"));
	}

	@Test
	public void unknownKeyReachesTheListener() throws Exception {
		AdView adView = new AdView(activity);
		List<AdView> failed = new ArrayList<>();
		adView.setAdListener(failed::add);
		adView.setLicenseKey("unknown-key", AdOnPlatform.CN, false);
		assertTrue(nextRequest("webviewAdReq").contains("\"licensekey\":\"unknown-key\""));
		waitFor(() -> !failed.isEmpty());
		assertSame(adView, failed.get(0));
		assertEquals(120, adView.pendingAd.timeout);
		assertNull(adView.currentAd);
	}
}
