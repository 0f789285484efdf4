/*
 * Listens for location updates and stores each new fix, with its latitude and longitude, on the
 * shared AdManager. It then reloads each registered view's main web view with that view's ad HTML,
 * filling the distance placeholder for the new fix. Provider and status callbacks do nothing.
 */
package adon;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.evrerio.adon.android.AdView;

final class LocationUpdater implements LocationListener {
	private AdManager manager;
	
	LocationUpdater(AdManager aManager) {
		manager = aManager;
	}
	
	public final void onLocationChanged(Location location) {
		manager.lastLocation = location;
		manager.latitude = location.getLatitude();
		manager.longitude = location.getLongitude();
		for (AdView adView : manager.adViews) {
			// Null entries, views without a main web view and web views with no ad data are
			// skipped.
			if (adView != null && adView.mainWebView != null) {
				AdWebView webView = adView.mainWebView;
				// reload the ad with the distance placeholder filled in for the new location
				if (location != null && webView.adData != null) {
					webView.loadDataWithBaseURL(null,
							webView.adData.html.replace("<div id=\"distance\"></div>",
									webView.getDistanceText(location)),
							"text/html", "utf-8", null);
				}
			}
		}
	}

	public final void onProviderDisabled(String provider) {}
	public final void onProviderEnabled(String provider) {}
	public final void onStatusChanged(String provider, int status,
			Bundle extras) {}
}
