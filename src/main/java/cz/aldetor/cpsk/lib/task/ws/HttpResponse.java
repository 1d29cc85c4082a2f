/*
 * Wraps the connection opened by HttpRequest.connect; status, headers and body streams are read
 * through it.
 */
package cz.aldetor.cpsk.lib.task.ws;

import java.net.HttpURLConnection;

public final class HttpResponse {
    public final HttpURLConnection connection;

    public HttpResponse(HttpURLConnection connection) {
        this.connection = connection;
    }
}
