/*
 * Click handler that hands its stored connection to the SearchResultListener's onConnection
 * method. It keeps no state beyond the two references given to its constructor.
 */
package cz.aldetor.cpsk.view;

import android.view.View;

import cz.aldetor.cpsk.crws.CrwsConnections;

public final class ConnectionClickListener implements View.OnClickListener {
    public final CrwsConnections.CrwsConnectionInfo connection;
    public final SearchResultListener owner;

    public ConnectionClickListener(SearchResultListener searchResultListener, CrwsConnections.CrwsConnectionInfo connection) {
        this.owner = searchResultListener;
        this.connection = connection;
    }

    @Override
    public final void onClick(View v) {
        SearchResultListener searchResultListener = owner;
        searchResultListener.onConnection(connection);
    }
}
