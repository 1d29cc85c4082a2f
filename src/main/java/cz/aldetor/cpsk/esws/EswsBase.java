/*
 * Provides the shared base for calls to a JSON web service and for the results they produce. A
 * request builds its URL in getUri: a base address, a fixed first path segment plus the subclass's
 * segments, and two fixed query parameters plus the subclass's own. The request then turns the
 * answer into a result whose error comes from the answer's id and message fields. Results record
 * when they were made, which allows a one-minute reuse window, and they serialize param, error and
 * time in a fixed order. Static state shared by all requests is the base address, the cached user
 * description and one HTTP client. The static helpers at the end read JSON with defaults for
 * missing values.
 */
package cz.aldetor.cpsk.esws;

import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;

import cz.aldetor.cpsk.crws.CrwsBase;
import cz.aldetor.cpsk.crws.CrwsDateTimes;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO.ApiDataReader;
import cz.aldetor.cpsk.lib.base.ApiDataIO.ApiDataWriter;
import cz.aldetor.cpsk.lib.task.TaskErrors.BaseError;
import cz.aldetor.cpsk.lib.task.TaskErrors.TaskError;
import cz.aldetor.cpsk.lib.task.TaskErrors.TaskErrorBase;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.task.TaskRequest.TaskPostBody;
import cz.aldetor.cpsk.lib.task.TaskRequest.TaskRequestContext;
import cz.aldetor.cpsk.lib.task.ws.WsBase.WsParamApi;
import cz.aldetor.cpsk.lib.task.ws.WsBase.WsRequest;
import cz.aldetor.cpsk.lib.task.ws.WsBase.WsResult;
import cz.aldetor.cpsk.lib.task.ws.WsBase.WsResultApi;
import cz.aldetor.cpsk.lib.utils.DeviceUtils;
import cz.aldetor.cpsk.lib.utils.HttpClientFactory;
import cz.aldetor.cpsk.lib.utils.JsonUtils;
import cz.aldetor.cpsk.lib.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import com.google.common.collect.ImmutableList;

import org.joda.time.DateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a namespace: every member is static or nested, and no instance state is kept.
 */
public class EswsBase {

    /**
     * Error built from an answer's id and message fields; save and the reader constructor write
     * and read id then msg, and that order must stay the same on both sides.
     */
    public static class EswsError extends TaskErrorBase {
        private final int id;
        private final String msg;

        /**
         * Returns an EswsError when either field is non-empty, so a message with no id still
         * counts as an error; only when both are empty or absent does it return BaseError.ERR_OK,
         * which BaseResult then stores as the result's error.
         */
        public static TaskError create(JSONObject json)
        {
                String id = JsonUtils.optString(json, a.a.a.a_2.a(32));
                String errorMsg = JsonUtils.optString(json, a.a.a.a_2.a(33));
                if (!TextUtils.isEmpty(id) || !TextUtils.isEmpty(errorMsg)) {
                    return new EswsError(id, errorMsg);
                }
            return BaseError.ERR_OK;
        }

        /**
         * An id that is not a decimal integer (empty when only a message was sent) gives the id of
         * BaseError.ERR_UNKNOWN_ERROR, so the error still shows the server's message.
         */
        public EswsError(String id, String msg) {
            int parsed;
            try {
                parsed = Integer.parseInt(id);
            } catch (NumberFormatException e) {
                parsed = BaseError.ERR_UNKNOWN_ERROR.getId();
            }
            this.id = parsed;
            this.msg = msg;
        }

        /**
         * Reads the fields back in the order save writes them; the id was stored already parsed,
         * so no fallback is needed here.
         */
        public EswsError(ApiDataReader r) {
            this.id = r.readInt();
            this.msg = r.readString();
        }

        @Override
        public void save(ApiDataWriter w, int flags) {
            w.write(id);
            w.write(msg);
        }

        /**
         * Rebuilds an EswsError through the reader constructor; newArray only allocates an empty
         * array of the given size.
         */
        public static final ApiBase.ApiCreator<EswsError> CREATOR = new ApiBase.ApiCreator<EswsError>() {
            @Override
            public EswsError create(ApiDataReader r) {
                return new EswsError(r);
            }

            @Override
            public EswsError[] newArray(int size) {
                return new EswsError[size];
            }
        };

        public int getId() {
            return id;
        }

        public String getMsg() {
            return msg;
        }

        /**
         * Renders the server's message as HTML, so markup in it becomes styled text and entities
         * are decoded; getMsg() without arguments gives the raw string.
         */
        @Override
        public CharSequence getMsg(TaskPostBody ctx) {
            return Html.fromHtml(msg);
        }

        public static boolean isEswsError(TaskError error) {
            return error instanceof EswsError;
        }

    }

    /**
     * Stamps its creation time with SystemClock.elapsedRealtime, which counts from boot and
     * ignores changes to the wall clock.
     */
    public static abstract class BaseResult<T extends EswsRequestParams> extends WsResult<T> implements EswsResult {
        private final long elapsedRealtime;

        public EswsRequestParams getEswsParam() {
            return (EswsRequestParams)getParam();
        }

        public BaseResult(T param, TaskError error) {
            super(param, error);
            elapsedRealtime = SystemClock.elapsedRealtime();
        }

        public BaseResult(T param, JSONObject json) {
            super(param, EswsError.create(json));
            elapsedRealtime = SystemClock.elapsedRealtime();
        }

        /**
         * Restores param and error, each written with its class name, then the original timestamp,
         * so a restored result keeps its age instead of starting a fresh minute; isFromCache is
         * not stored and comes back false.
         */
        public BaseResult(ApiDataReader r) {
            super((T)r.readParcelableWithName(), (TaskError)r.readParcelableWithName());
            elapsedRealtime = r.readLong();
        }

        @Override
        public void save(ApiDataWriter w, int flags) {
            w.writeWithName(getParam(), flags);
            w.writeWithName(getError(), flags);
            w.write(elapsedRealtime);
        }

        public int describeContents() {
            return ApiBase.ApiModel.baseDescribeContents();
        }

        public void writeToParcel(Parcel dest, int flags) {
            ApiBase.ApiModel.baseWriteToParcel(this, dest, flags);
        }

        /**
         * True for one minute after creation: made at 100000 ms and checked at 150000, the diff is
         * 50000 < 60000, so true; checked at 170000, the diff is 70000, so false. Math.abs means a
         * restored timestamp later than now is judged by its distance rather than as a negative
         * age.
         */
        @Override
        public boolean canUseCachedResultNow() {
            final long INTERVAL = 60 * 1000;
            long now = SystemClock.elapsedRealtime();
            long diff = Math.abs(now - elapsedRealtime);
            return diff < INTERVAL;
        }

        /**
         * Returns false for every subclass that does not override it, whatever
         * canUseCachedResultNow says.
         */
        @Override
        public boolean isCacheableResult() {
            return false;
        }

        // not from Json
        private boolean isFromCache;

        @Override
        public boolean isFromCache() {
            return isFromCache;
        }

        @Override
        public void setFromCache(boolean isFromCache) {
            this.isFromCache = isFromCache;
        }
    }

    public static interface EswsResult
            extends WsResultApi, ApiBase.IApiParcelable {

    }

    public static interface EswsRequestParams
            extends WsParamApi, ApiBase.IApiParcelable {


    }

    public static interface EswsContext extends TaskPostBody {
        String getAppVersion();

        String getCountryCode();
    }

    /**
     * Subclasses supply path segments, extra query parameters and the two result factories; the
     * HTTP method, client, retries, accepted codes and gzip are fixed here.
     */
    public static abstract class BaseRequest extends WsRequest
            implements EswsRequestParams {

        public static final String SERVER_URL = a.a.a.a_2.a(51);
        public static final String USER_ID = a.a.a.a_2.a(52);
        public static final String JSON_SVC = a.a.a.a_2.a(53);

        /**
         * Not final: every request returns this one shared key, and assigning it changes the key
         * for all of them at once.
         */
        public static String SERIAL_EXECUTION_KEY = BaseRequest.class.getSimpleName();

        @Override
        public String getSerialExecutionKey(TaskPostBody postBody) {
            return SERIAL_EXECUTION_KEY;
        }

        @Override
        public String getHttpMethod() {
            return a.a.a.a_2.a(34);
        }

        @Override
        public int describeContents() {
            return ApiBase.ApiModel.baseDescribeContents();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ApiBase.ApiModel.baseWriteToParcel(this, dest, flags);
        }

        /**
         * Called by getUri after the two fixed parameters are put, so a subclass putting the same
         * key replaces that fixed value.
         */
        protected abstract void addQueryParams(EswsRequestContext ctx, TaskRequestContext taskContext,
                                               Map<String, String> query);

        private static String userDesc;
        /** The language that userDesc was built for. */
        private static String userDescLang;

        /**
         * Built once per process and cached, and built again when the language changes. Later
         * changes to country, display metrics or app version are not reflected until restart.
         * synchronized makes concurrent first calls build it only once.
         */
        public static synchronized String getUserDesc(EswsRequestContext ctx) {
            if (userDesc == null || !ctx.getLang().equals(userDescLang)) {
                StringBuilder b = new StringBuilder();
                b.append(ctx.getContext().getPackageName());
                b.append(a.a.a.a_2.a(39));
                b.append(DeviceUtils.getAppInfo(ctx.getContext()));
                b.append(a.a.a.a_2.a(40));
                b.append(Build.VERSION.SDK_INT);
                b.append(a.a.a.a_2.a(41));
                b.append(DeviceUtils.getDeviceInfo());
                b.append(a.a.a.a_2.a(42));
                // Any exception while reading the secure setting is swallowed, which leaves that
                // part empty while the rest of the description is still built.
                try {
                    b.append(Settings.Secure.getString(ctx.getContext().getContentResolver(), a.a.a.a_2.a(43)));
                } catch (Exception ex) {

                }
                b.append('^');
                // Build.SERIAL is used from SDK 9 on; lower levels get a constant in its place.
                b.append(Build.VERSION.SDK_INT >= 9 ? Build.SERIAL : a.a.a.a_2.a(44));

                b.append(a.a.a.a_2.a(45)).append(ctx.getAppVersion()).append(a.a.a.a_2.a(46)).append(ctx.getLang())
                        .append(a.a.a.a_2.a(47)).append(ctx.getCountryCode())
                        .append(a.a.a.a_2.a(48)).append(ctx.getContext().getResources().getDisplayMetrics().densityDpi)
                        .append(a.a.a.a_2.a(49)).append(ctx.getContext().getResources().getDisplayMetrics().widthPixels)
                        .append(a.a.a.a_2.a(50)).append(ctx.getContext().getResources().getDisplayMetrics().heightPixels);
                userDesc = b.toString();
                userDescLang = ctx.getLang();
            }
            return userDesc;


        }

        /**
         * Converts the context's language to the numeric id from CrwsDateTimes.getLangId, which is
         * sent in the query as a decimal string.
         */
        public static synchronized String getCurrentLangId(EswsRequestContext ctx) {
            return Integer.toString(CrwsDateTimes.getLangId(ctx.getLang()));
        }

        protected abstract void addPathSegments(EswsRequestContext ctx,
                                                TaskRequestContext taskContext, List<String> path);

        /**
         * A fixed first segment always comes before the subclass's segments, so addPathSegments
         * only appends after it.
         */
        protected ArrayList<String> getPathSegments(EswsRequestContext ctx,
                                                    TaskRequestContext taskContext) {
            ArrayList<String> res = new ArrayList<String>();
            res.add(a.a.a.a_2.a(38));
            addPathSegments(ctx, taskContext, res);
            return res;
        }

        /**
         * Static and mutable: setServerUrl changes the base address for every request built
         * afterwards, in each subclass that keeps the default getServerUrl.
         */
        static String serverUrl = a.a.a.a_2.a(54);

        public static void setServerUrl(final String url) {
            serverUrl = url;
        }

        public static String getServerUrlForChange() {
            return serverUrl;
        }

        /**
         * Subclasses may override this to use their own base; a null return falls back to a
         * constant address in getUri.
         */
        protected String getServerUrl() {
            return serverUrl;
        }


        @Override
        protected String getUri(TaskPostBody taskPostBody, TaskRequestContext taskContext) {
            // Shadows the static field of the same name and ends up holding getServerUrl's value
            // or the fallback.
            String serverUrl = null;
            EswsRequestContext ctx = (EswsRequestContext)taskPostBody;
            ArrayList<String> res = getPathSegments(ctx, taskContext);
            // A HashMap, so the parameters appear in its iteration order, not in the order they
            // were put.
            Map<String, String> query = new HashMap<String, String>();
            query.put(a.a.a.a_2.a(35), getUserDesc(ctx));
            query.put(a.a.a.a_2.a(36), getCurrentLangId(ctx));
            addQueryParams(ctx, taskContext, query);

            serverUrl = getServerUrl();
            if (serverUrl == null) {
                serverUrl = a.a.a.a_2.a(37);
            }
            Uri.Builder uriBuilder = Uri.parse(serverUrl).buildUpon();

            // appendPath and appendQueryParameter percent-encode each segment, key and value, so
            // the code that supplies them passes raw text.
            for (String s : res)
                uriBuilder.appendPath(s);
            for (Map.Entry<String, String> queryEntry : query.entrySet())
                uriBuilder.appendQueryParameter(queryEntry.getKey(), queryEntry.getValue());
            String res2 = uriBuilder.build().toString();
            LogUtils.debug(BaseRequest.class.getSimpleName(), res2);
            return res2;
        }

        private static OkHttpClient httpClient;

        /**
         * One client serves the whole process and every subclass; it is created with the first
         * caller's getTimeout() for both timeouts, and later requests reuse it even if their
         * getTimeout differs.
         */
        @Override
        protected OkHttpClient getClient(TaskPostBody body, TaskRequestContext ctx, int socketTimeoutMilis) {
            // Locks on CrwsBase.CrwsRequest.class, so creation is serialized with any code
            // synchronizing on that class.
            synchronized (CrwsBase.CrwsRequest.class) {
                if (httpClient == null) {
                    httpClient = HttpClientFactory.create(getTimeout(), getTimeout());
                }
                return httpClient;
            }
        }

        /**
         * Subclass hook that receives the context already cast to EswsRequestContext; the
         * TaskPostBody overload below does the cast, which throws ClassCastException for any other
         * body type.
         */
        protected abstract EswsResult createResult(EswsRequestContext postBody,
                                                   TaskRequestContext ctx, JSONObject json)
                throws JSONException;

        @Override
        protected EswsResult createResult(TaskPostBody taskPostBody,
                                          TaskRequestContext ctx, JSONObject json) throws JSONException {
            return createResult((EswsRequestContext)taskPostBody, ctx, json);
        }

        /**
         * Same casting bridge as createResult, used to build a result that carries only an error.
         */
        abstract public EswsResult createErrorResult(EswsRequestContext postBody,
                                                     TaskRequestContext ctx, TaskError error);

        @Override
        public EswsResult createErrorResult(TaskPostBody taskPostBody,
                                            TaskRequestContext ctx, TaskError error) {
            return createErrorResult((EswsRequestContext)taskPostBody, ctx, error);
        }

        /**
         * Returns 1 for every request; how that number is applied is up to WsRequest.
         */
        @Override
        protected int getRetries(TaskPostBody postBody,
                                 TaskRequestContext context) {
            return 1;
        }

        @Override
        protected boolean canCancelWhileDownloading() {
            return false;
        }

        /**
         * Accepts 500 and 201 on top of the codes the base class accepts, so those responses are
         * not rejected for their status code alone.
         */
        @Override
        protected boolean isResponseCodeValid(int code) {
            return code == 500
                    || code == 201
                    || super.isResponseCodeValid(code);
        }

        @Override
        protected boolean canUseGzip(TaskPostBody postBody,
                                     TaskRequestContext context) {
            return true;
        }

    }

    /**
     * Second path segment of every request here, after the service's fixed first one.
     */
    static final String APP_ID = "YOUR_ESWS_APP_ID";

    /**
     * An empty or missing time gives null.
     */
    static DateTime parseTime(String value) {
        return value == null || value.isEmpty() ? null : CrwsDateTimes.parseDateTime(value);
    }

    /**
     * A missing key or a non-object value gives a new empty object, so callers can chain opt reads
     * without null checks.
     */
    static JSONObject optObject(JSONObject json, String key) {
        JSONObject obj = json.optJSONObject(key);
        return obj != null ? obj : new JSONObject();
    }

    /**
     * Builds one item from a JSON object for parseList; a JSONException it throws passes out of
     * parseList.
     */
    interface JsonFactory<T> {
        T create(JSONObject json) throws JSONException;
    }

    /**
     * A missing array gives an empty list.
     */
    static <T> ImmutableList<T> parseList(JSONArray array, JsonFactory<T> factory) throws JSONException {
        ImmutableList.Builder<T> builder = ImmutableList.builder();
        for (int i = 0; array != null && i < array.length(); i++)
            builder.add(factory.create(array.optJSONObject(i) != null ? array.optJSONObject(i) : new JSONObject()));
        return builder.build();
    }

    /**
     * A missing array gives an empty list; an element that optInt cannot turn into a number
     * becomes 0, so [1, "x", 3] yields [1, 0, 3].
     */
    static ImmutableList<Integer> parseIntegers(JSONArray array) {
        ImmutableList.Builder<Integer> builder = ImmutableList.builder();
        for (int i = 0; array != null && i < array.length(); i++)
            builder.add(array.optInt(i));
        return builder.build();
    }

    /**
     * A missing array gives an empty list; each element goes through optString, so numbers come
     * back as their text.
     */
    static ImmutableList<String> parseStrings(JSONArray array) {
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        for (int i = 0; array != null && i < array.length(); i++)
            builder.add(array.optString(i));
        return builder.build();
    }
}
