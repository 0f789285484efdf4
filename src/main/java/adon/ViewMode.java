/*
 * Starts as WEBVIEW in AdChromeClient and becomes VIDEO when a full-screen video shows.
 */
package adon;

/**
 * What the in-app browser shows: the page, or a video full screen.
 */
public enum ViewMode {
	WEBVIEW, VIDEO
}
