/*
 * getObjectListPtr returns a long handle that WrpObjectList reads by index up to getCount and that
 * WrpObjectList.dispose accepts.
 */
package cz.aldetor.cpsk.wrp;

public abstract class WrpAcMapAlg {
    public static native long getObjectListPtr(long ptr, int ttId, int flags, long swLoc, long neLoc, int limit);

    public static class WrpObjectList {
        public static native void dispose(long ptr);

        public static native int getAcObjInd(long ptr, int index);

        public static native int getCount(long ptr);
    }
}
