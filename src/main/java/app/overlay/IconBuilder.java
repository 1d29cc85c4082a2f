package app.overlay;

import com.google.android.gms.maps.model.BitmapDescriptor;

/**
 * Allow to obtain valid builder object when inheriting builders
 */
public abstract class IconBuilder {
    public BitmapDescriptor icon;

    public abstract IconBuilder self();

    /**
     * Returns self() rather than this, so chained calls keep the subclass builder type.
     */
    public IconBuilder stamp(BitmapDescriptor icon) {
        this.icon = icon;
        return self();
    }
}
