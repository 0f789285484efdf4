/*
 * Filled by DeviceInfo.getScreenInfo from the display metrics.
 */
package adon;

/**
 * The screen's size in pixels.
 */
final class ScreenInfo {
	int width;
	int height;
}
