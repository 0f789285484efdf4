/*
 * A JavaScript-enabled web view that carries its ad, so the distance to the ad's place can be
 * written into its page.
 */
package adon;

import android.content.Context;
import android.location.Location;
import android.webkit.WebView;

/**
 * The web view that shows one ad.
 */
public final class AdWebView extends WebView {
	public Context context;
	// @var adData the ad shown, set before its page is loaded
	public AdData adData;

	public AdWebView(Context aContext) {
		super(aContext);
		context = aContext;
		getSettings().setJavaScriptEnabled(true);
	}

	/**
	 * @return the HTML that takes the place of the ad's distance placeholder: how far the
	 *         advertised place is from the given location
	 */
	final String getDistanceText(Location location) {
		// adData must be set before this is called; its coordinates are the destination.
		float[] results = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(),
				adData.latitude, adData.longitude, results);
		// distanceBetween gives metres; dividing by 1000 with one decimal turns about 11080 m into
		// "11.1 km".
		return String.format("<div id=\"distance\">%.1f km</div>", results[0] / 1000);
	}
}
