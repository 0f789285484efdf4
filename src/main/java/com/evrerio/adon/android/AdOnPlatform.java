/*
 * Passed to setLicenseKey; the tests use TW and CN alike against the same local server.
 */
package com.evrerio.adon.android;

/**
 * The ad network's region, which picks the server URLs.
 */
public enum AdOnPlatform {
	TW, CN
}
