/*
 * Describes one HTTP call (method, URL, ordered headers and an optional body) and performs it on
 * an HttpURLConnection. connect keeps that connection in a field so callers can disconnect it
 * later.
 */
package cz.aldetor.cpsk.lib.task.ws;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HttpRequest {
    public final String method;
    public final String url;
    public final LinkedHashMap headers = new LinkedHashMap();
    public byte[] body;
    public HttpURLConnection connection;

    public HttpRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public final HttpResponse connect(int timeout) throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // The same millisecond value bounds both connecting and each read; zero would mean no
        // limit.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        // Headers are sent in the order they were put into the LinkedHashMap.
        Iterator entries = headers.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
        }
        if (body != null) {
            connection.setDoOutput(true);
            // Fixed-length mode streams the body without buffering it, so exactly body.length
            // bytes must be written, which the single write below does.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream output = connection.getOutputStream();
            try {
                output.write(body);
            } catch (Throwable cause){
                try {
                    output.close();
                } catch (Throwable suppressed) {
                    cause.addSuppressed(suppressed);
                }
                throw cause;
            }    
            output.close();
        }
        return new HttpResponse(connection);
    }
}
