/*
 * Defines requests to the service's resources address and the results built from their answers.
 * Each request adds its own path segments and query parameters, overrides getServerUrl to return
 * the inherited serverUrlResources, and overrides getPathSegments so that only its own segments
 * form the path. It makes its result either from the JSON answer in createResult or from an error
 * in createErrorResult. Each result keeps its payload only when isValidResult() is true, and its
 * save and reader constructor write and read the payload under that same test. The two page
 * results share CrwsPageInfo, while the offline check uses CrwsOfflineDataInfo.
 */
package cz.aldetor.cpsk.crws;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resources of the timetable service that lie at its resources address: help pages, the
 * conditions and the check for new offline data.
 */
public class CrwsResources
{

	/**
	 * A page (HTML) of the resources.
	 */
	public static class CrwsPageInfo extends ApiBase.ApiModel
	{
		/**
		 * Rebuilds a page through the reader constructor.
		 */
		public static final ApiBase.ApiCreator<CrwsPageInfo> CREATOR = new ApiBase.ApiCreator<CrwsPageInfo>()
		{
			@Override
			public CrwsPageInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsPageInfo(reader);
			}

			@Override
			public CrwsPageInfo[] newArray(int size)
			{
				return new CrwsPageInfo[size];
			}
		};

		private final String body;

		public CrwsPageInfo(JSONObject json) throws JSONException
		{
			// Read from the top level of the answer itself, since the results pass their whole
			// JSON here; a missing key gives a non-null string.
			body = JsonUtils.optStringNotNull(json, "body");
		}

		public CrwsPageInfo(ApiDataIO.ApiDataReader reader)
		{
			body = reader.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(body);
		}

		public String getBody()
		{
			return body;
		}
	}

	/**
	 * The help page of the app version in a language; urlHash (may be null) names a part of it.
	 * The path is help.
	 */
	public static class CrwsGetHelpContentParam extends CrwsBase.CrwsRequest
	{
		public static final ApiBase.ApiCreator<CrwsGetHelpContentParam> CREATOR = new ApiBase.ApiCreator<CrwsGetHelpContentParam>()
		{
			@Override
			public CrwsGetHelpContentParam create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetHelpContentParam(reader);
			}

			@Override
			public CrwsGetHelpContentParam[] newArray(int size)
			{
				return new CrwsGetHelpContentParam[size];
			}
		};

		private final String appVersion;
		private final String lang;
		/**
		 * Null when no part of the page is asked for.
		 */
		private final String urlHash;

		public CrwsGetHelpContentParam(String appVersion, String lang, String urlHash)
		{
			this.appVersion = appVersion;
			this.lang = lang;
			this.urlHash = urlHash;
		}

		public CrwsGetHelpContentParam(ApiDataIO.ApiDataReader reader)
		{
			appVersion = reader.readString();
			lang = reader.readString();
			urlHash = reader.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(appVersion);
			writer.write(lang);
			writer.write(urlHash);
		}

		public String getAppVersion()
		{
			return appVersion;
		}

		public String getLang()
		{
			return lang;
		}

		public String getUrlHash()
		{
			return urlHash;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof CrwsGetHelpContentParam)) return false;
			final CrwsGetHelpContentParam o = (CrwsGetHelpContentParam) obj;
			// Each field is compared null-safely, so two requests with null urlHash are equal.
			return (appVersion == null ? o.appVersion == null : appVersion.equals(o.appVersion)) && (lang == null ? o.lang == null : lang.equals(o.lang)) && (urlHash == null ? o.urlHash == null : urlHash.equals(o.urlHash));
		}

		@Override
		public int hashCode()
		{
			// Combines the same three fields as equals; a null field counts as 0.
			int h = 17;
			h = 31 * h + (appVersion == null ? 0 : appVersion.hashCode());
			h = 31 * h + (lang == null ? 0 : lang.hashCode());
			h = 31 * h + (urlHash == null ? 0 : urlHash.hashCode());
			return h;
		}

		@Override
		protected void addPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, List<String> segments)
		{
			segments.add("help");
		}

		@Override
		protected void addQueryParams(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, Map<String, String> queryParams)
		{
			queryParams.put("appVersion", appVersion);
			queryParams.put("lang", lang);
			// The hash parameter is sent only when a part of the page is asked for.
			if (urlHash != null) {
				queryParams.put("hash", urlHash);
			}
		}

		@Override
		protected CrwsGetHelpContentResult createResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException
		{
			// The page itself is parsed in the result constructor, and only when the answer is
			// valid.
			return new CrwsGetHelpContentResult(this, json);
		}

		@Override
		public CrwsGetHelpContentResult createErrorResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error)
		{
			// An error result carries no page.
			return new CrwsGetHelpContentResult(this, error, null);
		}

		/**
		 * Resources lie under the resources address (serverUrlResources), without the service's
		 * own path prefix.
		 */
		@Override
		protected String getServerUrl()
		{
			return serverUrlResources;
		}

		@Override
		protected ArrayList<String> getPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext)
		{
			// Built from this request's own segments alone, so the path is just "help" under the
			// resources address.
			final ArrayList<String> segments = new ArrayList<String>();
			addPathSegments(context, requestContext, segments);
			return segments;
		}
	}

	/**
	 * The help page.
	 */
	public static class CrwsGetHelpContentResult extends CrwsBase.CrwsResult<CrwsGetHelpContentParam>
	{
		public static final ApiBase.ApiCreator<CrwsGetHelpContentResult> CREATOR = new ApiBase.ApiCreator<CrwsGetHelpContentResult>()
		{
			@Override
			public CrwsGetHelpContentResult create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetHelpContentResult(reader);
			}

			@Override
			public CrwsGetHelpContentResult[] newArray(int size)
			{
				return new CrwsGetHelpContentResult[size];
			}
		};

		private final CrwsPageInfo info;

		public CrwsGetHelpContentResult(CrwsGetHelpContentParam param, TaskErrors.TaskError error, CrwsPageInfo info)
		{
			super(param, error);
			this.info = info;
		}

		public CrwsGetHelpContentResult(CrwsGetHelpContentParam param, JSONObject json) throws JSONException
		{
			super(param, json);
			// The page is parsed from the same JSON object as the result status, not from a nested
			// one.
			info = isValidResult() ? new CrwsPageInfo(json) : null;
		}

		public CrwsGetHelpContentResult(ApiDataIO.ApiDataReader reader)
		{
			super(reader);
			// Mirrors save: the page is read only if the stream held a valid result, keeping
			// reader and writer in step.
			info = isValidResult() ? reader.readObject(CrwsPageInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			super.save(writer, flags);
			// An invalid result writes no page, and the reader constructor then expects none.
			if (isValidResult()) {
				writer.write(info, flags);
			}
		}

		/**
		 * Null unless the result is valid.
		 */
		public CrwsPageInfo getInfo()
		{
			return info;
		}

		public String getBody()
		{
			// Call only when isValidResult() is true; otherwise getInfo() is null and this throws
			// NullPointerException.
			return getInfo().getBody();
		}
	}

	/**
	 * A conditions page by its path under the resources address, e.g.
	 * content/conditions/spcp.cs.html.
	 */
	public static class CrwsGetConditionsParam extends CrwsBase.CrwsRequest
	{
		public static final ApiBase.ApiCreator<CrwsGetConditionsParam> CREATOR = new ApiBase.ApiCreator<CrwsGetConditionsParam>()
		{
			@Override
			public CrwsGetConditionsParam create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetConditionsParam(reader);
			}

			@Override
			public CrwsGetConditionsParam[] newArray(int size)
			{
				return new CrwsGetConditionsParam[size];
			}
		};

		private final String path;

		public CrwsGetConditionsParam(String path)
		{
			this.path = path;
		}

		public CrwsGetConditionsParam(ApiDataIO.ApiDataReader reader)
		{
			// Read from the stream the same way save wrote it.
			path = reader.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(path);
		}

		public String getPath()
		{
			return path;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof CrwsGetConditionsParam)) return false;
			final CrwsGetConditionsParam o = (CrwsGetConditionsParam) obj;
			// Equal paths make equal requests, null included.
			return (path == null ? o.path == null : path.equals(o.path));
		}

		@Override
		public int hashCode()
		{
			int h = 17;
			h = 31 * h + (path == null ? 0 : path.hashCode());
			return h;
		}

		@Override
		protected void addPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, List<String> segments)
		{
			// Empty pieces are dropped, so "/content/conditions/spcp.cs.html" gives the segments
			// content, conditions and spcp.cs.html, and a doubled slash adds no empty segment.
			for (String segment : path.split("/")) {
				if (segment.length() > 0) {
					segments.add(segment);
				}
			}
		}

		/**
		 * No query parameters: the path alone names the page.
		 */
		@Override
		protected void addQueryParams(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, Map<String, String> queryParams)
		{

		}

		@Override
		protected CrwsGetConditionsResult createResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException
		{
			return new CrwsGetConditionsResult(this, json);
		}

		@Override
		public CrwsGetConditionsResult createErrorResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error)
		{
			// An error result carries no page.
			return new CrwsGetConditionsResult(this, error, null);
		}

		/**
		 * Resources lie under the resources address (serverUrlResources), without the service's
		 * own path prefix.
		 */
		@Override
		protected String getServerUrl()
		{
			return serverUrlResources;
		}

		@Override
		protected ArrayList<String> getPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext)
		{
			// Only the segments taken from the path, with no service prefix.
			final ArrayList<String> segments = new ArrayList<String>();
			addPathSegments(context, requestContext, segments);
			return segments;
		}
	}

	/**
	 * The conditions page.
	 */
	public static class CrwsGetConditionsResult extends CrwsBase.CrwsResult<CrwsGetConditionsParam>
	{
		public static final ApiBase.ApiCreator<CrwsGetConditionsResult> CREATOR = new ApiBase.ApiCreator<CrwsGetConditionsResult>()
		{
			@Override
			public CrwsGetConditionsResult create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetConditionsResult(reader);
			}

			@Override
			public CrwsGetConditionsResult[] newArray(int size)
			{
				return new CrwsGetConditionsResult[size];
			}
		};

		private final CrwsPageInfo info;

		public CrwsGetConditionsResult(CrwsGetConditionsParam param, TaskErrors.TaskError error, CrwsPageInfo info)
		{
			super(param, error);
			this.info = info;
		}

		public CrwsGetConditionsResult(CrwsGetConditionsParam param, JSONObject json) throws JSONException
		{
			super(param, json);
			// Parsed from the top-level answer, and only when it is valid.
			info = isValidResult() ? new CrwsPageInfo(json) : null;
		}

		public CrwsGetConditionsResult(ApiDataIO.ApiDataReader reader)
		{
			super(reader);
			// Read only if a valid result was stored, mirroring save.
			info = isValidResult() ? reader.readObject(CrwsPageInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			super.save(writer, flags);
			// An invalid result writes no page.
			if (isValidResult()) {
				writer.write(info, flags);
			}
		}

		/**
		 * Null unless the result is valid.
		 */
		public CrwsPageInfo getInfo()
		{
			return info;
		}

		public String getBody()
		{
			// Call only when isValidResult() is true; otherwise getInfo() is null and this throws
			// NullPointerException.
			return getInfo().getBody();
		}
	}

	/**
	 * The answer of the offline data check: the hash of newer data (empty when the data are
	 * current) or a message why no data can be had.
	 */
	public static class CrwsOfflineDataInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsOfflineDataInfo> CREATOR = new ApiBase.ApiCreator<CrwsOfflineDataInfo>()
		{
			@Override
			public CrwsOfflineDataInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsOfflineDataInfo(reader);
			}

			@Override
			public CrwsOfflineDataInfo[] newArray(int size)
			{
				return new CrwsOfflineDataInfo[size];
			}
		};

		/**
		 * Never null when read from JSON; an absent key gives a non-null string.
		 */
		private final String newHash;
		private final String exception;
		private final String message;

		public CrwsOfflineDataInfo(JSONObject json) throws JSONException
		{
			// All three keys are optional in the answer.
			newHash = JsonUtils.optStringNotNull(json, "newHash");
			exception = JsonUtils.optStringNotNull(json, "exception");
			message = JsonUtils.optStringNotNull(json, "message");
		}

		public CrwsOfflineDataInfo(ApiDataIO.ApiDataReader reader)
		{
			// Same order as save.
			newHash = reader.readString();
			exception = reader.readString();
			message = reader.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(newHash);
			writer.write(exception);
			writer.write(message);
		}

		/** A text for the user about the check, or empty. */
		public String getMessage()
		{
			return message;
		}

		public String getNewHash()
		{
			return newHash;
		}

		public String getException()
		{
			return exception;
		}
	}

	/**
	 * Asks whether newer offline data than those with hash exist; they are then downloaded from
	 * serverUrlResources/data/download?hash=... . The path is data/check.
	 */
	public static class CrwsCheckOfflineDataUpdateParam extends CrwsBase.CrwsRequest
	{
		public static final ApiBase.ApiCreator<CrwsCheckOfflineDataUpdateParam> CREATOR = new ApiBase.ApiCreator<CrwsCheckOfflineDataUpdateParam>()
		{
			@Override
			public CrwsCheckOfflineDataUpdateParam create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsCheckOfflineDataUpdateParam(reader);
			}

			@Override
			public CrwsCheckOfflineDataUpdateParam[] newArray(int size)
			{
				return new CrwsCheckOfflineDataUpdateParam[size];
			}
		};

		/**
		 * The hash of the offline data the app currently holds, sent as the hash query parameter.
		 */
		private final String hash;

		public CrwsCheckOfflineDataUpdateParam(String hash)
		{
			this.hash = hash;
		}

		public CrwsCheckOfflineDataUpdateParam(ApiDataIO.ApiDataReader reader)
		{
			hash = reader.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(hash);
		}

		public String getHash()
		{
			return hash;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof CrwsCheckOfflineDataUpdateParam)) return false;
			final CrwsCheckOfflineDataUpdateParam o = (CrwsCheckOfflineDataUpdateParam) obj;
			// Equal hashes, null included, make equal requests.
			return (hash == null ? o.hash == null : hash.equals(o.hash));
		}

		@Override
		public int hashCode()
		{
			int h = 17;
			h = 31 * h + (hash == null ? 0 : hash.hashCode());
			return h;
		}

		@Override
		protected void addPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, List<String> segments)
		{
			// Together with getServerUrl and getPathSegments this gives the resources address
			// followed by data/check.
			segments.add("data");
			segments.add("check");
		}

		@Override
		protected void addQueryParams(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, Map<String, String> queryParams)
		{
			queryParams.put("hash", hash);
		}

		@Override
		protected CrwsCheckOfflineDataUpdateResult createResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException
		{
			// The answer is parsed into CrwsOfflineDataInfo only when it is valid.
			return new CrwsCheckOfflineDataUpdateResult(this, json);
		}

		@Override
		public CrwsCheckOfflineDataUpdateResult createErrorResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error)
		{
			// An error result carries no offline data info.
			return new CrwsCheckOfflineDataUpdateResult(this, error, null);
		}

		/**
		 * Resources lie under the resources address (serverUrlResources), without the service's
		 * own path prefix.
		 */
		@Override
		protected String getServerUrl()
		{
			return serverUrlResources;
		}

		@Override
		protected ArrayList<String> getPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext)
		{
			// Only data and check, with no service prefix.
			final ArrayList<String> segments = new ArrayList<String>();
			addPathSegments(context, requestContext, segments);
			return segments;
		}
	}

	/**
	 * The offline data check.
	 */
	public static class CrwsCheckOfflineDataUpdateResult extends CrwsBase.CrwsResult<CrwsCheckOfflineDataUpdateParam>
	{
		public static final ApiBase.ApiCreator<CrwsCheckOfflineDataUpdateResult> CREATOR = new ApiBase.ApiCreator<CrwsCheckOfflineDataUpdateResult>()
		{
			@Override
			public CrwsCheckOfflineDataUpdateResult create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsCheckOfflineDataUpdateResult(reader);
			}

			@Override
			public CrwsCheckOfflineDataUpdateResult[] newArray(int size)
			{
				return new CrwsCheckOfflineDataUpdateResult[size];
			}
		};

		private final CrwsOfflineDataInfo info;

		public CrwsCheckOfflineDataUpdateResult(CrwsCheckOfflineDataUpdateParam param, TaskErrors.TaskError error, CrwsOfflineDataInfo info)
		{
			super(param, error);
			this.info = info;
		}

		public CrwsCheckOfflineDataUpdateResult(CrwsCheckOfflineDataUpdateParam param, JSONObject json) throws JSONException
		{
			super(param, json);
			// Parsed from the top-level answer, and only when it is valid.
			info = isValidResult() ? new CrwsOfflineDataInfo(json) : null;
		}

		public CrwsCheckOfflineDataUpdateResult(ApiDataIO.ApiDataReader reader)
		{
			super(reader);
			// Read only if a valid result was stored, mirroring save.
			info = isValidResult() ? reader.readObject(CrwsOfflineDataInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			super.save(writer, flags);
			// An invalid result writes no info.
			if (isValidResult()) {
				writer.write(info, flags);
			}
		}

		/**
		 * Null unless the result is valid.
		 */
		public CrwsOfflineDataInfo getInfo()
		{
			return info;
		}

		public String getNewHash()
		{
			// This and the next two getters need isValidResult() to be true; otherwise getInfo()
			// is null and they throw NullPointerException.
			return getInfo().getNewHash();
		}

		public String getException()
		{
			return getInfo().getException();
		}

		public String getMessage()
		{
			return getInfo().getMessage();
		}
	}
}
