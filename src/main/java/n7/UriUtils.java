package n7;

import android.net.Uri;

/**
 * Carries a string, such as a watched journey's auxDesc, as an intent's data Uri and back.
 */
public final class UriUtils
{
	private static final String SCHEME = "auxdesc";

	public static Uri stringToUri(String text)
	{
		return Uri.fromParts(SCHEME, text, null);
	}

	/**
	 * Null for an intent without data.
	 */
	public static String uriToString(Uri uri)
	{
		return uri == null ? null : uri.getSchemeSpecificPart();
	}
}
