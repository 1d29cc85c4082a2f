package cz.aldetor.cpsk.lib.utils;

/**
 * equals helper that accepts null.
 */
public class ObjectUtils {
	public static boolean isEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
