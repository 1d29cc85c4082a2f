/*
 * Two JNI checks on a native handle, each answering with a boolean.
 */
package cz.aldetor.cpsk.wrp;

public abstract class WrpUtility {
    public static native boolean checkSameHash(long ptr, byte[] hash);

    public static native boolean checkTimetableCRC(long ptr);
}
