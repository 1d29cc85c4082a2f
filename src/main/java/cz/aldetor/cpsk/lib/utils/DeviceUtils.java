package cz.aldetor.cpsk.lib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Descriptions of the app and the device sent with the service requests.
 */
public class DeviceUtils {
	/**
	 * The app's version name and code, e.g. "5.2.1 (512)".
	 */
	public static String getAppInfo(Context context) {
		try {
			final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName + " (" + info.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The device's manufacturer and model.
	 */
	public static String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
