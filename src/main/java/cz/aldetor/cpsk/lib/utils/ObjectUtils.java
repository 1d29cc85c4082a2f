package cz.aldetor.cpsk.lib.utils;

/**
 * equals helper that accepts null.
 */
public class ObjectUtils {
	/**
	 * Start value of the hash codes that add a salt.
	 */
	public static final int HASH_SEED = 17;

	public static boolean isEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isEqualIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}
}
