/*
 * Wraps a single key string, which the reader constructor restores and save writes back. It also
 * carries a shared CREATOR instance and a fixed DURATION constant of 300.
 */
package cz.aldetor.cpsk.ids.duk.models;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.esws.TicketErrorTypeFactory;
import cz.aldetor.cpsk.lib.base.ApiBase;

/**
 * DUK time key.
 */
public class TimeKey extends ApiBase.ApiParcelable {
    public static final ApiCreator CREATOR = new TicketErrorTypeFactory(24);
    public static final long DURATION = 300L;
    /**
     * Stays null unless one of the constructors sets it.
     */
    String keyString;

    public TimeKey(ParcelReader reader) {
        keyString = reader.readString();
    }

    public String getKeyString() {
        return keyString;
    }

    @Override
    public void save(ApiDataOutput data, int i) {
        data.write(keyString);
    }

    public TimeKey(String keyString) {
        this.keyString = keyString;
    }
}
