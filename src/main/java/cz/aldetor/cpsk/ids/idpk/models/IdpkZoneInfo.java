/*
 * Holds one zone's number and name for IdpkTicket; save writes the number then the name, and the
 * ParcelReader constructor reads them back in that order.
 */
package cz.aldetor.cpsk.ids.idpk.models;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.favorites.ParcelableCreator;

import cz.aldetor.cpsk.lib.base.ApiBase;

public class IdpkZoneInfo extends ApiBase.ApiParcelable {

    public static final ApiCreator CREATOR = new ParcelableCreator(24);
    private final int number;
    private final String name;

    /**
     * IdpkTicket builds these from JSON zone objects, where a missing number comes in as optInt's
     * 0.
     */
    public IdpkZoneInfo(int number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public void save(ApiDataOutput out, int flags) {
        out.write(number);
        out.write(name);
    }

    public IdpkZoneInfo(ParcelReader parcelReader ) {
        this.number = parcelReader.readInt();
        this.name = parcelReader.readString();
    }
}
