package app.container;

import com.google.common.collect.ImmutableMap;

public interface ClassVersionsProvider {
    /**
     * Returns, for data stored with the given data version, the class versions that differ from
     * the current ones (class name to version).
     */
    ImmutableMap<String, Integer> createClassVersionsMap(int i);
}
