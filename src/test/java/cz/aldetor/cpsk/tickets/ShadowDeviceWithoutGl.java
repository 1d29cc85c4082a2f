package cz.aldetor.cpsk.tickets;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no EGL (its javax.microedition.khronos classes load outside the sandbox, so the
 * native GL calls can't be shadowed): the device's GL texture query answers what a phone with a
 * 1080 px screen and a 2048 px texture limit would, the size the checkout sends for seat schemas.
 */
@Implements(className = "app.log.DeviceInfo", isInAndroidSdk = false)
public class ShadowDeviceWithoutGl
{
	@Implementation
	public static int[] getGlTextureLimits(Context context)
	{
		return new int[] { 540, 2048 };
	}
}
