/*
 * Serializable so unsent clicks survive in storage; clickAt is kept as formatted text, not as a
 * time value.
 */
package adon;

import java.io.Serializable;

/**
 * One click on an ad, kept until the server has accepted it.
 */
final class ClickRecord implements Serializable {
	private static final long serialVersionUID = 1L;
	String adId;
	String licenseKey;
	String clickAt;
	String cellId;
	String lac;
	String mcc;
	String mnc;
	double latitude;
	double longitude;
}
