/*
 * Pairs a key string with the time from which it is valid, and parcels them in the order key, then
 * since.
 */
package cz.aldetor.cpsk.ids.idsok.models;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.favorites.ParcelableCreator;

import cz.aldetor.cpsk.lib.base.ApiBase.ApiParcelable;

import java.util.Locale;

public class IdsOkTimeKey extends ApiParcelable {
    public static final ApiCreator CREATOR = new ParcelableCreator(26);

    private final String key;
    private final long since;

    public IdsOkTimeKey(String key, long since) {
        this.key = normalizeKey(key);
        this.since = since;
    }

    /**
     * Upper-cases with Locale.US so the result does not depend on the device locale, and turns
     * null into an empty string; keys read from a parcel are normalized the same way.
     */
    private static String normalizeKey(String key) {
        return (key != null) ? key.toUpperCase(Locale.US) : "";
    }

    public String getKey() {
        return key;
    }

    public long getSince() {
        return since;
    }

    public IdsOkTimeKey(ParcelReader in) {
        key = normalizeKey(in.readString());
        since = in.readLong();
    }

    @Override
    public void save(ApiDataOutput out, int flags) {
        out.write(key);
        out.write(since);
    }
}
