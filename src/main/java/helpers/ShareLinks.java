package helpers;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Builds the web link shared with a train's detail: the host's address with the timetable
 * combination asked for, the one of the result and the trip's share data.
 */
public final class ShareLinks
{
	/** Where shared links point: the address comes from the settings. */
	public abstract static class Host
	{
		public abstract String getBaseUrl();
	}

	private ShareLinks()
	{
	}

	/** The link, or null when the trip has no share data or the host no address. */
	public static String build(Host host, String combId, String resultCombId, String shareData)
	{
		String base = host.getBaseUrl();
		if (TextUtils.isEmpty(base) || TextUtils.isEmpty(shareData))
			return null;
		return Uri.parse(base).buildUpon()
				.appendQueryParameter("tt", combId)
				.appendQueryParameter("ttr", resultCombId)
				.appendQueryParameter("trip", shareData)
				.build().toString();
	}
}
