/*
 * Static JNI entry points that pass native objects as long handles. create returns the handle
 * taken by getSuggestionListPtr and dispose. The list handle that getSuggestionListPtr returns is
 * read by index through WrpSuggestionList and passed to its own dispose.
 */
package cz.aldetor.cpsk.wrp;

public abstract class WrpAcAlg {
    public static native long create(long dataPtr, int options);

    public static native void dispose(long ptr);

    public static native long getSuggestionListPtr(long ptr, long queryPtr, int queryMode, long locA, long locB,
            long locC, int flagsA, int flagsB, int flagsC);

    public static class WrpSuggestionList {
        public static native void dispose(long ptr);

        public static native int getAcObjInd(long ptr, int index);

        public static native int getCount(long ptr);

        public static native int getSuggestionType(long ptr, int index);

        public static native int getTtId(long ptr, int index);
    }
}
