/*
 * Saved-journeys store built on RecentJourneysStore, passing 50 to the parent constructor. At
 * construction it reads its cache file through the db provider and the tagged adapter, both
 * created before the constructor body runs.
 */
package app.favorites;

import android.content.Intent;

import app.adapter.TaggedAdapter;
import app.container.LocalEventReceiver;
import cz.aldetor.cpsk.common.AppSession;
import app.util2.CommonUtils;

public final class SavedJourneysStore extends RecentJourneysStore {

    public final VersionMapProvider db = new VersionMapProvider(this, "SavedJourneysDb.obj", 17, Integer.MIN_VALUE, 16, 0, 3);
    public final TaggedAdapter cb = new TaggedAdapter(this, 14);

    public SavedJourneysStore(AppSession services) {
        super(services, 50);
        CommonUtils.readCacheFile(context, db, cb);
    }

    /**
     * Does not call the parent's save; it broadcasts the FavoritesAction intent, then hands db and
     * cb to the background cache reader.
     */
    @Override
    public final synchronized void save() {
        LocalEventReceiver.send(context, new Intent(FavoritesAction.actionName));
        CommonUtils.readCacheInBackground(context, db, cb);
    }

}
