/*
 * Keeps favorites of FjParamsDb route searches plus named extra search parameters. Both live in
 * immutable collections that are replaced, not edited, under the instance lock, so a list or map
 * handed out earlier never changes under its holder. Each change ends in notifyChanged, which runs
 * CommonUtils.readCacheInBackground with store and hook, the same pair the constructor passes to
 * readCacheFile. persist broadcasts SettingsChangeReceiver.ACTION.
 */
package app.favorites;

import android.content.Intent;

import app.adapter.DelegatingAdapter;
import app.container.LocalEventReceiver;
import app.util2.CommonUtils;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.db.FjParamsDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;


public final class FjParamsStore extends FavoritesStore {
    public final VersionMapProvider store = new VersionMapProvider(this, "FjParamsDb.obj", 22, 0, 21, 0, 2);
    public final DelegatingAdapter hook = new DelegatingAdapter(this, 12);
    /**
     * Extra parameters by name; getExtParam reads an absent name as FjExtParam.createDefault().
     */
    public ImmutableMap paramsByName = ImmutableMap.of();

    public FjParamsStore(final AppSession appEnv) {
        super(appEnv);
        CommonUtils.readCacheFile(this.context, this.store, this.hook);
    }

    @Override
    public final void notifyChanged() {
        CommonUtils.readCacheInBackground(this.context, this.store, this.hook);
    }

    @Override
    public final void persist() {
        LocalEventReceiver.send(this.context, new Intent(SettingsChangeReceiver.ACTION));
    }

    public final synchronized HashSet<String> getNames() {
        // Returns a copy, so callers can change the set without touching the map.
        return new HashSet<>(this.paramsByName.keySet());
    }

    /**
     * Compares against getExtParam, so storing a value equal to the current one, or the default
     * under an absent name, changes nothing and sends no notification.
     */
    public final synchronized void putExtParam(final String name, final FjParamsDb.FjExtParam extParamData) {
        final FjParamsDb.FjExtParam extParamPrevios = this.getExtParam(name);
        if (!extParamPrevios.equals(extParamData)) {
            final HashMap<String, FjParamsDb.FjExtParam> paramsByName2 = new HashMap<>(this.paramsByName);
            paramsByName2.put(name, extParamData);
            this.paramsByName = ImmutableMap.copyOf(paramsByName2);
            notifyChanged();
        }
    }

    /**
     * Only the first favorite with the same route is updated; with no match the call does nothing.
     * On a hit, a null fromInfo or toInfo keeps the old place.
     */
    public final synchronized void updateParam(final FjParamsDb.FjParam param, final boolean hit, final CrwsConnections.CrwsSearchConnectionsResult crwsSearchConnectionsResult, final CrwsPlaces.CrwsTimetableObjectInfo fromInfo, final CrwsPlaces.CrwsTimetableObjectInfo toInfo) {
        int index = -1;
        for (int i = 0; i < this.favorites.size(); i++) {
            if (((FjParamsDb.FjParam) this.favorites.get(i)).isSameRoute(param)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            final FjParamsDb.FjParam old = (FjParamsDb.FjParam) this.favorites.get(index);
            // The public constructor stamps the current time, which records a hit; without a hit
            // the copy keeps its time and places.
            setFavorite(index, hit ? new FjParamsDb.FjParam(old.combId, old.ttType, fromInfo != null ? fromInfo : old.getFrom3(),
                    toInfo != null ? toInfo : old.getTo2(), old.extParam, old.searchTime, old.isArrival, crwsSearchConnectionsResult,
                    old.getScrollPosition(), old.guid) : old.withConnectionResults(crwsSearchConnectionsResult));
            notifyChanged();
        }
    }

    public final synchronized FjParamsDb.FjExtParam getExtParam(String name) {
        final FjParamsDb.FjExtParam lp = (FjParamsDb.FjExtParam) this.paramsByName.get(name);
        if (lp == null) return FjParamsDb.FjExtParam.createDefault();
        return lp;
    }

    /**
     * Drops the connection results of each favorite, rebuilding the list once per entry, then
     * notifies once.
     */
    public final synchronized void clearConnections() {
        for (int i = 0; i < this.favorites.size(); i++)
            setFavorite(i, ((FjParamsDb.FjParam) this.favorites.get(i)).withConnectionResults(null));
        notifyChanged();
    }

    /**
     * Copy-on-write: the list is copied, one slot replaced and a new immutable list stored.
     * Callers must hold the lock, which both callers here do.
     */
    private void setFavorite(final int index, final FjParamsDb.FjParam param) {
        final ArrayList<Object> list = new ArrayList<>(this.favorites);
        list.set(index, param);
        this.favorites = ImmutableList.copyOf(list);
    }
}
