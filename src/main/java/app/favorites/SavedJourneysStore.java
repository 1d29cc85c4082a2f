package app.favorites;

import android.content.Intent;

import callbacks.DbCallback;
import app.container.LocalEventReceiver;
import cz.aldetor.cpsk.common.AppSession;
import storage.DbFiles;

public final class SavedJourneysStore extends RecentJourneysStore {

    public final DbFile db = new DbFile(this, "SavedJourneysDb.obj", 17, Integer.MIN_VALUE, 16, 0, 3);
    public final DbCallback cb = new DbCallback(this, 14);

    public SavedJourneysStore(AppSession services) {
        // The base class receives 50.
        super(services, 50);
        DbFiles.merge(context, db, cb);
    }

    @Override
    public final synchronized void save() {
        // FavoritesAction listeners are signalled before the file update starts, and before it
        // completes.
        LocalEventReceiver.send(context, new Intent(FavoritesAction.actionName));
        DbFiles.update(context, db, cb);
    }

}
