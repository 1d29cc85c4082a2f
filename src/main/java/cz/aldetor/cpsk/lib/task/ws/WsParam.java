/*
 * Runs a web-service request for a task. The subclass builds the request, which is attempted up to
 * the subclass's retry count. The response body is then copied in 1024-byte chunks into a stream
 * the subclass supplies, with progress reports and cancellation checks along the way. Finally the
 * subclass turns the filled stream into a result. Cancellation yields null, while a rejected
 * status code or a failed connection yields the subclass's error result.
 */
package cz.aldetor.cpsk.lib.task.ws;

import android.os.SystemClock;

import cz.aldetor.cpsk.lib.task.Task2;
import cz.aldetor.cpsk.lib.task.TaskBase;
import cz.aldetor.cpsk.lib.task.TaskContext;
import cz.aldetor.cpsk.lib.task.TaskErrors;

import common.ApiFlags;
import app.log.CommonUtils;
import app.log.ServerTimeSync;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public abstract class WsParam extends TaskBase implements WsParamSpec {
    /**
     * Milliseconds, returned by getTimeout and used for both the connect and the read timeout.
     */
    protected static final int DEF_TIMEOUT = 60000;
    protected static final int BUFFER_SIZE = 1024;

    protected static final String UTF_8 = "UTF-8";

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";

    /**
     * Called only once a connection has succeeded; createResultUncached flushes and closes the
     * returned stream when copying ends, on success or failure.
     */
    public abstract OutputStream createOutputStream(Task2 task, TaskContext context) throws TaskErrors.TaskException;
    /**
     * Receives the output stream after it has already been flushed and closed.
     */
    public abstract WsResult createResult(Task2 task, TaskContext context, HttpResponse response, OutputStream output);
    public abstract HttpRequest createRequest(Task2 task, TaskContext context);
    /**
     * Values below 1 are raised to 1, so at least one attempt is always made.
     */
    public abstract int getRetries(Task2 task, TaskContext context);
    public abstract boolean getReportDownloadProgress(Task2 task, TaskContext context);
    /**
     * When false, a cancellation after the connection succeeds is ignored and the whole body is
     * still downloaded.
     */
    public abstract boolean canCancelWhileDownloading();
    public abstract boolean canUseGzip(Task2 task, TaskContext context);

    /**
     * Called when a download is abandoned on cancellation or on a read error; after a failing
     * createOutputStream it receives null.
     */
    public abstract void onCancelOutputStream(Task2 task, TaskContext context, OutputStream output);

    public int getTimeout() {
        return DEF_TIMEOUT;
    }

    /**
     * Returns null if canceled before or during the transfer, or on an unexpected exception.
     * Returns an error result for a rejected status code or when every attempt failed. Otherwise
     * returns whatever createResult builds.
     */
    @Override
    public WsResult createResultUncached(Task2 task, TaskContext context) {
        String tag = getTag();
        InputStream inputStream = null;
        // Holds elapsed-time entries for the summary built after the download; only the total
        // elapsed time is ever added.
        ArrayList times = new ArrayList();
        // elapsedRealtime is monotonic, so the measured durations are unaffected by wall-clock
        // changes.
        long now = SystemClock.elapsedRealtime();
        if (context.isCanceled())
            return null;
        HttpRequest request = this.createRequest(task, context);
        
        if (this.canUseGzip(task, context)) {
            request.headers.put("Accept-encoding", "gzip");
        }
        try {
            HttpResponse response = null;
            // Example: getRetries returning 0 or -2 gives one attempt, while 3 gives up to three.
            int retries = Math.max(1, this.getRetries(task, context));
            for (int i = 0; i < retries; ++i) {
                if (context.isCanceled()) {
                    this.disconnect(task, context, tag, request);
                    return null;
                }
                try {
                    // Each attempt opens a fresh connection, which replaces request.connection.
                    response = request.connect(this.getTimeout());
                    // A code that fails the check ends the call at once with an error result,
                    // without trying again.
                    if (this.isResponseCodeValid(response.connection.getResponseCode())) {
                        // Error responses carry their body in the error stream, if any
                        boolean isError = response.connection.getResponseCode() >= 400;
                        // getErrorStream may return null, so the code falls back to
                        // getInputStream. For codes of 400 and above that call normally throws,
                        // and the catch below turns the throw into another attempt.
                        inputStream = isError ? response.connection.getErrorStream() : null;
                        if (inputStream == null) {
                            inputStream = response.connection.getInputStream();
                        }
                        break;
                    }
                    this.disconnect(task, context, tag, request);
                    return this.createErrorResult(task, context, (TaskErrors.ITaskError) TaskErrors.BaseError.ERR_CONNECTION_ERROR_UNEXPECTED_RES);
                } catch (SocketTimeoutException e) {
                    CommonUtils.reportErrorWithCause(tag, "createResultUncached - timeout (1) - retry: " + i, e);
                } catch (Exception e) {
                    // Do nothing
                }
            }
            // Reached when every attempt threw, since a valid response always sets the stream
            // before breaking out.
            if (inputStream == null) {
                this.disconnect(task, context, tag, request);
                return this.createErrorResult(task, context, (TaskErrors.ITaskError) TaskErrors.BaseError.ERR_CONNECTION_ERROR_COMMUNICATION);
            }
            // With cancellable downloads, a cancel that arrives right after connecting
            // disconnects, and the method falls through to return null.
            if (context.isCanceled() && this.canCancelWhileDownloading()) {
                this.disconnect(task, context, tag, request);
            } else {
                OutputStream outputStream = null;
                try {
                    outputStream = this.createOutputStream(task, context);
                    // The int getter reports -1 for unknown lengths and for lengths beyond the int
                    // range, so the long getter is used when ApiFlags allows it.
                    long expectedContentLength = ApiFlags.useLongContentLength ? response.connection.getContentLengthLong() : (long) response.connection.getContentLength();
                    // Example: an unknown length of -1 becomes 1, and 0 is raised to 1 on the next
                    // line, while 5000 stays 5000. A total of 1 means unknown: the file size is
                    // not stored, and reportProgress skips every report because the transferred
                    // count soon exceeds the total.
                    long contentLength = expectedContentLength < 0L ? 1L : expectedContentLength;
                    long totalContentLength = Math.max(1L, contentLength);
                    long time = 0L;
                    // Because lastReportTime starts at 0, this first call reports 0 progress
                    // whenever the device has been up at least 500 ms.
                    long lastReportTime = this.reportProgress(task, context, time, totalContentLength, 0L);
                    byte[] buffer = new byte[1024];
                    if (totalContentLength > 1L && this.getReportDownloadProgress(task, context)) {
                        context.getProcessBundle().putLong("PROCESS_BUNDLE_FILE_SIZE", totalContentLength);
                    }

                    int ret;
                    while ((ret = inputStream.read(buffer)) != -1) {
                        // time accumulates the number of bytes copied so far and is passed on as
                        // the transferred count.
                        time += (long) ret;
                        outputStream.write(buffer, 0, ret);
                        lastReportTime = this.reportProgress(task, context, time, totalContentLength, lastReportTime);
                        
                        if (context.isCanceled() && this.canCancelWhileDownloading()) {
                            this.onCancelOutputStream(task, context, outputStream);
                            this.disconnect(task, context, tag, request);
                            return null;
                        }
                    }
                } catch (Exception ex) {
                    CommonUtils.reportErrorWithCause(tag, "error while reading response", ex);
                    this.onCancelOutputStream(task, context, outputStream);
                    this.disconnect(task, context, tag, request);
                    return this.createErrorResult(task, context, (TaskErrors.ITaskError) TaskErrors.BaseError.ERR_CONNECTION_ERROR_COMMUNICATION);
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.flush();
                        } catch (Exception ex) {
                            CommonUtils.reportErrorWithCause(tag, "Failed to flush output stream", ex);
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception ex) {
                            CommonUtils.reportErrorWithCause(tag, "Failed to close output stream", ex);
                        }
                    }
                }

                long end = SystemClock.elapsedRealtime();
                times.add(end - now);
                StringBuilder builder = new StringBuilder();
                builder.append("finished, times: ");
                int count = 0;
                    
                for (int size = times.size(); count < size; ++count) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(count + ": " + times.get(count));
                }
                
                // Only responses from this host feed the time sync. The elapsed time passed on
                // includes the whole download, and the Date header is null when the server omits
                // it.
                if (request.url.toString().contains("https://service.example")) {
                    long responseTime = SystemClock.elapsedRealtime() - now;
                    String serverDateHeader = response.connection.getHeaderField("Date");
                    ServerTimeSync.instance.updateFromServer(responseTime, serverDateHeader);
                }
                
                return this.createResult(task, context, response, outputStream);
            }
        } catch (Exception ex) {
            CommonUtils.reportErrorWithCause("WTF", "General createResultUncached() catch", ex);
        } finally {
            // Closes the response stream on every path, including the error and cancel returns
            // inside the try.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                    CommonUtils.reportErrorWithCause(tag, "inputStream.close() thrown exception", ex);
                }
            }
        }

        return null;
    }

    /**
     * Example: by default a 204 or 206 response gets the unexpected-response error; subclasses may
     * override this to accept more codes.
     */
    public boolean isResponseCodeValid(int responseCode) {
        return responseCode == 200;
    }

    // Progress is reported in hundredths of a percent, at most every 500 ms unless finished
    public final long reportProgress(Task2 task, TaskContext context, long transferred, long total, long lastReportTime) {
        // Example: transferred 500 of total 2000 reports 10000*500/2000 = 2500, that is 25%. The
        // final chunk, where transferred equals total, is always reported. The old time is
        // returned when nothing is reported, so the 500 ms gap is measured from the last real
        // report.
        long now = SystemClock.elapsedRealtime();
        if (this.getReportDownloadProgress(task, context) && total > 0L && transferred <= total) {
            if (transferred == total || Math.abs(now - lastReportTime) >= 500L) {
                context.onTaskProgress((int) (10000L * transferred / total), "WsParam.downloading");
                return now;
            }
        }

        return lastReportTime;
    }

    /**
     * Does nothing if no connection was opened; a failure to disconnect is logged rather than
     * thrown.
     */
    public final void disconnect (Task2 task, TaskContext context, String tag, HttpRequest request) {
        try {
            if (request.connection != null)
                request.connection.disconnect();
        } catch (Exception ex) {
            CommonUtils.reportErrorWithCause(tag, "abort failed (2)", ex);
        }
    }

    /**
     * Example: a subclass named Foo gets the tag "Esws: WsParam-Foo".
     */
    public String getTag() {
        return "Esws: WsParam-" + this.getClass().getSimpleName();
    }
    
    @Override
    public String getHttpMethod() {
        return METHOD_GET;
    }
}
