/*
 * Static reads of device identity and screen size, each a single platform call.
 */
package adon;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * The device data sent with every request. Nothing here throws.
 */
final class DeviceInfo {

	/**
	 * @return the IMEI, or null when the app lacks READ_PHONE_STATE or the device has none
	 */
	static String getImei(Context context) {
		// Catches everything, including the SecurityException thrown without the permission and a
		// null service, so a request can still go out with a null IMEI.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	static String getDeviceName() {
		return Build.MODEL;
	}

	static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	static ScreenInfo getScreenInfo(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		ScreenInfo info = new ScreenInfo();
		// These are pixel sizes in the current orientation, so width and height swap when the
		// device turns.
		info.width = metrics.widthPixels;
		info.height = metrics.heightPixels;
		return info;
	}
}
