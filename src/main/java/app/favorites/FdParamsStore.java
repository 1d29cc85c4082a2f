/*
 * Keeps the favorites and history of FdParamsDb entries on top of FavoritesStore. The constructor
 * runs CommonUtils.readCacheFile with store and saveHook, and each change goes through
 * notifyChanged, which runs readCacheInBackground with the same pair. persist instead broadcasts
 * SessionChangeReceiver.ACTION to local listeners.
 */
package app.favorites;

import android.content.Intent;

import app.adapter.EventRouter;
import app.container.LocalEventReceiver;
import app.util2.CommonUtils;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.db.FdParamsDb;
import com.google.common.collect.ImmutableList;


public final class FdParamsStore extends FavoritesStore {
    public final VersionMapProvider store = new VersionMapProvider(this, "FdParamsDb.obj", 7, 0, 6, 0, 1);
    public final EventRouter saveHook = new EventRouter(this, 11);

    public FdParamsStore(final AppSession appEnv) {
        super(appEnv);
        CommonUtils.readCacheFile(this.context, this.store, this.saveHook);
    }

    @Override
    public final void notifyChanged() {
        CommonUtils.readCacheInBackground(this.context, this.store, this.saveHook);
    }

    @Override
    public final void persist() {
        LocalEventReceiver.send(this.context, new Intent(SessionChangeReceiver.ACTION));
    }

    /**
     * Clears the result of each favorite in place and keeps the entries, then notifies once for
     * the whole loop.
     */
    public final synchronized void clearParams() {
        for (int i = 0; i < this.favorites.size(); i++)
            ((FdParamsDb.FdParam) this.favorites.get(i)).result = null;
        notifyChanged();
    }

    /**
     * Drops the whole history at once by swapping in an empty immutable list; the favorites are
     * untouched.
     */
    public final synchronized void resetParams() {
        this.history = ImmutableList.of();
        notifyChanged();
    }
}
