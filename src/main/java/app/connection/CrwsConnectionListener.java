/*
 * Callback that receives a CrwsConnectionInfo; MainFragment stores an attaching context that
 * implements it.
 */
package app.connection;

import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo;

public interface CrwsConnectionListener {
    void onConnectionInfo(CrwsConnectionInfo info);
}
