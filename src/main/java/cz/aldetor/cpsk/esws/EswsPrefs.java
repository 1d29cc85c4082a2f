/*
 * Builds the requests for a customer's stored preferences (favourites, search history, shields,
 * passengers and timetable combination) and models the data they send and receive. Each *Param
 * appends customer/{customerId}/prefs/{action} after a leading segment, adds any query values,
 * uses POST where it sends a body, and turns the reply into its paired *Result through
 * createResult or createErrorResult. Search items nest from EswsPrefsSearchItemInfo through the
 * conn and arrDep wrappers and user input down to EswsPrefsObjectItemInfo places and
 * EswsPrefsAdvancedFormConnInfo options. Each level has createJSON for sending, a JSON constructor
 * for reading, and save plus a ParcelReader constructor that must list fields in the same order.
 * Two conversions happen on the way: place names switch between the server's display form and a
 * coded form, and transport type codes are mapped between server and app values.
 */
package cz.aldetor.cpsk.esws;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import app.log.TimeConstants;
import app.plates.VehiclePlateCountries;
import app.ranges2.CommonHelpers;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.cpp.ResourceIds;
import cz.aldetor.cpsk.crws.CrwsFormats;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.task.Task2;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.task.TaskErrors;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.StringUtils;


/**
 * Requests and models of the customer preference endpoints (favourites, search history, passengers, timetable combination and form info).
 */
public class EswsPrefs
{
	/**
	 * Adds an existing search item, named by searchItemId in the query string, to the customer's
	 * favourites. No body is built here.
	 */
	public static class EswsAddPrefsFavoriteParam extends EswsBase.BaseRequest {
	    public static final ApiCreator<EswsAddPrefsFavoriteParam> CREATOR = new PaymentPrefsTypeFactory(15);
	    private final String customerId;
	    private final int searchItemId;

	    public EswsAddPrefsFavoriteParam(String customerId, int searchItemId) {
	        this.customerId = customerId;
	        this.searchItemId = searchItemId;
	    }

	    @Override
	    public void addPathSegments(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext, List<String> pathSegments) {
	        pathSegments.add("00000000-0000-0000-0000-000000000000");
	        pathSegments.add("customer");
	        pathSegments.add(this.customerId);
	        pathSegments.add("prefs");
	        pathSegments.add("addFavorite");
	    }

	    @Override
	    public void addQueryParams(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext, Map<String, String> params) {
	        // The int is sent as its decimal text, so id 42 becomes searchItemId=42.
	        params.put("searchItemId", String.valueOf(this.searchItemId));
	    }

	    public String getCustomerId() {
	        return this.customerId;
	    }

	    public int getSearchItemId() {
	        return this.searchItemId;
	    }

	    @Override
	    public void save(ApiDataOutput dest, int flags) {
	        // customerId goes first, then searchItemId, the order the ParcelReader constructor
	        // reads them in.
	        dest.write(this.customerId);
	        dest.write(this.searchItemId);
	    }

	    @Override
	    public EswsPrefs.EswsAddPrefsFavoriteResult createErrorResult(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext,
	            TaskErrors.TaskError error) {
	        return new EswsPrefs.EswsAddPrefsFavoriteResult(this, error);
	    }

	    @Override
	    public EswsPrefs.EswsAddPrefsFavoriteResult createResult(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext,
	            JSONObject json) {
	        return new EswsPrefs.EswsAddPrefsFavoriteResult(this, json);
	    }

	    public EswsAddPrefsFavoriteParam(ParcelReader in) {
	        this.customerId = in.readString();
	        this.searchItemId = in.readInt();
	    }
	}

	/**
	 * Keeps only the base result state; nothing else from the reply is stored.
	 */
	public static class EswsAddPrefsFavoriteResult extends EswsBase.BaseResult<EswsPrefs.EswsAddPrefsFavoriteParam> {
	    public static final ApiCreator<EswsAddPrefsFavoriteResult> CREATOR = new PaymentPrefsTypeFactory(16);

	    public EswsAddPrefsFavoriteResult(EswsPrefs.EswsAddPrefsFavoriteParam param, TaskErrors.TaskError error) {
	        super(param, error);
	    }

	    @Override
	    public void save(ApiDataOutput dest, int flags) {
	        super.save(dest, flags);
	    }

	    public EswsAddPrefsFavoriteResult(EswsPrefs.EswsAddPrefsFavoriteParam param, JSONObject data) {
	        super(param, data);
	    }

	    public EswsAddPrefsFavoriteResult(ParcelReader in) {
	        super(in);
	    }
	}

	/**
	 * Adds a favourite by POSTing the whole search item as {"searchItem": ...} instead of an id.
	 * The reply's data value is kept as guid.
	 */
	public static class EswsAddPrefsFavoriteWithPutParam extends EswsBase.BaseRequest {
	    public static final ApiCreator<EswsAddPrefsFavoriteWithPutParam> CREATOR = new PaymentPrefsTypeFactory(17);
	    private final String customerId;
	    private final EswsPrefs.EswsPrefsSearchItemInfo searchItemInfo;

	    public EswsAddPrefsFavoriteWithPutParam(String customerId,
	            EswsPrefs.EswsPrefsSearchItemInfo searchItemInfo) {
	        this.customerId = customerId;
	        this.searchItemInfo = searchItemInfo;
	    }

	    @Override
	    public void addPathSegments(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext, List<String> pathSegments) {
	        pathSegments.add("00000000-0000-0000-0000-000000000000");
	        pathSegments.add("customer");
	        pathSegments.add(this.customerId);
	        pathSegments.add("prefs");
	        pathSegments.add("addFavorite");
	    }

	    @Override
	    public void addQueryParams(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext, Map<String, String> params) {
	    }

	    public String getCustomerId() {
	        return this.customerId;
	    }

	    @Override
	    public String getHttpMethod() {
	        return "POST";
	    }

	    @Override
	    public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext context) throws JSONException {
	        JSONObject json = new JSONObject();
	        // The TaskPostBody is cast to Task2 for the nested createJSON calls, so any other
	        // implementation fails here with a ClassCastException.
	        json.put("searchItem", this.searchItemInfo.createJSON((Task2) task));
	        return json;
	    }

	    @Override
	    public void save(ApiDataOutput dest, int flags) {
	        dest.write(this.customerId);
	        dest.write(this.searchItemInfo, flags);
	    }

	    @Override
	    public EswsPrefs.EswsAddPrefsFavoriteWithPutResult createErrorResult(EswsRequestContext context,
	            TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
	        // -1 marks the missing guid on errors, the same value the ParcelReader constructor
	        // uses for invalid results.
	        return new EswsPrefs.EswsAddPrefsFavoriteWithPutResult(this, error, -1);
	    }

	    @Override
	    public EswsPrefs.EswsAddPrefsFavoriteWithPutResult createResult(EswsRequestContext context,
	            TaskRequest.TaskRequestContext taskContext, JSONObject json) {
	        return new EswsPrefs.EswsAddPrefsFavoriteWithPutResult(this, json);
	    }

	    public EswsAddPrefsFavoriteWithPutParam(ParcelReader in) {
	        this.customerId = in.readString();
	        this.searchItemInfo = (EswsPrefs.EswsPrefsSearchItemInfo) in.readObject(EswsPrefs.EswsPrefsSearchItemInfo.CREATOR);
	    }
	}

	/**
	 * Result of the body-based add. guid is the number from the reply's data field, or -1 when the
	 * call failed.
	 */
	public static class EswsAddPrefsFavoriteWithPutResult
	        extends EswsBase.BaseResult<EswsPrefs.EswsAddPrefsFavoriteWithPutParam> {
	    public static final ApiCreator<EswsAddPrefsFavoriteWithPutResult> CREATOR = new PaymentPrefsTypeFactory(18);
	    private final int guid;

	    public EswsAddPrefsFavoriteWithPutResult(EswsPrefs.EswsAddPrefsFavoriteWithPutParam param,
	            TaskErrors.TaskError error, int guid) {
	        super(param, error);
	        this.guid = guid;
	    }

	    public int getGuid() {
	        return this.guid;
	    }

	    @Override
	    public void save(ApiDataOutput dest, int flags) {
	        super.save(dest, flags);
	        // guid is written only for valid results. The ParcelReader constructor reads it only
	        // then and otherwise sets -1, which keeps both sides in step.
	        if (isValidResult()) {
	            dest.write(this.guid);
	        }
	    }

	    public EswsAddPrefsFavoriteWithPutResult(EswsPrefs.EswsAddPrefsFavoriteWithPutParam param,
	            JSONObject data) {
	        super(param, data);
	        if (isValidResult()) {
	            // optInt gives 0 when data is missing or not numeric, so a valid result can carry
	            // guid 0. Only invalid results get -1.
	            this.guid = data.optInt("data");
	        } else {
	            this.guid = -1;
	        }
	    }

	    public EswsAddPrefsFavoriteWithPutResult(ParcelReader in) {
	        super(in);
	        if (isValidResult()) {
	            this.guid = in.readInt();
	        } else {
	            this.guid = -1;
	        }
	    }
	}

	/**
	 * Removes favourite searchItemId, sent in the query string like the add call.
	 */
	public static class EswsDeletePrefsFavoriteParam extends EswsBase.BaseRequest {
	    public static final ApiCreator<EswsDeletePrefsFavoriteParam> CREATOR = new PaymentPrefsTypeFactory(19);
	    private final String customerId;
	    private final int searchItemId;

	    public EswsDeletePrefsFavoriteParam(String customerId, int searchItemId) {
	        this.customerId = customerId;
	        this.searchItemId = searchItemId;
	    }

	    @Override
	    public void addPathSegments(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext, List<String> pathSegments) {
	        pathSegments.add("00000000-0000-0000-0000-000000000000");
	        pathSegments.add("customer");
	        pathSegments.add(this.customerId);
	        pathSegments.add("prefs");
	        pathSegments.add("deleteFavorite");
	    }

	    @Override
	    public void addQueryParams(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext, Map<String, String> params) {
	        params.put("searchItemId", String.valueOf(this.searchItemId));
	    }

	    public String getCustomerId() {
	        return this.customerId;
	    }

	    public int getSearchItemId() {
	        return this.searchItemId;
	    }

	    @Override
	    public void save(ApiDataOutput dest, int flags) {
	        dest.write(this.customerId);
	        // The ParcelReader constructor below reads customerId and then searchItemId in this
	        // order.
	        dest.write(this.searchItemId);
	    }

	    @Override
	    public EswsPrefs.EswsDeletePrefsFavoriteResult createErrorResult(EswsRequestContext context,
	            TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
	        return new EswsPrefs.EswsDeletePrefsFavoriteResult(this, error);
	    }

	    @Override
	    public EswsPrefs.EswsDeletePrefsFavoriteResult createResult(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext,
	            JSONObject json) {
	        return new EswsPrefs.EswsDeletePrefsFavoriteResult(this, json);
	    }

	    public EswsDeletePrefsFavoriteParam(ParcelReader in) {
	        this.customerId = in.readString();
	        this.searchItemId = in.readInt();
	    }
	}

	/**
	 * Keeps only the base result state.
	 */
	public static class EswsDeletePrefsFavoriteResult extends EswsBase.BaseResult<EswsPrefs.EswsDeletePrefsFavoriteParam> {
	    public static final ApiCreator<EswsDeletePrefsFavoriteResult> CREATOR = new PaymentPrefsTypeFactory(20);

	    public EswsDeletePrefsFavoriteResult(EswsPrefs.EswsDeletePrefsFavoriteParam param,
	            TaskErrors.TaskError error) {
	        super(param, error);
	    }

	    @Override
	    public void save(ApiDataOutput dest, int flags) {
	        super.save(dest, flags);
	    }

	    public EswsDeletePrefsFavoriteResult(EswsPrefs.EswsDeletePrefsFavoriteParam param, JSONObject data) {
	        super(param, data);
	    }

	    public EswsDeletePrefsFavoriteResult(ParcelReader in) {
	        super(in);
	    }
	}

	/**
	 * Calls prefs/delete with prefsToDelete as a query value; the int goes out unchanged as
	 * decimal text.
	 */
	public static class EswsDeletePrefsParam extends EswsBase.BaseRequest {
	    public static final ApiCreator<EswsDeletePrefsParam> CREATOR = new PaymentPrefsTypeFactory(21);
	    private final String customerId;
	    private final int prefsToDelete;

	    public EswsDeletePrefsParam(String customerId, int prefsToDelete) {
	        this.customerId = customerId;
	        this.prefsToDelete = prefsToDelete;
	    }

	    @Override
	    public void addPathSegments(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext, List<String> pathSegments) {
	        pathSegments.add("00000000-0000-0000-0000-000000000000");
	        pathSegments.add("customer");
	        pathSegments.add(this.customerId);
	        pathSegments.add("prefs");
	        pathSegments.add("delete");
	    }

	    @Override
	    public void addQueryParams(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext, Map<String, String> params) {
	        params.put("prefsToDelete", String.valueOf(this.prefsToDelete));
	    }

	    public String getCustomerId() {
	        return this.customerId;
	    }

	    public int getPrefsToDelete() {
	        return this.prefsToDelete;
	    }

	    @Override
	    public void save(ApiDataOutput dest, int flags) {
	        dest.write(this.customerId);
	        // The parcel order customerId, prefsToDelete matches the ParcelReader constructor.
	        dest.write(this.prefsToDelete);
	    }

	    @Override
	    public EswsPrefs.EswsDeletePrefsResult createErrorResult(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext,
	            TaskErrors.TaskError error) {
	        return new EswsPrefs.EswsDeletePrefsResult(this, error);
	    }

	    @Override
	    public EswsPrefs.EswsDeletePrefsResult createResult(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext,
	            JSONObject json) {
	        return new EswsPrefs.EswsDeletePrefsResult(this, json);
	    }

	    public EswsDeletePrefsParam(ParcelReader in) {
	        this.customerId = in.readString();
	        this.prefsToDelete = in.readInt();
	    }
	}

	/**
	 * Keeps only the base result state.
	 */
	public static class EswsDeletePrefsResult extends EswsBase.BaseResult<EswsPrefs.EswsDeletePrefsParam> {
	    public static final ApiCreator<EswsDeletePrefsResult> CREATOR = new PaymentPrefsTypeFactory(22);

	    public EswsDeletePrefsResult(EswsPrefs.EswsDeletePrefsParam param, TaskErrors.TaskError error) {
	        super(param, error);
	    }

	    @Override
	    public void save(ApiDataOutput dest, int flags) {
	        super.save(dest, flags);
	    }

	    public EswsDeletePrefsResult(EswsPrefs.EswsDeletePrefsParam param, JSONObject data) {
	        super(param, data);
	    }

	    public EswsDeletePrefsResult(ParcelReader in) {
	        super(in);
	    }
	}

	/**
	 * Fetches the favourites, history and shields for one tab, passing tabType and maxCount as
	 * query values. The Context is handed to the result so that places can be converted while
	 * parsing.
	 */
	public static class EswsGetPrefsFormInfoParam extends EswsBase.BaseRequest {
	    public static final ApiCreator<EswsGetPrefsFormInfoParam> CREATOR = new PaymentPrefsTypeFactory(23);
	    /**
	     * Not final and not parcelled. save leaves it out, so an instance rebuilt by the
	     * ParcelReader constructor has a null context.
	     */
	    private Context context;
	    private final String customerId;
	    private final int maxCount;
	    private final int tabType;

	    public EswsGetPrefsFormInfoParam(Context context, String customerId, int tabType, int maxCount) {
	        this.context = context;
	        this.customerId = customerId;
	        this.tabType = tabType;
	        this.maxCount = maxCount;
	    }

	    /**
	     * Static accessor the result uses to reach the private context while parsing.
	     */
	    public static Context getContext(EswsPrefs.EswsGetPrefsFormInfoParam param) {
	        return param.context;
	    }

	    @Override
	    public void addPathSegments(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext, List<String> pathSegments) {
	        pathSegments.add("00000000-0000-0000-0000-000000000000");
	        pathSegments.add("customer");
	        pathSegments.add(this.customerId);
	        pathSegments.add("prefs");
	        pathSegments.add("formInfo");
	    }

	    @Override
	    public void addQueryParams(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext, Map<String, String> params) {
	        params.put("tabType", String.valueOf(this.tabType));
	        // For example, tabType 1 and maxCount 20 give tabType=1&maxCount=20.
	        params.put("maxCount", String.valueOf(this.maxCount));
	    }

	    public String getCustomerId() {
	        return this.customerId;
	    }

	    public int getMaxCount() {
	        return this.maxCount;
	    }

	    public int getTabType() {
	        return this.tabType;
	    }

	    @Override
	    public void save(ApiDataOutput dest, int flags) {
	        // Writes customerId, tabType and maxCount in that order; the context is not written.
	        dest.write(this.customerId);
	        dest.write(this.tabType);
	        dest.write(this.maxCount);
	    }

	    @Override
	    public EswsPrefs.EswsGetPrefsFormInfoResult createErrorResult(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext,
	            TaskErrors.TaskError error) {
	        return new EswsPrefs.EswsGetPrefsFormInfoResult(this, error, null);
	    }

	    @Override
	    public EswsPrefs.EswsGetPrefsFormInfoResult createResult(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext,
	            JSONObject json) throws JSONException {
	        return new EswsPrefs.EswsGetPrefsFormInfoResult(this, json);
	    }

	    public EswsGetPrefsFormInfoParam(ParcelReader in) {
	        this.customerId = in.readString();
	        this.tabType = in.readInt();
	        this.maxCount = in.readInt();
	    }
	}

	/**
	 * Parsed form lists. info is null for error results.
	 */
	public static class EswsGetPrefsFormInfoResult extends EswsBase.BaseResult<EswsPrefs.EswsGetPrefsFormInfoParam> {
	    public static final ApiCreator<EswsGetPrefsFormInfoResult> CREATOR = new PaymentPrefsTypeFactory(24);
	    private final EswsPrefs.EswsPrefsFormInfo info;

	    public EswsGetPrefsFormInfoResult(EswsPrefs.EswsGetPrefsFormInfoParam param, TaskErrors.TaskError error,
	            EswsPrefs.EswsPrefsFormInfo info) {
	        super(param, error);
	        this.info = info;
	    }

	    public EswsPrefs.EswsPrefsFormInfo getInfo() {
	        return this.info;
	    }

	    @Override
	    public void save(ApiDataOutput dest, int flags) {
	        super.save(dest, flags);
	        if (isValidResult()) {
	            dest.write(this.info, flags);
	        }
	    }

	    public EswsGetPrefsFormInfoResult(EswsPrefs.EswsGetPrefsFormInfoParam param, JSONObject data)
	            throws JSONException {
	        super(param, data);
	        if (isValidResult()) {
	            // The request's context is passed down through EswsPrefsFormInfo to every place it
	            // parses.
	            this.info = new EswsPrefs.EswsPrefsFormInfo(data, EswsPrefs.EswsGetPrefsFormInfoParam.getContext(param));
	        } else {
	            this.info = null;
	        }
	    }

	    public EswsGetPrefsFormInfoResult(ParcelReader in) {
	        super(in);
	        if (isValidResult()) {
	            // info follows the base state in the parcel only for a valid result, matching
	            // save.
	            this.info = (EswsPrefs.EswsPrefsFormInfo) in.readObject(EswsPrefs.EswsPrefsFormInfo.CREATOR);
	        } else {
	            this.info = null;
	        }
	    }
	}

	/**
	 * Same request as EswsGetPrefsFormInfoParam with the action formInfoWithPassengers. Its reply
	 * holds the form lists and the saved passengers side by side.
	 */
	public static class EswsGetPrefsFormInfoWithPassengersParam extends EswsBase.BaseRequest {
	    public static final ApiCreator<EswsGetPrefsFormInfoWithPassengersParam> CREATOR = new PaymentPrefsTypeFactory(25);
	    /**
	     * As in EswsGetPrefsFormInfoParam, the context is not parcelled, and only an instance
	     * built by the first constructor carries one.
	     */
	    private Context context;
	    private final String customerId;
	    private final int maxCount;
	    private final int tabType;

	    public EswsGetPrefsFormInfoWithPassengersParam(Context context, String customerId, int tabType,
	            int maxCount) {
	        this.context = context;
	        this.customerId = customerId;
	        this.tabType = tabType;
	        this.maxCount = maxCount;
	    }

	    public static Context getContext(EswsPrefs.EswsGetPrefsFormInfoWithPassengersParam param) {
	        return param.context;
	    }

	    @Override
	    public void addPathSegments(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext, List<String> pathSegments) {
	        pathSegments.add("00000000-0000-0000-0000-000000000000");
	        pathSegments.add("customer");
	        pathSegments.add(this.customerId);
	        pathSegments.add("prefs");
	        pathSegments.add("formInfoWithPassengers");
	    }

	    @Override
	    public void addQueryParams(EswsRequestContext context, TaskRequest.TaskRequestContext taskContext, Map<String, String> params) {
	        params.put("tabType", String.valueOf(this.tabType));
	        params.put("maxCount", String.valueOf(this.maxCount));
	    }

	    public String getCustomerId() {
	        return this.customerId;
	    }

	    public int getMaxCount() {
	        return this.maxCount;
	    }

	    public int getTabType() {
	        return this.tabType;
	    }

	    @Override
	    public void save(ApiDataOutput dest, int flags) {
	        dest.write(this.customerId);
	        dest.write(this.tabType);
	        dest.write(this.maxCount);
	    }

	    @Override
	    public EswsPrefs.EswsGetPrefsFormInfoWithPassengersResult createErrorResult(EswsRequestContext context,
	            TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
	        return new EswsPrefs.EswsGetPrefsFormInfoWithPassengersResult(this, error, null);
	    }

	    @Override
	    public EswsPrefs.EswsGetPrefsFormInfoWithPassengersResult createResult(EswsRequestContext context,
	            TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
	        return new EswsPrefs.EswsGetPrefsFormInfoWithPassengersResult(this, json);
	    }

	    public EswsGetPrefsFormInfoWithPassengersParam(ParcelReader in) {
	        this.customerId = in.readString();
	        this.tabType = in.readInt();
	        this.maxCount = in.readInt();
	    }
	}

	/**
	 * Parsed form and passenger data. info is null for error results.
	 */
	public static class EswsGetPrefsFormInfoWithPassengersResult
	        extends EswsBase.BaseResult<EswsPrefs.EswsGetPrefsFormInfoWithPassengersParam> {
	    public static final ApiCreator<EswsGetPrefsFormInfoWithPassengersResult> CREATOR = new PaymentPrefsTypeFactory(26);
	    private final EswsPrefs.EswsPrefsFormWithPassengersInfo info;

	    public EswsGetPrefsFormInfoWithPassengersResult(EswsPrefs.EswsGetPrefsFormInfoWithPassengersParam param,
	            TaskErrors.TaskError error, EswsPrefs.EswsPrefsFormWithPassengersInfo info) {
	        super(param, error);
	        this.info = info;
	    }

	    public EswsPrefs.EswsPrefsFormWithPassengersInfo getInfo() {
	        return this.info;
	    }

	    @Override
	    public void save(ApiDataOutput dest, int flags) {
	        super.save(dest, flags);
	        if (isValidResult()) {
	            dest.write(this.info, flags);
	        }
	    }

	    public EswsGetPrefsFormInfoWithPassengersResult(EswsPrefs.EswsGetPrefsFormInfoWithPassengersParam param,
	            JSONObject data) throws JSONException {
	        super(param, data);
	        if (isValidResult()) {
	            // The context comes from the request, so a request restored from a parcel passes
	            // null.
	            this.info = new EswsPrefs.EswsPrefsFormWithPassengersInfo(data,
	                    EswsPrefs.EswsGetPrefsFormInfoWithPassengersParam.getContext(param));
	        } else {
	            this.info = null;
	        }
	    }

	    public EswsGetPrefsFormInfoWithPassengersResult(ParcelReader in) {
	        super(in);
	        if (isValidResult()) {
	            this.info = (EswsPrefs.EswsPrefsFormWithPassengersInfo) in.readObject(EswsPrefs.EswsPrefsFormWithPassengersInfo.CREATOR);
	        } else {
	            this.info = null;
	        }
	    }
	}

	/**
	 * Fetches the customer's saved passengers. It sends no query values and no body.
	 */
	public static class EswsGetPrefsPassengersParam extends EswsBase.BaseRequest {

	    public static final ApiCreator<EswsGetPrefsPassengersParam> CREATOR = new PaymentPrefsTypeFactory(27);
	    private final String customerId;

	    public EswsGetPrefsPassengersParam(String customerId) {
	        this.customerId = customerId;
	    }

	    @Override
	    public void addPathSegments(EswsRequestContext eswsRequestContext, TaskRequest.TaskRequestContext taskContext, List<String> list) {
	        list.add("YOUR_APP_ID");
	        list.add("customer");
	        list.add(this.customerId);
	        list.add("prefs");
	        list.add("passengers");
	    }

	    @Override
	    public void addQueryParams(EswsRequestContext eswsRequestContext, TaskRequest.TaskRequestContext taskContext, Map<String, String> map) {
	    }

	    public String getCustomerId() {
	        return this.customerId;
	    }

	    @Override
	    public void save(ApiDataOutput apiDataOutput, int flags) {
	        apiDataOutput.write(this.customerId);
	    }

	    @Override
	    public EswsPrefs.EswsGetPrefsPassengersResult createErrorResult(EswsRequestContext eswsRequestContext, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
	        return new EswsPrefs.EswsGetPrefsPassengersResult(this, error, null);
	    }

	    @Override
	    public EswsPrefs.EswsGetPrefsPassengersResult createResult(EswsRequestContext eswsRequestContext, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
	        return new EswsPrefs.EswsGetPrefsPassengersResult(this, json);
	    }

	    public EswsGetPrefsPassengersParam(ParcelReader reader) {
	        this.customerId = reader.readString();
	    }
	}

	/**
	 * Saved passengers. info is null for error results.
	 */
	public static class EswsGetPrefsPassengersResult extends EswsBase.BaseResult<EswsPrefs.EswsGetPrefsPassengersParam> {

	    public static final ApiCreator<EswsGetPrefsPassengersResult> CREATOR = new PaymentPrefsTypeFactory(28);
	    private final EswsPrefs.EswsPrefsPassengersInfo info;

	    public EswsGetPrefsPassengersResult(EswsPrefs.EswsGetPrefsPassengersParam param, TaskErrors.TaskError error, EswsPrefs.EswsPrefsPassengersInfo info) {
	        super(param, error);
	        this.info = info;
	    }

	    public EswsPrefs.EswsPrefsPassengersInfo getInfo() {
	        return this.info;
	    }

	    @Override
	    public void save(ApiDataOutput apiDataOutput, int flags) {
	        super.save(apiDataOutput, flags);
	        if (isValidResult()) {
	            apiDataOutput.write(this.info, flags);
	        }
	    }

	    public EswsGetPrefsPassengersResult(EswsPrefs.EswsGetPrefsPassengersParam param, JSONObject json) throws JSONException {
	        super(param, json);
	        if (isValidResult()) {
	            // No context is needed here because passengers hold no places.
	            this.info = new EswsPrefs.EswsPrefsPassengersInfo(json);
	        } else {
	            this.info = null;
	        }
	    }

	    public EswsGetPrefsPassengersResult(ParcelReader reader) {
	        super(reader);
	        if (isValidResult()) {
	            this.info = (EswsPrefs.EswsPrefsPassengersInfo) reader.readObject(EswsPrefs.EswsPrefsPassengersInfo.CREATOR);
	        } else {
	            this.info = null;
	        }
	    }
	}

	/**
	 * Moves favourite searchItemId within tab tabType. The constructor takes searchItemId before
	 * prevSearchItemId.
	 */
	public static class EswsMovePrefsFavoriteParam extends EswsBase.BaseRequest {

	    public static final ApiCreator<EswsMovePrefsFavoriteParam> CREATOR = new PaymentPrefsTypeFactory(29);
	    private final String customerId;
	    private final int prevSearchItemId;
	    private final int searchItemId;
	    private final int tabType;

	    public EswsMovePrefsFavoriteParam(String customerId, int searchItemId, int prevSearchItemId, int tabType) {
	        this.customerId = customerId;
	        this.searchItemId = searchItemId;
	        this.prevSearchItemId = prevSearchItemId;
	        this.tabType = tabType;
	    }

	    @Override
	    public void addPathSegments(EswsRequestContext eswsRequestContext, TaskRequest.TaskRequestContext taskContext, List<String> list) {
	        list.add("YOUR_APP_ID");
	        list.add("customer");
	        list.add(this.customerId);
	        list.add("prefs");
	        list.add("moveFavorite");
	    }

	    @Override
	    public void addQueryParams(EswsRequestContext eswsRequestContext, TaskRequest.TaskRequestContext taskContext, Map<String, String> map) {
	        map.put("searchItemId", String.valueOf(this.searchItemId));
	        int prevSearchItemId = this.prevSearchItemId;
	        // -2 leaves prevSearchItemId out of the query. For example, ids 7 and -2 with tab 1
	        // send searchItemId=7&tabType=1, while prevSearchItemId 3 would add
	        // prevSearchItemId=3.
	        if (prevSearchItemId != -2) {
	            map.put("prevSearchItemId", String.valueOf(prevSearchItemId));
	        }
	        map.put("tabType", String.valueOf(this.tabType));
	    }

	    public String getCustomerId() {
	        return this.customerId;
	    }

	    public int getPrevSearchItemId() {
	        return this.prevSearchItemId;
	    }

	    public int getSearchItemId() {
	        return this.searchItemId;
	    }

	    public int getTabType() {
	        return this.tabType;
	    }

	    /**
	     * All four values are parcelled, including a -2, so the omission rule still applies after
	     * a restore.
	     */
	    @Override
	    public void save(ApiDataOutput apiDataOutput, int flags) {
	        apiDataOutput.write(this.customerId);
	        apiDataOutput.write(this.searchItemId);
	        apiDataOutput.write(this.prevSearchItemId);
	        apiDataOutput.write(this.tabType);
	    }

	    @Override
	    public EswsPrefs.EswsMovePrefsFavoriteResult createErrorResult(EswsRequestContext eswsRequestContext, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
	        return new EswsPrefs.EswsMovePrefsFavoriteResult(this, error);
	    }

	    @Override
	    public EswsPrefs.EswsMovePrefsFavoriteResult createResult(EswsRequestContext eswsRequestContext, TaskRequest.TaskRequestContext taskContext, JSONObject json) {
	        return new EswsPrefs.EswsMovePrefsFavoriteResult(this, json);
	    }

	    public EswsMovePrefsFavoriteParam(ParcelReader reader) {
	        this.customerId = reader.readString();
	        this.searchItemId = reader.readInt();
	        this.prevSearchItemId = reader.readInt();
	        this.tabType = reader.readInt();
	    }
	}

	public static class EswsMovePrefsFavoriteResult extends EswsBase.BaseResult<EswsPrefs.EswsMovePrefsFavoriteParam> {

	    /**
	     * From here on the CREATORs use PrefsTicketTypeFactory, numbered 0 to 19 with each number
	     * used once.
	     */
	    public static final ApiCreator<EswsMovePrefsFavoriteResult> CREATOR = new PrefsTicketTypeFactory(0);

	    public EswsMovePrefsFavoriteResult(EswsPrefs.EswsMovePrefsFavoriteParam param, TaskErrors.TaskError error) {
	        super(param, error);
	    }

	    @Override
	    public void save(ApiDataOutput apiDataOutput, int flags) {
	        super.save(apiDataOutput, flags);
	    }

	    public EswsMovePrefsFavoriteResult(EswsPrefs.EswsMovePrefsFavoriteParam param, JSONObject json) {
	        super(param, json);
	    }

	    public EswsMovePrefsFavoriteResult(ParcelReader reader) {
	        super(reader);
	    }
	}

	/**
	 * Advanced options of an arrivals or departures search: a list of transport type codes,
	 * compared by value.
	 */
	public static class EswsPrefsAdvancedFormArrDepInfo extends ApiBase.ApiParcelable {

	    public static final ApiCreator<EswsPrefsAdvancedFormArrDepInfo> CREATOR = new PrefsTicketTypeFactory(1);
	    private final ImmutableList trTypes;

	    public EswsPrefsAdvancedFormArrDepInfo(JSONObject json) throws JSONException {
	        // Collects the items into a growing buffer, then wraps it as an immutable list
	        Object[] contents = new Object[4];
	        // The buffer starts with 4 slots and grows to max(needed, len + len/2 + 1), so 4 slots
	        // become 7, then 11. Five codes fill a 7-slot array that is trimmed to 5 before
	        // copying.
	        JSONArray array = CommonHelpers.optJSONArrayOrEmpty("trTypes", json);
	        int size = 0;
	        for (int i = 0; i < array.length(); i++) {
	            // getInt throws JSONException for an element that cannot be read as a number.
	            Integer trType = Integer.valueOf(array.getInt(i));
	            int newSize = size + 1;
	            if (contents.length < newSize) {
	                contents = Arrays.copyOf(contents, Math.max(newSize, contents.length + (contents.length >> 1) + 1));
	            }
	            contents[size] = trType;
	            size = newSize;
	        }
	        // ImmutableList.copyOf rejects null elements, so the array is first cut to size to
	        // drop the unused trailing slots.
	        this.trTypes = (ImmutableList) ImmutableList.copyOf(Arrays.copyOf(contents, size));
	    }

	    /**
	     * Writes the codes unchanged, unlike EswsPrefsAdvancedFormConnInfo, which converts them
	     * back to server codes.
	     */
	    public JSONObject createJSON() throws JSONException {
	        JSONObject json = new JSONObject();
	        JSONArray array = new JSONArray();
	        ListIterator iterator = this.trTypes.listIterator(0);
	        while (iterator.hasNext()) {
	            array.put(((Integer) iterator.next()).intValue());
	        }
	        json.put("trTypes", array);
	        return json;
	    }

	    @Override
	    public boolean equals(Object obj) {
	        if (this == obj) {
	            return true;
	        }
	        if (obj == null || getClass() != obj.getClass()) {
	            return false;
	        }
	        ImmutableList trTypes = this.trTypes;
	        ImmutableList otherTrTypes = ((EswsPrefs.EswsPrefsAdvancedFormArrDepInfo) obj).trTypes;
	        // Equality is list equality on trTypes, so the same codes in a different order do not
	        // match.
	        return trTypes != null ? trTypes.equals(otherTrTypes) : otherTrTypes == null;
	    }

	    public ImmutableList getTrTypes() {
	        return this.trTypes;
	    }

	    @Override
	    public int hashCode() {
	        ImmutableList trTypes = this.trTypes;
	        if (trTypes != null) {
	            return trTypes.hashCode();
	        }
	        return 0;
	    }

	    @Override
	    public void save(ApiDataOutput apiDataOutput, int flags) {
	        // The list is written as one block with writeIntegers and read back with readIntegers.
	        apiDataOutput.writeIntegers(this.trTypes);
	    }

	    public EswsPrefsAdvancedFormArrDepInfo(ParcelReader reader) {
	        this.trTypes = reader.readIntegers();
	    }
	}

	/**
	 * Advanced options of a connection search. The JSON constructor converts server transport
	 * codes to app codes and uses maxChange 4, minTime -1 and maxArcLengthFrom -1 as fallbacks
	 * when optInt finds no number. createJSON leaves out values equal to those fallbacks and
	 * converts the codes back.
	 */
	public static class EswsPrefsAdvancedFormConnInfo extends ApiBase.ApiParcelable {

	    /**
	     * Same value as the literal 4 that the JSON constructor uses as the maxChange fallback and
	     * that createJSON treats as the value to omit.
	     */
	    public static final int DEF_MAX_CHANGES = 4;
	    public static final ApiCreator<EswsPrefsAdvancedFormConnInfo> CREATOR = new PrefsTicketTypeFactory(2);
	    private final boolean bicycle;
	    private final boolean children;
	    private final boolean lowDeckConn;
	    private final boolean lowDeckConnTr;
	    private final int maxArcLengthFrom;
	    private final int maxChange;
	    private final int minTime;
	    private final boolean noReservation;
	    private final boolean ownerMaskExcludeInclude;
	    private final String ownerMaskNames;
	    private final ImmutableList trTypes;
	    private final boolean wheelChair;
	    private final ImmutableList vias;

	    public EswsPrefsAdvancedFormConnInfo(JSONObject json, Context context) throws JSONException {
	        // Collects the items into a growing buffer, then wraps it as an immutable list
	        Object[] viaItems = new Object[4];
	        // Each via is parsed with the same context as the whole item. The buffer grows as in
	        // EswsPrefsAdvancedFormArrDepInfo.
	        JSONArray viaArray = CommonHelpers.optJSONArrayOrEmpty("vias", json);
	        int viaCount = 0;
	        for (int i = 0; i < viaArray.length(); i++) {
	            EswsPrefs.EswsPrefsObjectItemInfo via = new EswsPrefs.EswsPrefsObjectItemInfo(viaArray.getJSONObject(i), context);
	            int newViaCount = viaCount + 1;
	            if (viaItems.length < newViaCount) {
	                viaItems = Arrays.copyOf(viaItems, Math.max(newViaCount, viaItems.length + (viaItems.length >> 1) + 1));
	            }
	            viaItems[viaCount] = via;
	            viaCount = newViaCount;
	        }
	        this.vias = (ImmutableList) ImmutableList.copyOf(Arrays.copyOf(viaItems, viaCount));
	        this.maxChange = json.optInt("maxChange", 4);
	        this.minTime = json.optInt("minTime", -1);
	        // This flag is read from bigTrain, and createJSON writes it back under the same key.
	        this.noReservation = json.optBoolean("bigTrain");
	        this.lowDeckConn = json.optBoolean("lowDeckConn");
	        this.lowDeckConnTr = json.optBoolean("lowDeckConnTr");
	        this.wheelChair = json.optBoolean("wheelChair");
	        this.children = json.optBoolean("children");
	        this.bicycle = json.optBoolean("bicycle");
	        // An empty ownerMaskNames makes createJSON skip both owner mask keys, including
	        // ownerMaskExcludeInclude.
	        this.ownerMaskNames = CommonHelpers.optStringOrEmpty("ownerMaskNames", json);
	        this.ownerMaskExcludeInclude = json.optBoolean("ownerMaskExcludeInclude");
	        Object[] trTypeItems = new Object[4];
	        JSONArray trTypeArray = CommonHelpers.optJSONArrayOrEmpty("trTypes", json);
	        int trTypeCount = 0;
	        for (int i2 = 0; i2 < trTypeArray.length(); i2++) {
	            Integer trType = Integer.valueOf(trTypeArray.getInt(i2));
	            int newTrTypeCount = trTypeCount + 1;
	            if (trTypeItems.length < newTrTypeCount) {
	                trTypeItems = Arrays.copyOf(trTypeItems, Math.max(newTrTypeCount, trTypeItems.length + (trTypeItems.length >> 1) + 1));
	            }
	            trTypeItems[trTypeCount] = trType;
	            trTypeCount = newTrTypeCount;
	        }
	        // Codes are stored as app codes. For example, server codes [200, 300, 315] become 2, 3
	        // and 1 in HashSet order.
	        this.trTypes = convertPrefsTrTypesToAppTrTypes(ImmutableList.copyOf(Arrays.copyOf(trTypeItems, trTypeCount)));
	        this.maxArcLengthFrom = json.optInt("maxArcLengthFrom", -1);
	    }

	    /**
	     * Expands app codes into server codes. A code with an entry adds its whole list, any other
	     * non-zero code passes through, and 0 is dropped. Duplicates collapse and the order
	     * follows the HashSet, so [1, 4, 0, 77] gives {315, 306, 77}.
	     */
	    public ImmutableList convertAppTrTypesToPrefsTrTypes(ImmutableList list) {
	        HashMap hashMap = new HashMap();
	        hashMap.put(1, Collections.singletonList(315));
	        hashMap.put(2, Arrays.asList(new Integer[]{154, 200, 201, 202, 301, 304, 305, 308, 310, 311, 312, 314, 318, 319, 320}));
	        hashMap.put(3, Arrays.asList(new Integer[]{300, 309, 317}));
	        hashMap.put(4, Collections.singletonList(306));
	        hashMap.put(5, Collections.singletonList(302));
	        hashMap.put(6, Arrays.asList(new Integer[]{155, 307, 507}));
	        hashMap.put(7, Collections.singletonList(400));
	        hashMap.put(8, Collections.singletonList(316));
	        hashMap.put(9, Collections.singletonList(303));
	        // Null or empty input returns null rather than an empty list. createJSON calls this
	        // only with a non-empty list.
	        if (list == null || list.isEmpty()) {
	            list = null;
	        } else {
	            HashSet hashSet = new HashSet();
	            ListIterator iterator = list.listIterator(0);
	            while (iterator.hasNext()) {
	                Integer num = (Integer) iterator.next();
	                List list2 = (List) hashMap.get(num);
	                if (list2 != null) {
	                    hashSet.addAll(list2);
	                } else if (num.intValue() != 0) {
	                    hashSet.add(num);
	                }
	            }
	            return ImmutableList.copyOf(hashSet);
	        }
	        return list;
	    }

	    /**
	     * Maps each server code to an app code and keeps codes that have no entry. The codes 309,
	     * 317, 400 and 316 have no entry, so app code 3 expanded by
	     * convertAppTrTypesToPrefsTrTypes and mapped back gives {3, 309, 317}.
	     */
	    public ImmutableList convertPrefsTrTypesToAppTrTypes(ImmutableList list) {
	        HashMap hashMap = new HashMap();
	        hashMap.put(200, 2);
	        hashMap.put(201, 2);
	        hashMap.put(202, 2);
	        hashMap.put(154, 2);
	        hashMap.put(301, 2);
	        hashMap.put(304, 2);
	        hashMap.put(305, 2);
	        hashMap.put(308, 2);
	        hashMap.put(310, 2);
	        hashMap.put(311, 2);
	        hashMap.put(312, 2);
	        hashMap.put(314, 2);
	        hashMap.put(318, 2);
	        hashMap.put(319, 2);
	        hashMap.put(320, 2);
	        hashMap.put(315, 1);
	        hashMap.put(300, 3);
	        hashMap.put(302, 5);
	        hashMap.put(303, 9);
	        hashMap.put(306, 4);
	        hashMap.put(155, 6);
	        hashMap.put(307, 6);
	        hashMap.put(507, 6);
	        // Null or empty input gives an empty list.
	        if (list == null || list.isEmpty()) {
	            return ImmutableList.of();
	        }
	        HashSet hashSet = new HashSet(list.size());
	        ListIterator iterator = list.listIterator(0);
	        while (iterator.hasNext()) {
	            Integer num = (Integer) iterator.next();
	            Integer num2 = (Integer) hashMap.get(num);
	            if (num2 != null) {
	                hashSet.add(num2);
	            } else {
	                hashSet.add(num);
	            }
	        }
	        // Any one of 150, 151, 152, 153 or 156 also adds 0, so the check below can pass
	        // without 0 in the input.
	        if (hashSet.contains(150) || hashSet.contains(151) || hashSet.contains(152) || hashSet.contains(153) || hashSet.contains(156)) {
	            hashSet.add(0);
	        }
	        // When every type is selected, an empty list is returned
	        if (hashSet.contains(0) && hashSet.contains(150) && hashSet.contains(151) && hashSet.contains(152) && hashSet.contains(153) && hashSet.contains(156) && hashSet.contains(2) && hashSet.contains(3) && hashSet.contains(4) && hashSet.contains(5) && hashSet.contains(6) && hashSet.contains(9)) {
	            return ImmutableList.of();
	        }
	        // The list order follows HashSet iteration, not the input order.
	        return ImmutableList.copyOf(hashSet);
	    }

	    /**
	     * Writes only what differs from the fallback values, so options at their fallbacks produce
	     * {}. EswsPrefsUserInputConnInfo then leaves advancedForm out.
	     */
	    public JSONObject createJSON(Task2 task) throws JSONException {
	        JSONObject json = new JSONObject();
	        if (!this.vias.isEmpty()) {
	            JSONArray array = new JSONArray();
	            ListIterator iterator = this.vias.listIterator(0);
	            while (iterator.hasNext()) {
	                array.put(((EswsPrefs.EswsPrefsObjectItemInfo) iterator.next()).createJSON(task));
	            }
	            json.put("vias", array);
	        }
	        int maxChange = this.maxChange;
	        // 4 is the fallback and is omitted. minTime is written only when it is 0 or more, so
	        // its fallback -1 is never sent.
	        if (maxChange != 4) {
	            json.put("maxChange", maxChange);
	        }
	        int minTime = this.minTime;
	        if (minTime >= 0) {
	            json.put("minTime", minTime);
	        }
	        boolean noReservation = this.noReservation;
	        if (noReservation) {
	            json.put("bigTrain", noReservation);
	        }
	        boolean lowDeckConn = this.lowDeckConn;
	        if (lowDeckConn) {
	            json.put("lowDeckConn", lowDeckConn);
	        }
	        boolean lowDeckConnTr = this.lowDeckConnTr;
	        if (lowDeckConnTr) {
	            json.put("lowDeckConnTr", lowDeckConnTr);
	        }
	        boolean wheelChair = this.wheelChair;
	        if (wheelChair) {
	            json.put("wheelChair", wheelChair);
	        }
	        boolean children = this.children;
	        if (children) {
	            json.put("children", children);
	        }
	        boolean bicycle = this.bicycle;
	        if (bicycle) {
	            json.put("bicycle", bicycle);
	        }
	        // The two owner mask keys are sent together or not at all, depending on whether the
	        // names are non-empty.
	        if (!this.ownerMaskNames.isEmpty()) {
	            json.put("ownerMaskNames", this.ownerMaskNames);
	            json.put("ownerMaskExcludeInclude", this.ownerMaskExcludeInclude);
	        }
	        if (!this.trTypes.isEmpty()) {
	            JSONArray array2 = new JSONArray();
	            // The stored app codes are expanded back to server codes on the way out. For
	            // example, {1, 4} becomes [315, 306] in set order.
	            ListIterator iterator2 = convertAppTrTypesToPrefsTrTypes(this.trTypes).listIterator(0);
	            while (iterator2.hasNext()) {
	                array2.put(((Integer) iterator2.next()).intValue());
	            }
	            json.put("trTypes", array2);
	        }
	        int maxArcLengthFrom = this.maxArcLengthFrom;
	        // -1 is the fallback and is not sent; 0 and positive values are.
	        if (maxArcLengthFrom != -1) {
	            json.put("maxArcLengthFrom", maxArcLengthFrom);
	        }
	        return json;
	    }

	    @Override
	    public boolean equals(Object obj) {
	        if (this == obj) {
	            return true;
	        }
	        if (obj == null || getClass() != obj.getClass()) {
	            return false;
	        }
	        EswsPrefs.EswsPrefsAdvancedFormConnInfo that = (EswsPrefs.EswsPrefsAdvancedFormConnInfo) obj;
	        // Compares every field. trTypes and vias are compared as lists, so the same codes in
	        // another order count as different.
	        return this.bicycle == that.bicycle && this.children == that.children && this.lowDeckConn == that.lowDeckConn
	                && this.lowDeckConnTr == that.lowDeckConnTr && this.maxArcLengthFrom == that.maxArcLengthFrom
	                && this.maxChange == that.maxChange && this.minTime == that.minTime
	                && this.noReservation == that.noReservation && this.ownerMaskExcludeInclude == that.ownerMaskExcludeInclude
	                && this.wheelChair == that.wheelChair && Objects.equals(this.ownerMaskNames, that.ownerMaskNames)
	                && Objects.equals(this.trTypes, that.trTypes) && Objects.equals(this.vias, that.vias);
	    }

	    @Override
	    public int hashCode() {
	        // Hashes the same thirteen fields that equals compares, keeping the two consistent.
	        return Objects.hash(this.bicycle, this.children, this.lowDeckConn, this.lowDeckConnTr, this.maxArcLengthFrom,
	                this.maxChange, this.minTime, this.noReservation, this.ownerMaskExcludeInclude, this.wheelChair,
	                this.ownerMaskNames, this.trTypes, this.vias);
	    }

	    public int getMaxChange() {
	        return this.maxChange;
	    }

	    public int getMinTime() {
	        return this.minTime;
	    }

	    public String getOwnerMaskNames() {
	        return this.ownerMaskNames;
	    }

	    public ImmutableList getTrTypes() {
	        return this.trTypes;
	    }

	    public ImmutableList getVias() {
	        return this.vias;
	    }

	    public boolean isBicycle() {
	        return this.bicycle;
	    }

	    public boolean isChildren() {
	        return this.children;
	    }

	    public boolean isLowDeckConn() {
	        return this.lowDeckConn;
	    }

	    public boolean isLowDeckConnTr() {
	        return this.lowDeckConnTr;
	    }

	    public boolean isNoReservation() {
	        return this.noReservation;
	    }

	    public boolean isOwnerMaskExcludeInclude() {
	        return this.ownerMaskExcludeInclude;
	    }

	    /**
	     * Counts as on only for a positive maxArcLengthFrom; both the fallback -1 and 0 mean off.
	     */
	    public boolean isWalkingBeginningEndOn() {
	        return this.maxArcLengthFrom > 0;
	    }

	    public boolean isWheelChair() {
	        return this.wheelChair;
	    }

	    /**
	     * Parcel order: vias, maxChange, minTime, the six flags from noReservation to bicycle,
	     * ownerMaskNames, ownerMaskExcludeInclude, trTypes, then maxArcLengthFrom. The
	     * ParcelReader constructor reads the same sequence.
	     */
	    @Override
	    public void save(ApiDataOutput apiDataOutput, int flags) {
	        apiDataOutput.write(this.vias, flags);
	        apiDataOutput.write(this.maxChange);
	        apiDataOutput.write(this.minTime);
	        apiDataOutput.write(this.noReservation);
	        apiDataOutput.write(this.lowDeckConn);
	        apiDataOutput.write(this.lowDeckConnTr);
	        apiDataOutput.write(this.wheelChair);
	        apiDataOutput.write(this.children);
	        apiDataOutput.write(this.bicycle);
	        apiDataOutput.write(this.ownerMaskNames);
	        apiDataOutput.write(this.ownerMaskExcludeInclude);
	        apiDataOutput.writeIntegers(this.trTypes);
	        apiDataOutput.write(this.maxArcLengthFrom);
	    }

	    /**
	     * Values are stored as given with no conversion. createJSON will run
	     * convertAppTrTypesToPrefsTrTypes on trTypes.
	     */
	    public EswsPrefsAdvancedFormConnInfo(ImmutableList vias, int maxChange, int minTime, boolean noReservation, boolean lowDeckConn, boolean lowDeckConnTr, boolean wheelChair, boolean children, boolean bicycle, String ownerMaskNames, boolean ownerMaskExcludeInclude, ImmutableList trTypes, int maxArcLengthFrom) {
	        this.vias = vias;
	        this.maxChange = maxChange;
	        this.minTime = minTime;
	        this.noReservation = noReservation;
	        this.lowDeckConn = lowDeckConn;
	        this.lowDeckConnTr = lowDeckConnTr;
	        this.wheelChair = wheelChair;
	        this.children = children;
	        this.bicycle = bicycle;
	        this.ownerMaskNames = ownerMaskNames;
	        this.ownerMaskExcludeInclude = ownerMaskExcludeInclude;
	        this.trTypes = trTypes;
	        this.maxArcLengthFrom = maxArcLengthFrom;
	    }

	    public EswsPrefsAdvancedFormConnInfo(ParcelReader reader) {
	        this.vias = reader.readImmutableList(EswsPrefs.EswsPrefsObjectItemInfo.CREATOR);
	        this.maxChange = reader.readInt();
	        this.minTime = reader.readInt();
	        this.noReservation = reader.readBoolean();
	        this.lowDeckConn = reader.readBoolean();
	        this.lowDeckConnTr = reader.readBoolean();
	        this.wheelChair = reader.readBoolean();
	        this.children = reader.readBoolean();
	        this.bicycle = reader.readBoolean();
	        this.ownerMaskNames = reader.readString();
	        this.ownerMaskExcludeInclude = reader.readBoolean();
	        this.trTypes = reader.readIntegers();
	        this.maxArcLengthFrom = reader.readInt();
	    }
	}

	/**
	 * Three lists from one form reply: favourites from the key favorite, history and shields. Each
	 * is kept as an immutable list.
	 */
	public static class EswsPrefsFormInfo extends ApiBase.ApiParcelable {
	    public static final ApiCreator<EswsPrefsFormInfo> CREATOR = new PrefsTicketTypeFactory(3);

	    private final ImmutableList<EswsPrefs.EswsPrefsSearchItemInfo> favorites;
	    private final ImmutableList<EswsPrefs.EswsPrefsSearchItemInfo> history;
	    private final ImmutableList<EswsPrefs.EswsPrefsShieldInfo> shields;

	    public EswsPrefsFormInfo(JSONObject json, Context context) throws JSONException {
	        // each list is collected into a growing array with an initial capacity of 4
	        Object[] items = new Object[4];
	        // Each favourite and history item is parsed with the context, so its places get their
	        // coded names while being read.
	        JSONArray array = CommonHelpers.optJSONArrayOrEmpty("favorite", json);
	        int count = 0;
	        for (int index = 0; index < array.length(); ++index) {
	            EswsPrefs.EswsPrefsSearchItemInfo info = new EswsPrefs.EswsPrefsSearchItemInfo(array.getJSONObject(index), context);
	            if (items.length < count + 1) {
	                items = Arrays.copyOf(items, Math.max(count + 1, items.length + (items.length >> 1) + 1));
	            }
	            items[count++] = info;
	        }
	        // The cast to a raw ImmutableList lets the Object[] copy be stored in the typed field.
	        this.favorites = (ImmutableList) ImmutableList.copyOf(Arrays.copyOf(items, count));
	        items = new Object[4];
	        array = CommonHelpers.optJSONArrayOrEmpty("history", json);
	        count = 0;
	        for (int index = 0; index < array.length(); ++index) {
	            EswsPrefs.EswsPrefsSearchItemInfo info = new EswsPrefs.EswsPrefsSearchItemInfo(array.getJSONObject(index), context);
	            if (items.length < count + 1) {
	                items = Arrays.copyOf(items, Math.max(count + 1, items.length + (items.length >> 1) + 1));
	            }
	            items[count++] = info;
	        }
	        this.history = (ImmutableList) ImmutableList.copyOf(Arrays.copyOf(items, count));
	        items = new Object[4];
	        array = CommonHelpers.optJSONArrayOrEmpty("shields", json);
	        count = 0;
	        for (int index = 0; index < array.length(); ++index) {
	            EswsPrefs.EswsPrefsShieldInfo info = new EswsPrefs.EswsPrefsShieldInfo(array.getJSONObject(index));
	            if (items.length < count + 1) {
	                items = Arrays.copyOf(items, Math.max(count + 1, items.length + (items.length >> 1) + 1));
	            }
	            items[count++] = info;
	        }
	        this.shields = (ImmutableList) ImmutableList.copyOf(Arrays.copyOf(items, count));
	    }

	    public ImmutableList<EswsPrefs.EswsPrefsSearchItemInfo> getFavorites() {
	        return this.favorites;
	    }

	    public ImmutableList<EswsPrefs.EswsPrefsSearchItemInfo> getHistory() {
	        return this.history;
	    }

	    public ImmutableList<EswsPrefs.EswsPrefsShieldInfo> getShields() {
	        return this.shields;
	    }

	    /**
	     * Favourites, history and shields are written in this order and read back in the same
	     * order below.
	     */
	    @Override
	    public void save(ApiDataOutput parcel, int flags) {
	        parcel.write(this.favorites, flags);
	        parcel.write(this.history, flags);
	        parcel.write(this.shields, flags);
	    }

	    public EswsPrefsFormInfo(ParcelReader parcel) {
	        this.favorites = parcel.readImmutableList(EswsPrefs.EswsPrefsSearchItemInfo.CREATOR);
	        this.history = parcel.readImmutableList(EswsPrefs.EswsPrefsSearchItemInfo.CREATOR);
	        this.shields = parcel.readImmutableList(EswsPrefs.EswsPrefsShieldInfo.CREATOR);
	    }
	}

	/**
	 * Pairs the form lists from the form object with the passengers from the passengers object of
	 * one reply.
	 */
	public static class EswsPrefsFormWithPassengersInfo extends ApiBase.ApiParcelable {
	    public static final ApiCreator<EswsPrefsFormWithPassengersInfo> CREATOR = new PrefsTicketTypeFactory(4);

	    private final EswsPrefs.EswsPrefsFormInfo formInfo;
	    private final EswsPrefs.EswsPrefsPassengersInfo passengersInfo;

	    public EswsPrefsFormWithPassengersInfo(JSONObject json, Context context) throws JSONException {
	        // The context is needed only by the form part, whose places are converted.
	        this.formInfo = new EswsPrefs.EswsPrefsFormInfo(CommonHelpers.optJSONObjectOrEmpty("form", json), context);
	        this.passengersInfo = new EswsPrefs.EswsPrefsPassengersInfo(CommonHelpers.optJSONObjectOrEmpty("passengers", json));
	    }

	    public EswsPrefs.EswsPrefsFormInfo getFormInfo() {
	        return this.formInfo;
	    }

	    public EswsPrefs.EswsPrefsPassengersInfo getPassengersInfo() {
	        return this.passengersInfo;
	    }

	    @Override
	    public void save(ApiDataOutput parcel, int flags) {
	        parcel.write(this.formInfo, flags);
	        parcel.write(this.passengersInfo, flags);
	    }

	    public EswsPrefsFormWithPassengersInfo(ParcelReader parcel) {
	        this.formInfo = (EswsPrefs.EswsPrefsFormInfo)parcel.readObject(EswsPrefs.EswsPrefsFormInfo.CREATOR);
	        this.passengersInfo = (EswsPrefs.EswsPrefsPassengersInfo)parcel.readObject(EswsPrefs.EswsPrefsPassengersInfo.CREATOR);
	    }
	}

	/**
	 * Wraps arrivals or departures user input under the key userInput in both JSON directions.
	 * Equality and hash come from that input alone.
	 */
	public static class EswsPrefsItemArrDepInfo extends ApiBase.ApiParcelable {
	    public static final ApiCreator<EswsPrefsItemArrDepInfo> CREATOR = new PrefsTicketTypeFactory(5);

	    private final EswsPrefs.EswsPrefsUserInputArrDepInfo userInput;

	    public EswsPrefsItemArrDepInfo(EswsPrefs.EswsPrefsUserInputArrDepInfo eswsPrefsUserInputArrDepInfo) {
	        this.userInput = eswsPrefsUserInputArrDepInfo;
	    }

	    public EswsPrefsItemArrDepInfo(JSONObject json, Context context) {
	        this.userInput = new EswsPrefs.EswsPrefsUserInputArrDepInfo(CommonHelpers.optJSONObjectOrEmpty("userInput", json), context);
	    }

	    public JSONObject createJSON(Task2 task) throws JSONException {
	        JSONObject json = new JSONObject();
	        json.put("userInput", this.userInput.createJSON(task));
	        return json;
	    }

	    @Override
	    public boolean equals(Object obj) {
	        if (this == obj) {
	            return true;
	        }
	        if (obj == null || getClass() != obj.getClass()) {
	            return false;
	        }
	        return Objects.equals(this.userInput, ((EswsPrefs.EswsPrefsItemArrDepInfo) obj).userInput);
	    }

	    @Override
	    public int hashCode() {
	        return Objects.hashCode(this.userInput);
	    }

	    public EswsPrefs.EswsPrefsUserInputArrDepInfo getUserInput() {
	        return this.userInput;
	    }

	    @Override
	    public void save(ApiDataOutput parcel, int flags) {
	        parcel.write(this.userInput, flags);
	    }

	    public EswsPrefsItemArrDepInfo(ParcelReader parcel) {
	        this.userInput = (EswsPrefs.EswsPrefsUserInputArrDepInfo)parcel.readObject(EswsPrefs.EswsPrefsUserInputArrDepInfo.CREATOR);
	    }
	}

	/**
	 * Wraps connection user input under the key userInput in both JSON directions. Equality and
	 * hash come from that input alone.
	 */
	public static class EswsPrefsItemConnInfo extends ApiBase.ApiParcelable {
	    public static final ApiCreator<EswsPrefsItemConnInfo> CREATOR = new PrefsTicketTypeFactory(6);

	    private final EswsPrefs.EswsPrefsUserInputConnInfo userInput;

	    public EswsPrefsItemConnInfo(EswsPrefs.EswsPrefsUserInputConnInfo eswsPrefsUserInputConnInfo) {
	        this.userInput = eswsPrefsUserInputConnInfo;
	    }

	    public EswsPrefsItemConnInfo(JSONObject json, Context context) throws JSONException {
	        this.userInput = new EswsPrefs.EswsPrefsUserInputConnInfo(CommonHelpers.optJSONObjectOrEmpty("userInput", json), context);
	    }

	    public JSONObject createJSON(Task2 task) throws JSONException {
	        JSONObject json = new JSONObject();
	        json.put("userInput", this.userInput.createJSON(task));
	        return json;
	    }

	    @Override
	    public boolean equals(Object obj) {
	        if (this == obj) {
	            return true;
	        }
	        if (obj == null || getClass() != obj.getClass()) {
	            return false;
	        }
	        return Objects.equals(this.userInput, ((EswsPrefs.EswsPrefsItemConnInfo) obj).userInput);
	    }

	    @Override
	    public int hashCode() {
	        return Objects.hashCode(this.userInput);
	    }

	    public EswsPrefs.EswsPrefsUserInputConnInfo getUserInput() {
	        return this.userInput;
	    }

	    @Override
	    public void save(ApiDataOutput parcel, int flags) {
	        parcel.write(this.userInput, flags);
	    }

	    public EswsPrefsItemConnInfo(ParcelReader parcel) {
	        this.userInput = (EswsPrefs.EswsPrefsUserInputConnInfo)parcel.readObject(EswsPrefs.EswsPrefsUserInputConnInfo.CREATOR);
	    }
	}

	/**
	 * A place stored in a search. Except for current-position items whose name starts with loc:,
	 * the JSON constructor swaps the two names. name gets a coded form built from the server's
	 * advancedName, and advancedName gets the server's name. createJSON turns them back into the
	 * server's form.
	 */
	public static class EswsPrefsObjectItemInfo extends ApiBase.ApiParcelable {
	    public static final ApiCreator<EswsPrefsObjectItemInfo> CREATOR = new PrefsTicketTypeFactory(7);

	    /**
	     * District words that processAndReturnAdvancedName and processAndReturnDistrict look for
	     * in the region part of a name.
	     */
	    private final String DISTRICT_CS_SK = "okres";
	    private final String DISTRICT_EN = "district";
	    private final String DISTRICT_DE = "Kreis";

	    private final boolean isVicinity;
	    private final String name;
	    private final String advancedName;
	    private final String description;
	    private final int listId;
	    private final int iconId;
	    private final boolean myPosition;

	    public EswsPrefsObjectItemInfo(String name, String advancedName, String description, int listId, int iconId, boolean myPosition, boolean isVicinity) {
	        this.name = name;
	        this.advancedName = advancedName;
	        this.description = description;
	        this.listId = listId;
	        this.iconId = iconId;
	        this.myPosition = myPosition;
	        this.isVicinity = isVicinity;
	    }

	    public EswsPrefsObjectItemInfo(JSONObject json, Context context) {
	        this.myPosition = json.optBoolean("myPosition");
	        String advanced = CommonHelpers.optStringOrEmpty("advancedName", json);
	        // A current-position item whose name starts with loc: keeps both names exactly as
	        // received.
	        boolean locationLoc = this.isMyPosition() && CommonHelpers.optStringOrEmpty("name", json).startsWith("loc:");
	        // For other items the coded name comes from the server's advancedName. For example,
	        // "Foo; okres Bar" becomes "Foo;%" followed by a plate code.
	        this.name = locationLoc ? CommonHelpers.optStringOrEmpty("name", json) : this.processAndReturnAdvancedName(advanced, context);
	        // This is the swapped half: the server's name ends up in advancedName.
	        this.advancedName = locationLoc ? CommonHelpers.optStringOrEmpty("advancedName", json) : CommonHelpers.optStringOrEmpty("name", json);
	        this.description = CommonHelpers.optStringOrEmpty("description", json);
	        this.listId = json.optInt("listId");
	        this.iconId = json.optInt("iconId");
	        this.isVicinity = json.optBoolean("isVicinity");
	    }

	    public JSONObject createJSON(Task2 task) throws JSONException {
	        JSONObject json =  new JSONObject();

	        // Location names are sent with a plain loc: prefix, so any #loc: in either name is
	        // rewritten to loc:.
	        if (this.name.startsWith("#loc:") || (this.myPosition && this.name.startsWith("loc:"))) {
	            json.put("name", this.name.replace("#loc:", "loc:"));
	            json.put("advancedName", this.advancedName.replace("#loc:", "loc:"));
	        } else {

	            // Shortcuts are taken from the coded name. When both come back empty, the else
	            // branch swaps the names back to the server's order.
	            String districtCode = CrwsPlaces.CrwsObjectName.getDistrictShortcut(this.name);
	            String countryCode = CrwsPlaces.CrwsObjectName.getCountryShortcut(this.name);

	            if (!districtCode.isEmpty() || !countryCode.isEmpty()) {
	                String name = CrwsPlaces.CrwsObjectName.getNameWithoutRegion(this.name);
	                //If there is no country, it must be SK
	                String plateCountry = countryCode != null && !countryCode.isEmpty() ? countryCode : "SK";
	                String district = "";
	                // The plate country is upper-cased before the lookup. A missing country map or
	                // district code leaves districtLocalized null, and then no district text is
	                // added.
	                Map districtMap = (Map) VehiclePlateCountries.districtByPlate.get(plateCountry.toUpperCase());
	                String districtLocalized = null;
	                if (districtMap != null)
	                    districtLocalized = (String) districtMap.get(districtCode.toUpperCase());
	                if (!districtCode.isEmpty() && districtLocalized != null) {
	                    // the district label is formatted in the task's language
	                    Context context = ((BaseTaskHost) task).context;
	                    Locale locale = new Locale(((AppSession) task).getLanguageCode());
	                    Configuration configuration = new Configuration(context.getResources().getConfiguration());
	                    // Locale.setDefault changes the default locale of the whole process, not
	                    // only of this call.
	                    Locale.setDefault(locale);
	                    // From API 24 a separate configuration context is created for the string
	                    // lookup. Older versions update the shared Resources in place.
	                    if (Build.VERSION.SDK_INT >= 24) {
	                        configuration.setLocale(locale);
	                        context = context.createConfigurationContext(configuration);
	                    } else {
	                        configuration.locale = locale;
	                        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
	                    }
	                    district = context.getString(ResourceIds.district, districtLocalized);
	                }
	                String country = "";
	                // The country name is produced in the task's language from the task's context.
	                if (!countryCode.isEmpty())
	                    country = VehiclePlateCountries.countryName(((BaseTaskHost) task).context, countryCode, ((AppSession) task).getLanguageCode());
	                // Builds "name; country, district", "name; country" or "name; district" from
	                // whichever parts are non-empty. For example, name A with country B and
	                // district C gives "A; B, C".
	                String advanced = StringUtils.builderOf(name).append(!country.isEmpty() ? "; ".concat(country) : "")
	                        .append(!district.isEmpty() ? (!country.isEmpty() ? ", " : "; ").concat(district) : "").toString();

	                json.put("name", name);
	                json.put("advancedName", advanced);
	            } else {
	                // No region codes were found, so the swap done by the JSON constructor is
	                // undone here.
	                json.put("name", this.advancedName);
	                json.put("advancedName", this.name);
	            }
	        }
	        json.put("description", this.description);
	        json.put("listId", this.listId);
	        json.put("iconId", this.iconId);
	        json.put("myPosition", this.myPosition);
	        json.put("isVicinity", this.isVicinity);
	        return json;
	    }

	    @Override
	    public boolean equals(Object obj) {
	        if (this == obj) {
	            return true;
	        }
	        if (obj == null || getClass() != obj.getClass()) {
	            return false;
	        }
	        EswsPrefs.EswsPrefsObjectItemInfo info = (EswsPrefs.EswsPrefsObjectItemInfo)obj;
	        // Equality uses only listId, myPosition and advancedName; name, description, iconId
	        // and isVicinity are ignored. hashCode uses the same three fields.
	        return this.listId == info.listId && this.myPosition == info.myPosition && Objects.equals(this.advancedName, info.advancedName);
	    }

	    public String getAdvancedName() {
	        return this.advancedName;
	    }

	    public String getDescription() {
	        return this.description;
	    }

	    public int getIconId() {
	        return this.iconId;
	    }

	    public int getListId() {
	        return this.listId;
	    }

	    public String getName() {
	        return this.name;
	    }

	    @Override
	    public int hashCode() {
	        int result;
	        String str = this.advancedName;
	        int result2 = str != null ? str.hashCode() : 0;
	        // For example, a null advancedName with listId 2 and myPosition true gives (0 * 31 +
	        // 2) * 31 + 1 = 63.
	        result = (((result2 * 31) + this.listId) * 31) + (this.myPosition?1:0);
	        return result;
	    }

	    public boolean isMyPosition() {
	        return this.myPosition;
	    }

	    public boolean isVicinity() {
	        return this.isVicinity;
	    }

	    /**
	     * Turns a server display name into the coded form: ";#" before a country code and "%"
	     * before a district plate code. Text it cannot rewrite comes back unchanged.
	     */
	    public String processAndReturnAdvancedName(String advanced, Context context) {
	        String[] advanceData = advanced.split("; ");
	        // Only text with exactly one "; " is rewritten. With none, or with more than one, the
	        // input is returned as it is.
	        if (advanceData.length != 1)
	            if (advanceData.length == 2) {
	                String[] split = advanceData[1].split(", ");
	                if (split.length == 1) {
	                    // A region holding only a district is looked up in the SK plate map. For
	                    // example, "Foo; okres Bar" becomes "Foo;%" plus the SK plate stored for
	                    // "Bar".
	                    if (split[0].contains(this.DISTRICT_CS_SK) || split[0].contains(this.DISTRICT_EN) || split[0].contains(this.DISTRICT_DE)) {
	                        return advanceData[0] + ";%" + (String) ((Map) VehiclePlateCountries.plateByDistrict.get("SK")).get(this.processAndReturnDistrict(split[0]));
	                    } else {
	                        // A region holding only a country gets "#" and the country code. When
	                        // no code is found the result ends right after ";".
	                        String countryCode = this.processAndReturnCountryCode(context, split[0]);
	                        return advanceData[0] + ";" + (countryCode == null ? "" : "#") + (countryCode == null ? "" : countryCode);
	                    }
	                } else {
	                    String country = split[0];
	                    String district = split[1];
	                    // A region of the form "country, district" becomes "name;#CC%plate", using
	                    // the plate map of that country, or of SK when no code is found. Without a
	                    // district word the text is left as it was.
	                    if (district.contains(this.DISTRICT_CS_SK) || district.contains(this.DISTRICT_EN) || district.contains(this.DISTRICT_DE)) {
	                        String countryCode = this.processAndReturnCountryCode(context, country);
	                        advanced = advanceData[0] + ";" + (countryCode == null ? "" : "#") + (countryCode == null ? "" : countryCode) + "%" + (String) ((Map) VehiclePlateCountries.plateByDistrict.get(countryCode == null || countryCode.isEmpty() ? "SK" : countryCode)).get(this.processAndReturnDistrict(district));
	                    }
	                }
	            }
	        return advanced;
	    }

	    /**
	     * Resolves a country name in up to three languages. It tries the app's language from
	     * locale_iso_2 first, and returns null when none of the three matches.
	     */
	    public String processAndReturnCountryCode(Context context, String countryName) {
	        int localeResId = ResourceIds.locale_iso_2;
	        String countryCode = VehiclePlateCountries.countryCodeFromName(countryName, new Locale(context.getString(localeResId)));
	        if (countryCode == null) {
	            // The second try is en when the app language is sk, and sk otherwise. The last try
	            // is always de.
	            String languageCode = context.getString(localeResId).equalsIgnoreCase("sk") ? "en" : "sk";
	            countryCode = VehiclePlateCountries.countryCodeFromName(countryName, new Locale(languageCode));
	            if (countryCode == null)
	                countryCode = VehiclePlateCountries.countryCodeFromName(countryName, new Locale("de"));
	        }
	        return countryCode;
	    }

	    /**
	     * Strips the district word from a district label. "okres Bar", "Kreis Bar", "district Bar"
	     * and "Bar district" all give "Bar".
	     */
	    public String processAndReturnDistrict(String districtName) {
	        // Picks whichever district word the text holds, checking okres first, then district,
	        // and otherwise Kreis.
	        String key = this.DISTRICT_CS_SK;
	        if (!districtName.contains(this.DISTRICT_CS_SK))
	            if (districtName.contains(this.DISTRICT_EN))
	                key = this.DISTRICT_EN;
	            else
	                key = this.DISTRICT_DE;
	        // Only the English word may come last. In that case the word and its leading space are
	        // cut from the end, so "Bar district" loses 9 characters.
	        if (districtName.contains(this.DISTRICT_EN))
	            if (districtName.startsWith(this.DISTRICT_EN))
	                return districtName.substring(key.length() + 1);
	            else
	                return districtName.substring(0, districtName.length() - key.length() - 1);
	        // okres and Kreis are taken as prefixes: the word plus one space is cut from the
	        // start.
	        return districtName.substring(key.length() + 1);
	    }

	    @Override
	    public void save(ApiDataOutput parcel, int flags) {
	        // The seven fields are written in this order and read back in the same order by the
	        // ParcelReader constructor.
	        parcel.write(this.name);
	        parcel.write(this.advancedName);
	        parcel.write(this.description);
	        parcel.write(this.listId);
	        parcel.write(this.iconId);
	        parcel.write(this.myPosition);
	        parcel.write(this.isVicinity);
	    }

	    public EswsPrefsObjectItemInfo(ParcelReader parcel) {
	        this.name = parcel.readString();
	        this.advancedName = parcel.readString();
	        this.description = parcel.readString();
	        this.listId = parcel.readInt();
	        this.iconId = parcel.readInt();
	        this.myPosition = parcel.readBoolean();
	        this.isVicinity = parcel.readBoolean();
	    }
	}

	/**
	 * A saved passenger. A missing or null birthdate is held as TimeConstants.EPOCH, and
	 * createJSON leaves it out again.
	 */
	public static class EswsPrefsPassengerInfo extends ApiBase.ApiParcelable {
	    public static final ApiCreator<EswsPrefsPassengerInfo> CREATOR = new PrefsTicketTypeFactory(8);

	    private final DateTime birthdate;
	    private final int flags;
	    private final String name;
	    private final int passengerId;
	    private final ImmutableList<Integer> reducId;
	    private final String surname;

	    public EswsPrefsPassengerInfo(ImmutableList<Integer> reducId, int passengerId, String name, String surname, int flags, DateTime birthDate) {
	        this.reducId = reducId;
	        this.passengerId = passengerId;
	        this.name = name;
	        this.surname = surname;
	        this.flags = flags;
	        this.birthdate = birthDate;
	    }

	    public EswsPrefsPassengerInfo(JSONObject json) throws JSONException {
	        // the ids are collected into a growing array with an initial capacity of 4
	        Object[] items = new Object[4];
	        // The reduction ids are collected with the same growing buffer used by the other JSON
	        // lists in this file.
	        JSONArray array = CommonHelpers.optJSONArrayOrEmpty("reducId", json);
	        int count = 0;
	        for (int index = 0; index < array.length(); ++index) {
	            Integer id = array.getInt(index);
	            if (items.length < count + 1) {
	                items = Arrays.copyOf(items, Math.max(count + 1, items.length + (items.length >> 1) + 1));
	            }
	            items[count++] = id;
	        }
	        this.reducId = (ImmutableList) ImmutableList.copyOf(Arrays.copyOf(items, count));
	        this.passengerId = json.optInt("passengerId");
	        this.name = CommonHelpers.optStringOrEmpty("name", json);
	        this.surname = CommonHelpers.optStringOrEmpty("surname", json);
	        this.flags = json.optInt("flags");
	        // isNull is true both for a missing key and for JSON null, so either case yields
	        // EPOCH.
	        this.birthdate = !json.isNull("birthdate") ? CrwsFormats.parseDateTime(json.getString("birthdate")) : TimeConstants.EPOCH;
	    }

	    public JSONObject createJSON() throws JSONException {
	        JSONObject json = new JSONObject();
	        JSONArray array = new JSONArray();

	        for (Integer id : reducId)
	            array.put(id.intValue());
	        json.put("reducId", array);
	        json.put("passengerId", this.passengerId);
	        json.put("name", this.name);
	        json.put("surname", this.surname);
	        json.put("flags", this.flags);
	        // Written with DATE_TIME_FORMAT, and read by the JSON constructor through
	        // CrwsFormats.parseDateTime.
	        if (!this.birthdate.equals(TimeConstants.EPOCH))
	            json.put("birthdate", CrwsFormats.DATE_TIME_FORMAT.print(this.birthdate));
	        return json;
	    }

	    public DateTime getBirthdate() {
	        return this.birthdate;
	    }

	    public int getFlags() {
	        return this.flags;
	    }

	    public String getName() {
	        return this.name;
	    }

	    public int getPassengerId() {
	        return this.passengerId;
	    }

	    public ImmutableList<Integer> getReducId() {
	        return this.reducId;
	    }

	    public String getSurname() {
	        return this.surname;
	    }

	    @Override
	    public void save(ApiDataOutput parcel, int flags) {
	        // Parcel order: reducId, passengerId, name, surname, flags, birthdate, matching the
	        // ParcelReader constructor.
	        parcel.writeIntegers(this.reducId);
	        parcel.write(this.passengerId);
	        parcel.write(this.name);
	        parcel.write(this.surname);
	        parcel.write(this.flags);
	        parcel.write(this.birthdate);
	    }

	    public EswsPrefsPassengerInfo(ParcelReader parcel) {
	        this.reducId = parcel.readIntegers();
	        this.passengerId = parcel.readInt();
	        this.name = parcel.readString();
	        this.surname = parcel.readString();
	        this.flags = parcel.readInt();
	        this.birthdate = parcel.readDateTime();
	    }
	}

	/**
	 * The saved passenger list with the timestamp from the same reply.
	 */
	public static class EswsPrefsPassengersInfo extends ApiBase.ApiParcelable {
	    public static final ApiCreator<EswsPrefsPassengersInfo> CREATOR = new PrefsTicketTypeFactory(9);

	    private final ImmutableList<EswsPrefs.EswsPrefsPassengerInfo> passengers;
	    private final DateTime timestamp;

	    public EswsPrefsPassengersInfo(JSONObject json) throws JSONException {
	        // the passengers are collected into a growing array with an initial capacity of 4
	        Object[] items = new Object[4];
	        JSONArray jsonArray = CommonHelpers.optJSONArrayOrEmpty("passengers", json);
	        int count = 0;
	        for (int index = 0; index < jsonArray.length(); ++index) {
	            EswsPrefs.EswsPrefsPassengerInfo info = new EswsPrefs.EswsPrefsPassengerInfo(jsonArray.getJSONObject(index));
	            if (items.length < count + 1) {
	                items = Arrays.copyOf(items, Math.max(count + 1, items.length + (items.length >> 1) + 1));
	            }
	            items[count++] = info;
	        }
	        this.passengers = (ImmutableList) ImmutableList.copyOf(Arrays.copyOf(items, count));
	        String timestamp = CommonHelpers.optStringOrEmpty("timeStamp", json);
	        // An empty timeStamp becomes the current time. Otherwise the text must match
	        // ISO_DATE_TIME_FORMAT, or Joda's parseDateTime throws.
	        this.timestamp = !timestamp.equals("") ? CrwsFormats.ISO_DATE_TIME_FORMAT.parseDateTime(timestamp) : new DateTime(System.currentTimeMillis());
	    }

	    public ImmutableList<EswsPrefs.EswsPrefsPassengerInfo> getPassengers() {
	        return this.passengers;
	    }

	    public DateTime getTimestamp() {
	        return this.timestamp;
	    }

	    @Override
	    public void save(ApiDataOutput parcel, int flags) {
	        parcel.write(this.passengers, flags);
	        parcel.write(this.timestamp);
	    }

	    public EswsPrefsPassengersInfo(ParcelReader parcel) {
	        this.passengers = parcel.readImmutableList(EswsPrefs.EswsPrefsPassengerInfo.CREATOR);
	        this.timestamp = parcel.readDateTime();
	    }
	}

	/**
	 * One stored search: a favourite or a history entry. It holds the connection and
	 * arrivals/departures parts of the search, tied to a combination and a tab.
	 */
	public static class EswsPrefsSearchItemInfo extends ApiBase.ApiParcelable {
	    // Constants
	    public static final ApiCreator<EswsPrefsSearchItemInfo> CREATOR = new PrefsTicketTypeFactory(10);

	    // Parameters
	    private final int id;
	    private final String combId;
	    private final int tabType;
	    private final DateTime timestamp;
	    private final EswsPrefs.EswsPrefsItemConnInfo conn;
	    private final EswsPrefs.EswsPrefsItemArrDepInfo arrDep;

	    // Methods
	    public EswsPrefsSearchItemInfo(
	            int id, String combId, int tabType, DateTime timestamp,
	            EswsPrefs.EswsPrefsItemConnInfo conn,
	            EswsPrefs.EswsPrefsItemArrDepInfo arrDep) {
	        this.id = id;
	        this.combId = combId;
	        this.tabType = tabType;
	        this.timestamp = timestamp;
	        this.conn = conn;
	        this.arrDep = arrDep;
	    }

	    public EswsPrefsSearchItemInfo(JSONObject jsonObject, Context context) throws JSONException {
	        // Load the object
	        this.id = jsonObject.optInt("id");
	        this.combId = CommonHelpers.optStringOrEmpty("combId", jsonObject);
	        this.tabType = jsonObject.optInt("tabType");
	        String tmpstr = CommonHelpers.optStringOrEmpty("timeStamp", jsonObject);
	        // An empty timeStamp becomes the current time. Otherwise it must match
	        // ISO_DATE_TIME_FORMAT.
	        timestamp = tmpstr.equals("") ?
	                new DateTime(System.currentTimeMillis()) :
	                CrwsFormats.ISO_DATE_TIME_FORMAT.parseDateTime(tmpstr);
	        conn = new EswsPrefs.EswsPrefsItemConnInfo(
	                CommonHelpers.optJSONObjectOrEmpty("conn", jsonObject),
	                context);
	        arrDep = new EswsPrefs.EswsPrefsItemArrDepInfo(
	                CommonHelpers.optJSONObjectOrEmpty("arrDep", jsonObject),
	                context);
	    }

	    public JSONObject createJSON(Task2 ctx) throws JSONException {
	        JSONObject result = new JSONObject();
	        // -1 means the item has no id yet, so the key is left out.
	        if (id != -1) {
	            result.put("id", id);
	        }
	        result.put("combId", combId);
	        result.put("tabType", tabType);
	        // The timestamp is printed with ISO_DATE_FORMAT, while the JSON constructor parses
	        // timeStamp with ISO_DATE_TIME_FORMAT.
	        result.put("timeStamp", CrwsFormats.ISO_DATE_FORMAT.print(timestamp));
	        // Each part is sent only when present. Both JSON constructors always create the two
	        // parts.
	        if (conn != null) {
	            result.put("conn", conn.createJSON(ctx));
	        }
	        if (arrDep != null) {
	            result.put("arrDep", arrDep.createJSON(ctx));
	        }
	        return result;
	    }

	    public EswsPrefsSearchItemInfo(ParcelReader reader) {
	        id = reader.readInt();
	        combId = reader.readString();
	        tabType = reader.readInt();
	        timestamp = reader.readDateTime();
	        conn = (EswsPrefs.EswsPrefsItemConnInfo) reader.readObject(EswsPrefs.EswsPrefsItemConnInfo.CREATOR);
	        arrDep = (EswsPrefs.EswsPrefsItemArrDepInfo) reader.readObject(EswsPrefs.EswsPrefsItemArrDepInfo.CREATOR);
	    }

	    @Override
	    public void save(ApiDataOutput out, int flags) {
	        // Parcel order: id, combId, tabType, timestamp, conn, arrDep, matching the
	        // ParcelReader constructor.
	        out.write(id);
	        out.write(combId);
	        out.write(tabType);
	        out.write(timestamp);
	        out.write(conn, flags);
	        out.write(arrDep, flags);
	    }

	    /**
	     * Equality ignores id and timestamp, so the same search saved twice at different times
	     * compares equal.
	     */
	    @Override
	    public boolean equals(Object o) {
	        if (this == o) return true;
	        if (o == null || getClass() != o.getClass()) return false;

	        EswsPrefs.EswsPrefsSearchItemInfo that = (EswsPrefs.EswsPrefsSearchItemInfo) o;

	        if (tabType != that.tabType) return false;
	        if (combId != null ? !combId.equals(that.combId) : that.combId != null) return false;
	        if (conn != null ? !conn.equals(that.conn) : that.conn != null) return false;
	        return arrDep != null ? arrDep.equals(that.arrDep) : that.arrDep == null;
	    }

	    @Override
	    public int hashCode() {
	        // Hashes combId, tabType, conn and arrDep, the same fields equals compares.
	        int result = combId != null ? combId.hashCode() : 0;
	        result = 31 * result + tabType;
	        result = 31 * result + (conn != null ? conn.hashCode() : 0);
	        result = 31 * result + (arrDep != null ? arrDep.hashCode() : 0);
	        return result;
	    }
	    // Setters/Getters
	    public EswsPrefs.EswsPrefsItemArrDepInfo getArrDep() {
	        return arrDep;
	    }

	    public String getCombId() {
	        return combId;
	    }

	    public EswsPrefs.EswsPrefsItemConnInfo getConn() {
	        return conn;
	    }

	    public int getId() {
	        return id;
	    }

	    public int getTabType() {
	        return tabType;
	    }

	    public DateTime getTimestamp() {
	        return timestamp;
	    }
	}

	/**
	 * A shield entry: the combination id and tab it applies to, with its activation value.
	 */
	public static class EswsPrefsShieldInfo extends ApiBase.ApiParcelable {
	    // Constants
	    public static final ApiCreator<EswsPrefsShieldInfo> CREATOR = new PrefsTicketTypeFactory(11);

	    // Parameters
	    private final String combId;
	    private final int tabType;
	    private final int activation;

	    // Methods
	    public EswsPrefsShieldInfo(String combId, int tabType, int activation) {
	        this.combId = combId;
	        this.tabType = tabType;
	        this.activation = activation;
	    }

	    public EswsPrefsShieldInfo(JSONObject jsonObject) {
	        // Load the object
	        this.combId = CommonHelpers.optStringOrEmpty("combId", jsonObject);
	        this.tabType = jsonObject.optInt("tabType");
	        this.activation = jsonObject.optInt("activation");
	    }

	    /**
	     * All three fields are always written.
	     */
	    public JSONObject createJSON() throws JSONException {
	        JSONObject result = new JSONObject();
	        result.put("combId", combId);
	        result.put("tabType", tabType);
	        result.put("activation", activation);
	        return result;
	    }

	    public EswsPrefsShieldInfo(ParcelReader reader) {
	        combId = reader.readString();
	        tabType = reader.readInt();
	        activation = reader.readInt();
	    }

	    @Override
	    public void save(ApiDataOutput out, int flags) {
	        out.write(combId);
	        out.write(tabType);
	        out.write(activation);
	    }
	    // Setters/Getters

	    public int getActivation() {
	        return activation;
	    }

	    public String getCombId() {
	        return combId;
	    }

	    public int getTabType() {
	        return tabType;
	    }
	}

	/**
	 * Arrivals or departures user input: the place, search date and arrival flag.
	 */
	public static class EswsPrefsUserInputArrDepInfo extends ApiBase.ApiParcelable {
	    // Constants
	    public static final ApiCreator<EswsPrefsUserInputArrDepInfo> CREATOR = new PrefsTicketTypeFactory(12);


	    // Parameters
	    private final EswsPrefs.EswsPrefsObjectItemInfo from;
	    private final DateTime searchDate;
	    private final boolean isArr;

	    // Methods
	    public EswsPrefsUserInputArrDepInfo(
	            EswsPrefs.EswsPrefsObjectItemInfo from, DateTime searchDate, boolean isArr,
	            boolean onlyDirect, EswsPrefs.EswsPrefsAdvancedFormArrDepInfo advancedForm) {
	        this.from = from;
	        this.searchDate = searchDate;
	        this.isArr = isArr;
	    }

	    public EswsPrefsUserInputArrDepInfo(JSONObject jsonObject, Context context) {
	        // Load the object
	        this.from = new EswsPrefs.EswsPrefsObjectItemInfo(
	                CommonHelpers.optJSONObjectOrEmpty("from", jsonObject),context);
	        String tmpstr = CommonHelpers.optStringOrEmpty("searchDate", jsonObject);
	        // An empty searchDate becomes the current time. Otherwise CrwsFormats.parseDateTime
	        // reads the text.
	        this.searchDate = tmpstr.equals("") ?
	                new DateTime(System.currentTimeMillis()) :
	                CrwsFormats.parseDateTime(tmpstr);
	        this.isArr = jsonObject.optBoolean("isArr");
	    }

	    public JSONObject createJSON(Task2 ctx) throws JSONException {
	        JSONObject result = new JSONObject();
	        result.put("from", from.createJSON(ctx));
	        // The date goes out with DATE_TIME_FORMAT.
	        result.put("searchDate", CrwsFormats.DATE_TIME_FORMAT.print(searchDate));
	        result.put("isArr", isArr);
	        return result;
	    }

	    public EswsPrefsUserInputArrDepInfo(ParcelReader reader) {
	        from = (EswsPrefs.EswsPrefsObjectItemInfo) reader.readObject(EswsPrefs.EswsPrefsObjectItemInfo.CREATOR);
	        searchDate = reader.readDateTime();
	        isArr = reader.readBoolean();
	    }

	    @Override
	    public void save(ApiDataOutput out, int flags) {
	        out.write(from, flags);
	        out.write(searchDate);
	        out.write(isArr);
	    }

	    @Override public boolean equals(Object o) {
	        if (this == o) return true;
	        if (o == null || getClass() != o.getClass()) return false;

	        EswsPrefs.EswsPrefsUserInputArrDepInfo that = (EswsPrefs.EswsPrefsUserInputArrDepInfo) o;

	        if (isArr != that.isArr) return false;
	        if (from != null ? !from.equals(that.from) : that.from != null) return false;
	        // searchDate takes part in equality here, unlike in EswsPrefsUserInputConnInfo.
	        return searchDate != null ? searchDate.equals(that.searchDate) : that.searchDate == null;
	    }

	    @Override public int hashCode() {
	        int result = from != null ? from.hashCode() : 0;
	        result = 31 * result + (searchDate != null ? searchDate.hashCode() : 0);
	        result = 31 * result + (isArr ? 1 : 0);
	        return result;
	    }

	    public EswsPrefs.EswsPrefsObjectItemInfo getFrom() {
	        return from;
	    }

	    public DateTime getSearchDate() {
	        return searchDate;
	    }

	    public boolean isArr() {
	        return isArr;
	    }

	}

	/**
	 * Connection user input: from and to places, search date, arrival and direct-only flags, and
	 * the advanced options.
	 */
	public static class EswsPrefsUserInputConnInfo extends ApiBase.ApiParcelable {
	    // Constants
	    public static final ApiCreator<EswsPrefsUserInputConnInfo> CREATOR = new PrefsTicketTypeFactory(13);


	    // Parameters
	    private final EswsPrefs.EswsPrefsObjectItemInfo from;
	    private final EswsPrefs.EswsPrefsObjectItemInfo to;
	    private final DateTime searchDate;
	    private final boolean isArr;
	    private final boolean onlyDirect;
	    private final EswsPrefs.EswsPrefsAdvancedFormConnInfo advancedForm;

	    // Methods
	    public EswsPrefsUserInputConnInfo(
	            EswsPrefs.EswsPrefsObjectItemInfo from,
	            EswsPrefs.EswsPrefsObjectItemInfo to,
	            DateTime searchDate, boolean isArr,
	            boolean onlyDirect,
	            EswsPrefs.EswsPrefsAdvancedFormConnInfo advancedForm) {
	        this.from = from;
	        this.to = to;
	        this.searchDate = searchDate;
	        this.isArr = isArr;
	        this.onlyDirect = onlyDirect;
	        this.advancedForm = advancedForm;
	    }

	    public EswsPrefsUserInputConnInfo(JSONObject jsonObject, Context context)
	            throws JSONException {
	        // Load the object
	        this.from = new EswsPrefs.EswsPrefsObjectItemInfo(
	                CommonHelpers.optJSONObjectOrEmpty("from", jsonObject),context);
	        this.to = new EswsPrefs.EswsPrefsObjectItemInfo(
	                CommonHelpers.optJSONObjectOrEmpty("to", jsonObject),context);
	        String tmpstr = CommonHelpers.optStringOrEmpty("searchDate", jsonObject);
	        this.searchDate = tmpstr.equals("") ?
	                new DateTime(System.currentTimeMillis()) :
	                CrwsFormats.parseDateTime(tmpstr);
	        this.isArr = jsonObject.optBoolean("isArr");
	        this.onlyDirect = jsonObject.optBoolean("onlyDirect");
	        // The advanced options are always built from the JSON, taking their fallback values
	        // when keys are absent.
	        this.advancedForm = new EswsPrefs.EswsPrefsAdvancedFormConnInfo(
	                CommonHelpers.optJSONObjectOrEmpty("advancedForm", jsonObject),context);
	    }

	    public JSONObject createJSON(Task2 ctx) throws JSONException {
	        JSONObject result = new JSONObject();
	        result.put("from", from.createJSON(ctx));
	        result.put("to", to.createJSON(ctx));
	        result.put("searchDate", CrwsFormats.DATE_TIME_FORMAT.print(searchDate));
	        result.put("isArr", isArr);
	        result.put("onlyDirect", onlyDirect);
	        // advancedForm is sent only when its JSON has at least one key, that is, when some
	        // option differs from its fallback. createJSON runs twice, once to test and once to
	        // store.
	        if ((advancedForm != null) && (advancedForm.createJSON(ctx).length() > 0)) {
	            result.put("advancedForm", advancedForm.createJSON(ctx));
	        }
	        return result;
	    }

	    public EswsPrefsUserInputConnInfo(ParcelReader reader) {
	        from = (EswsPrefs.EswsPrefsObjectItemInfo) reader.readObject(EswsPrefs.EswsPrefsObjectItemInfo.CREATOR);
	        to = (EswsPrefs.EswsPrefsObjectItemInfo) reader.readObject(EswsPrefs.EswsPrefsObjectItemInfo.CREATOR);
	        searchDate = reader.readDateTime();
	        isArr = reader.readBoolean();
	        onlyDirect = reader.readBoolean();
	        advancedForm = (EswsPrefs.EswsPrefsAdvancedFormConnInfo) reader.readObject(EswsPrefs.EswsPrefsAdvancedFormConnInfo.CREATOR);
	    }

	    @Override
	    public void save(ApiDataOutput out, int flags) {
	        out.write(from, flags);
	        out.write(to, flags);
	        out.write(searchDate);
	        out.write(isArr);
	        out.write(onlyDirect);
	        out.write(advancedForm, flags);
	    }

	    /**
	     * Equality and hashCode both skip searchDate, so two searches for the same places and
	     * options match whatever their time.
	     */
	    @Override public boolean equals(Object o) {
	        if (this == o) return true;
	        if (o == null || getClass() != o.getClass()) return false;

	        EswsPrefs.EswsPrefsUserInputConnInfo that = (EswsPrefs.EswsPrefsUserInputConnInfo) o;

	        if (isArr != that.isArr) return false;
	        if (onlyDirect != that.onlyDirect) return false;
	        if (from != null ? !from.equals(that.from) : that.from != null) return false;
	        if (to != null ? !to.equals(that.to) : that.to != null) return false;
	        return advancedForm != null ? advancedForm.equals(that.advancedForm) : that.advancedForm == null;
	    }

	    @Override public int hashCode() {
	        int result = from != null ? from.hashCode() : 0;
	        result = 31 * result + (to != null ? to.hashCode() : 0);
	        result = 31 * result + (isArr ? 1 : 0);
	        result = 31 * result + (onlyDirect ? 1 : 0);
	        result = 31 * result + (advancedForm != null ? advancedForm.hashCode() : 0);
	        return result;
	    }

	    public EswsPrefs.EswsPrefsObjectItemInfo getFrom() {
	        return from;
	    }

	    public EswsPrefs.EswsPrefsObjectItemInfo getTo() {
	        return to;
	    }

	    public DateTime getSearchDate() {
	        return searchDate;
	    }

	    public boolean isArr() {
	        return isArr;
	    }

	    public boolean isOnlyDirect() {
	        return onlyDirect;
	    }

	    public EswsPrefs.EswsPrefsAdvancedFormConnInfo getAdvancedForm() {
	        return advancedForm;
	    }
	}

	/**
	 * Stores the timetable combination chosen for a tab. combId goes in the query under the name
	 * combinationId.
	 */
	public static class EswsPutPrefsCombinationParam extends EswsBase.BaseRequest {
	    public static final ApiCreator<EswsPutPrefsCombinationParam> CREATOR = new PrefsTicketTypeFactory(14);

	    private final String customerId;
	    private final String combId;
	    private final int tabType;

	    public EswsPutPrefsCombinationParam(String customerId, String combId, int tabType) {
	        this.customerId = customerId;
	        this.combId = combId;
	        this.tabType = tabType;
	    }

	    public EswsPutPrefsCombinationParam(ParcelReader reader) {
	        this.customerId = reader.readString();
	        this.combId = reader.readString();
	        this.tabType = reader.readInt();
	    }

	    @Override public EswsPrefs.EswsPutPrefsCombinationResult createErrorResult(EswsRequestContext eswsCtx, TaskRequest.TaskRequestContext ctx, TaskErrors.TaskError error) {
	        return new EswsPrefs.EswsPutPrefsCombinationResult(this, error);
	    }

	    @Override public EswsPrefs.EswsPutPrefsCombinationResult createResult(EswsRequestContext eswsCtx, TaskRequest.TaskRequestContext ctx, JSONObject jsonObject) {
	        return new EswsPrefs.EswsPutPrefsCombinationResult(this, jsonObject);
	    }

	    @Override public void addPathSegments(EswsRequestContext eswsCtx, TaskRequest.TaskRequestContext ctx, List<String> path) {
	        path.add("YOUR_ESWS_APP_ID");
	        path.add("customer");
	        path.add(this.customerId);
	        path.add("prefs");
	        path.add("putCombination");
	    }

	    @Override public void addQueryParams(EswsRequestContext eswsCtx, TaskRequest.TaskRequestContext ctx, Map<String, String> queryParams) {
	        // String.valueOf turns a null combId into the text "null".
	        queryParams.put("combinationId", String.valueOf(this.combId));
	        queryParams.put("tabType", String.valueOf(this.tabType));
	    }

	    @Override
	    public void save(ApiDataOutput out, int flags) {
	        out.write(customerId);
	        out.write(combId);
	        // The parcel order customerId, combId, tabType matches the ParcelReader constructor.
	        out.write(tabType);
	    }

	    public String getCustomerId() {
	        return customerId;
	    }

	    public String getCombId() {
	        return combId;
	    }

	    public int getTabType() {
	        return tabType;
	    }
	}

	/**
	 * Keeps only the base result state.
	 */
	public static class EswsPutPrefsCombinationResult extends
	        EswsBase.BaseResult<EswsPrefs.EswsPutPrefsCombinationParam> {
	    public static final ApiCreator<EswsPutPrefsCombinationResult> CREATOR = new PrefsTicketTypeFactory(15);

	    public EswsPutPrefsCombinationResult(EswsPrefs.EswsPutPrefsCombinationParam param, TaskErrors.TaskError error) {
	        super(param, error);
	    }

	    public EswsPutPrefsCombinationResult(EswsPrefs.EswsPutPrefsCombinationParam param, JSONObject jsonObject) {
	        super(param, jsonObject);
	    }

	    public EswsPutPrefsCombinationResult(ParcelReader reader) {
	        super(reader);
	    }

	    @Override public void save(ApiDataOutput out, int flags) {
	        super.save(out, flags);
	    }
	}

	/**
	 * POSTs the whole passenger list for the customer.
	 */
	public static class EswsPutPrefsPassengersParam extends EswsBase.BaseRequest {
	    public static final ApiCreator<EswsPutPrefsPassengersParam> CREATOR = new PrefsTicketTypeFactory(16);

	    private final String customerId;
	    private final List<EswsPrefs.EswsPrefsPassengerInfo> passengers;

	    public EswsPutPrefsPassengersParam(String customerId, List<EswsPrefs.EswsPrefsPassengerInfo> passengers) {
	        this.customerId = customerId;
	        this.passengers = passengers;
	    }

	    public EswsPutPrefsPassengersParam(ParcelReader reader) {
	        this.customerId = reader.readString();
	        // After a parcel restore the list is an ImmutableList, whatever List type was passed
	        // to the first constructor.
	        this.passengers = reader.readImmutableList(EswsPrefs.EswsPrefsPassengerInfo.CREATOR);
	    }

	    @Override public String getHttpMethod() {
	        return "POST";
	    }

	    @Override public EswsPrefs.EswsPutPrefsPassengersResult createErrorResult(EswsRequestContext eswsCtx, TaskRequest.TaskRequestContext ctx, TaskErrors.TaskError error) {
	        return new EswsPrefs.EswsPutPrefsPassengersResult(this, error);
	    }

	    @Override public EswsPrefs.EswsPutPrefsPassengersResult createResult(EswsRequestContext eswsCtx, TaskRequest.TaskRequestContext ctx, JSONObject jsonObject) {
	        return new EswsPrefs.EswsPutPrefsPassengersResult(this, jsonObject);
	    }

	    @Override public void addPathSegments(EswsRequestContext eswsCtx, TaskRequest.TaskRequestContext ctx, List<String> path) {
	        path.add("YOUR_ESWS_APP_ID");
	        path.add("customer");
	        path.add(this.customerId);
	        path.add("prefs");
	        path.add("putPassengers");
	    }

	    @Override public void addQueryParams(EswsRequestContext eswsCtx, TaskRequest.TaskRequestContext ctx, Map<String, String> queryParams) {
	    }

	    /**
	     * The body has the shape {"passengers": [...]}, with each element built by
	     * EswsPrefsPassengerInfo.createJSON.
	     */
	    @Override public JSONObject getPostContent(TaskRequest.TaskPostBody ctx, TaskRequest.TaskRequestContext eswsCtx) throws JSONException {
	        JSONObject result = new JSONObject();
	        JSONArray a_passengers = new JSONArray();
	        for(EswsPrefs.EswsPrefsPassengerInfo p_passenger : this.passengers) {
	            a_passengers.put(p_passenger.createJSON());
	        }
	        result.put("passengers", a_passengers);
	        return result;
	    }

	    @Override
	    public void save(ApiDataOutput out, int flags) {
	        out.write(customerId);
	        out.write(passengers, flags);
	    }

	    public String getCustomerId() {
	        return customerId;
	    }

	    public List<EswsPrefs.EswsPrefsPassengerInfo> getPassengers() {
	        return passengers;
	    }
	}

	/**
	 * Keeps only the base result state.
	 */
	public static class EswsPutPrefsPassengersResult extends
	        EswsBase.BaseResult<EswsPrefs.EswsPutPrefsPassengersParam> {
	    public static final ApiCreator<EswsPutPrefsPassengersResult> CREATOR = new PrefsTicketTypeFactory(17);

	    public EswsPutPrefsPassengersResult(EswsPrefs.EswsPutPrefsPassengersParam param,
	            TaskErrors.TaskError error) {
	        super(param, error);
	    }

	    public EswsPutPrefsPassengersResult(EswsPrefs.EswsPutPrefsPassengersParam param,
	            JSONObject jsonObject) {
	        super(param, jsonObject);
	    }

	    public EswsPutPrefsPassengersResult(ParcelReader reader) {
	        super(reader);
	    }

	    @Override public void save(ApiDataOutput out, int flags) {
	        super.save(out, flags);
	    }
	}

	/**
	 * Saves one search item, POSTed as {"searchItem": ...}. The reply's data value is kept as
	 * guid.
	 */
	public static class EswsPutPrefsSearchItemParam extends EswsBase.BaseRequest {

		private final String customerId;
		private final EswsPrefs.EswsPrefsSearchItemInfo searchItemInfo;

		public EswsPutPrefsSearchItemParam(String customerId,
				EswsPrefs.EswsPrefsSearchItemInfo searchItemInfo) {
			this.customerId = customerId;
			this.searchItemInfo = searchItemInfo;
		}

		@Override
		public EswsPrefs.EswsPutPrefsSearchItemResult createErrorResult(
				EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext,
				TaskErrors.TaskError parseErr) {
			return new EswsPrefs.EswsPutPrefsSearchItemResult(this, parseErr, -1);
		}

		@Override
		public EswsPrefs.EswsPutPrefsSearchItemResult createResult(
				EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext,
				JSONObject jsonMainObj) {
			return new EswsPrefs.EswsPutPrefsSearchItemResult(this, jsonMainObj);
		}

		@Override
		public void addPathSegments(EswsRequestContext ctx,
				TaskRequest.TaskRequestContext taskContext, List<String> segments) {
			segments.add("ESWS_APP_ID");
			segments.add("customer");
			segments.add(customerId);
			segments.add("prefs");
			segments.add("putSearchItem");
		}

		@Override
		public void addQueryParams(EswsRequestContext ctx,
				TaskRequest.TaskRequestContext taskContext, Map<String, String> params) {
		}

		@Override
		public String getHttpMethod() {
			return "POST";
		}

		@Override
		public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext)
				throws JSONException {
			JSONObject jsonObj = new JSONObject();
			// The TaskPostBody is cast to Task2 for the nested createJSON calls, as in
			// EswsAddPrefsFavoriteWithPutParam.
			jsonObj.put("searchItem", searchItemInfo.createJSON((Task2) task));
			return jsonObj;
		}

		public String getCustomerId() {
			return customerId;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(customerId);
			out.write(searchItemInfo, flags);
		}

		/**
		 * Declared after the methods; placement does not change how it is used.
		 */
		public static final ApiCreator<EswsPutPrefsSearchItemParam> CREATOR = new PrefsTicketTypeFactory(18);

	    public EswsPutPrefsSearchItemParam(ParcelReader in) {
			customerId = in.readString();
	        searchItemInfo = (EswsPrefs.EswsPrefsSearchItemInfo) in.readObject(EswsPrefs.EswsPrefsSearchItemInfo.CREATOR);
	    }

	}

	/**
	 * guid follows the rule of EswsAddPrefsFavoriteWithPutResult: -1 for invalid results, and
	 * otherwise the reply's data value, 0 if that is missing.
	 */
	public static class EswsPutPrefsSearchItemResult extends EswsBase.BaseResult<EswsPrefs.EswsPutPrefsSearchItemParam> {

		public EswsPutPrefsSearchItemResult(
				EswsPrefs.EswsPutPrefsSearchItemParam param, TaskErrors.TaskError errorCode,
				int guid) {
			super(param, errorCode);
			this.guid = guid;
		}

		private final int guid;

		public int getGuid() {
			return guid;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			// guid is written only for valid results, the same condition the ParcelReader
			// constructor tests before reading it.
			if (isValidResult())
				out.write(guid);

		}

		public static final ApiCreator<EswsPutPrefsSearchItemResult> CREATOR = new PrefsTicketTypeFactory(19);

		public EswsPutPrefsSearchItemResult(ParcelReader in) {
			super(in);
			if (isValidResult())
				guid = in.readInt();
			else
				guid = -1;
		}

		public EswsPutPrefsSearchItemResult(
				EswsPrefs.EswsPutPrefsSearchItemParam param, JSONObject jsonMainObj) {
			super(param, jsonMainObj);

			// optInt gives 0 when data is absent or not numeric.
			if (isValidResult())
				guid = jsonMainObj.optInt("data");
			else
				guid = -1;
		}

	}
}
