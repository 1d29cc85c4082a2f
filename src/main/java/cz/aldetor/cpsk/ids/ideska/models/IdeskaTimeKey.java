/*
 * Holds one uppercased time key with the start of its one-hour window, and writes both to a parcel
 * in the order the parcel constructor reads them back.
 */
package cz.aldetor.cpsk.ids.ideska.models;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import app.favorites.ParcelableCreator;

import cz.aldetor.cpsk.lib.base.ApiBase.ApiParcelable;

import java.util.Locale;

public class IdeskaTimeKey extends ApiParcelable {
    private final String key;
    private final long since;

    /**
     * @param key converted to uppercase; null becomes an empty string
     */
    public IdeskaTimeKey(String key, long since) {
        this.key = normalizeKey(key);
        this.since = since;
    }

    private static String normalizeKey(String key) {
        // Locale.US keeps the uppercasing the same whatever the device locale is.
        return key == null ? "" : key.toUpperCase(Locale.US);
    }

    public String getKey() {
        return key;
    }

    public long getSince() {
        return since;
    }

    @Override
    public void save(ApiDataOutput out, int flags) {
        out.write(key);
        out.write(since);
    }

    public IdeskaTimeKey(ParcelReader in) {
        // Keys read from a parcel are normalized again, so a null string also comes back empty.
        this.key = normalizeKey(in.readString());
        this.since = in.readLong();
    }

    public static final ApiCreator<IdeskaTimeKey> CREATOR = new ParcelableCreator(22);
}
