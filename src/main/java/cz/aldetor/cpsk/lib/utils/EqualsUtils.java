package cz.aldetor.cpsk.lib.utils;

/**
 * equals and hashCode helpers that accept null.
 */
public class EqualsUtils {
	public static boolean equalsCheckNull(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static int hashCodeCheckNull(Object o) {
		return o == null ? 0 : o.hashCode();
	}
}
