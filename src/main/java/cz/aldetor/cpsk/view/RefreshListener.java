package cz.aldetor.cpsk.view;

/**
 * Callback with a single method that takes no arguments and returns nothing: the app's name for
 * the pull-to-refresh listener of SwipeRefreshLayout.
 */
public interface RefreshListener extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener {

    void onRefresh();
}
