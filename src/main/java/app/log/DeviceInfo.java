/*
 * Static helpers that report the installed package's version code and name, build a device name
 * from Build fields, copy text to the clipboard, and estimate texture size limits from screen
 * width, free memory and EGL configurations. The version code is cached in a static field after
 * its first lookup. The other lookups read fresh values on every call. Apart from that cache, the
 * methods share no state.
 */
package app.log;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import display.DisplayUtils;

public abstract class DeviceInfo {

    /**
     * Integer.MIN_VALUE means the code has not been looked up yet. Afterwards the field holds the
     * version code, or -1 after a failed lookup, and that failure is cached and not retried.
     */
    static public int cachedVersionCode = Integer.MIN_VALUE;

    public static int getVersionCode(Context context) {
        if (cachedVersionCode != Integer.MIN_VALUE) {
            return cachedVersionCode;
        }

        try {
            String packageName = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            cachedVersionCode = pInfo.versionCode;

            return cachedVersionCode;

        } catch (PackageManager.NameNotFoundException e) {
            cachedVersionCode = -1;
            return -1;
        }
    }

    /**
     * Trims the version name at the first space and then at the first minus, so "2.4.1-beta
     * (debug)" becomes "2.4.1-beta" and then "2.4.1". Returns "err" when the package lookup fails;
     * nothing is cached.
     */
    public static String getVersionName(Context context) {
        try {
            String packageName = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);

            String version = pInfo.versionName;

            int whitespaceIndex = version.indexOf(' ');
            if (whitespaceIndex >= 0) {
                version = version.substring(0, whitespaceIndex);
            }

            int minusIndex = version.indexOf('-');
            if (minusIndex >= 0) {
                version = version.substring(0, minusIndex);
            }

            return version;

        } catch (PackageManager.NameNotFoundException e) {
            return "err";
        }
    }

    public static String getDeviceName() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;

            // A case-sensitive prefix check that avoids repeating the maker. Manufacturer "Maker"
            // with model "Maker Z1" gives "Maker Z1", and with model "Z1" it also gives "Maker
            // Z1".
            if (model.startsWith(manufacturer)) {
                return capitalize(model);
            } else {
                return capitalize(manufacturer) + " " + model;
            }

        } catch (Exception e) {
            return "err";
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest unchanged, so "abc" gives "Abc".
     * Null or empty input returns an empty string.
     */
    public static String capitalize(String line) {
        if (line == null || line.length() == 0) {
            return "";
        }

        char first = line.charAt(0);
        if (Character.isUpperCase(first)) {
            return line;
        } else {
            return Character.toUpperCase(first) + line.substring(1);
        }
    }


    public static void copyToClipboard(Context context, String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                context.getSystemService(android.content.Context.CLIPBOARD_SERVICE);

        // The text is used both as the clip's label and as its content.
        android.content.ClipData clip = android.content.ClipData.newPlainText(text, text);

        clipboard.setPrimaryClip(clip);
    }


    public static int[] getGlTextureLimits(Context context) {
        int screenWidth = DisplayUtils.getScreenWidth(context);

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        double memLimit;
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
            memLimit = memoryInfo.availMem;
        } else {
            memLimit = -1;
        }

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl.eglInitialize(display, new int[2]);

        int[] configsOut = new int[1];
        // The first call passes no array and only stores the number of configurations in
        // configsOut[0]. The second call fills an array of exactly that size.
        egl.eglGetConfigs(display, null, 0, configsOut);
        EGLConfig[] configs = new EGLConfig[configsOut[0]];
        egl.eglGetConfigs(display, configs, configs.length, configsOut);

        int[] value = new int[1];
        int maxSize = 0;
        for (int i = 0; i < configsOut[0]; i++) {
            egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
            maxSize = Math.max(maxSize, value[0]);
        }

        egl.eglTerminate(display);

        // maxSize is the widest pbuffer width across all configurations, but it is never lower
        // than 2048.
        maxSize = Math.max(maxSize, 2048);

        // Example: a 1080 px screen gives 540 by 2700. If maxSize is 2048 and free memory is under
        // 540*2700*16 bytes, the loop halves once to 270 by 1350, then stops because 2048 is no
        // longer below 1350. Only the width and maxSize are returned.
        int maxWidth = screenWidth / 2;
        int maxHeight = maxWidth * 5;
        // halve the size while it does not fit into the available memory
        while (memLimit < maxWidth * maxHeight * 4 * 4 && maxSize < maxHeight) {
            maxWidth /= 2;
            maxHeight /= 2;
        }

        return new int[]{maxWidth, maxSize};
    }
}
