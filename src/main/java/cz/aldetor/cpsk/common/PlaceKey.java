/*
 * A place identity made from a code and a name. Equality and hashing compare the code and the name
 * with its region part removed, so two keys whose names differ only in region are equal and share
 * a hash.
 */
package cz.aldetor.cpsk.common;

import cz.aldetor.cpsk.crws.CrwsPlaces;

import app.util3.AppUtils;

public final class PlaceKey {
    public final String code;
    public final String name;

    /**
     * The first argument is the code and the second is the name.
     */
    public PlaceKey(String str, String str2) {
        this.name = str2;
        this.code = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PlaceKey)) {
            return false;
        }
        PlaceKey placeKey = (PlaceKey) obj;
        return AppUtils.objectsEqual(this.code, placeKey.code) && AppUtils.objectsEqual(CrwsPlaces.CrwsObjectName.getNameWithoutRegion(this.name), CrwsPlaces.CrwsObjectName.getNameWithoutRegion(placeKey.name));
    }

    @Override
    public final int hashCode() {
        // Uses the same two normalized fields as equals, which keeps equal keys on equal hashes:
        // (493 + hash(code)) * 29 + hash(name without region).
        int hashCode = (493 + AppUtils.hashCodeOrZero(this.code)) * 29;
        return AppUtils.hashCodeOrZero(CrwsPlaces.CrwsObjectName.getNameWithoutRegion(this.name)) + hashCode;
    }
}
