/*
 * Declares key-value cache operations plus generateAll, which returns a List.
 */
package app.container;

import java.util.List;

public interface SimpleCache {
    Object get(Object key);

    boolean containsKey(Object key);

    void put(Object key, Object value);

    void clear();

    List generateAll();

    int size();

    Object remove(Object key);
}
