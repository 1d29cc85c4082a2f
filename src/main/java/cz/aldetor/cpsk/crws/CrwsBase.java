/*
 * Defines the shared base for requests to one web service and for their results and errors.
 * CrwsRequest builds each request URI from a server URL held in static fields, a fixed first path
 * segment plus subclass segments, and three common query parameters plus subclass ones. All
 * requests share one lazily created OkHttpClient and one serial-execution key. The abstract
 * createResult and createErrorResult turn the response into a result, after narrowing the generic
 * context to CrwsContext. CrwsResult records when it was made so a cached copy is only reused
 * briefly, and CrwsError turns the error fields of the response JSON into a task error.
 */
package cz.aldetor.cpsk.crws;

import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import okhttp3.OkHttpClient;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.task.ws.WsBase;
import cz.aldetor.cpsk.lib.utils.DeviceUtils;
import cz.aldetor.cpsk.lib.utils.HttpClientFactory;
import cz.aldetor.cpsk.lib.utils.JsonUtils;
import cz.aldetor.cpsk.lib.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CrwsBase {
    /**
     * Every request must run with a context implementing this, because the request methods cast to
     * it. Its user id and ticket flag, together with its language, decide when getUserDesc
     * rebuilds its cached value.
     */
    public interface CrwsContext extends TaskRequest.TaskPostBody {
        String getUserId();
        boolean isUsingTicket();
    }

    static abstract public class CrwsRequest extends WsBase.WsRequest implements CrwsParamApi {
        final static String SERVER_URL = a.a.a.a_2.a(26);
        public final static String SERVER_URL_RESOURCES = a.a.a.a_2.a(27);

        final String USER_ID = a.a.a.a_2.a(2);

        /**
         * getSerialExecutionKey returns this for every subclass, so all requests share one key. It
         * is a non-final static, so changing it affects all of them at once.
         */
        public static String SERIAL_EXECUTION_KEY = CrwsRequest.class.getSimpleName();

        /**
         * These static URLs are read again each time a URI is built, so the setters below change
         * the target of every later request. getUri falls back to a fixed value when serverUrl is
         * null.
         */
        static String serverUrl = a.a.a.a_2.a(28);
        public static String serverUrlResources = a.a.a.a_2.a(29);
        /**
         * This cached result of getUserDesc is only read and written inside the synchronized
         * getUserDesc.
         */
        private static String userDesc = null;
        /** The user id, language and ticket use that userDesc was built for. */
        private static String userDescFor = null;
        /**
         * Set through setTicketServer. It goes into userDesc only for contexts that use a ticket,
         * and only when it is non-null and non-empty.
         */
        private static String ticketServer = null;

        @Override
        public int describeContents() {
            return ApiBase.ApiModel.baseDescribeContents();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ApiBase.ApiModel.baseWriteToParcel(this, dest, flags);
        }

        @Override
        public String getSerialExecutionKey(TaskRequest.TaskPostBody context) {
            return SERIAL_EXECUTION_KEY;
        }

        @Override
        protected boolean canUseGzip(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext) {
            return true;
        }

        @Override
        protected int getRetries(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext) {
            return 1;
        }

        /**
         * One client is shared by all requests and created on first use under the class lock. Its
         * timeouts come from getTimeout of whichever request created it, so later requests reuse
         * those settings even if their own getTimeout differs.
         */
        private static OkHttpClient httpClient = null;

        @Override
        protected OkHttpClient getClient(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext, int retry) {
            synchronized (CrwsRequest.class) {
                if (httpClient == null) {
                    httpClient = HttpClientFactory.create(getTimeout(), getTimeout());
                }
                return httpClient;
            }
        }

        @Override
        protected boolean canCancelWhileDownloading() {
            return false;
        }

        @Override
        protected boolean isResponseCodeValid(int statusCode) {
            // Status 500 is accepted on top of whatever the base class accepts, so such responses
            // are not rejected on their status code alone.
            return statusCode == 500 || super.isResponseCodeValid(statusCode);
        }

        @Override
        protected CrwsResultApi createResult(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException {
            // This cast throws ClassCastException if the context does not implement CrwsContext;
            // createErrorResult below does the same.
            return createResult((CrwsContext) context, requestContext, json);
        }

        @Override
        public CrwsResultApi createErrorResult(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error) {
            return createErrorResult((CrwsContext) context, requestContext, error);
        }

        protected abstract CrwsResultApi createResult(CrwsContext context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException;

        public abstract CrwsResultApi createErrorResult(CrwsContext context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error);

        public static void setServerUrl(String serverUrl) {
            CrwsRequest.serverUrl = serverUrl;
        }

        public static String getServerUrlForChange() {
            return serverUrl;
        }

        public static void setServerUrlResources(String serverUrlResources) {
            CrwsRequest.serverUrlResources = serverUrlResources;
        }

        public static String getServerUrlResourcesForChange() {
            return serverUrlResources;
        }

        protected String getServerUrl() {
            return serverUrl;
        }

        public static void setTicketServer(String ticketServer) {
            CrwsRequest.ticketServer = ticketServer;
        }

        /**
         * The path is always the fixed first segment followed by whatever the subclass adds. For
         * example, CrwsDelayQueryParam with combId "X" yields the fixed segment, "X", then
         * "delays".
         */
        protected ArrayList<String> getPathSegments(CrwsContext context, TaskRequest.TaskRequestContext requestContext) {
            final ArrayList<String> segments = new ArrayList<String>();
            segments.add(a.a.a.a_2.a(10));
            addPathSegments(context, requestContext, segments);
            return segments;
        }

        protected abstract void addPathSegments(CrwsContext context, TaskRequest.TaskRequestContext requestContext, List<String> segments);

        /**
         * Maps the context language through CrwsDateTimes.getLangId and sends it as a decimal
         * string in a query parameter.
         */
        public static synchronized String getCurrentLangId(CrwsContext context) {
            return Integer.toString(CrwsDateTimes.getLangId(context.getLang()));
        }

        /**
         * Builds the client description sent as a query parameter. It is kept in a static field
         * and reused while the user id, language and ticket use stay the same, except when the
         * context uses a ticket: then it is rebuilt on every call so the current ticketServer is
         * included. Synchronized because the cached value is shared across threads.
         */
        public static synchronized String getUserDesc(CrwsContext context) {
            // This is the cache key for userDesc. For example, user "u1", language "cs" and no
            // ticket give "u1^cs^false".
            final String descFor = context.getUserId() + '^' + context.getLang() + '^' + context.isUsingTicket();
            if (userDesc == null || context.isUsingTicket() || !descFor.equals(userDescFor)) {
                final StringBuilder userDescKey = new StringBuilder();
                // The description starts with the package name, app info, SDK level and device
                // info, joined by fixed separators.
                userDescKey.append(context.getContext().getPackageName() + a.a.a.a_2.a(11) + DeviceUtils.getAppInfo(context.getContext()) + a.a.a.a_2.a(12) + Build.VERSION.SDK_INT + a.a.a.a_2.a(13) + DeviceUtils.getDeviceInfo() + a.a.a.a_2.a(14));

                try {
                    // Reads a value from the secure settings. Any exception is swallowed so the
                    // description is still built without it. A null result is appended by
                    // StringBuilder as the text "null".
                    userDescKey.append(Settings.Secure.getString(context.getContext().getContentResolver(), a.a.a.a_2.a(15)));
                } catch (Exception e) {
                    // ignored
                }

                userDescKey.append('^');
                // Appends the hardware serial on SDK level 9 and up, and a fixed string below
                // that.
                userDescKey.append(Build.VERSION.SDK_INT >= 9 ? Build.SERIAL : a.a.a.a_2.a(16));

                userDescKey.append(a.a.a.a_2.a(17) + context.getUserId() + a.a.a.a_2.a(18));    // userId
                userDescKey.append(context.getLang() + a.a.a.a_2.a(19));  // lang
                userDescKey.append(context.getAppVersion() + a.a.a.a_2.a(20)); // App version

                // Display density, width and height in pixels end the description before any
                // ticket part.
                final DisplayMetrics metrics = context.getContext().getResources().getDisplayMetrics();
                userDescKey.append(metrics.densityDpi + a.a.a.a_2.a(21));
                userDescKey.append(metrics.widthPixels + a.a.a.a_2.a(22));
                userDescKey.append(metrics.heightPixels);

                // Ticket contexts always rebuild the description, so a ticketServer changed
                // through setTicketServer appears in the very next call.
                if (context.isUsingTicket() && ticketServer != null && !ticketServer.isEmpty()) {
                    userDescKey.append(a.a.a.a_2.a(23));
                    userDescKey.append(a.a.a.a_2.a(24));
                    userDescKey.append(ticketServer);
                    userDescKey.append(a.a.a.a_2.a(25));
                }

                // The value and its key are stored together, so the next call with an equal key
                // returns this string unchanged.
                userDesc = userDescKey.toString();
                userDescFor = descFor;
            }

            return userDesc;
        }

        protected void addFragmentParam(CrwsContext context, TaskRequest.TaskRequestContext requestContext, String fragmentParam) {

        }

        protected abstract void addQueryParams(CrwsContext context, TaskRequest.TaskRequestContext requestContext, Map<String, String> queryParams);

        @Override
        protected String getUri(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext) {
            final CrwsContext crwsContext = (CrwsContext) context;
            final ArrayList<String> segments = getPathSegments(crwsContext, requestContext);
            final Map<String, String> queryParams = new HashMap<String, String>();
            // The common parameters are put before addQueryParams. A subclass that puts the same
            // key replaces the common value.
            queryParams.put(a.a.a.a_2.a(3), a.a.a.a_2.a(4));
            queryParams.put(a.a.a.a_2.a(5), getUserDesc(crwsContext));
            queryParams.put(a.a.a.a_2.a(6), getCurrentLangId(crwsContext));
            addQueryParams(crwsContext, requestContext, queryParams);

            final Uri.Builder builder = Uri.parse(getServerUrl() != null ? getServerUrl() : a.a.a.a_2.a(7)).buildUpon();

            // Append path segments
            for (String seg : segments) {
                builder.appendPath(seg);
            }

            // Append query params
            for (Map.Entry<String, String> param : queryParams.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }

            String fragment = a.a.a.a_2.a(8);
            addFragmentParam(crwsContext, requestContext, fragment);
            if (!fragment.equals(a.a.a.a_2.a(9))) {
                builder.fragment(fragment);
            }

            final String uri = builder.build().toString();

            LogUtils.log(CrwsRequest.class.getSimpleName(), uri);

            return uri;
        }
    }

    /**
     * This is the base result for every request. It records the elapsed-realtime clock at creation
     * and uses it to limit how long a cached copy may be reused.
     */
    static abstract public class CrwsResult<T extends CrwsParamApi> extends WsBase.WsResult<T> implements CrwsResultApi {
        /**
         * Milliseconds since boot, taken at construction. It is saved and restored, so a restored
         * result keeps its original age.
         */
        private final long elapsedRealtime;
        private boolean isFromCache = false;

        public CrwsResult(T param, TaskErrors.TaskError errorBase) {
            super(param, errorBase);
            elapsedRealtime = SystemClock.elapsedRealtime();
        }

        /**
         * The error comes from the response JSON through CrwsError.create, which gives ERR_OK when
         * neither error field is present.
         */
        public CrwsResult(T param, JSONObject json) {
            super(param, CrwsError.create(json));
            elapsedRealtime = SystemClock.elapsedRealtime();
        }

        @SuppressWarnings("unchecked")
        public CrwsResult(ApiDataIO.ApiDataReader reader) {
            // Reads param, then error, then time, the same order save writes them. Both must
            // change together.
            super((T) reader.readParcelableWithName(), (TaskErrors.TaskError) reader.readParcelableWithName());
            //noinspection WrongConstant
            elapsedRealtime = reader.readLong();
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter writer, int flags) {
            writer.writeWithName(getParam(), flags);
            writer.writeWithName(getError(), flags);
            writer.write(elapsedRealtime);
        }

        @Override
        public int describeContents() {
            return ApiBase.ApiModel.baseDescribeContents();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ApiBase.ApiModel.baseWriteToParcel(this, dest, flags);
        }

        @Override
        public boolean isCacheableResult() {
            // A result is cacheable only when the request's HTTP method is neither of the two
            // excluded methods and the error is OK.
            final boolean canCache = !getParam().getHttpMethod().equals(a.a.a.a_2.a(30)) &&
                    !getParam().getHttpMethod().equals(a.a.a.a_2.a(31)) &&
                    getError().isOk();
            return canCache;
        }

        @Override
        public boolean canUseCachedResultNow() {
            // A cached result is reusable only while it is younger than 60 seconds. For example,
            // made at 1,000,000 ms and checked at 1,045,000 ms gives 45,000, which is true;
            // checked at 1,070,000 ms gives 70,000, which is false. Math.abs makes a time from
            // before a reboot count only if it is within 60 seconds either way.
            final long diff = Math.abs(SystemClock.elapsedRealtime() - elapsedRealtime);
            return diff < 60000L;
        }

        @Override
        public boolean isFromCache() {
            return isFromCache;
        }

        @Override
        public void setFromCache(boolean fromCache) {
            // save does not write this flag, so a restored result always starts with it false.
            isFromCache = fromCache;
        }
    }

    public static interface CrwsParamApi extends ApiBase.IApiParcelable, WsBase.WsParamApi {
    }

    /**
     * Narrows getParam so callers get the request parameters as a CrwsParamApi.
     */
    public static interface CrwsResultApi extends ApiBase.IApiParcelable, WsBase.WsResultApi {
        CrwsParamApi getParam();
    }

    static public class CrwsError extends TaskErrors.TaskErrorBase {
        final public static ApiBase.ApiCreator<CrwsError> CREATOR = new ApiBase.ApiCreator<CrwsError>() {
            @Override
            public CrwsError create(ApiDataIO.ApiDataReader reader) {
                return new CrwsError(reader);
            }

            @Override
            public CrwsError[] newArray(int size) {
                return new CrwsError[size];
            }
        };

        /**
         * No error when both fields are missing or empty; otherwise a CrwsError with them.
         */
        public static TaskErrors.TaskError create(JSONObject json) {
            // Reads the two error fields with JsonUtils.getString. Only when both are empty does
            // the response count as having no error.
            final String id = JsonUtils.getString(json, a.a.a.a_2.a(0));
            final String msg = JsonUtils.getString(json, a.a.a.a_2.a(1));
            if (TextUtils.isEmpty(id) && TextUtils.isEmpty(msg)) {
                return TaskErrors.BaseError.ERR_OK;
            } else {
                return new CrwsError(id, msg);
            }
        }

        private final int id;
        private final String msg;

        /**
         * An id that is not a decimal integer (empty when only a message was sent) gives the id of
         * BaseError.ERR_UNKNOWN_ERROR, so the error still shows the server's message.
         */
        public CrwsError(String id, String msg) {
            int parsed;
            try {
                // Integer.parseInt also throws NumberFormatException for null. For example, "12"
                // gives 12, while "abc" or an empty string gives the unknown-error id.
                parsed = Integer.parseInt(id);
            } catch (NumberFormatException e) {
                parsed = TaskErrors.BaseError.ERR_UNKNOWN_ERROR.getId();
            }
            this.id = parsed;
            this.msg = msg;
        }

        /**
         * Reads id, then msg, the same order save writes them.
         */
        public CrwsError(ApiDataIO.ApiDataReader reader) {
            id = reader.readInt();
            msg = reader.readString();
        }

        @Override
        public void save(ApiDataIO.ApiDataWriter writer, int flags) {
            writer.write(id);
            writer.write(msg);
        }

        @Override
        public int getId() {
            return id;
        }

        public String getMsg() {
            return msg;
        }

        @Override
        public CharSequence getMsg(TaskRequest.TaskPostBody context) {
            // The message is treated as HTML and converted to styled text for display.
            return Html.fromHtml(msg);
        }

        public static boolean isCrwsError(TaskErrors.TaskError error) {
            return error instanceof CrwsError;
        }
    }
}
