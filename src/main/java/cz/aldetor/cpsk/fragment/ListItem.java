/*
 * Base for rows of a mixed list, with integer type codes shared by the adapter.
 */
package cz.aldetor.cpsk.fragment;

public abstract class ListItem {
    /**
     * Two view types exist. TYPE_TT keeps Java's default of 0, and separators use 1.
     */
    public static int TYPES_COUNT = 2;
    public static int TYPE_SEPARATOR = 1;
    public static int TYPE_TT;

    public abstract int getItemType();
}
