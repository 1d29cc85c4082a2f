package cz.aldetor.cpsk.view;

import java.util.ArrayList;

import collect.ItemList;

public final class ItemsWithTitle {

    public final ArrayList items;
    public final String title;

    /**
     * Copies the given items into a new list, so later changes to the ItemList do not affect it.
     */
    public ItemsWithTitle(String title, ItemList items) {
        this.items = new ArrayList<>(items);
        this.title = title;
    }
}
