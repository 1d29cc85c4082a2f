/*
 * Immutable tariff zone with a number, a name and a zone-level tariff warning; IdsOkTicket builds
 * it from JSON, and it can also be parcelled.
 */
package cz.aldetor.cpsk.ids.idsok.models;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;
import app.favorites.ParcelableCreator;

import cz.aldetor.cpsk.lib.base.ApiBase.ApiParcelable;

public class IdsOkZone extends ApiParcelable {
    public static final ApiCreator CREATOR = new ParcelableCreator(27);

    private final int number;
    private final String name;
    private final String tariffWarning;

    public IdsOkZone(int number, String name, String tariffWarning) {
        this.number = number;
        this.name = name;
        this.tariffWarning = tariffWarning;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public String getTariffWarning() {
        return tariffWarning;
    }

    /**
     * Writes number, then name, then warning; the ParcelReader constructor reads them back in this
     * same order, so both must change together.
     */
    @Override
    public void save(ApiDataOutput out, int flags) {
        out.write(number);
        out.write(name);
        out.write(tariffWarning);
    }

    public IdsOkZone(ParcelReader in) {
        number = in.readInt();
        name = in.readString();
        tariffWarning = in.readString();
    }
}
