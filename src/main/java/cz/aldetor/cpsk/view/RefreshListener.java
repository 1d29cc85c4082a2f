package cz.aldetor.cpsk.view;

/**
 * Callback with a single method that takes no arguments and returns nothing.
 */
public interface RefreshListener {

    void onRefresh();
}
