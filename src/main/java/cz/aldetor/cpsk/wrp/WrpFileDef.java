/*
 * Native bindings over a handle that create makes from a data pointer; every other top-level call
 * takes that handle as ptr. The nested classes read indexed tables in the same handle style, so
 * callers pair each read with a count from the matching getCount.
 */
package cz.aldetor.cpsk.wrp;

public abstract class WrpFileDef {
    public static native long create(long dataPtr, Utility.JniInt result);

    public static native void dispose(long ptr);

    public static native int getDataVersion(long ptr);

    /**
     * getHash writes into a caller-supplied array rather than returning one; getHashLength on the
     * same handle gives a length to size that array with.
     */
    public static native void getHash(long ptr, byte[] hash);

    public static native int getHashLength(long ptr);

    /**
     * Methods whose names end in S return a long rather than a Java String, as do the getters in
     * WrpTts and its nested classes.
     */
    public static class WrpClassDescriptions {
        public static native int getCount(long ptr);

        public static native long getIdS(long ptr, int index);

        public static native int getLang(long ptr, int index);

        public static native long getPluginS(long ptr, int index);

        public static native long getTextS(long ptr, int index);
    }

    public static class WrpTts {
        /**
         * Takes a point as two int coordinates, while the bound getters below return a single long
         * per location.
         */
        public static native boolean containsLocPoint(long ptr, int index, int x, int y);

        public static native long getCityS(long ptr, int index);

        public static native int getCount(long ptr);

        public static native int getFlags(long ptr, int index);

        public static native long getIdS(long ptr, int index);

        public static native long getNameS(long ptr, int index);

        public static native long getNeBoundLoc(long ptr, int index);

        public static native long getSwBoundLoc(long ptr, int index);

        public static native long getTransferFromIdS(long ptr, int index);

        public static native int getType(long ptr, int index);

        public static native long getURLNameS(long ptr, int index);

        public static native boolean hasPolygon(long ptr, int index);

        /**
         * Agencies, SMS tickets and vehicles each take ttIndex to choose the WrpTts entry and
         * index to choose the item within it, with getCount giving the item count for that entry.
         */
        public static class WrpAgencies {
            public static native int getCount(long ptr, int ttIndex);

            public static native long getNameS(long ptr, int ttIndex, int index);
        }

        public static class WrpSmsTickets {
            public static native int getCount(long ptr, int ttIndex);

            public static native long getTextS(long ptr, int ttIndex, int index);
        }

        public static class WrpVehicles {
            public static native int getCount(long ptr, int ttIndex);

            public static native int getId(long ptr, int ttIndex, int index);

            public static native boolean getIsSubcategory(long ptr, int ttIndex, int index);

            public static native long getTextS(long ptr, int ttIndex, int index);
        }

        public static class WrpAcObjs {
            public static native int getCount(long ptr, int ttIndex);

            public static native long getCountryS(long ptr, int index);

            public static native long getDistrictS(long ptr, int index);

            public static native int getFlags(long ptr, int index);

            public static native int getListId(long ptr, int index);

            public static native long getLocPointLoc(long ptr, int index);

            public static native long getNameS(long ptr, int index);

            public static native long getNeBoundLoc(long ptr, int index);

            public static native long getSwBoundLoc(long ptr, int index);

            public static native int getTrTypeIdFlags(long ptr, int index);

            public static native int getTtId(long ptr, int index);
        }
    }
}
