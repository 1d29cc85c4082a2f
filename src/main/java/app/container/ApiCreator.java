package app.container;

import android.os.Parcel;
import android.os.Parcelable;

import cz.aldetor.cpsk.lib.base.ApiDataIO$ApiParcelInputWrp;

public abstract class ApiCreator implements Parcelable.Creator {
    public abstract Object read(ParcelReader parcel);

    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // Wraps the parcel so subclasses read only through ParcelReader.
        return read(new ApiDataIO$ApiParcelInputWrp(parcel));
    }
}
