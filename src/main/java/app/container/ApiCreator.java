/*
 * Adapts Parcelable.Creator so subclasses only implement read: createFromParcel wraps the platform
 * Parcel in ApiDataIO.ApiParcelInputWrp and passes it on.
 */
package app.container;

import android.os.Parcel;
import android.os.Parcelable;

import cz.aldetor.cpsk.lib.base.ApiDataIO;

public abstract class ApiCreator<T> implements Parcelable.Creator<T> {
    public abstract T read(ParcelReader parcel);

    @Override // android.os.Parcelable.Creator
    public final T createFromParcel(Parcel parcel) {
        return read(new ApiDataIO.ApiParcelInputWrp(parcel));
    }
}
