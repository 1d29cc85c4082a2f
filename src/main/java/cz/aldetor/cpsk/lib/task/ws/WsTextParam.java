/*
 * Buffers the whole response body in memory and decodes it to text. The charset comes from the
 * Content-Type header, falling back to UTF-8, and gzip-encoded bodies are decompressed first. The
 * text is then handed to the string-based createResult that subclasses implement. Download
 * progress is switched off.
 */
package cz.aldetor.cpsk.lib.task.ws;

import cz.aldetor.cpsk.lib.task.Task2;
import cz.aldetor.cpsk.lib.task.TaskContext;
import cz.aldetor.cpsk.lib.task.TaskErrors;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Locale;

import util.HttpHeaderUtil;

public abstract class WsTextParam extends WsParam {
    private static final String TAG = "Esws: " + WsTextParam.class.getSimpleName();

    @Override
    public OutputStream createOutputStream(Task2 task, TaskContext context) {
        return new ByteArrayOutputStream();
    }

    /**
     * Nothing needs releasing, since partial bytes are dropped together with the buffer.
     */
    @Override
    public void onCancelOutputStream(Task2 task, TaskContext context, OutputStream output) { }

    @Override
    public WsResult createResult(Task2 task, TaskContext context, HttpResponse response, OutputStream output) {
        try {
            String encoding = response.connection.getContentEncoding();
            String contentType = response.connection.getContentType();
            String charset = null;

            // Example: "text/html; Charset=ISO-8859-1" splits into two parts, and the second, once
            // trimmed and matched in lower case, yields "ISO-8859-1" with its original case. A
            // charset name that Java does not support makes decoding throw, which ends in the
            // unexpected-response error below.
            if (contentType != null) {
                String[] splitedContentType = contentType.split(";");
                int length = splitedContentType.length;

                for (int i = 0; i < length; ++i) {
                    String param = splitedContentType[i].trim();
                    if (param.toLowerCase(Locale.US).startsWith("charset=")) {
                        charset = param.substring("charset=".length());
                        break;
                    }
                }
            }

            if (charset == null) {
                charset = UTF_8;
            }
            
            String textResponse;
            // contains matches any encoding value that includes "gzip", and the charset is passed
            // along for decoding after decompression.
            if (encoding != null && encoding.contains("gzip")) { 
                byte[] bytes = ((ByteArrayOutputStream) output).toByteArray();
                textResponse = HttpHeaderUtil.decompress(charset, bytes);
            }
            else {
                textResponse = ((ByteArrayOutputStream) output).toString(charset);
            }
            
            return this.createResult(task, context, textResponse);
        } catch (Exception ex) {
            return this.createErrorResult(task, context, (TaskErrors.ITaskError) TaskErrors.BaseError.ERR_CONNECTION_ERROR_UNEXPECTED_RES);
        }
    }

    public abstract WsResult createResult(Task2 task, TaskContext context, String result);

    /**
     * With this false, reportProgress never reports and the file size is never stored for text
     * responses.
     */
    @Override
    public boolean getReportDownloadProgress(Task2 task, TaskContext context) {
        return false;
    }
}
