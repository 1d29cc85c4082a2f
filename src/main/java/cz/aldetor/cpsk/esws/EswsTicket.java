/*
 * Defines the ticket operations sent to a web service, as request and result pairs, and the models
 * their responses parse into: activation, ticket state, the return-operation mask, the ticket's
 * train seat map, and refunds. Each request builds its URL from EswsBase.APP_ID, a fixed word and
 * an id, fills query parameters, names its HTTP method and, for POST, a JSON body. createResult
 * wraps a response JSON and createErrorResult a TaskError, each in the matching result, which
 * keeps the request it came from. A result parses and saves its info model only while
 * isValidResult() holds, so its parcel layout follows that flag. A refund is started per ticket;
 * the refundHandle in its answer is then passed to either the finish or the release request.
 * Request, result and refund models save through ApiDataOutput and ParcelReader, while the
 * seat-map models use ApiDataIO writers and readers and also build JSON again through createJSON.
 */
package cz.aldetor.cpsk.esws;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.ParcelReader;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.task.TaskErrors;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.util.Base64;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.utils.JsonUtils;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Requests and models of bought tickets: state, activation, train schema with the ticket's places, return operations and refunds.
 */
public class EswsTicket {

	/**
	 * Activates a bought ticket (starts its validity).
	 */
	public static class EswsActivateTicketParam extends EswsBase.BaseRequest {
		/**
		 * Rebuilds this request from a parcel through the ParcelReader constructor; every CREATOR
		 * in this file passes a different number to its factory.
		 */
		public static final ApiCreator<EswsActivateTicketParam> CREATOR = new PrefsTicketTypeFactory(20);

		private final String ticketId;

		public EswsActivateTicketParam(String ticketId) {
			// Used unchanged as a path segment, so the ticket id is never encoded into the JSON
			// body or the query.
			this.ticketId = ticketId;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsActivateTicketParam(ParcelReader in) {
			this.ticketId = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			// The only field, so the parcel holds exactly one string, which the ParcelReader
			// constructor reads back.
			out.write(ticketId);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// Segments are added in order; with ticketId "T1" the list becomes APP_ID, "ticket",
			// "T1", "activate".
			path.add(EswsBase.APP_ID);
			path.add("ticket");
			path.add(ticketId);
			path.add("activate");
		}

		/**
		 * Nothing is added here: the ticket id travels only in the path, and the customer is not
		 * sent.
		 */
		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
		}

		@Override
		public String getHttpMethod() {
			return "POST";
		}

		@Override
		public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
			// The POST carries an empty JSON object, since everything the service needs is already
			// in the path.
			JSONObject json = new JSONObject();
			return json;
		}

		@Override
		protected EswsActivateTicketResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			// Passing this lets the result keep the request, so callers can read the ticket id
			// back from the answer.
			return new EswsActivateTicketResult(this, json);
		}

		@Override
		public EswsActivateTicketResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			// Called instead of createResult when the request fails; the result then holds the
			// TaskError and a null info.
			return new EswsActivateTicketResult(this, error);
		}

		public String getTicketId() {
			return ticketId;
		}
	}

	/**
	 * Result of activating a ticket: the ticket as it is now.
	 */
	public static class EswsActivateTicketResult extends EswsBase.BaseResult<EswsActivateTicketParam> {
		/**
		 * Restores the result through its ParcelReader constructor, which reads the base fields
		 * before info.
		 */
		public static final ApiCreator<EswsActivateTicketResult> CREATOR = new PrefsTicketTypeFactory(21);

		private final EswsBasket.EswsBasketTicketsInfo info;

		public EswsActivateTicketResult(EswsActivateTicketParam param, TaskErrors.TaskError error) {
			super(param, error);
			// An error result never carries a ticket, so getInfo and getTicket both return null.
			this.info = null;
		}

		public EswsActivateTicketResult(EswsActivateTicketParam param, JSONObject json) throws JSONException {
			super(param, json);
			// The ticket is parsed from the same JSON object the base constructor read, and only
			// after the base has decided whether it is valid.
			this.info = isValidResult() ? new EswsBasket.EswsBasketTicketsInfo(json) : null;
		}

		public EswsActivateTicketResult(ParcelReader in) {
			super(in);
			// Reads info only when the restored base says valid, mirroring the condition in save;
			// if the two conditions differed, the reader would take the next object from the wrong
			// place.
			this.info = isValidResult() ? (EswsBasket.EswsBasketTicketsInfo) in.readObject(EswsBasket.EswsBasketTicketsInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			// Skipping the write for an invalid result keeps the parcel one object shorter, which
			// is what the reader constructor expects.
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsBasket.EswsBasketTicketsInfo getInfo() {
			return info;
		}

		/**
		 * Returns the same object as getInfo; the two getters are interchangeable.
		 */
		public EswsBasket.EswsBasketTicketsInfo getTicket() {
			return info;
		}
	}

	/**
	 * Which return operations a ticket allows, as a bit mask (0 none).
	 */
	public static class EswsGetReturnOperationMaskInfo extends ApiBase.ApiModel {
		/**
		 * Parcel factory for the mask model, which save writes as a single int.
		 */
		public static final ApiCreator<EswsGetReturnOperationMaskInfo> CREATOR = new PrefsTicketTypeFactory(22);

		private final int data;

		public EswsGetReturnOperationMaskInfo(JSONObject json) throws JSONException {
			// optInt gives 0 when "data" is missing or not a number, so a missing mask reads as no
			// operations; a mask of 5 has the bits 1 and 4 set.
			this.data = json.optInt("data");
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsGetReturnOperationMaskInfo(ParcelReader in) {
			// A single int, the same one save writes.
			this.data = in.readInt();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(data);
		}

		public int getData() {
			return data;
		}
	}

	/**
	 * Asks which return operations a ticket allows.
	 */
	public static class EswsGetReturnOperationMaskParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsGetReturnOperationMaskParam> CREATOR = new PrefsTicketTypeFactory(23);

		private final String ticketId;
		/**
		 * Unlike the ticket id, the customer id goes into the query, not the path.
		 */
		private final String customerId;

		public EswsGetReturnOperationMaskParam(String ticketId, String customerId) {
			this.ticketId = ticketId;
			this.customerId = customerId;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsGetReturnOperationMaskParam(ParcelReader in) {
			this.ticketId = in.readString();
			this.customerId = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(ticketId);
			out.write(customerId);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// With ticketId "T1" the path becomes APP_ID, "ticket", "T1", "returnOperationMask".
			path.add(EswsBase.APP_ID);
			path.add("ticket");
			path.add(ticketId);
			path.add("returnOperationMask");
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
			// The query holds just one key, customerId, with the value given to the constructor.
			query.put("customerId", customerId);
		}

		@Override
		public String getHttpMethod() {
			// A GET, so no JSON body is built for this request.
			return "GET";
		}

		@Override
		protected EswsGetReturnOperationMaskResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsGetReturnOperationMaskResult(this, json);
		}

		@Override
		public EswsGetReturnOperationMaskResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsGetReturnOperationMaskResult(this, error);
		}

		public String getTicketId() {
			return ticketId;
		}

		public String getCustomerId() {
			return customerId;
		}
	}

	/**
	 * Result of asking for the return operations.
	 */
	public static class EswsGetReturnOperationMaskResult extends EswsBase.BaseResult<EswsGetReturnOperationMaskParam> {
		public static final ApiCreator<EswsGetReturnOperationMaskResult> CREATOR = new PrefsTicketTypeFactory(24);

		private final EswsGetReturnOperationMaskInfo info;

		public EswsGetReturnOperationMaskResult(EswsGetReturnOperationMaskParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsGetReturnOperationMaskResult(EswsGetReturnOperationMaskParam param, JSONObject json) throws JSONException {
			super(param, json);
			// The mask is parsed from the whole response object, reading its top-level "data" key.
			this.info = isValidResult() ? new EswsGetReturnOperationMaskInfo(json) : null;
		}

		public EswsGetReturnOperationMaskResult(ParcelReader in) {
			super(in);
			// Same validity condition as save, so the optional mask object is read only when it
			// was written.
			this.info = isValidResult() ? (EswsGetReturnOperationMaskInfo) in.readObject(EswsGetReturnOperationMaskInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsGetReturnOperationMaskInfo getInfo() {
			return info;
		}
	}

	/**
	 * Refund and activation state of a ticket.
	 */
	public static class EswsGetTicketInfo extends ApiBase.ApiModel {
		/**
		 * Parcel factory for the ticket-state model; its three fields are stored in a fixed order.
		 */
		public static final ApiCreator<EswsGetTicketInfo> CREATOR = new PrefsTicketTypeFactory(25);

		private final boolean refunded;
		private final boolean refundInProgress;
		private final int activationStatus;

		public EswsGetTicketInfo(JSONObject json) throws JSONException {
			// optBoolean gives false for a missing key, so a response without these keys reads as
			// neither refunded nor in refund.
			this.refunded = json.optBoolean("refunded");
			this.refundInProgress = json.optBoolean("refundInProgress");
			// 0 when the key is absent; the values stand for states the service defines, and this
			// code only passes them on.
			this.activationStatus = json.optInt("activationStatus");
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsGetTicketInfo(ParcelReader in) {
			// Two booleans, then the int, in the order save writes them.
			this.refunded = in.readBoolean();
			this.refundInProgress = in.readBoolean();
			this.activationStatus = in.readInt();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(refunded);
			out.write(refundInProgress);
			out.write(activationStatus);
		}

		public boolean isRefunded() {
			return refunded;
		}

		public boolean isRefundInProgress() {
			return refundInProgress;
		}

		public int getActivationStatus() {
			return activationStatus;
		}
	}

	/**
	 * Reads the state of a ticket.
	 */
	public static class EswsGetTicketInfoParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsGetTicketInfoParam> CREATOR = new PrefsTicketTypeFactory(26);

		private final String ticketId;
		private final String customerId;

		public EswsGetTicketInfoParam(String ticketId, String customerId) {
			this.ticketId = ticketId;
			this.customerId = customerId;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsGetTicketInfoParam(ParcelReader in) {
			this.ticketId = in.readString();
			this.customerId = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(ticketId);
			out.write(customerId);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// The path ends with the ticket id itself, with no action word after it: with "T1" it
			// is APP_ID, "ticket", "T1".
			path.add(EswsBase.APP_ID);
			path.add("ticket");
			path.add(ticketId);
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
			// The customer id is the only query parameter.
			query.put("customerId", customerId);
		}

		@Override
		public String getHttpMethod() {
			return "GET";
		}

		@Override
		protected EswsGetTicketInfoResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsGetTicketInfoResult(this, json);
		}

		@Override
		public EswsGetTicketInfoResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsGetTicketInfoResult(this, error);
		}

		public String getTicketId() {
			return ticketId;
		}

		public String getCustomerId() {
			return customerId;
		}
	}

	/**
	 * Result of reading the state of a ticket.
	 */
	public static class EswsGetTicketInfoResult extends EswsBase.BaseResult<EswsGetTicketInfoParam> {
		public static final ApiCreator<EswsGetTicketInfoResult> CREATOR = new PrefsTicketTypeFactory(27);

		private final EswsGetTicketInfo info;

		public EswsGetTicketInfoResult(EswsGetTicketInfoParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsGetTicketInfoResult(EswsGetTicketInfoParam param, JSONObject json) throws JSONException {
			super(param, json);
			// The state fields are read from the top level of the response object.
			this.info = isValidResult() ? new EswsGetTicketInfo(json) : null;
		}

		public EswsGetTicketInfoResult(ParcelReader in) {
			super(in);
			// Read only if the base was saved as valid, matching the guard in save.
			this.info = isValidResult() ? (EswsGetTicketInfo) in.readObject(EswsGetTicketInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsGetTicketInfo getInfo() {
			return info;
		}
	}

	/**
	 * Asks for the train schema with the places of a bought ticket; schemaParams holds the largest image size the device can show.
	 */
	public static class EswsGetTicketTrainSchemaParam extends EswsBase.BaseRequest {
		/**
		 * Parcel factory for the train-schema request, whose four fields are saved in declaration
		 * order.
		 */
		public static final ApiCreator<EswsGetTicketTrainSchemaParam> CREATOR = new PrefsTicketTypeFactory(28);

		private final String ticketId;
		/**
		 * Chooses between the two directions of the ticket; sent as the "back" query parameter.
		 */
		private final boolean back;
		/**
		 * Index of the connection within the chosen direction; sent as "connIndex".
		 */
		private final int connectionIndex;
		/**
		 * Kept as a JSON text, not as an object, and parsed again each time the POST body is
		 * built.
		 */
		private final String schemaParams;

		public EswsGetTicketTrainSchemaParam(String ticketId, boolean back, int connectionIndex, String schemaParams) {
			this.ticketId = ticketId;
			this.back = back;
			this.connectionIndex = connectionIndex;
			this.schemaParams = schemaParams;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsGetTicketTrainSchemaParam(ParcelReader in) {
			this.ticketId = in.readString();
			this.back = in.readBoolean();
			this.connectionIndex = in.readInt();
			this.schemaParams = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(ticketId);
			// boolean then int, so the reader must call readBoolean and readInt in the same order.
			out.write(back);
			out.write(connectionIndex);
			out.write(schemaParams);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			path.add(EswsBase.APP_ID);
			path.add("ticket");
			path.add(ticketId);
			path.add("trainSchema");
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
			// String.valueOf renders the flag as "true" or "false" and the index in decimal, so
			// back = true and index 2 give back=true and connIndex=2.
			query.put("back", String.valueOf(back));
			query.put("connIndex", String.valueOf(connectionIndex));
		}

		@Override
		public String getHttpMethod() {
			// A POST even though it only reads data, because the schema parameters travel in the
			// body.
			return "POST";
		}

		@Override
		public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
			JSONObject json = new JSONObject();
			// Only the "schemaParam" member of schemaParams is copied into the body. A text that
			// is not a JSON object makes the JSONObject constructor throw JSONException; if the
			// member is missing, optJSONObject returns null and put with null removes the key, so
			// the body becomes {}.
			json.put("schemaParam", new JSONObject(schemaParams).optJSONObject("schemaParam"));
			return json;
		}

		@Override
		protected EswsGetTicketTrainSchemaResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsGetTicketTrainSchemaResult(this, json);
		}

		@Override
		public EswsGetTicketTrainSchemaResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsGetTicketTrainSchemaResult(this, error);
		}

		public String getTicketId() {
			return ticketId;
		}

		public boolean isBack() {
			return back;
		}

		public int getConnectionIndex() {
			return connectionIndex;
		}

		public String getSchemaParams() {
			return schemaParams;
		}
	}

	/**
	 * Result of asking for a ticket's train schema.
	 */
	public static class EswsGetTicketTrainSchemaResult extends EswsBase.BaseResult<EswsGetTicketTrainSchemaParam> {
		public static final ApiCreator<EswsGetTicketTrainSchemaResult> CREATOR = new PrefsTicketTypeFactory(29);

		private final EswsTicketTrainSchemaInfo info;

		public EswsGetTicketTrainSchemaResult(EswsGetTicketTrainSchemaParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsGetTicketTrainSchemaResult(EswsGetTicketTrainSchemaParam param, JSONObject json) throws JSONException {
			super(param, json);
			// The whole response object is parsed as the seat map, with every list in it read
			// through its own key.
			this.info = isValidResult() ? new EswsTicketTrainSchemaInfo(json) : null;
		}

		public EswsGetTicketTrainSchemaResult(ParcelReader in) {
			super(in);
			// Restores the seat map only when the base says valid, as save writes it only then.
			this.info = isValidResult() ? (EswsTicketTrainSchemaInfo) in.readObject(EswsTicketTrainSchemaInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsTicketTrainSchemaInfo getInfo() {
			return info;
		}
	}

	/**
	 * Activation of a regional (integrated transport system) ticket: how it is activated and whether it is.
	 */
	public static class EswsIdsInfo extends ApiBase.ApiModel {
		/**
		 * Parcel factory for the regional activation model; its fields are saved as two ints and
		 * three optional dates.
		 */
		public static final ApiCreator<EswsIdsInfo> CREATOR = new TicketErrorTypeFactory(0);

		private final int activationType;
		private final int activationStatus;
		private final DateTime validFrom;
		private final DateTime validTo;
		private final DateTime expiresAt;

		public EswsIdsInfo(JSONObject json) throws JSONException {
			// Both ints are 0 when their keys are absent.
			this.activationType = json.optInt("activationType");
			this.activationStatus = json.optInt("activationStatus");
			// Each date goes through optDateTime, so a missing or empty string gives null rather
			// than a parse attempt.
			this.validFrom = optDateTime(json, "validFrom");
			this.validTo = optDateTime(json, "validTo");
			this.expiresAt = optDateTime(json, "expiresAt");
		}

		/**
		 * Writes the same keys the JSON constructor reads, so parsing this output gives back the
		 * same fields.
		 */
		public JSONObject createJSON() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("activationType", activationType);
			json.put("activationStatus", activationStatus);
			// Null dates are left out by putDateTime, and when the output is parsed again
			// optDateTime turns the missing keys back into null.
			putDateTime(json, "validFrom", validFrom);
			putDateTime(json, "validTo", validTo);
			putDateTime(json, "expiresAt", expiresAt);
			return json;
		}

		private static void putDateTime(JSONObject json, String key, DateTime value) throws JSONException {
			if (value != null) {
				// Formats with CrwsDateTimes, the same class optDateTime parses with, so both
				// directions use one text form.
				json.put(key, cz.aldetor.cpsk.crws.CrwsDateTimes.formatDateTime(value));
			}
		}

		private static DateTime optDateTime(JSONObject json, String key) {
			// optString returns "" for a missing key, which the next line maps to null; any other
			// text is handed to the parser.
			String value = json.optString(key);
			return value.isEmpty() ? null : cz.aldetor.cpsk.crws.CrwsDateTimes.parseDateTime(value);
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsIdsInfo(ParcelReader in) {
			this.activationType = in.readInt();
			this.activationStatus = in.readInt();
			// readOptDateTime pairs with writeOpt in save, so null dates survive the parcel as
			// null.
			this.validFrom = in.readOptDateTime();
			this.validTo = in.readOptDateTime();
			this.expiresAt = in.readOptDateTime();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(activationType);
			out.write(activationStatus);
			// writeOpt accepts null, unlike the int writes above, because any of the three dates
			// may be missing.
			out.writeOpt(validFrom);
			out.writeOpt(validTo);
			out.writeOpt(expiresAt);
		}

		public int getActivationType() {
			return activationType;
		}

		public int getActivationStatus() {
			return activationStatus;
		}

		public DateTime getValidFrom() {
			return validFrom;
		}

		public DateTime getValidTo() {
			return validTo;
		}

		public DateTime getExpiresAt() {
			return expiresAt;
		}
	}

	/**
	 * Confirms a started refund.
	 */
	public static class EswsRefundTicketFinishParam extends EswsBase.BaseRequest {
		/**
		 * Parcel factory for the request that confirms a refund; it saves only the handle.
		 */
		public static final ApiCreator<EswsRefundTicketFinishParam> CREATOR = new TicketErrorTypeFactory(1);

		private final String refundHandle;

		public EswsRefundTicketFinishParam(String refundHandle) {
			// The handle comes from the answer to the refund start request, through
			// EswsRefundTicketInfo.getRefundHandle.
			this.refundHandle = refundHandle;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsRefundTicketFinishParam(ParcelReader in) {
			this.refundHandle = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(refundHandle);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			path.add(EswsBase.APP_ID);
			// With handle "H1" the path is APP_ID, "refund", "H1", "finish"; no ticket id is
			// needed once a handle exists.
			path.add("refund");
			path.add(refundHandle);
			path.add("finish");
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
		}

		@Override
		public String getHttpMethod() {
			return "POST";
		}

		@Override
		public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
			// Empty body: the handle in the path names the refund being confirmed.
			JSONObject json = new JSONObject();
			return json;
		}

		@Override
		protected EswsRefundTicketFinishResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			// The response is read as an EswsTicketRefundInfo, the same outcome type the release
			// request returns.
			return new EswsRefundTicketFinishResult(this, json);
		}

		@Override
		public EswsRefundTicketFinishResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsRefundTicketFinishResult(this, error);
		}

		public String getRefundHandle() {
			return refundHandle;
		}
	}

	/**
	 * Result of confirming a refund.
	 */
	public static class EswsRefundTicketFinishResult extends EswsBase.BaseResult<EswsRefundTicketFinishParam> {
		/**
		 * Parcel factory for the confirmation result; its info is saved only for a valid result.
		 */
		public static final ApiCreator<EswsRefundTicketFinishResult> CREATOR = new TicketErrorTypeFactory(2);

		private final EswsTicketRefundInfo info;

		public EswsRefundTicketFinishResult(EswsRefundTicketFinishParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsRefundTicketFinishResult(EswsRefundTicketFinishParam param, JSONObject json) throws JSONException {
			super(param, json);
			// The outcome, including a possible new ticket, is parsed only from a valid response.
			this.info = isValidResult() ? new EswsTicketRefundInfo(json) : null;
		}

		public EswsRefundTicketFinishResult(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsTicketRefundInfo) in.readObject(EswsTicketRefundInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsTicketRefundInfo getInfo() {
			return info;
		}
	}

	/**
	 * An offered refund: its handle, the amount returned, and a message that replaces the amounts when set.
	 */
	public static class EswsRefundTicketInfo extends ApiBase.ApiModel {
		/**
		 * Parcel factory for the offered refund, whose five fields are saved in declaration order.
		 */
		public static final ApiCreator<EswsRefundTicketInfo> CREATOR = new TicketErrorTypeFactory(3);

		private final String refundHandle;
		private final int refund;
		private final int currency;
		private final String refundMessage;
		private final ImmutableList<EswsRefundTicketTrainsInfo> trains;

		public EswsRefundTicketInfo(JSONObject json) throws JSONException {
			// The key for the later finish or release request; optString gives "" when it is
			// missing.
			this.refundHandle = json.optString("refundHandle");
			// Amount and currency are plain ints, each 0 when absent; the code does no conversion
			// or scaling.
			this.refund = json.optInt("refund");
			this.currency = json.optInt("currency");
			// "" when absent; per the class comment, a set message is shown in place of the
			// amounts.
			this.refundMessage = json.optString("refundMessage");
			// Each array element is built by the JSON constructor of EswsRefundTicketTrainsInfo,
			// in array order.
			this.trains = EswsBase.parseList(json.optJSONArray("trains"), EswsRefundTicketTrainsInfo::new);
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsRefundTicketInfo(ParcelReader in) {
			this.refundHandle = in.readString();
			this.refund = in.readInt();
			this.currency = in.readInt();
			this.refundMessage = in.readString();
			// The train list is read last, matching the final write in save.
			this.trains = in.readImmutableList(EswsRefundTicketTrainsInfo.CREATOR);
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(refundHandle);
			out.write(refund);
			out.write(currency);
			out.write(refundMessage);
			// flags is passed on so each train model saves with the same flags.
			out.write(trains, flags);
		}

		public String getRefundHandle() {
			return refundHandle;
		}

		public int getRefund() {
			return refund;
		}

		public int getCurrency() {
			return currency;
		}

		public String getRefundMessage() {
			return refundMessage;
		}

		public ImmutableList<EswsRefundTicketTrainsInfo> getTrains() {
			return trains;
		}
	}

	/**
	 * Starts refunding a ticket; the service holds the refund until it is confirmed or released.
	 */
	public static class EswsRefundTicketStartParam extends EswsBase.BaseRequest {
		/**
		 * Parcel factory for the refund start request, whose three fields are saved in declaration
		 * order.
		 */
		public static final ApiCreator<EswsRefundTicketStartParam> CREATOR = new TicketErrorTypeFactory(4);

		private final String ticketId;
		private final String customerId;
		/**
		 * Sent as the "ticketRefund" query value; for example 1 goes out as "1".
		 */
		private final int ticketRefund;

		public EswsRefundTicketStartParam(String ticketId, String customerId, int ticketRefund) {
			this.ticketId = ticketId;
			this.customerId = customerId;
			this.ticketRefund = ticketRefund;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsRefundTicketStartParam(ParcelReader in) {
			this.ticketId = in.readString();
			this.customerId = in.readString();
			this.ticketRefund = in.readInt();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(ticketId);
			out.write(customerId);
			// The int is written last, so the reader reads the two strings before it.
			out.write(ticketRefund);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			path.add(EswsBase.APP_ID);
			path.add("ticket");
			path.add(ticketId);
			// With ticketId "T1" the path is APP_ID, "ticket", "T1", "refundStart".
			path.add("refundStart");
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
			query.put("customerId", customerId);
			// String.valueOf turns the int into its decimal text; both the customer and the amount
			// code go in the query.
			query.put("ticketRefund", String.valueOf(ticketRefund));
		}

		@Override
		public String getHttpMethod() {
			return "POST";
		}

		@Override
		public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
			// Empty body: every input is in the path or the query.
			JSONObject json = new JSONObject();
			return json;
		}

		@Override
		protected EswsRefundTicketStartResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsRefundTicketStartResult(this, json);
		}

		@Override
		public EswsRefundTicketStartResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsRefundTicketStartResult(this, error);
		}

		public String getTicketId() {
			return ticketId;
		}

		public String getCustomerId() {
			return customerId;
		}

		public int getTicketRefund() {
			return ticketRefund;
		}
	}

	/**
	 * Result of starting a refund.
	 */
	public static class EswsRefundTicketStartResult extends EswsBase.BaseResult<EswsRefundTicketStartParam> {
		public static final ApiCreator<EswsRefundTicketStartResult> CREATOR = new TicketErrorTypeFactory(5);

		private final EswsRefundTicketInfo info;

		public EswsRefundTicketStartResult(EswsRefundTicketStartParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsRefundTicketStartResult(EswsRefundTicketStartParam param, JSONObject json) throws JSONException {
			super(param, json);
			// The offer, with its handle, is parsed only from a valid response; an error result
			// keeps info null, so no handle is there for finish or release.
			this.info = isValidResult() ? new EswsRefundTicketInfo(json) : null;
		}

		public EswsRefundTicketStartResult(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsRefundTicketInfo) in.readObject(EswsRefundTicketInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsRefundTicketInfo getInfo() {
			return info;
		}
	}

	/**
	 * A train of the refunded ticket.
	 */
	public static class EswsRefundTicketTrainsInfo extends ApiBase.ApiModel {
		/**
		 * Parcel factory for one train of a refund offer.
		 */
		public static final ApiCreator<EswsRefundTicketTrainsInfo> CREATOR = new TicketErrorTypeFactory(6);

		private final int connIndex;
		private final String train;

		public EswsRefundTicketTrainsInfo(JSONObject json) throws JSONException {
			// 0 when missing; it uses the same name as the connIndex query parameter of the
			// train-schema request.
			this.connIndex = json.optInt("connIndex");
			// The train's text as the service sends it; "" when absent.
			this.train = json.optString("train");
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsRefundTicketTrainsInfo(ParcelReader in) {
			// int then string, the order save uses.
			this.connIndex = in.readInt();
			this.train = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(connIndex);
			out.write(train);
		}

		public int getConnIndex() {
			return connIndex;
		}

		public String getTrain() {
			return train;
		}
	}

	/**
	 * Releases a started refund; the ticket stays valid.
	 */
	public static class EswsReleaseRefundParam extends EswsBase.BaseRequest {
		/**
		 * Parcel factory for the request that drops a started refund.
		 */
		public static final ApiCreator<EswsReleaseRefundParam> CREATOR = new TicketErrorTypeFactory(7);

		private final String refundHandle;

		public EswsReleaseRefundParam(String refundHandle) {
			this.refundHandle = refundHandle;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsReleaseRefundParam(ParcelReader in) {
			this.refundHandle = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(refundHandle);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			path.add(EswsBase.APP_ID);
			// With handle "H1" the path is APP_ID, "refund", "H1", "release", and it differs from
			// the finish path only in the last word.
			path.add("refund");
			path.add(refundHandle);
			path.add("release");
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
		}

		@Override
		public String getHttpMethod() {
			return "POST";
		}

		@Override
		public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
			// Empty body, as with finish: the handle in the path names the refund.
			JSONObject json = new JSONObject();
			return json;
		}

		@Override
		protected EswsReleaseRefundResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsReleaseRefundResult(this, json);
		}

		@Override
		public EswsReleaseRefundResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsReleaseRefundResult(this, error);
		}

		public String getRefundHandle() {
			return refundHandle;
		}
	}

	/**
	 * Result of releasing a refund.
	 */
	public static class EswsReleaseRefundResult extends EswsBase.BaseResult<EswsReleaseRefundParam> {
		public static final ApiCreator<EswsReleaseRefundResult> CREATOR = new TicketErrorTypeFactory(8);

		private final EswsTicketRefundInfo info;

		public EswsReleaseRefundResult(EswsReleaseRefundParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsReleaseRefundResult(EswsReleaseRefundParam param, JSONObject json) throws JSONException {
			super(param, json);
			// Release answers with the same outcome type as finish, so both results expose the
			// same getInfo type.
			this.info = isValidResult() ? new EswsTicketRefundInfo(json) : null;
		}

		public EswsReleaseRefundResult(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsTicketRefundInfo) in.readObject(EswsTicketRefundInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsTicketRefundInfo getInfo() {
			return info;
		}
	}

	/**
	 * Outcome of a refund: the new ticket when part of the journey stays paid.
	 */
	public static class EswsTicketRefundInfo extends ApiBase.ApiModel {
		/**
		 * Parcel factory for a refund outcome, which saves a single nested object.
		 */
		public static final ApiCreator<EswsTicketRefundInfo> CREATOR = new TicketErrorTypeFactory(12);

		private final EswsTicketsNewTicketInfo newTicket;

		public EswsTicketRefundInfo(JSONObject json) throws JSONException {
			// The value returned by EswsBase.optObject goes straight into the constructor, which
			// reads only "ticketId" from it.
			this.newTicket = new EswsTicketsNewTicketInfo(EswsBase.optObject(json, "newTicket"));
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsTicketRefundInfo(ParcelReader in) {
			// The nested ticket is read through its own CREATOR, mirroring the single write in
			// save.
			this.newTicket = (EswsTicketsNewTicketInfo) in.readObject(EswsTicketsNewTicketInfo.CREATOR);
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(newTicket, flags);
		}

		public EswsTicketsNewTicketInfo getNewTicket() {
			return newTicket;
		}
	}

	/**
	 * A ticket issued in place of a refunded one; empty id when none.
	 */
	public static class EswsTicketsNewTicketInfo extends ApiBase.ApiModel {
		public static final ApiCreator<EswsTicketsNewTicketInfo> CREATOR = new TicketErrorTypeFactory(17);

		private final String ticketId;

		public EswsTicketsNewTicketInfo(JSONObject json) throws JSONException {
			// optString gives "" when the key is absent, which is how a refund with no new ticket
			// shows up here.
			this.ticketId = json.optString("ticketId");
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsTicketsNewTicketInfo(ParcelReader in) {
			this.ticketId = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(ticketId);
		}

		public String getTicketId() {
			return ticketId;
		}
	}

	/**
	 * Description of one place: number, flags and texts, tied to a vehicle number.
	 */
	public static class EswsTicketPlacesDescInfo extends ApiBase.ApiModel {
		/**
		 * Parcel factory for place descriptions; the seat-map lists read their descriptions
		 * through it.
		 */
		public static final ApiCreator<EswsTicketPlacesDescInfo> CREATOR = new TicketErrorTypeFactory(10);

		private final int num;
		/**
		 * Kept apart from placeFlags: convertPlaceToPlaceDesc copies a place's flags here but
		 * always sets placeFlags to 0.
		 */
		private final int flags;
		private final int placeFlags;
		private final String name;
		private final String ticketName;
		private final String vehicleNum;
		/**
		 * Filled only by the explicit and reader constructors; see the note in the JSON
		 * constructor.
		 */
		private final String classPlaces;
		private final String info;

		public EswsTicketPlacesDescInfo(JSONObject jsonObject) {
			num = jsonObject.optInt("num");
			this.flags = jsonObject.optInt("flags");
			placeFlags = jsonObject.optInt("placeFlags");
			// Strings are read through JsonUtils.optStringNotNull rather than
			// JSONObject.optString.
			name = JsonUtils.optStringNotNull(jsonObject, "name");
			ticketName = JsonUtils.optStringNotNull(jsonObject, "ticketName");
			vehicleNum = JsonUtils.optStringNotNull(jsonObject, "vehicleNum");
			// JSON never carries the class, so it is always "" after parsing. Only the explicit
			// constructor sets it.
			classPlaces = "";
			info = JsonUtils.optStringNotNull(jsonObject, "info");
		}

		/**
		 * Used by both convertPlaceToPlaceDesc methods and by the two vehicle schemas, each time
		 * with placeFlags 0 and empty name and ticket name.
		 */
		public EswsTicketPlacesDescInfo(int num, int flags, int placeFlags,
											  String name, String ticketName, String vehicleNum, String classPlaces,
											  String info) {
			this.num = num;
			this.flags = flags;
			this.placeFlags = placeFlags;
			this.name = name;
			this.ticketName = ticketName;
			this.vehicleNum = vehicleNum;
			this.classPlaces = classPlaces;
			this.info = info;
		}

		public EswsTicketPlacesDescInfo(ApiDataIO.ApiDataReader reader) {
			// Eight fields in the order save writes them: three ints, then five strings ending
			// with info.
			num = reader.readInt();
			flags = reader.readInt();
			placeFlags = reader.readInt();
			name = reader.readString();
			ticketName = reader.readString();
			vehicleNum = reader.readString();
			classPlaces = reader.readString();
			info = reader.readString();
		}

		/**
		 * Writes seven fields. classPlaces is not part of this JSON and survives only
		 * through save() and the reader constructor.
		 */
		public JSONObject createJSON() throws JSONException {
			final JSONObject json = new JSONObject();

			json.put("num", num);
			json.put("flags", flags);
			json.put("placeFlags", placeFlags);
			json.put("name", name);
			json.put("ticketName", ticketName);
			json.put("vehicleNum", vehicleNum);
			json.put("info", info);

			return json;
		}

		public int getNum() {
			return num;
		}

		public int getFlags() {
			return flags;
		}

		public int getPlaceFlags() {
			return placeFlags;
		}

		public String getName() {
			return name;
		}

		public String getTicketName() {
			return ticketName;
		}

		public String getVehicleNum() {
			return vehicleNum;
		}

		public String getClassPlaces() {
			return classPlaces;
		}

		public String getInfo() {
			return info;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter dest, int flags) {
			dest.write(num);
			// this.flags is needed because the parameter flags hides the field; a bare flags here
			// would write the caller's write flags instead of the place flags.
			dest.write(this.flags);
			dest.write(placeFlags);
			dest.write(name);
			dest.write(ticketName);
			dest.write(vehicleNum);
			dest.write(classPlaces);
			dest.write(info);
		}

		/**
		 * Two descriptions are equal when num and vehicleNum match; flags, texts, class and info
		 * are ignored. hashCode() uses the same two fields. vehicleNum must be non-null on the
		 * receiving side.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			EswsTicketPlacesDescInfo eswsBasketOffersPlacesDescInfo = (EswsTicketPlacesDescInfo) o;

			// Equal only when both num and vehicleNum match: place 12 in vehicle "5" equals place
			// 12 in vehicle "5" with different texts, but not place 12 in vehicle "6".
			return !(num != eswsBasketOffersPlacesDescInfo.num ||
					!vehicleNum.equals(eswsBasketOffersPlacesDescInfo.vehicleNum));

		}

		@Override
		public int hashCode() {
			// Uses the same two fields as equals, so equal descriptions hash alike. For vehicle
			// "5" (hash 53) and num 12, 31 * 53 + 12 = 1655; a null vehicleNum counts as 0.
			int result = vehicleNum != null ? vehicleNum.hashCode() : 0;
			result = 31 * result + num;
			return result;
		}
	}

	/**
	 * One place in a vehicle grid, with its row and column.
	 */
	public static class EswsTicketPlacesInfo extends ApiBase.ApiModel {
		/**
		 * Parcel factory for grid places; the vehicle schema reads its places list through it.
		 */
		public static final ApiCreator<EswsTicketPlacesInfo> CREATOR = new TicketErrorTypeFactory(11);

		private final int num;
		/**
		 * Row and column place the seat in the vehicle grid; both are 0 when the keys are missing.
		 */
		private final int row;
		private final int col;
		private final int flags;
		private final String classPlaces;
		private final String info;

		public EswsTicketPlacesInfo(JSONObject jsonObject) {
			num = jsonObject.optInt("num");
			row = jsonObject.optInt("row");
			col = jsonObject.optInt("col");
			flags = jsonObject.optInt("flags");
			// The JSON key "class" maps to classPlaces, and createJSON writes it back under
			// "class".
			classPlaces = JsonUtils.optStringNotNull(jsonObject, "class");
			info = JsonUtils.optStringNotNull(jsonObject, "info");
		}

		public EswsTicketPlacesInfo(ApiDataIO.ApiDataReader reader) {
			// Six fields in the order save writes them: four ints, then class and info.
			num = reader.readInt();
			row = reader.readInt();
			col = reader.readInt();
			flags = reader.readInt();
			classPlaces = reader.readString();
			info = reader.readString();
		}

		public JSONObject createJSON() throws JSONException {
			final JSONObject json = new JSONObject();

			// The keys match those the JSON constructor reads, so parsing this output rebuilds an
			// equal set of fields.
			json.put("num", num);
			json.put("row", row);
			json.put("col", col);
			json.put("flags", flags);
			json.put("class", classPlaces);
			json.put("info", info);

			return json;
		}

		public int getNum() {
			return num;
		}

		public int getRow() {
			return row;
		}

		public int getCol() {
			return col;
		}

		public int getFlags() {
			return flags;
		}

		public String getClassPlaces() {
			return classPlaces;
		}

		public String getInfo() {
			return info;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter dest, int flags) {
			dest.write(num);
			dest.write(row);
			dest.write(col);
			// The field, not the parameter of the same name, is written here.
			dest.write(this.flags);
			dest.write(classPlaces);
			dest.write(info);
		}

		/**
		 * Builds a description with placeFlags 0 and empty name and ticket name. The vehicle
		 * number comes from the caller, since a place does not hold one.
		 */
		public EswsTicketPlacesDescInfo convertPlaceToPlaceDesc(String vehicleNumEswsBasketOffersVehicle) {
			// Place 12 with flags 3, class "2" and info "window" in vehicle "5" gives a
			// description (12, 3, 0, "", "", "5", "2", "window"), which equals any other
			// description of place 12 in vehicle "5".
			return new EswsTicketPlacesDescInfo(num, flags, 0, "", "",
					vehicleNumEswsBasketOffersVehicle, classPlaces, info);
		}

		/**
		 * Just the place number, e.g. "12".
		 */
		@Override
		public String toString() {
			return "" + num;
		}
	}

	/**
	 * A place positioned freely on a background image by x, y, width and height.
	 */
	public static class EswsTicketBgPlacesInfo extends ApiBase.ApiModel {
		/**
		 * Parcel factory for background places; the background vehicle schema reads its places
		 * list through it.
		 */
		public static final ApiCreator<EswsTicketBgPlacesInfo> CREATOR = new TicketErrorTypeFactory(9);

		private final int num;
		private final int flags;
		private final String classPlaces;
		/**
		 * Position and size on the background image, kept as floats; JSON parsing leaves them NaN
		 * when absent.
		 */
		private final float coorX, coorY, width, height;
		private final String info;

		public EswsTicketBgPlacesInfo(int num, int flags, String classPlaces, float coorX, float coorY,
											float width, float height, String info) {
			this.num = num;
			this.flags = flags;
			this.classPlaces = classPlaces;
			this.coorX = coorX;
			this.coorY = coorY;
			this.width = width;
			this.height = height;
			this.info = info;
		}

		public EswsTicketBgPlacesInfo(JSONObject jsonObject) {
			// The place number is read from the "desc" key, and createJSON() writes it back under
			// the same key.
			num = jsonObject.optInt("desc");
			flags = jsonObject.optInt("flags");
			classPlaces = JsonUtils.optStringNotNull(jsonObject, "class");
			// optDouble gives NaN for a missing or non-numeric value, and the float cast keeps
			// NaN. An absent coordinate or size therefore becomes NaN, not 0.
			coorX = (float) jsonObject.optDouble("x");
			coorY = (float) jsonObject.optDouble("y");
			width = (float) jsonObject.optDouble("width");
			height = (float) jsonObject.optDouble("height");
			info = JsonUtils.optStringNotNull(jsonObject, "info");
		}

		public EswsTicketBgPlacesInfo(ApiDataIO.ApiDataReader reader) {
			num = reader.readInt();
			flags = reader.readInt();
			classPlaces = reader.readString();
			coorX = reader.readFloat();
			coorY = reader.readFloat();
			width = reader.readFloat();
			height = reader.readFloat();
			info = reader.readString();
		}

		public JSONObject createJSON() throws JSONException {
			final JSONObject json = new JSONObject();

			json.put("desc", num);
			json.put("flags", flags);
			json.put("class", classPlaces);
			// put with a float widens it to double, and JSONObject rejects NaN with JSONException,
			// so a place parsed without x, y, width or height makes createJSON throw.
			json.put("x", coorX);
			json.put("y", coorY);
			json.put("width", width);
			json.put("height", height);
			json.put("info", info);

			return json;
		}

		public int getNum() {
			return num;
		}

		public int getFlags() {
			return flags;
		}

		public String getClassPlaces() {
			return classPlaces;
		}

		public float getCoorX() {
			return coorX;
		}

		public float getCoorY() {
			return coorY;
		}

		public float getWidth() {
			return width;
		}

		public float getHeight() {
			return height;
		}

		public String getInfo() {
			return info;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter dest, int flags) {
			dest.write(num);
			// The place flags field; the parameter flags is the caller's write flags.
			dest.write(this.flags);
			dest.write(classPlaces);
			// Four floats in x, y, width, height order, the order the reader constructor reads
			// them.
			dest.write(coorX);
			dest.write(coorY);
			dest.write(width);
			dest.write(height);
			dest.write(info);
		}

		/**
		 * The place number, as the "desc" key carries it.
		 */
		public int getDesc() {
			// Returns the same value as getNum.
			return num;
		}

		/**
		 * The place's name as the schema shows it.
		 */
		public String getName() {
			// Returns info; this class holds no separate name field.
			return info;
		}

		public EswsTicketPlacesDescInfo convertPlaceToPlaceDesc(String vehicleNumEswsBasketOffersVehicle) {
			// Same mapping as the grid place version: placeFlags 0, empty name and ticket name,
			// and the class and info copied over.
			return new EswsTicketPlacesDescInfo(num, flags, 0, "", "",
					vehicleNumEswsBasketOffersVehicle, classPlaces, info);
		}

		@Override
		public String toString() {
			return "" + num;
		}
	}

	/**
	 * A vehicle layout made of grid places. On JSON parse, placeDescs is derived from places.
	 */
	public static class EswsTicketVehicleSchemaInfo extends ApiBase.ApiModel {
		/**
		 * Parcel factory for grid vehicles; the seat map reads its vehicleSchema list through it.
		 */
		public static final ApiCreator<EswsTicketVehicleSchemaInfo> CREATOR = new TicketErrorTypeFactory(16);

		private final String num;
		private final int flags;
		private final ImmutableList<EswsTicketPlacesInfo> places;
		private final ImmutableList<EswsTicketPlacesDescInfo> placeDescs;

		public EswsTicketVehicleSchemaInfo(JSONObject jsonObject) throws JSONException {
			// The vehicle number as a string; it becomes the vehicleNum of every derived
			// description.
			num = JsonUtils.optStringNotNull(jsonObject, "num");
			flags = jsonObject.optInt("flags");

			ImmutableList.Builder<EswsTicketPlacesInfo> placesBuilder = new ImmutableList.Builder<>();
			// A missing "places" key gives no entries, so the vehicle then has empty places and
			// placeDescs.
			JSONArray placesArray = JsonUtils.optJSONArrayNotNull(jsonObject, "places");
			for (int i = 0; i < placesArray.length(); i++) {
				// getJSONObject throws JSONException if an element is not an object, which aborts
				// the whole vehicle.
				placesBuilder.add(new EswsTicketPlacesInfo(placesArray.getJSONObject(i)));
			}
			this.places = placesBuilder.build();

			// One description per place, in place order, tagged with this vehicle's num. The
			// values match what convertPlaceToPlaceDesc(num) would return. num is assigned above,
			// so it is already set here.
			List<EswsTicketPlacesDescInfo> placesDescTmp = new ArrayList<>();
			// For vehicle "5" with places 12 and 14, placeDescs becomes the descriptions (12, "5")
			// and (14, "5"), in that order.
			for (Iterator<EswsTicketPlacesInfo> i = places.iterator(); i.hasNext(); ) {
				EswsTicketPlacesInfo place = i.next();
				EswsTicketPlacesDescInfo placeDesc = new EswsTicketPlacesDescInfo(
						place.getNum(), place.getFlags(), 0, "", "", num, place.getClassPlaces(), place.getInfo());
				placesDescTmp.add(placeDesc);
			}

			this.placeDescs = ImmutableList.copyOf(placesDescTmp);
		}

		/**
		 * Assigns the source's values instead of copying them; the second argument is never read.
		 */
		public EswsTicketVehicleSchemaInfo(EswsTicketVehicleSchemaInfo src,
												 EswsTicketVehicleSchemaInfo ignored) {
			// Lists are shared, not copied; as ImmutableList they cannot be changed through either
			// instance.
			num = src.num;
			flags = src.flags;
			places = src.places;
			placeDescs = src.placeDescs;
		}

		public EswsTicketVehicleSchemaInfo(ApiDataIO.ApiDataReader reader) {
			num = reader.readString();
			flags = reader.readInt();
			// placeDescs is read from the stream rather than derived again, so a parcel keeps
			// exactly what save wrote.
			places = reader.readImmutableList(EswsTicketPlacesInfo.CREATOR);
			placeDescs = reader.readImmutableList(EswsTicketPlacesDescInfo.CREATOR);
		}

		/**
		 * placeDescs is not written, because the JSON constructor derives it again from places.
		 */
		public JSONObject createJSON() throws JSONException {
			final JSONObject json = new JSONObject();

			json.put("num", num);
			json.put("flags", flags);

			{
				final JSONArray array = new JSONArray();
				for (Iterator<EswsTicketPlacesInfo> i = places.iterator(); i.hasNext(); ) {
					// Each place writes the keys its JSON constructor reads, so parsing this
					// output rebuilds the places and derives placeDescs once more.
					array.put(i.next().createJSON());
				}
				json.put("places", array);
			}

			return json;
		}

		public String getNum() {
			return num;
		}

		public int getFlags() {
			return flags;
		}

		public ImmutableList<EswsTicketPlacesInfo> getPlaces() {
			return places;
		}

		public ImmutableList<EswsTicketPlacesDescInfo> getPlaceDescs() {
			return placeDescs;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter dest, int flags) {
			dest.write(num);
			dest.write(this.flags);
			// The write flags passed in go on to the nested lists; the field of the same name was
			// written above.
			dest.write(places, flags);
			dest.write(placeDescs, flags);
		}
	}

	/**
	 * Reference to one background image of a vehicle: its id and image type.
	 */
	public static class EswsTicketVehicleBgSchemaImageInfo extends ApiBase.ApiModel {
		/**
		 * Parcel factory for image references of a background vehicle.
		 */
		public static final ApiCreator<EswsTicketVehicleBgSchemaImageInfo> CREATOR = new TicketErrorTypeFactory(14);

		private final String id;
		private final int imageType;

		public EswsTicketVehicleBgSchemaImageInfo(JSONObject jsonObject) {
			this.id = JsonUtils.optStringNotNull(jsonObject, "id");
			// 0 when the key is missing; the code does not interpret the type.
			this.imageType = jsonObject.optInt("imageType");
		}

		public EswsTicketVehicleBgSchemaImageInfo(EswsTicketVehicleBgSchemaImageInfo src,
														EswsTicketVehicleBgSchemaImageInfo ignored) {
			// Copies both fields from src; ignored is not read.
			this.id = src.id;
			this.imageType = src.imageType;
		}

		public EswsTicketVehicleBgSchemaImageInfo(ApiDataIO.ApiDataReader reader) {
			// string then int, matching save.
			this.id = reader.readString();
			this.imageType = reader.readInt();
		}

		public JSONObject createJSON() throws JSONException {
			final JSONObject json = new JSONObject();

			json.put("id", id);
			json.put("imageType", imageType);

			return json;
		}

		public String getId() {
			return id;
		}

		public int getImageType() {
			return imageType;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter dest, int flags) {
			dest.write(id);
			dest.write(imageType);
		}
	}

	/**
	 * A vehicle laid out over background images. Its placeDescs is derived from places as in
	 * EswsTicketVehicleSchemaInfo.
	 */
	public static class EswsTicketVehicleBgSchemaInfo extends ApiBase.ApiModel {
		/**
		 * Parcel factory for background vehicles; the seat map reads its vehicleBgSchema list
		 * through it.
		 */
		public static final ApiCreator<EswsTicketVehicleBgSchemaInfo> CREATOR = new TicketErrorTypeFactory(15);

		private final String num;
		private final String name;
		private final int flags;
		private final ImmutableList<EswsTicketBgPlacesInfo> places;
		private final ImmutableList<EswsTicketPlacesDescInfo> placeDescs;
		private final ImmutableList<EswsTicketVehicleBgSchemaImageInfo> images;

		public EswsTicketVehicleBgSchemaInfo(JSONObject jsonObject) throws JSONException {
			num = JsonUtils.optStringNotNull(jsonObject, "num");
			name = JsonUtils.optStringNotNull(jsonObject, "name");
			flags = jsonObject.optInt("flags");

			ImmutableList.Builder<EswsTicketBgPlacesInfo> placesBuilder = new ImmutableList.Builder<>();
			// A missing array gives an empty places list and, further down, an empty placeDescs.
			JSONArray placesArray = JsonUtils.optJSONArrayNotNull(jsonObject, "places");
			for (int i = 0; i < placesArray.length(); i++) {
				placesBuilder.add(new EswsTicketBgPlacesInfo(placesArray.getJSONObject(i)));
			}
			this.places = placesBuilder.build();

			ImmutableList.Builder<EswsTicketVehicleBgSchemaImageInfo> imagesBuilder =
					new ImmutableList.Builder<>();
			// Images are read independently of places; a vehicle may have either list empty.
			JSONArray imagesArray = JsonUtils.optJSONArrayNotNull(jsonObject, "images");
			for (int i = 0; i < imagesArray.length(); i++) {
				imagesBuilder.add(new EswsTicketVehicleBgSchemaImageInfo(imagesArray.getJSONObject(i)));
			}
			this.images = imagesBuilder.build();

			// Same derivation as for grid places. num is assigned first, so every description
			// carries this vehicle's num.
			List<EswsTicketPlacesDescInfo> placesDescTmp = new ArrayList<>();
			// Each description takes the place's info as its info, so it holds the same text
			// getName returns for that place.
			for (Iterator<EswsTicketBgPlacesInfo> i = places.iterator(); i.hasNext(); ) {
				EswsTicketBgPlacesInfo place = i.next();
				EswsTicketPlacesDescInfo placeDesc = new EswsTicketPlacesDescInfo(
						place.getNum(), place.getFlags(), 0, "", "", num, place.getClassPlaces(), place.getInfo());
				placesDescTmp.add(placeDesc);
			}

			this.placeDescs = ImmutableList.copyOf(placesDescTmp);
		}

		public EswsTicketVehicleBgSchemaInfo(ApiDataIO.ApiDataReader reader) {
			num = reader.readString();
			name = reader.readString();
			flags = reader.readInt();
			// placeDescs sits between places and images in the stream, as in save; moving either
			// call would break the read.
			places = reader.readImmutableList(EswsTicketBgPlacesInfo.CREATOR);
			placeDescs = reader.readImmutableList(EswsTicketPlacesDescInfo.CREATOR);
			images = reader.readImmutableList(EswsTicketVehicleBgSchemaImageInfo.CREATOR);
		}

		/**
		 * Writes places and images but not placeDescs, which a new parse derives again from
		 * places.
		 */
		public JSONObject createJSON() throws JSONException {
			final JSONObject json = new JSONObject();

			json.put("num", num);
			json.put("name", name);
			json.put("flags", flags);

			{
				final JSONArray array = new JSONArray();
				for (Iterator<EswsTicketBgPlacesInfo> i = places.iterator(); i.hasNext(); ) {
					// Each background place writes its own JSON, which throws if a coordinate is
					// NaN.
					array.put(i.next().createJSON());
				}
				json.put("places", array);
			}

			{
				final JSONArray array = new JSONArray();
				for (Iterator<EswsTicketVehicleBgSchemaImageInfo> i = images.iterator(); i.hasNext(); ) {
					array.put(i.next().createJSON());
				}
				json.put("images", array);
			}

			return json;
		}

		public String getNum() {
			return num;
		}

		public String getName() {
			return name;
		}

		public int getFlags() {
			return flags;
		}

		public ImmutableList<EswsTicketBgPlacesInfo> getPlaces() {
			return places;
		}

		public ImmutableList<EswsTicketPlacesDescInfo> getPlaceDescs() {
			return placeDescs;
		}

		public ImmutableList<EswsTicketVehicleBgSchemaImageInfo> getImages() {
			return images;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter dest, int flags) {
			dest.write(num);
			dest.write(name);
			dest.write(this.flags);
			// Nested lists get the write flags; this.flags above is the vehicle's own value.
			dest.write(places, flags);
			dest.write(placeDescs, flags);
			dest.write(images, flags);
		}
	}

	/**
	 * Train seat map: available classes, the current class, chosen places and passengers, place
	 * descriptions and vehicle layouts. Parsed from the responses of both train-schema requests.
	 */
	public static class EswsTicketTrainSchemaInfo extends ApiBase.ApiModel {
		/**
		 * Parcel factory for the seat map, used by the train-schema result to restore its info.
		 */
		public static final ApiCreator<EswsTicketTrainSchemaInfo> CREATOR = new TicketErrorTypeFactory(13);

		private final ImmutableList<String> classes;
		private final String classTrainSchema;
		private final ImmutableList<Integer> passengers;
		private final ImmutableList<Integer> places;
		/**
		 * Not final, since setPlaceDescs can replace it after construction.
		 */
		private ImmutableList<EswsTicketPlacesDescInfo> placeDescs;
		private final ImmutableList<EswsTicketVehicleSchemaInfo> vehicleSchema;
		private final ImmutableList<EswsTicketVehicleBgSchemaInfo> vehicleBgSchema;

		/**
		 * A present array element of the wrong type makes getString, getInt or getJSONObject throw
		 * JSONException, which aborts the whole parse.
		 */
		public EswsTicketTrainSchemaInfo(JSONObject jsonObject) throws JSONException {
			ImmutableList.Builder<String> classesBuilder = new ImmutableList.Builder<>();
			JSONArray classesArray = JsonUtils.optJSONArrayNotNull(jsonObject, "classes");
			for (int i = 0; i < classesArray.length(); i++) {
				// Classes keep their array order; classTrainSchema below names the current one.
				classesBuilder.add(classesArray.getString(i));
			}
			classes = classesBuilder.build();

			// The current class comes from the "class" key.
			classTrainSchema = JsonUtils.optStringNotNull(jsonObject, "class");

			ImmutableList.Builder<Integer> passengersBuilder = new ImmutableList.Builder<>();
			JSONArray passengersArray = JsonUtils.optJSONArrayNotNull(jsonObject, "passengers");
			for (int i = 0; i < passengersArray.length(); i++) {
				passengersBuilder.add(passengersArray.getInt(i));
			}
			passengers = passengersBuilder.build();

			ImmutableList.Builder<Integer> placesBuilder = new ImmutableList.Builder<>();
			JSONArray placesArray = JsonUtils.optJSONArrayNotNull(jsonObject, "places");
			for (int i = 0; i < placesArray.length(); i++) {
				// Ints in array order; each vehicle's places are read further down.
				placesBuilder.add(placesArray.getInt(i));
			}
			places = placesBuilder.build();

			ImmutableList.Builder<EswsTicketPlacesDescInfo> placeDescsBuilder = new ImmutableList.Builder<>();
			JSONArray placeDescsArray = JsonUtils.optJSONArrayNotNull(jsonObject, "placeDescs");
			for (int i = 0; i < placeDescsArray.length(); i++) {
				// These descriptions come from the place-description JSON constructor, so each
				// carries name, ticket name and vehicle number from the service, and an empty
				// classPlaces.
				placeDescsBuilder.add(new EswsTicketPlacesDescInfo(placeDescsArray.getJSONObject(i)));
			}
			placeDescs = placeDescsBuilder.build();

			ImmutableList.Builder<EswsTicketVehicleSchemaInfo> vehiclesSchemaBuilder =
					new ImmutableList.Builder<>();
			JSONArray vehicleSchemaArray = JsonUtils.optJSONArrayNotNull(jsonObject, "vehicleSchema");
			for (int i = 0; i < vehicleSchemaArray.length(); i++) {
				// Each vehicle also derives its own placeDescs; those lists are separate from the
				// top-level one built above.
				vehiclesSchemaBuilder.add(new EswsTicketVehicleSchemaInfo(vehicleSchemaArray.getJSONObject(i)));
			}
			vehicleSchema = vehiclesSchemaBuilder.build();

			ImmutableList.Builder<EswsTicketVehicleBgSchemaInfo> vehicleBgSchemaBuilder =
					new ImmutableList.Builder<>();
			JSONArray vehicleBgSchemaArray = JsonUtils.optJSONArrayNotNull(jsonObject, "vehicleBgSchema");
			for (int i = 0; i < vehicleBgSchemaArray.length(); i++) {
				vehicleBgSchemaBuilder.add(
						new EswsTicketVehicleBgSchemaInfo(vehicleBgSchemaArray.getJSONObject(i)));
			}
			vehicleBgSchema = vehicleBgSchemaBuilder.build();
		}

		/**
		 * Writes under the same keys the JSON constructor reads, including nested models through
		 * their own createJSON().
		 */
		public JSONObject createJSON() throws JSONException {
			JSONObject json = new JSONObject();

			{
				JSONArray array = new JSONArray();
				for (Iterator<String> i = classes.iterator(); i.hasNext(); ) {
					array.put(i.next());
				}
				json.put("classes", array);
			}

			// The current class is written under "class", the key the constructor reads it from.
			json.put("class", classTrainSchema);

			{
				JSONArray array = new JSONArray();
				for (Iterator<Integer> i = passengers.iterator(); i.hasNext(); ) {
					array.put(i.next());
				}
				json.put("passengers", array);
			}

			{
				JSONArray array = new JSONArray();
				for (Iterator<Integer> i = places.iterator(); i.hasNext(); ) {
					array.put(i.next());
				}
				json.put("places", array);
			}

			{
				JSONArray array = new JSONArray();
				// Descriptions are written without classPlaces, so a JSON round trip leaves every
				// class empty even if setPlaceDescs installed descriptions that had one.
				for (Iterator<EswsTicketPlacesDescInfo> i = placeDescs.iterator(); i.hasNext(); ) {
					array.put(i.next().createJSON());
				}
				json.put("placeDescs", array);
			}

			{
				JSONArray array = new JSONArray();
				for (Iterator<EswsTicketVehicleSchemaInfo> i = vehicleSchema.iterator(); i.hasNext(); ) {
					array.put(i.next().createJSON());
				}
				json.put("vehicleSchema", array);
			}

			{
				JSONArray array = new JSONArray();
				for (Iterator<EswsTicketVehicleBgSchemaInfo> i = vehicleBgSchema.iterator(); i.hasNext(); ) {
					array.put(i.next().createJSON());
				}
				json.put("vehicleBgSchema", array);
			}

			return json;
		}

		/**
		 * Assigns the source's values instead of copying them; the second argument is never read.
		 * Every list here is an ImmutableList, so sharing one cannot let either instance change
		 * the other.
		 */
		public EswsTicketTrainSchemaInfo(EswsTicketTrainSchemaInfo src, EswsTicketTrainSchemaInfo dummy) {
			// Shares all seven lists with src; a later setPlaceDescs on either instance replaces
			// only that instance's reference.
			classes = src.classes;
			classTrainSchema = src.classTrainSchema;
			passengers = src.passengers;
			places = src.places;
			placeDescs = src.placeDescs;
			vehicleSchema = src.vehicleSchema;
			vehicleBgSchema = src.vehicleBgSchema;
		}

		/**
		 * Read order must match save(): classes, class, passengers, places, then the three object
		 * lists.
		 */
		public EswsTicketTrainSchemaInfo(ApiDataIO.ApiDataReader reader) {
			// readStrings and readIntegers pair with writeStrings and writeIntegers in save.
			classes = reader.readStrings();
			classTrainSchema = reader.readString();
			passengers = reader.readIntegers();
			places = reader.readIntegers();
			// The three object lists follow, each read through the CREATOR of its element type.
			placeDescs = reader.readImmutableList(EswsTicketPlacesDescInfo.CREATOR);
			vehicleSchema = reader.readImmutableList(EswsTicketVehicleSchemaInfo.CREATOR);
			vehicleBgSchema = reader.readImmutableList(EswsTicketVehicleBgSchemaInfo.CREATOR);
		}

		public ImmutableList<String> getClasses() {
			return classes;
		}

		public String getClassTrainSchema() {
			return classTrainSchema;
		}

		public ImmutableList<Integer> getPassengers() {
			return passengers;
		}

		public ImmutableList<Integer> getPlaces() {
			return places;
		}

		/**
		 * Replaces the place descriptions, e.g. with the ticket's own places filled in.
		 */
		public void setPlaceDescs(ImmutableList<EswsTicketPlacesDescInfo> placeDescs) {
			// The new list is what createJSON and save write afterwards; null is not checked here.
			this.placeDescs = placeDescs;
		}

		public ImmutableList<EswsTicketPlacesDescInfo> getPlaceDescs() {
			return placeDescs;
		}

		public ImmutableList<EswsTicketVehicleSchemaInfo> getVehicleSchema() {
			return vehicleSchema;
		}

		public ImmutableList<EswsTicketVehicleBgSchemaInfo> getVehicleBgSchema() {
			return vehicleBgSchema;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter dest, int flags) {
			// Seven writes, one per field, in the order the reader constructor reads them.
			dest.writeStrings(classes);
			dest.write(classTrainSchema);
			dest.writeIntegers(passengers);
			dest.writeIntegers(places);
			dest.write(placeDescs, flags);
			dest.write(vehicleSchema, flags);
			dest.write(vehicleBgSchema, flags);
		}
	}

	/**
	 * Name and phone of one passenger on a ticket.
	 */
	public static class EswsTicketsPassengersInfo extends ApiBase.ApiModel {
		/**
		 * Parcel factory for passenger models.
		 */
		public static final ApiCreator<EswsTicketsPassengersInfo> CREATOR = new TicketErrorTypeFactory(18);

		private final String name;
		private final String phone;


		public EswsTicketsPassengersInfo(JSONObject jsonObject) {
			// Both strings are read through JsonUtils.optStringNotNull.
			name = JsonUtils.optStringNotNull(jsonObject, "name");
			phone = JsonUtils.optStringNotNull(jsonObject, "phone");
		}

		public JSONObject createJSON() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("name", name);
			json.put("phone", phone);
			return json;
		}

		public EswsTicketsPassengersInfo(EswsTicketsPassengersInfo src,
											   EswsTicketsPassengersInfo dummy) {
			// Copies both fields from src; dummy is not read.
			name = src.name;
			phone = src.phone;
		}

		public EswsTicketsPassengersInfo(ApiDataIO.ApiDataReader reader) {
			// name then phone, the order save writes them.
			name = reader.readString();
			phone = reader.readString();
		}

		public String getName() {
			return name;
		}

		public String getPhone() {
			return phone;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter dest, int flags) {
			dest.write(name);
			dest.write(phone);
		}
	}

	/**
	 * One direction of a ticket: the connection, its end points and its train legs. Used for both
	 * the "there" and the "back" part.
	 */
	public static class EswsTicketsThereAndBackInfo extends ApiBase.ApiModel {
		/**
		 * Parcel factory for one direction of a ticket.
		 */
		public static final ApiCreator<EswsTicketsThereAndBackInfo> CREATOR = new TicketErrorTypeFactory(19);

		private final CrwsConnections.CrwsConnectionInfo conn;
		private final String from;
		private final String to;
		private final ImmutableList<EswsBasket.EswsBasketTicketsTrainsInfo> trains;

		public EswsTicketsThereAndBackInfo(JSONObject jsonObject) throws JSONException {
			// The connection is parsed from the "conn" object by the CrwsConnectionInfo
			// constructor, with true as its second argument.
			conn = new CrwsConnections.CrwsConnectionInfo(JsonUtils.optJSONObjectNotNull(jsonObject, "conn"), true);

			from = JsonUtils.optStringNotNull(jsonObject, "from");
			to = JsonUtils.optStringNotNull(jsonObject, "to");

			ImmutableList.Builder<EswsBasket.EswsBasketTicketsTrainsInfo> trainsBuilder = new ImmutableList.Builder<>();
			JSONArray trainsArray = JsonUtils.optJSONArrayNotNull(jsonObject, "trains");
			for (int i = 0; i < trainsArray.length(); i++) {
				// Each train is parsed by EswsBasket.EswsBasketTicketsTrainsInfo, in array order;
				// an element that is not an object throws JSONException.
				trainsBuilder.add(new EswsBasket.EswsBasketTicketsTrainsInfo(trainsArray.getJSONObject(i)));
			}
			trains = trainsBuilder.build();
		}

		public JSONObject createJSON() throws JSONException {
			JSONObject json = new JSONObject();

			// The connection writes itself through its own createJSON and is nested under "conn".
			json.put("conn", conn.createJSON());

			json.put("from", from);
			json.put("to", to);

			JSONArray array = new JSONArray();
			for (Iterator<EswsBasket.EswsBasketTicketsTrainsInfo> i = trains.iterator(); i.hasNext(); ) {
				array.put(i.next().createJSON());
			}
			json.put("trains", array);

			return json;
		}

		public EswsTicketsThereAndBackInfo(EswsTicketsThereAndBackInfo src,
												 EswsTicketsThereAndBackInfo ignored) {
			// The connection and train list are shared with src, not copied; ignored is not read.
			conn = src.conn;
			from = src.from;
			to = src.to;
			trains = src.trains;
		}

		/**
		 * Read order is conn, from, to, trains — the order save() writes.
		 */
		public EswsTicketsThereAndBackInfo(ApiDataIO.ApiDataReader reader) {
			// The connection object comes first in the stream, as save writes it first.
			conn = reader.readObject(CrwsConnections.CrwsConnectionInfo.CREATOR);
			from = reader.readString();
			to = reader.readString();
			trains = reader.readImmutableList(EswsBasket.EswsBasketTicketsTrainsInfo.CREATOR);
		}

		public CrwsConnections.CrwsConnectionInfo getConn() {
			return conn;
		}

		public String getFrom() {
			return from;
		}

		public String getTo() {
			return to;
		}

		public ImmutableList<EswsBasket.EswsBasketTicketsTrainsInfo> getTrains() {
			return trains;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter dest, int flags) {
			// The write flags are passed on to the connection and to the train list.
			dest.write(conn, flags);
			dest.write(from);
			dest.write(to);
			dest.write(trains, flags);
		}
	}
}
