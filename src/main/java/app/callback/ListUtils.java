package app.callback;

import java.util.List;

/**
 * Small helpers for joining texts and for reading a list from its end.
 */
public final class ListUtils
{
	private ListUtils()
	{
	}

	public static String concat(String first, String second)
	{
		return first + second;
	}

	public static String concat(String first, String second, String third)
	{
		return first + second + third;
	}

	/** The text followed by the number. */
	public static String concat(int value, String text)
	{
		return text + value;
	}

	/** The prefix followed by the number. */
	public static String withPrefix(int value, String prefix)
	{
		return prefix + value;
	}

	public static String join(String first, String second)
	{
		return first + second;
	}

	public static String join(String first, String second, String third)
	{
		return first + second + third;
	}

	public static String buildPath(String first, String second, String third)
	{
		return first + second + third;
	}

	public static StringBuilder startBuilder(String text)
	{
		return new StringBuilder(text);
	}

	public static StringBuilder builderOf(String text)
	{
		return new StringBuilder(text);
	}

	public static StringBuilder joinToBuilder(String first, String second)
	{
		return new StringBuilder(first).append(second);
	}

	public static StringBuilder newBuilder(String first, String second, String third)
	{
		return new StringBuilder(first).append(second).append(third);
	}

	/** value * factor + offset + extra, as the request ids are numbered. */
	public static long combine(int value, int factor, int offset, int extra)
	{
		return (long)value * factor + offset + extra;
	}

	/** The item the given count from the end: 1 is the last one. */
	public static <T> T getFromEnd(List<T> list, int fromEnd)
	{
		return list.get(list.size() - fromEnd);
	}

	public static <T> T getFromEnd(int fromEnd, List<T> list)
	{
		return getFromEnd(list, fromEnd);
	}

	public static <T> T fromEnd(int fromEnd, List<T> list)
	{
		return getFromEnd(list, fromEnd);
	}

	public static <T> T getItem(List<T> list, int fromEnd)
	{
		return getFromEnd(list, fromEnd);
	}
}
