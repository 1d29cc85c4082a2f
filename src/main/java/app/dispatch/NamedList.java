/*
 * Pairs a name with a list in final fields. The list is stored by reference, not copied.
 */
package app.dispatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NamedList {
    public static final int DEFAULT_FLAGS = 0;
    public final String name;
    public final List items;

    static {
        Collections.unmodifiableList(new ArrayList());
    }

    public NamedList(String str, List list) {
        this.name = str;
        this.items = list;
    }
}
