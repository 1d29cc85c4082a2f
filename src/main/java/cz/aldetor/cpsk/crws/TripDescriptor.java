/*
 * Value object describing a trip by type, name, code, description and a list of text counts,
 * compared and hashed over all five fields with null-safe checks.
 */
package cz.aldetor.cpsk.crws;

import java.util.Collections;
import java.util.List;

public final class TripDescriptor {

    public final int type;

    public final String name;

    public final String code;

    public final String description;

    public final List<TextCount> items;


    public TripDescriptor(int type, String name, String code, String description, List<TextCount> items) {
        this.type = type;
        this.name = name;
        this.code = code;
        this.description = description;
        // A null list becomes an empty one, so items is never null after construction; a given
        // list is held by reference, so later changes to it alter this object's equality and hash.
        this.items = (items != null) ? items : Collections.emptyList();
    }

    /**
     * True only for types 1, 2 and 5.
     */
    public boolean hasTrainType() {
        return (type == 1 || type == 2 || type == 5);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TripDescriptor)) return false;

        TripDescriptor that = (TripDescriptor)o;
        List thatItems = that.items;

        // List equality goes element by element in order, through TextCount's value equality.
        return (this.type == that.type)
            && ((this.name == null && that.name == null) ||
                (this.name != null && this.name.equals(that.name)))
                && ((this.code == null && that.code == null) ||
                    (this.code != null && this.code.equals(that.code)))
                    && ((this.description == null && that.description == null) ||
                        (this.description != null && this.description.equals(that.description)))
                        && ((this.items == null && thatItems == null) ||
                            (this.items != null && this.items.equals(thatItems)));
    }

    @Override
    public int hashCode() {
        // Combines the fields in the order equals checks them, so equal descriptors hash alike.
        int c = type;
        c =  31*c + ((name != null) ? name.hashCode() : 0);
        c =  31*c + ((code != null) ? code.hashCode() : 0);
        c = 31*c + ((description != null) ? description.hashCode() : 0);
        c =  31*c + ((items != null) ? items.hashCode() : 0);
        return c;
    }
}
