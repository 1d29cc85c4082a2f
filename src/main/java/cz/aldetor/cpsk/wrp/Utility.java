package cz.aldetor.cpsk.wrp;

/**
 * Holders the native code writes results into.
 */
public abstract class Utility {
    /**
     * An int result; WrpFileDef.create sets value to 0 on success, 1 when the file is missing and
     * 2 when it is not a compatible data file.
     */
    public static class JniInt {
        public int value;
    }
}
