package app.container;

import cz.aldetor.cpsk.lib.base.CustomCollections$LRUCache;

import java.util.LinkedHashMap;
import java.util.Map;

/** Access-ordered map that drops its eldest entry once it grows beyond the cache's maximum size. */
public final class LruCacheMap extends LinkedHashMap {
    public final CustomCollections$LRUCache lru;
    private static final long serialVersionUID = 1L;

    public LruCacheMap(CustomCollections$LRUCache lru, int capacity) {
        // The true flag orders entries by access, so get moves an entry to the end and the eldest
        // is the least recently used.
        super(capacity, 0.75f, true);
        this.lru = lru;
    }

    @Override
    public final boolean removeEldestEntry(Map.Entry eldest) {
        // The maximum size is read on every insert, and each put evicts at most one entry.
        return size() > CustomCollections$LRUCache.getMaxSize(lru);
    }
}
