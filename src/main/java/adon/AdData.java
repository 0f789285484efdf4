/*
 * Holds one parsed ad: its page and size, the refresh and retry delays the refresh loop reads, and
 * the place its distance text is measured to.
 */
package adon;

/**
 * One ad as the server sent it.
 */
public final class AdData {
	// @var html the ad's page
	String html;
	String adId;
	int width;
	int height;
	// @var refreshTime seconds until the auto-refresh asks for the next ad
	int refreshTime;
	// @var timeout seconds until the auto-refresh tries again after a failure
	public int timeout;
	// @var latitude, longitude where the advertised place is
	double latitude;
	double longitude;
	// @var report what the request that brought this ad sent about the device
	AdRequestInfo report;
}
