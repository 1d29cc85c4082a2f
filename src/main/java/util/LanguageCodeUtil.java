package util;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.Locale;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;

/**
 * Language codes of the settings' language mode, as AppSession.getLanguageCode gives them: mode 0
 * follows the device ("cs" or "sk" gives "sk", anything else "en"), mode 1 is "sk", any other mode
 * "en". A negative mode asks for the app's current language.
 */
public final class LanguageCodeUtil
{
	private LanguageCodeUtil()
	{
	}

	public static String getLanguageCode(int mode)
	{
		if (mode < 0)
		{
			return BaseTaskHost.instance.getLanguageCode();
		}
		if (mode == 0)
		{
			String language = Locale.getDefault().getLanguage().toUpperCase(Locale.ROOT);
			return language.startsWith("CS") || language.startsWith("SK") ? "sk" : "en";
		}
		return mode == 1 ? "sk" : "en";
	}

	/**
	 * Gives the map the dark style of the night mode (res/raw/map_night_style.json).
	 */
	public static void applyNightMapStyle(GoogleMap map, Context context)
	{
		map.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_night_style));
	}
}
