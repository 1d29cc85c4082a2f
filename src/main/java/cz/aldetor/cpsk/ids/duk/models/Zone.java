/*
 * Holds one zone record: numeric id, name, parent super-zone id, a city flag and a deleted flag.
 * The reader constructor and save handle these five values in the same order, so a record written
 * by save is read back field by field. The setters let callers change any value after
 * construction.
 */
package cz.aldetor.cpsk.ids.duk.models;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import cz.aldetor.cpsk.esws.TicketErrorTypeFactory;
import cz.aldetor.cpsk.lib.base.ApiBase;

public class Zone extends ApiBase.ApiParcelable {
    public static final ApiCreator CREATOR = new TicketErrorTypeFactory(25);
    private int id;
    private boolean isCityZone;
    private boolean deleted;
    private String name;
    private int superZoneId;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parameter order differs from the storage order; name comes second here but is read and
     * written after id in the serialized form.
     */
    public Zone(int id, String name, int superZoneId, boolean isCityZone, boolean deleted) {
        this.id = id;
        this.name = name;
        this.superZoneId = superZoneId;
        this.isCityZone = isCityZone;
        this.deleted = deleted;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSuperZoneId() {
        return superZoneId;
    }

    public void setSuperZoneId(int superZoneId) {
        this.superZoneId = superZoneId;
    }

    public boolean isCityZone() {
        return isCityZone;
    }

    public void setCityZone(boolean isCityZone) {
        this.isCityZone = isCityZone;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * Reads must follow save's order exactly (id, name, superZoneId, city flag, deleted flag);
     * reading one value out of order would shift every value after it.
     */
    public Zone(ParcelReader reader) {
        this.id = reader.readInt();
        this.name = reader.readString();
        this.superZoneId = reader.readInt();
        this.isCityZone = reader.readBoolean();
        this.deleted = reader.readBoolean();
    }

    /**
     * The int argument is not used when writing the fields.
     */
    @Override
    public void save(ApiDataOutput data, int i) {
        data.write(this.id);
        data.write(this.name);
        data.write(this.superZoneId);
        data.write(this.isCityZone ? 1 : 0);
        data.write(this.deleted ? 1 : 0);
    }
}
