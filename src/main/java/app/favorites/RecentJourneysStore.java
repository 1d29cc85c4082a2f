/*
 * Keeps a bounded, sorted list of journey items for subclasses, which decide through save how it
 * is stored. The list is an immutable snapshot replaced under the lock on each change, so getItems
 * can hand it out directly. Items are told apart by their aux description, and addItem and
 * removeByAuxDesc save only when asked to.
 */
package app.favorites;

import android.content.Context;

import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.db.JourneysDbItem;

import java.util.ArrayList;
import java.util.Collections;

import app.util3.AppUtils;
import com.google.common.collect.ImmutableList;

public abstract class RecentJourneysStore {
    public final int capacity;
    public ImmutableList items = ImmutableList.of();
    public final AppSession appEnv;
    public final Context context;

    public RecentJourneysStore(final AppSession appEnv, final int capacity) {
        this.appEnv = appEnv;
        this.context = appEnv.context;
        this.capacity = capacity;
    }

    /**
     * Replaces any item with an equal aux description, sorts by the items' natural order and cuts
     * from the end. With capacity 3, items [A, B, C] and a new D that sorts last, D itself is cut
     * again; capacity 0 always leaves the list empty.
     */
    public final synchronized void addItem(final JourneysDbItem item, final boolean persist) {
        final ArrayList<JourneysDbItem> jitems = new ArrayList<>();
        for (final Object o : this.items) {
            final JourneysDbItem existing = (JourneysDbItem) o;
            if (!existing.auxDescEquals(item))
                jitems.add(existing);
        }
        jitems.add(item);
        Collections.sort(jitems);
        while (jitems.size() > this.capacity)
            jitems.remove(jitems.size() - 1);
        this.items = ImmutableList.copyOf(jitems);
        if (persist) save();
    }

    public abstract void save();

    /**
     * Walks the current snapshot without taking the lock, comparing getAuxDesc with name through
     * AppUtils.objectsEqual.
     */
    public final boolean containsAuxDesc(final String name) {
        for (final Object o : this.items)
            if (AppUtils.objectsEqual(((JourneysDbItem) o).getAuxDesc(), name))
                return true;
        return false;
    }

    /**
     * Returns the first match in sorted order, or null when none matches.
     */
    public final synchronized JourneysDbItem findByAuxDesc(final String name) {
        for (final Object o : this.items) {
            final JourneysDbItem v = (JourneysDbItem) o;
            if (v.auxDescEquals(name))
                return v;
        }
        return null;
    }

    public final synchronized JourneysDbItem findByJourneyId(final CrwsConnections.CrwsConnectionInfo info) {
        for (final Object o : this.items) {
            final JourneysDbItem item = (JourneysDbItem) o;
            if (item.journeyIdEquals(info))
                return item;
        }
        return null;
    }

    /**
     * Saves even when the list was already empty.
     */
    public synchronized void clear() {
        if (this.items.size() > 0) this.items = ImmutableList.of();
        save();
    }

    /**
     * Removes every item with that aux description; with no match the list is rebuilt unchanged.
     */
    public synchronized void removeByAuxDesc(final String name, final boolean persist) {
        final ArrayList<JourneysDbItem> jitems = new ArrayList<>();
        for (final Object o : this.items) {
            final JourneysDbItem item = (JourneysDbItem) o;
            if (!item.auxDescEquals(name))
                jitems.add(item);
        }
        this.items = ImmutableList.copyOf(jitems);
        if (persist) save();
    }

    public final synchronized ImmutableList getItems() {
        return this.items;
    }
}
