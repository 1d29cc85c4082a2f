package cz.aldetor.cpsk.lib.task.ws;

import cz.aldetor.cpsk.lib.task.TaskCommon;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.utils.HttpClientFactory;
import cz.aldetor.cpsk.lib.utils.LogUtils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Web-service tasks: a request that fetches a JSON answer over HTTP and parses it into its result.
 */
public class WsBase {
	public interface WsParamApi extends TaskRequest.ITaskParam {
		String getHttpMethod();
	}

	public interface WsResultApi extends TaskRequest.ITaskResult {
	}

	/**
	 * One HTTP round trip: getUri and getPostContent build the request, createResult parses the
	 * JSON answer. Failed connections are retried up to getRetries times; a status that
	 * isResponseCodeValid refuses, or an answer that is no JSON, gives
	 * ERR_CONNECTION_ERROR_UNEXPECTED_RES, a connection failure ERR_CONNECTION_ERROR_COMMUNICATION.
	 */
	public static abstract class WsRequest extends TaskCommon.TaskParam implements WsParamApi {
		public static final String METHOD_GET = "GET";
		public static final String METHOD_POST = "POST";
		public static final String METHOD_PUT = "PUT";
		public static final String METHOD_DELETE = "DELETE";

		/**
		 * Key under which an answer that is a JSON array is handed to createResult.
		 */
		public static final String ROOT_KEY = "d";

		private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
		private static OkHttpClient defaultClient;

		protected abstract String getUri(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext);

		protected abstract WsResultApi createResult(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException;

		@Override
		public abstract WsResultApi createErrorResult(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error);

		@Override
		public String getHttpMethod() {
			return METHOD_GET;
		}

		/**
		 * Milliseconds, for connecting and for reading.
		 */
		public int getTimeout() {
			return 60000;
		}

		/**
		 * The body of a POST or PUT; null sends none.
		 */
		protected JSONObject getPostContent(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext) throws JSONException {
			return null;
		}

		protected int getRetries(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext) {
			return 1;
		}

		protected boolean canUseGzip(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext) {
			return false;
		}

		protected boolean canCancelWhileDownloading() {
			return true;
		}

		protected boolean isResponseCodeValid(int statusCode) {
			return statusCode >= 200 && statusCode < 300;
		}

		protected OkHttpClient getClient(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext, int retry) {
			synchronized (WsRequest.class) {
				if (defaultClient == null) {
					defaultClient = HttpClientFactory.create(getTimeout(), getTimeout());
				}
				return defaultClient;
			}
		}

		@Override
		public WsResultApi createResultUncached(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext) {
			final String tag = getClass().getSimpleName();
			final Request request;
			try {
				request = createRequest(context, requestContext);
			} catch (JSONException e) {
				LogUtils.log(tag, "request body failed: " + e);
				return createErrorResult(context, requestContext, TaskErrors.BaseError.ERR_UNKNOWN_ERROR);
			}
			final int retries = Math.max(1, getRetries(context, requestContext));
			for (int retry = 0; retry < retries; retry++) {
				if (requestContext.isCanceled()) {
					return null;
				}
				final String body;
				try (Response response = getClient(context, requestContext, retry).newCall(request).execute()) {
					if (!isResponseCodeValid(response.code())) {
						LogUtils.log(tag, "unexpected status " + response.code());
						return createErrorResult(context, requestContext, TaskErrors.BaseError.ERR_CONNECTION_ERROR_UNEXPECTED_RES);
					}
					final ResponseBody responseBody = response.body();
					body = responseBody != null ? responseBody.string() : "";
				} catch (IOException e) {
					LogUtils.log(tag, "attempt " + retry + " failed: " + e);
					continue;
				}
				if (requestContext.isCanceled() && canCancelWhileDownloading()) {
					return null;
				}
				try {
					return createResult(context, requestContext, parseJson(body));
				} catch (JSONException e) {
					LogUtils.log(tag, "unexpected answer: " + e);
					return createErrorResult(context, requestContext, TaskErrors.BaseError.ERR_CONNECTION_ERROR_UNEXPECTED_RES);
				}
			}
			return createErrorResult(context, requestContext, TaskErrors.BaseError.ERR_CONNECTION_ERROR_COMMUNICATION);
		}

		private Request createRequest(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext) throws JSONException {
			final Request.Builder builder = new Request.Builder().url(getUri(context, requestContext));
			builder.header("Accept", "application/json");
			if (!canUseGzip(context, requestContext)) {
				// Without this header OkHttp asks for gzip itself and unpacks the answer.
				builder.header("Accept-Encoding", "identity");
			}
			final String method = getHttpMethod();
			RequestBody requestBody = null;
			if (METHOD_POST.equals(method) || METHOD_PUT.equals(method)) {
				final JSONObject postContent = getPostContent(context, requestContext);
				requestBody = RequestBody.create(postContent != null ? postContent.toString() : "", JSON_TYPE);
			}
			builder.method(method, requestBody);
			return builder.build();
		}

		/**
		 * An empty answer is an empty object, an array is wrapped under ROOT_KEY.
		 */
		private static JSONObject parseJson(String body) throws JSONException {
			final String text = body.trim();
			if (text.isEmpty()) {
				return new JSONObject();
			}
			if (text.startsWith("[")) {
				final JSONObject json = new JSONObject();
				json.put(ROOT_KEY, new JSONArray(text));
				return json;
			}
			return new JSONObject(text);
		}
	}

	/**
	 * Result of a WsRequest.
	 */
	public static abstract class WsResult<T extends WsParamApi> extends TaskCommon.TaskResult<T> implements WsResultApi {
		public WsResult(T param, TaskErrors.ITaskError error) {
			super(param, error);
		}
	}
}
