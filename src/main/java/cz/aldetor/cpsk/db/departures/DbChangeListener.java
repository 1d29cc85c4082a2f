package cz.aldetor.cpsk.db.departures;

import android.content.Context;

import cz.aldetor.cpsk.db.FdParamsDb;

/**
 * Listens to changes of the departure searches stored in FdParamsDb while registered.
 */
public abstract class DbChangeListener extends FdParamsDb.FdParamsChangeReceiver {
    public abstract void onChanged();

    @Override
    public void onDataChanged() {
        onChanged();
    }

    /**
     * With initialChange, onChanged also runs right after registering.
     */
    public boolean register(Context context, boolean initialChange) {
        return checkReady(context, initialChange);
    }
}
