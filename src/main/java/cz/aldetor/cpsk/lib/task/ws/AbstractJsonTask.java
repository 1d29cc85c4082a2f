/*
 * Builds an HTTP request for a JSON web service and turns the response text into a JSONObject that
 * is handed to the subclass's abstract createResult. createRequest takes the method from
 * getHttpMethod (GET by default) and the address from getUri. For POST only, it attaches the JSON
 * from getPostContent when that is non-null, and it sets the Accept header for every method.
 * createResult(String) normalises the reply first: a top-level array is wrapped under ROOT_KEY,
 * empty text becomes an empty object, and an HTML page or a bare string or number is wrapped as
 * raw text. Any JSONException, including one from the subclass, becomes a connection error result.
 */
package cz.aldetor.cpsk.lib.task.ws;

import cz.aldetor.cpsk.lib.task.Task2;
import cz.aldetor.cpsk.lib.task.TaskContext;
import cz.aldetor.cpsk.lib.task.TaskErrors;

import app.log.CommonUtils;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task that has options of URI, HttpMethod, Post Parameters.
 * Provides a task result parsed from JSON - a top-level array is wrapped under {@link AbstractJsonTask#ROOT_KEY}.
 * Implement own {@link AbstractJsonTask#createResult(Task2, TaskContext, JSONObject)}.
 */
abstract public class AbstractJsonTask extends WsTextParam {
    /**
     * Key that holds a top-level array reply, so "[1,2]" reaches the subclass as {"d":[1,2]}.
     */
    public final static String ROOT_KEY = "d";
    private static final String TAG = "Esws: " + AbstractJsonTask.class.getSimpleName();

    @Override
    public HttpRequest createRequest(Task2 task, TaskContext context) {

        HttpRequest httpRequest = null;

        switch (getHttpMethod()) {
            case "POST":
                httpRequest = new HttpRequest("POST", getUri(task, context));
                JSONObject postData = null;
                try {
                    postData = getPostContent(task, context);
                } catch (JSONException e) {
                    // getPostContent may throw the checked JSONException, which createRequest
                    // cannot declare, so it is logged and rethrown unchecked.
                    CommonUtils.reportErrorWithCause(TAG, "createRequest failed", e);
                    throw new RuntimeException(e);
                }
                if (null != postData) {
                    // The body is UTF-8 bytes and is sent with a Content-Type only when post
                    // content exists; PUT, DELETE and GET never carry a body here.
                    httpRequest.body = postData.toString().getBytes(StandardCharsets.UTF_8);
                    httpRequest.headers.put("Content-Type", "application/json");
                }
                break;
            case "PUT":
                httpRequest = new HttpRequest("PUT", getUri(task, context));
                break;
            case "DELETE":
                httpRequest = new HttpRequest("DELETE", getUri(task, context));
                break;
            case "GET":
                httpRequest = new HttpRequest("GET", getUri(task, context));
                break;
        }

        String acceptHeader = getAcceptHeader();
        // Subclasses can override getAcceptHeader to ask for another media type.
        httpRequest.headers.put("Accept", acceptHeader);

        return httpRequest;
    }

    public String getAcceptHeader() {
        return "application/json";
    }

    @Override
    public WsResult createResult(Task2 task, TaskContext context, String httpResult) {
        JSONObject json;
        try {
            // Trimming keeps leading or trailing whitespace from defeating the prefix and suffix
            // checks below.
            String jsonTxt = httpResult.trim();
            if (jsonTxt.startsWith("[")) {
                // Task JSONRes is an array - just wrap into root object
                JSONArray jsonArr = new JSONArray(jsonTxt);
                json = new JSONObject();
                json.put(ROOT_KEY, jsonArr);
            } else if (jsonTxt.equals("")) {
                // An empty reply gives the subclass an empty object instead of a parse failure.
                return createResult(task, context, new JSONObject());
            } else if (jsonTxt.startsWith("<!DOCTYPE html>")) {
                // The match is an exact, case-sensitive prefix; the whole page text is kept as a
                // string under "body".
                json = new JSONObject();
                json.put("body", jsonTxt);
            } else if ((jsonTxt.startsWith("\"") && jsonTxt.endsWith("\"")) || isNumeric(jsonTxt)) {
                json = new JSONObject();
                json.put("data", jsonTxt);
            } else {
                // Anything else must parse as a JSON object, or a JSONException is thrown and
                // caught below.
                json = new JSONObject(jsonTxt);
            }
            return createResult(task, context, json);
        } catch (JSONException e) {
            // This also catches a JSONException thrown by the subclass's createResult.
            return createErrorResult(task, context, (TaskErrors.ITaskError) TaskErrors.BaseError.ERR_CONNECTION_ERROR_UNEXPECTED_RES);
        }
    }

    private static boolean isNumeric(String str) {
        try {
            // Double.parseDouble also accepts forms such as "1e3" and "NaN", so those count as
            // numeric too.
            Double.parseDouble(str);
            return true;
        } catch(NumberFormatException e){
            return false;
        }
    }

    /**
     * Receives the normalised object; a JSONException thrown here is turned into an error result
     * by the caller.
     */
    public abstract WsResult createResult(Task2 task, TaskContext context, JSONObject json) throws JSONException;

    public abstract String getUri(Task2 task, TaskContext context);

    @Override
    public String getHttpMethod() {
        return "GET";
    }

    /**
     * The default of null makes a POST request go out without a body.
     */
    public JSONObject getPostContent(Task2 task, TaskContext taskContext) throws JSONException {
        return null;
    }
}
