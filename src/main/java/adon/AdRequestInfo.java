/*
 * Plain record of a request's device and location fields, kept with the ad it brought in
 * AdData.report.
 */
package adon;

import android.location.Location;

/**
 * What the SDK sent about the device when it asked for an ad.
 */
final class AdRequestInfo {
	String adId;
	String cellId;
	String imei;
	String lac;
	String licenseKey;
	String mcc;
	String mnc;
	double latitude;
	double longitude;
	// @var location the last fix at request time, or null
	Location location;
}
