/*
 * Mutable record of one navigate call; pending marks whether restoreNavigation should show its
 * hint again.
 */
package app.fragment;

public final class PendingNavigation {
    public boolean addToBackStack;
    public int index;
    public boolean pending;
    public boolean replace;
    public String tag;
}
