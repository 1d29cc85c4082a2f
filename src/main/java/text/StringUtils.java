package text;

/**
 * Small text helpers; each one takes null where the callers may pass it.
 */
public final class StringUtils
{
	private StringUtils()
	{
	}

	/** True for null, an empty text or only white space. */
	public static boolean isBlank(CharSequence text)
	{
		if (text == null)
		{
			return true;
		}
		for (int i = 0; i < text.length(); i++)
		{
			if (!Character.isWhitespace(text.charAt(i)))
			{
				return false;
			}
		}
		return true;
	}

	public static boolean contains(String text, String part, boolean ignoreCase)
	{
		if (text == null || part == null)
		{
			return false;
		}
		return ignoreCase ? text.toLowerCase().contains(part.toLowerCase()) : text.contains(part);
	}

	/** Equal texts, or both null. */
	public static boolean equal(String first, String second)
	{
		return first == null ? second == null : first.equals(second);
	}

	/** The text with its first letter in upper case. */
	public static String capitalizeFirstLetter(String text)
	{
		if (text == null || text.isEmpty())
		{
			return text;
		}
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	public static StringBuilder builderOf(String text)
	{
		return new StringBuilder(text);
	}
}
