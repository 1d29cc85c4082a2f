package cz.aldetor.cpsk.view;

import java.util.ArrayList;

import com.google.common.collect.ImmutableList;

public final class ItemsWithTitle {

    public final ArrayList items;
    public final String title;

    /**
     * Copies the given items into a new list, so later changes to the ImmutableList do not affect it.
     */
    public ItemsWithTitle(String title, ImmutableList items) {
        this.items = new ArrayList<>(items);
        this.title = title;
    }
}
