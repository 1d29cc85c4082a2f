/*
 * Two kinds of web-service task share this code. WsRequest subclasses supply the URI, an optional
 * JSON body and the parsing of the answer, while createResultUncached builds the request once,
 * runs it with the process-wide OkHttp client and turns each outcome into a result or an error
 * result. WsFileParam instead streams a GET answer to disk with a client of its own. Both can
 * return null instead of a result when the request context is cancelled. WsFileParam and
 * WsFileResult are written by save and read by CREATOR field by field, so each pair must keep the
 * same order.
 */
package cz.aldetor.cpsk.lib.task.ws;

import app.container.ApiDataOutput;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.task.TaskCommon;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.utils.HttpClientFactory;
import cz.aldetor.cpsk.lib.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
	/**
	 * Param side of a web-service task; in WsRequest the HTTP method decides whether a JSON body
	 * is sent.
	 */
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
		/**
		 * createRequest compares getHttpMethod against these with equals; only POST and PUT get a
		 * body, and any other string is passed to OkHttp with none.
		 */
		public static final String METHOD_GET = "GET";
		public static final String METHOD_POST = "POST";
		public static final String METHOD_PUT = "PUT";
		public static final String METHOD_DELETE = "DELETE";

		/**
		 * Key under which an answer that is a JSON array is handed to createResult.
		 */
		public static final String ROOT_KEY = "d";

		/**
		 * Content type of every POST or PUT body, including the empty one sent when getPostContent
		 * gives null.
		 */
		private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
		/**
		 * Shared by all WsRequest subclasses and created lazily in getClient under the WsRequest
		 * class lock, so its timeouts are those of whichever request first asked for it.
		 */
		private static OkHttpClient defaultClient;

		protected abstract String getUri(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext);

		/**
		 * A JSONException thrown here becomes ERR_CONNECTION_ERROR_UNEXPECTED_RES in
		 * createResultUncached, with no further attempt.
		 */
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
			// Read only when the shared client is first built; a later request with another
			// timeout still gets that client unless it overrides getClient.
			return 60000;
		}

		/**
		 * The body of a POST or PUT; null sends none.
		 */
		protected JSONObject getPostContent(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext) throws JSONException {
			return null;
		}

		/**
		 * Values below 1 count as 1 in createResultUncached, so 0 or -5 still make one attempt.
		 */
		protected int getRetries(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext) {
			return 1;
		}

		/**
		 * When false, createRequest sends Accept-Encoding identity so the server answers
		 * uncompressed.
		 */
		protected boolean canUseGzip(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext) {
			return false;
		}

		/**
		 * When false, an answer already read is still parsed and returned even if the task was
		 * cancelled meanwhile.
		 */
		protected boolean canCancelWhileDownloading() {
			return true;
		}

		/**
		 * A status outside this range ends the task at once with
		 * ERR_CONNECTION_ERROR_UNEXPECTED_RES and is not retried.
		 */
		protected boolean isResponseCodeValid(int statusCode) {
			return statusCode >= 200 && statusCode < 300;
		}

		/**
		 * The default ignores retry and both contexts and hands every attempt the one shared
		 * client; an override can give each attempt its own client.
		 */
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
			// The request is built once and reused for every attempt; a body that cannot be built
			// fails the task with ERR_UNKNOWN_ERROR before any network use.
			try {
				request = createRequest(context, requestContext);
			} catch (JSONException e) {
				LogUtils.log(tag, "request body failed: " + e);
				return createErrorResult(context, requestContext, TaskErrors.BaseError.ERR_UNKNOWN_ERROR);
			}
			// Example: getRetries giving 3 allows attempts 0, 1 and 2; only an IOException moves
			// on to the next attempt, with no pause between them.
			final int retries = Math.max(1, getRetries(context, requestContext));
			for (int retry = 0; retry < retries; retry++) {
				// A cancelled task ends with null, not an error result; this is checked before
				// each attempt.
				if (requestContext.isCanceled()) {
					return null;
				}
				final String body;
				// try-with-resources closes the response, and with it the body, on every path out
				// of this block.
				try (Response response = getClient(context, requestContext, retry).newCall(request).execute()) {
					if (!isResponseCodeValid(response.code())) {
						LogUtils.log(tag, "unexpected status " + response.code());
						return createErrorResult(context, requestContext, TaskErrors.BaseError.ERR_CONNECTION_ERROR_UNEXPECTED_RES);
					}
					final ResponseBody responseBody = response.body();
					// A response without a body is read as an empty string, which parseJson turns
					// into an empty object.
					body = responseBody != null ? responseBody.string() : "";
				} catch (IOException e) {
					LogUtils.log(tag, "attempt " + retry + " failed: " + e);
					// Connection failures and timeouts go to the next attempt; after the last one
					// the loop ends in the communication error below.
					continue;
				}
				if (requestContext.isCanceled() && canCancelWhileDownloading()) {
					return null;
				}
				try {
					// Parsing runs after the response is closed, on the body string already read.
					return createResult(context, requestContext, parseJson(body));
				} catch (JSONException e) {
					LogUtils.log(tag, "unexpected answer: " + e);
					return createErrorResult(context, requestContext, TaskErrors.BaseError.ERR_CONNECTION_ERROR_UNEXPECTED_RES);
				}
			}
			// Reached only when every attempt threw an IOException.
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
			// Example: a POST whose getPostContent gives null sends an empty body typed as JSON;
			// GET and DELETE send no body at all.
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
			// Example: "  [1,2] " becomes {"d":[1,2]} and a body of only spaces becomes {}; any
			// other text that is not a JSON object throws JSONException.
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
	public static abstract class WsResult<T extends WsParamApi> extends TaskCommon.TaskResult<T> implements WsResultApi, cz.aldetor.cpsk.lib.task.ws.WsResult {
		public WsResult(T param, TaskErrors.ITaskError error) {
			super(param, error);
		}

		/** The request failed on the way (no answer or an unreadable one), not on the server's verdict. */
		public boolean isConnectionError() {
			// Other errors, ERR_OK included, give false.
			final int id = getError().getId();
			return id == TaskErrors.BaseError.ERR_CONNECTION_ERROR_COMMUNICATION.getId() || id == TaskErrors.BaseError.ERR_CONNECTION_ERROR_UNEXPECTED_RES.getId();
		}
	}

	/**
	 * Downloads the answer of a GET request into a file (fileDest). The file is written in full
	 * before the result is valid; a failed or cancelled download removes it. Tasks with the same
	 * serial execution key run one after another.
	 */
	public static class WsFileParam extends TaskCommon.TaskParam implements WsParamApi {
		/**
		 * Reads uri, fileDest and the optional serial key in the order save writes them; the two
		 * must change together.
		 */
		public static final ApiBase.ApiCreator<WsFileParam> CREATOR = new ApiBase.ApiCreator<WsFileParam>() {
			@Override
			public WsFileParam create(ApiDataIO.ApiDataReader reader) {
				return new WsFileParam(reader.readString(), reader.readString(), reader.readOptString());
			}

			@Override
			public WsFileParam[] newArray(int size) {
				return new WsFileParam[size];
			}
		};

		/**
		 * The download is copied, and cancellation checked, in chunks of this many bytes (16 KiB).
		 */
		private static final int BUFFER_SIZE = 16 * 1024;

		private final String uri;
		private final String fileDest;
		/**
		 * May be null; it is written and read as an optional string.
		 */
		private final String serialExecutionKey;

		public WsFileParam(String uri, String fileDest, String serialExecutionKey) {
			this.uri = uri;
			this.fileDest = fileDest;
			this.serialExecutionKey = serialExecutionKey;
		}

		public String getUri() {
			return uri;
		}

		public String getFileDest() {
			return fileDest;
		}

		@Override
		public String getHttpMethod() {
			return WsRequest.METHOD_GET;
		}

		@Override
		public String getSerialExecutionKey(TaskRequest.TaskPostBody context) {
			return serialExecutionKey;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(uri);
			out.write(fileDest);
			out.writeOpt(serialExecutionKey);
		}

		@Override
		public WsFileResult createResultUncached(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext) {
			final String tag = getClass().getSimpleName();
			final File file = new File(fileDest);
			// Each download builds its own client with 60 s connect and read timeouts instead of
			// WsRequest's shared one, and makes a single attempt.
			final OkHttpClient client = HttpClientFactory.create(60000, 60000);
			final Request request = new Request.Builder().url(uri).get().build();
			try (Response response = client.newCall(request).execute()) {
				final ResponseBody body = response.body();
				// isSuccessful accepts 200 to 299; any other status ends the task before the file
				// is opened, so an existing file at fileDest is left as it was.
				if (!response.isSuccessful() || body == null) {
					LogUtils.log(tag, "unexpected status " + response.code());
					return createErrorResult(context, requestContext, TaskErrors.BaseError.ERR_CONNECTION_ERROR_UNEXPECTED_RES);
				}
				final File parent = file.getParentFile();
				if (parent != null) {
					// The result of mkdirs is not checked; if the folder is still missing, opening
					// the output stream throws and the catch below reports a communication error.
					parent.mkdirs();
				}
				// FileOutputStream truncates any existing file at fileDest before the first chunk
				// is written.
				try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
					final byte[] buffer = new byte[BUFFER_SIZE];
					int read;
					while ((read = in.read(buffer)) != -1) {
						// A cancellation stops copying and leaves a partial file, which the check
						// after the try removes.
						if (requestContext.isCanceled()) {
							break;
						}
						out.write(buffer, 0, read);
					}
				}
			} catch (IOException e) {
				LogUtils.log(tag, "download failed: " + e);
				// Removes whatever part of the file was written before the failure.
				file.delete();
				return createErrorResult(context, requestContext, TaskErrors.BaseError.ERR_CONNECTION_ERROR_COMMUNICATION);
			}
			// A cancelled download returns null rather than an error result.
			if (requestContext.isCanceled()) {
				file.delete();
				return null;
			}
			return new WsFileResult(this, TaskErrors.BaseError.ERR_OK);
		}

		@Override
		public WsFileResult createErrorResult(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error) {
			return new WsFileResult(this, error);
		}
	}

	/**
	 * Result of a WsFileParam: valid when the whole file was saved.
	 */
	public static class WsFileResult extends WsResult<WsFileParam> {
		public static final ApiBase.ApiCreator<WsFileResult> CREATOR = new ApiBase.ApiCreator<WsFileResult>() {
			@Override
			public WsFileResult create(ApiDataIO.ApiDataReader reader) {
				// Reads the param and then the error with its class name, the order in which save
				// writes them.
				final WsFileParam param = reader.readObject(WsFileParam.CREATOR);
				final TaskErrors.TaskError error = reader.readParcelableWithName();
				return new WsFileResult(param, error);
			}

			@Override
			public WsFileResult[] newArray(int size) {
				return new WsFileResult[size];
			}
		};

		public WsFileResult(WsFileParam param, TaskErrors.ITaskError error) {
			super(param, error);
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(getParam(), flags);
			out.writeWithName(getError(), flags);
		}
	}
}
