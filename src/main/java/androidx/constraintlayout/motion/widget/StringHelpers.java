package androidx.constraintlayout.motion.widget;

import android.os.Bundle;
import android.util.Log;

/**
 * The app's own small helpers under one name (the name is the app's, not the ConstraintLayout
 * library's).
 */
public final class StringHelpers
{
	private StringHelpers()
	{
	}

	/** A bundle holding one string under the given key. */
	public static Bundle e(String key, String value)
	{
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		return bundle;
	}

	/** Logs the message followed by the position under the tag. */
	public static void w(int position, String message, String tag)
	{
		Log.d(tag, message + position);
	}

	/** Appends the parts to the builder and gives the text. */
	public static String v(StringBuilder builder, String... parts)
	{
		for (String part : parts)
		{
			builder.append(part);
		}
		return builder.toString();
	}
}
