/*
 * Builds the customer-account requests of the ESWS service and the models their answers are parsed
 * into. Each *Param request gives its HTTP method, adds path segments that start with
 * EswsBase.APP_ID and "customer", may add query values and a JSON body, and turns the answer into
 * its *Result through createResult, or through createErrorResult when the call fails. Each result
 * that carries an info model parses it from the same answer, and only when isValidResult holds.
 * Every class writes itself with save and is rebuilt by its ParcelReader constructor through its
 * CREATOR, so the read order must match the write order field by field.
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
import cz.aldetor.cpsk.crws.CrwsDateTimes;

/**
 * Requests and models of the customer account: registration, login (also through outside accounts and with a basket), profile, password reset, stored preferences and the customer's tickets.
 */
public class EswsCustomer {

	/**
	 * Changes the e-mail, password, name or surname of a customer; the old password confirms a new password or e-mail.
	 */
	public static class EswsChangeCustomerProfileParam extends EswsBase.BaseRequest {
		/**
		 * In this file the arguments 9 to 28 of EswsBasketCustomerCreator are each used by exactly
		 * one class, starting here.
		 */
		public static final ApiCreator<EswsChangeCustomerProfileParam> CREATOR = new EswsBasketCustomerCreator(9);

		/**
		 * customerId names the account in the URL path only; it is never put into the JSON body.
		 */
		private final String customerId;
		private final String email;
		private final String oldPassword;
		private final String password;
		private final String name;
		private final String surname;
		/**
		 * deleteCard is a primitive, so it is always sent, and false appears in the body as
		 * "deleteCard": false rather than being left out.
		 */
		private final boolean deleteCard;

		/**
		 * Any of the strings may be null. getPostContent then leaves that key out, because
		 * org.json's put removes a key whose value is null.
		 */
		public EswsChangeCustomerProfileParam(String customerId, String email, String oldPassword, String password, String name, String surname, boolean deleteCard) {
			this.customerId = customerId;
			this.email = email;
			this.oldPassword = oldPassword;
			this.password = password;
			this.name = name;
			this.surname = surname;
			this.deleteCard = deleteCard;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsChangeCustomerProfileParam(ParcelReader in) {
			this.customerId = in.readString();
			this.email = in.readString();
			this.oldPassword = in.readString();
			this.password = in.readString();
			this.name = in.readString();
			this.surname = in.readString();
			// readBoolean comes last because save writes deleteCard last. A field added to one of
			// the two methods must go at the same position in the other, or every later value is
			// read as the wrong field.
			this.deleteCard = in.readBoolean();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			// The seven values go out in declaration order. customerId is written first because
			// the ParcelReader constructor reads it first.
			out.write(customerId);
			out.write(email);
			out.write(oldPassword);
			out.write(password);
			out.write(name);
			out.write(surname);
			out.write(deleteCard);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// For example, customerId "42" gives the segments APP_ID, customer, 42, profile.
			// Joining the list into a URL is left to EswsBase.BaseRequest.
			path.add(EswsBase.APP_ID);
			path.add("customer");
			path.add(customerId);
			path.add("profile");
		}

		/**
		 * No query values are added; everything except the id travels in the POST body.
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
			JSONObject json = new JSONObject();
			json.put("email", email);
			json.put("oldPassword", oldPassword);
			json.put("password", password);
			json.put("name", name);
			json.put("surname", surname);
			json.put("deleteCard", deleteCard);
			return json;
		}

		@Override
		protected EswsChangeCustomerProfileResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			// The whole answer object goes to the result, which parses the stored profile from it
			// only when the base result judges the answer valid.
			return new EswsChangeCustomerProfileResult(this, json);
		}

		@Override
		public EswsChangeCustomerProfileResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			// Used when the call fails. The result then holds the TaskError and no profile.
			return new EswsChangeCustomerProfileResult(this, error);
		}

		public String getCustomerId() {
			return customerId;
		}

		public String getEmail() {
			return email;
		}

		public String getOldPassword() {
			return oldPassword;
		}

		public String getPassword() {
			return password;
		}

		public String getName() {
			return name;
		}

		public String getSurname() {
			return surname;
		}

		public boolean isDeleteCard() {
			return deleteCard;
		}
	}

	/**
	 * Result of a profile change: the customer as stored afterwards.
	 */
	public static class EswsChangeCustomerProfileResult extends EswsBase.BaseResult<EswsChangeCustomerProfileParam> {
		public static final ApiCreator<EswsChangeCustomerProfileResult> CREATOR = new EswsBasketCustomerCreator(10);

		/**
		 * info is null for an error result and for an answer the base class rejects. Callers must
		 * check isValidResult or test for null before using it.
		 */
		private final EswsGetCustomerInfo info;

		public EswsChangeCustomerProfileResult(EswsChangeCustomerProfileParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		/**
		 * super(param, json) runs first because it sets the state that isValidResult reads. Only
		 * after that is the same JSON object parsed as an EswsGetCustomerInfo.
		 */
		public EswsChangeCustomerProfileResult(EswsChangeCustomerProfileParam param, JSONObject json) throws JSONException {
			super(param, json);
			this.info = isValidResult() ? new EswsGetCustomerInfo(json) : null;
		}

		/**
		 * The base part is read first. info follows in the stream only when save wrote it, that is
		 * when isValidResult held, so reading and writing test the same condition.
		 */
		public EswsChangeCustomerProfileResult(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsGetCustomerInfo) in.readObject(EswsGetCustomerInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			// The base state is written before info, the order the ParcelReader constructor reads.
			// An invalid result ends after its base part, which keeps the stream aligned with the
			// conditional read.
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsGetCustomerInfo getInfo() {
			return info;
		}
	}

	/**
	 * Deletes one stored customer preference.
	 */
	public static class EswsDeleteCustomerPrefParam extends EswsBase.BaseRequest {
		/**
		 * In this file the creator argument 11 belongs to this class alone; the result takes 12.
		 */
		public static final ApiCreator<EswsDeleteCustomerPrefParam> CREATOR = new EswsBasketCustomerCreator(11);

		private final String customerId;
		private final String key;

		/**
		 * key becomes the last path segment. It is neither a query value nor part of any body.
		 */
		public EswsDeleteCustomerPrefParam(String customerId, String key) {
			this.customerId = customerId;
			this.key = key;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsDeleteCustomerPrefParam(ParcelReader in) {
			this.customerId = in.readString();
			this.key = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(customerId);
			out.write(key);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// The path is APP_ID/customer/{customerId}/pref/{key}. EswsGetCustomerPrefParam and
			// EswsSaveCustomerPrefParam build the same path and differ only in the HTTP method.
			path.add(EswsBase.APP_ID);
			path.add("customer");
			path.add(customerId);
			path.add("pref");
			path.add(key);
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
		}

		/**
		 * DELETE has no getPostContent override in this class, so whatever body is sent comes from
		 * EswsBase.BaseRequest.
		 */
		@Override
		public String getHttpMethod() {
			return "DELETE";
		}

		@Override
		protected EswsDeleteCustomerPrefResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsDeleteCustomerPrefResult(this, json);
		}

		@Override
		public EswsDeleteCustomerPrefResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsDeleteCustomerPrefResult(this, error);
		}

		public String getCustomerId() {
			return customerId;
		}

		public String getKey() {
			return key;
		}
	}

	/**
	 * Result of deleting a customer preference.
	 */
	public static class EswsDeleteCustomerPrefResult extends EswsBase.BaseResult<EswsDeleteCustomerPrefParam> {
		/**
		 * There is no info field; the base result alone tells whether the deletion succeeded or
		 * carries a TaskError.
		 */
		public static final ApiCreator<EswsDeleteCustomerPrefResult> CREATOR = new EswsBasketCustomerCreator(12);

		public EswsDeleteCustomerPrefResult(EswsDeleteCustomerPrefParam param, TaskErrors.TaskError error) {
			super(param, error);
		}

		public EswsDeleteCustomerPrefResult(EswsDeleteCustomerPrefParam param, JSONObject json) throws JSONException {
			super(param, json);
		}

		public EswsDeleteCustomerPrefResult(ParcelReader in) {
			super(in);
		}

		/**
		 * save only forwards to the base class, just as the ParcelReader constructor reads only
		 * the base part; there is nothing of its own to write.
		 */
		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
		}
	}

	/**
	 * Customer account data as the service stores it.
	 */
	public static class EswsGetCustomerInfo extends ApiBase.ApiModel {
		/**
		 * This model is parsed from the answers to both EswsGetCustomerInfoParam and
		 * EswsChangeCustomerProfileParam.
		 */
		public static final ApiCreator<EswsGetCustomerInfo> CREATOR = new EswsBasketCustomerCreator(13);

		/**
		 * lastLogin is kept as the text the service sent and is not parsed into a DateTime here.
		 */
		private final String id;
		private final int type;
		private final String mail;
		private final String name;
		private final String surname;
		private final String phone;
		private final String lastLogin;
		private final boolean rememberedCard;

		/**
		 * Every field is read with an opt call, so a missing key never throws. optString gives "",
		 * optInt 0 and optBoolean false; an answer without "phone", for example, yields an empty
		 * phone.
		 */
		public EswsGetCustomerInfo(JSONObject json) throws JSONException {
			this.id = json.optString("id");
			this.type = json.optInt("type");
			this.mail = json.optString("mail");
			this.name = json.optString("name");
			this.surname = json.optString("surname");
			this.phone = json.optString("phone");
			this.lastLogin = json.optString("lastLogin");
			this.rememberedCard = json.optBoolean("rememberedCard");
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsGetCustomerInfo(ParcelReader in) {
			this.id = in.readString();
			this.type = in.readInt();
			this.mail = in.readString();
			this.name = in.readString();
			this.surname = in.readString();
			this.phone = in.readString();
			this.lastLogin = in.readString();
			this.rememberedCard = in.readBoolean();
		}

		/**
		 * The write order is id, type, mail, name, surname, phone, lastLogin, rememberedCard, the
		 * same order the ParcelReader constructor reads. type is an int and rememberedCard a
		 * boolean, so swapping any two writes would make the reader misread the stream.
		 */
		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(id);
			out.write(type);
			out.write(mail);
			out.write(name);
			out.write(surname);
			out.write(phone);
			out.write(lastLogin);
			out.write(rememberedCard);
		}

		public String getId() {
			return id;
		}

		public int getType() {
			return type;
		}

		public String getMail() {
			return mail;
		}

		public String getName() {
			return name;
		}

		public String getSurname() {
			return surname;
		}

		public String getPhone() {
			return phone;
		}

		public String getLastLogin() {
			return lastLogin;
		}

		public boolean isRememberedCard() {
			return rememberedCard;
		}
	}

	/**
	 * Reads the account data of a customer.
	 */
	public static class EswsGetCustomerInfoParam extends EswsBase.BaseRequest {
		/**
		 * This request reads the whole account record; EswsGetCustomerPrefsParam reads only the
		 * preferences.
		 */
		public static final ApiCreator<EswsGetCustomerInfoParam> CREATOR = new EswsBasketCustomerCreator(14);

		private final String customerId;

		public EswsGetCustomerInfoParam(String customerId) {
			this.customerId = customerId;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsGetCustomerInfoParam(ParcelReader in) {
			this.customerId = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(customerId);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// The path is APP_ID/customer/{customerId}, with GET and no query. The answer object
			// itself is the customer record that EswsGetCustomerInfo parses.
			path.add(EswsBase.APP_ID);
			path.add("customer");
			path.add(customerId);
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
		}

		@Override
		public String getHttpMethod() {
			return "GET";
		}

		@Override
		protected EswsGetCustomerInfoResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsGetCustomerInfoResult(this, json);
		}

		@Override
		public EswsGetCustomerInfoResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsGetCustomerInfoResult(this, error);
		}

		public String getCustomerId() {
			return customerId;
		}
	}

	/**
	 * Result of reading the account data.
	 */
	public static class EswsGetCustomerInfoResult extends EswsBase.BaseResult<EswsGetCustomerInfoParam> {
		public static final ApiCreator<EswsGetCustomerInfoResult> CREATOR = new EswsBasketCustomerCreator(15);

		private final EswsGetCustomerInfo info;

		public EswsGetCustomerInfoResult(EswsGetCustomerInfoParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		/**
		 * An invalid answer leaves info null even though no TaskError was passed in, so a null
		 * check covers both failure paths.
		 */
		public EswsGetCustomerInfoResult(EswsGetCustomerInfoParam param, JSONObject json) throws JSONException {
			super(param, json);
			this.info = isValidResult() ? new EswsGetCustomerInfo(json) : null;
		}

		public EswsGetCustomerInfoResult(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsGetCustomerInfo) in.readObject(EswsGetCustomerInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsGetCustomerInfo getInfo() {
			return info;
		}
	}

	/**
	 * One stored customer preference: a key and its value.
	 */
	public static class EswsGetCustomerPrefInfo extends ApiBase.ApiModel {
		public static final ApiCreator<EswsGetCustomerPrefInfo> CREATOR = new EswsBasketCustomerCreator(16);

		private final String key;
		private final String value;

		/**
		 * A missing "key" or "value" gives an empty string, so a preference without a value reads
		 * as "".
		 */
		public EswsGetCustomerPrefInfo(JSONObject json) throws JSONException {
			this.key = json.optString("key");
			this.value = json.optString("value");
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsGetCustomerPrefInfo(ParcelReader in) {
			this.key = in.readString();
			this.value = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(key);
			out.write(value);
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Reads one stored customer preference.
	 */
	public static class EswsGetCustomerPrefParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsGetCustomerPrefParam> CREATOR = new EswsBasketCustomerCreator(17);

		private final String customerId;
		private final String key;

		public EswsGetCustomerPrefParam(String customerId, String key) {
			this.customerId = customerId;
			this.key = key;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsGetCustomerPrefParam(ParcelReader in) {
			this.customerId = in.readString();
			this.key = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(customerId);
			out.write(key);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// Same path as the delete and the save of one preference; here GET reads it.
			path.add(EswsBase.APP_ID);
			path.add("customer");
			path.add(customerId);
			path.add("pref");
			path.add(key);
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
		}

		@Override
		public String getHttpMethod() {
			return "GET";
		}

		@Override
		protected EswsGetCustomerPrefResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsGetCustomerPrefResult(this, json);
		}

		@Override
		public EswsGetCustomerPrefResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsGetCustomerPrefResult(this, error);
		}

		public String getCustomerId() {
			return customerId;
		}

		public String getKey() {
			return key;
		}
	}

	/**
	 * Result of reading a customer preference.
	 */
	public static class EswsGetCustomerPrefResult extends EswsBase.BaseResult<EswsGetCustomerPrefParam> {
		public static final ApiCreator<EswsGetCustomerPrefResult> CREATOR = new EswsBasketCustomerCreator(18);

		private final EswsGetCustomerPrefInfo info;

		public EswsGetCustomerPrefResult(EswsGetCustomerPrefParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsGetCustomerPrefResult(EswsGetCustomerPrefParam param, JSONObject json) throws JSONException {
			super(param, json);
			// The whole answer object is read as one key/value pair, not as an item inside a list.
			this.info = isValidResult() ? new EswsGetCustomerPrefInfo(json) : null;
		}

		public EswsGetCustomerPrefResult(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsGetCustomerPrefInfo) in.readObject(EswsGetCustomerPrefInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsGetCustomerPrefInfo getInfo() {
			return info;
		}
	}

	/**
	 * All stored preferences of a customer.
	 */
	public static class EswsGetCustomerPrefsInfo extends ApiBase.ApiModel {
		public static final ApiCreator<EswsGetCustomerPrefsInfo> CREATOR = new EswsBasketCustomerCreator(19);

		private final ImmutableList<EswsPreferenceInfo> prefs;

		/**
		 * EswsBase.parseList turns each item of the "prefs" array into an EswsPreferenceInfo built
		 * from its JSONObject. optJSONArray gives null when the key is missing or is not an array,
		 * and that null is passed on to parseList.
		 */
		public EswsGetCustomerPrefsInfo(JSONObject json) throws JSONException {
			this.prefs = EswsBase.parseList(json.optJSONArray("prefs"), EswsPreferenceInfo::new);
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsGetCustomerPrefsInfo(ParcelReader in) {
			// readImmutableList with EswsPreferenceInfo.CREATOR mirrors out.write(prefs, flags) in
			// save, so the list is rebuilt with the same item type.
			this.prefs = in.readImmutableList(EswsPreferenceInfo.CREATOR);
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(prefs, flags);
		}

		public ImmutableList<EswsPreferenceInfo> getPrefs() {
			return prefs;
		}
	}

	/**
	 * Reads all stored preferences of a customer.
	 */
	public static class EswsGetCustomerPrefsParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsGetCustomerPrefsParam> CREATOR = new EswsBasketCustomerCreator(20);

		private final String customerId;

		public EswsGetCustomerPrefsParam(String customerId) {
			this.customerId = customerId;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsGetCustomerPrefsParam(ParcelReader in) {
			this.customerId = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(customerId);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// The path ends in the plural "prefs", while the requests for a single preference end
			// in pref/{key}.
			path.add(EswsBase.APP_ID);
			path.add("customer");
			path.add(customerId);
			path.add("prefs");
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
		}

		@Override
		public String getHttpMethod() {
			return "GET";
		}

		@Override
		protected EswsGetCustomerPrefsResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsGetCustomerPrefsResult(this, json);
		}

		@Override
		public EswsGetCustomerPrefsResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsGetCustomerPrefsResult(this, error);
		}

		public String getCustomerId() {
			return customerId;
		}
	}

	/**
	 * Result of reading all customer preferences.
	 */
	public static class EswsGetCustomerPrefsResult extends EswsBase.BaseResult<EswsGetCustomerPrefsParam> {
		public static final ApiCreator<EswsGetCustomerPrefsResult> CREATOR = new EswsBasketCustomerCreator(21);

		private final EswsGetCustomerPrefsInfo info;

		public EswsGetCustomerPrefsResult(EswsGetCustomerPrefsParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsGetCustomerPrefsResult(EswsGetCustomerPrefsParam param, JSONObject json) throws JSONException {
			super(param, json);
			// Parsed only for a valid answer; the answer object itself holds the "prefs" array.
			this.info = isValidResult() ? new EswsGetCustomerPrefsInfo(json) : null;
		}

		public EswsGetCustomerPrefsResult(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsGetCustomerPrefsInfo) in.readObject(EswsGetCustomerPrefsInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsGetCustomerPrefsInfo getInfo() {
			return info;
		}
	}

	/**
	 * Loads up to count older tickets of a customer, bought before refTime (one page of the ticket history).
	 */
	public static class EswsGetHistoryTicketsParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsGetHistoryTicketsParam> CREATOR = new EswsBasketCustomerCreator(22);

		/**
		 * The account is named in the path by login, not by a customer id as in the profile and
		 * preference requests.
		 */
		private final String login;
		private final String userId;
		/**
		 * count is the page size; it is sent as a query value.
		 */
		private final int count;
		/**
		 * refTime must not be null: save calls getMillis on it and addQueryParams formats it.
		 */
		private final DateTime refTime;
		private final boolean older;

		public EswsGetHistoryTicketsParam(String login, String userId, int count, DateTime refTime, boolean older) {
			this.login = login;
			this.userId = userId;
			this.count = count;
			this.refTime = refTime;
			this.older = older;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsGetHistoryTicketsParam(ParcelReader in) {
			this.login = in.readString();
			this.userId = in.readString();
			this.count = in.readInt();
			// new DateTime(long) keeps the instant but puts it in the default time zone, not the
			// zone the original value had.
			this.refTime = new DateTime(in.readLong());
			this.older = in.readBoolean();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(login);
			out.write(userId);
			out.write(count);
			// Only the epoch millis are written; the ParcelReader constructor turns them back into
			// a DateTime.
			out.write(refTime.getMillis());
			out.write(older);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// The path is APP_ID/customer/{login}/tickets/history, with GET.
			path.add(EswsBase.APP_ID);
			path.add("customer");
			path.add(login);
			path.add("tickets");
			path.add("history");
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
			// Example: userId "u1", count 20 and a refTime give the query values userId=u1,
			// count=20 and refTime in the text form of CrwsDateTimes.formatDateTime. count goes
			// through String.valueOf because the map holds strings.
			query.put("userId", userId);
			query.put("count", String.valueOf(count));
			query.put("refTime", CrwsDateTimes.formatDateTime(refTime));
		}

		@Override
		public String getHttpMethod() {
			return "GET";
		}

		@Override
		protected EswsGetTicketHistoryResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsGetTicketHistoryResult(this, json);
		}

		@Override
		public EswsGetTicketHistoryResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsGetTicketHistoryResult(this, error);
		}

		public String getLogin() {
			return login;
		}

		public String getUserId() {
			return userId;
		}

		public int getCount() {
			return count;
		}

		public DateTime getRefTime() {
			return refTime;
		}

		public boolean isOlder() {
			return older;
		}
	}

	/**
	 * A page of tickets and the reference time from which the next, older page is asked for.
	 */
	public static class EswsGetTicketHistoryInfo extends ApiBase.ApiModel {
		public static final ApiCreator<EswsGetTicketHistoryInfo> CREATOR = new EswsBasketCustomerCreator(23);

		/**
		 * Each ticket is parsed with the same EswsBasket.EswsBasketTicketsInfo model the basket
		 * uses, so history tickets and basket tickets share one type.
		 */
		private final ImmutableList<EswsBasket.EswsBasketTicketsInfo> tickets;
		private final DateTime historyReferenceTime;

		public EswsGetTicketHistoryInfo(JSONObject json) throws JSONException {
			this.tickets = EswsBase.parseList(json.optJSONArray("tickets"), EswsBasket.EswsBasketTicketsInfo::new);
			// The time comes from the "historyReferenceTime" text through EswsBase.parseTime. A
			// missing key passes "" to parseTime.
			this.historyReferenceTime = EswsBase.parseTime(json.optString("historyReferenceTime"));
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsGetTicketHistoryInfo(ParcelReader in) {
			this.tickets = in.readImmutableList(EswsBasket.EswsBasketTicketsInfo.CREATOR);
			// As with refTime in the request, the time travels as millis and comes back in the
			// default time zone.
			this.historyReferenceTime = new DateTime(in.readLong());
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			// Tickets are written first and the time second. Writing the time calls getMillis, so
			// this model can only be saved with a non-null reference time.
			out.write(tickets, flags);
			out.write(historyReferenceTime.getMillis());
		}

		public ImmutableList<EswsBasket.EswsBasketTicketsInfo> getTickets() {
			return tickets;
		}

		public DateTime getHistoryReferenceTime() {
			return historyReferenceTime;
		}
	}

	/**
	 * Result of loading older tickets.
	 */
	public static class EswsGetTicketHistoryResult extends EswsBase.BaseResult<EswsGetHistoryTicketsParam> {
		public static final ApiCreator<EswsGetTicketHistoryResult> CREATOR = new EswsBasketCustomerCreator(24);

		/**
		 * info holds both the page of tickets and the reference time for the next page; it is null
		 * for an error or an invalid answer.
		 */
		private final EswsGetTicketHistoryInfo info;

		public EswsGetTicketHistoryResult(EswsGetHistoryTicketsParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsGetTicketHistoryResult(EswsGetHistoryTicketsParam param, JSONObject json) throws JSONException {
			super(param, json);
			this.info = isValidResult() ? new EswsGetTicketHistoryInfo(json) : null;
		}

		public EswsGetTicketHistoryResult(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsGetTicketHistoryInfo) in.readObject(EswsGetTicketHistoryInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsGetTicketHistoryInfo getInfo() {
			return info;
		}

		/**
		 * Reference time for the next page of older tickets; null for an error result.
		 */
		public DateTime getHistoryReferenceTime() {
			// Delegates to info so that callers need no null check of their own; a null answer
			// means no page was parsed.
			return info != null ? info.getHistoryReferenceTime() : null;
		}
	}

	/**
	 * Loads the current tickets of a customer (or of an anonymous buyer by the e-mail given as login).
	 */
	public static class EswsGetTicketsParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsGetTicketsParam> CREATOR = new EswsBasketCustomerCreator(25);

		private final String login;
		private final String userId;
		/**
		 * refTime is already text here and goes into the query unchanged, unlike the history
		 * request, which formats a DateTime.
		 */
		private final String refTime;
		private final boolean anonymous;
		private final boolean current;

		public EswsGetTicketsParam(String login, String userId, String refTime, boolean anonymous, boolean current) {
			this.login = login;
			this.userId = userId;
			this.refTime = refTime;
			this.anonymous = anonymous;
			this.current = current;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsGetTicketsParam(ParcelReader in) {
			this.login = in.readString();
			this.userId = in.readString();
			this.refTime = in.readString();
			this.anonymous = in.readBoolean();
			this.current = in.readBoolean();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(login);
			out.write(userId);
			out.write(refTime);
			out.write(anonymous);
			out.write(current);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// The path is APP_ID/customer/{login}/tickets, the history path without the final
			// "history" segment.
			path.add(EswsBase.APP_ID);
			path.add("customer");
			path.add(login);
			path.add("tickets");
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
			// Both query values are put into the map as they are, with no formatting or
			// conversion.
			query.put("userId", userId);
			query.put("refTime", refTime);
		}

		@Override
		public String getHttpMethod() {
			return "GET";
		}

		@Override
		protected EswsGetTicketsResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsGetTicketsResult(this, json);
		}

		@Override
		public EswsGetTicketsResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsGetTicketsResult(this, error);
		}

		public String getLogin() {
			return login;
		}

		public String getUserId() {
			return userId;
		}

		public String getRefTime() {
			return refTime;
		}

		public boolean isAnonymous() {
			return anonymous;
		}

		public boolean isCurrent() {
			return current;
		}
	}

	/**
	 * Result of loading the current tickets.
	 */
	public static class EswsGetTicketsResult extends EswsBase.BaseResult<EswsGetTicketsParam> {
		public static final ApiCreator<EswsGetTicketsResult> CREATOR = new EswsBasketCustomerCreator(26);

		/**
		 * The current tickets are parsed into the same EswsGetTicketHistoryInfo model as a history
		 * page, so they also come with a historyReferenceTime.
		 */
		private final EswsGetTicketHistoryInfo info;

		public EswsGetTicketsResult(EswsGetTicketsParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsGetTicketsResult(EswsGetTicketsParam param, JSONObject json) throws JSONException {
			super(param, json);
			this.info = isValidResult() ? new EswsGetTicketHistoryInfo(json) : null;
		}

		public EswsGetTicketsResult(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsGetTicketHistoryInfo) in.readObject(EswsGetTicketHistoryInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsGetTicketHistoryInfo getInfo() {
			return info;
		}

		/**
		 * Reference time for the next page of older tickets; null for an error result.
		 */
		public DateTime getHistoryReferenceTime() {
			// Same delegation as in EswsGetTicketHistoryResult: null when no info was parsed.
			return info != null ? info.getHistoryReferenceTime() : null;
		}
	}

	/**
	 * Ends the session of a customer on the service.
	 */
	public static class EswsLogOffParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsLogOffParam> CREATOR = new EswsBasketCustomerCreator(27);

		private final String customerId;

		public EswsLogOffParam(String customerId) {
			this.customerId = customerId;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsLogOffParam(ParcelReader in) {
			this.customerId = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(customerId);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			path.add(EswsBase.APP_ID);
			path.add("customer");
			// The path is APP_ID/customer/{customerId}/logOff.
			path.add(customerId);
			path.add("logOff");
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
			// The POST carries an empty JSON object {}; the customer is named only by the path.
			JSONObject json = new JSONObject();
			return json;
		}

		@Override
		protected EswsLogOffResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsLogOffResult(this, json);
		}

		@Override
		public EswsLogOffResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsLogOffResult(this, error);
		}

		public String getCustomerId() {
			return customerId;
		}
	}

	/**
	 * Result of logging off.
	 */
	public static class EswsLogOffResult extends EswsBase.BaseResult<EswsLogOffParam> {
		/**
		 * There is no info field; the base result tells whether the log-off succeeded.
		 */
		public static final ApiCreator<EswsLogOffResult> CREATOR = new EswsBasketCustomerCreator(28);

		public EswsLogOffResult(EswsLogOffParam param, TaskErrors.TaskError error) {
			super(param, error);
		}

		public EswsLogOffResult(EswsLogOffParam param, JSONObject json) throws JSONException {
			super(param, json);
		}

		public EswsLogOffResult(ParcelReader in) {
			super(in);
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
		}
	}

	/**
	 * Answer to a login through an outside account: the customer data the service gives back.
	 */
	public static class EswsLoginExtInfo extends ApiBase.ApiModel {
		public static final ApiCreator<EswsLoginExtInfo> CREATOR = new EswsBasketCustomerCreator(29);

		/**
		 * data holds the answer's "data" text unparsed, or "" when the key is missing.
		 */
		private final String data;

		public EswsLoginExtInfo(JSONObject json) throws JSONException {
			this.data = json.optString("data");
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsLoginExtInfo(ParcelReader in) {
			this.data = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(data);
		}

		public String getData() {
			return data;
		}
	}

	/**
	 * Logs in through an outside account (type 2 Google, 3 Facebook) with the token that account gave.
	 */
	public static class EswsLoginExtParam extends EswsBase.BaseRequest {
		/**
		 * From here on the classes use EswsCustomerPaymentCreator, with the arguments 0 to 18 each
		 * used once in this file.
		 */
		public static final ApiCreator<EswsLoginExtParam> CREATOR = new EswsCustomerPaymentCreator(0);

		/**
		 * type is stored and parcelled as an int and sent as a JSON number in the body.
		 */
		private final int type;
		private final String token;

		public EswsLoginExtParam(int type, String token) {
			this.type = type;
			this.token = token;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsLoginExtParam(ParcelReader in) {
			this.type = in.readInt();
			this.token = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(type);
			out.write(token);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// The path APP_ID/customer/loginExt has no customer segment; the account is found from
			// type and token in the body.
			path.add(EswsBase.APP_ID);
			path.add("customer");
			path.add("loginExt");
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
			// The body is {"type": type, "token": token}. A null token drops the "token" key,
			// while type, being an int, is always present.
			JSONObject json = new JSONObject();
			json.put("type", type);
			json.put("token", token);
			return json;
		}

		@Override
		protected EswsLoginExtResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsLoginExtResult(this, json);
		}

		@Override
		public EswsLoginExtResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsLoginExtResult(this, error);
		}

		public int getType() {
			return type;
		}

		public String getToken() {
			return token;
		}
	}

	/**
	 * Result of a login through an outside account.
	 */
	public static class EswsLoginExtResult extends EswsBase.BaseResult<EswsLoginExtParam> {
		public static final ApiCreator<EswsLoginExtResult> CREATOR = new EswsCustomerPaymentCreator(1);

		private final EswsLoginExtInfo info;

		public EswsLoginExtResult(EswsLoginExtParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsLoginExtResult(EswsLoginExtParam param, JSONObject json) throws JSONException {
			super(param, json);
			this.info = isValidResult() ? new EswsLoginExtInfo(json) : null;
		}

		public EswsLoginExtResult(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsLoginExtInfo) in.readObject(EswsLoginExtInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsLoginExtInfo getInfo() {
			return info;
		}
	}

	/**
	 * Logs in through an outside account and hands the open basket over to the customer.
	 */
	public static class EswsLoginExtWithBasketParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsLoginExtWithBasketParam> CREATOR = new EswsCustomerPaymentCreator(2);

		private final int type;
		private final String token;
		/**
		 * basketId names the open basket that the login should attach to the customer.
		 */
		private final String basketId;

		public EswsLoginExtWithBasketParam(int type, String token, String basketId) {
			this.type = type;
			this.token = token;
			this.basketId = basketId;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsLoginExtWithBasketParam(ParcelReader in) {
			this.type = in.readInt();
			this.token = in.readString();
			this.basketId = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(type);
			out.write(token);
			out.write(basketId);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// Same path as EswsLoginExtParam; this request differs only by the basketId query
			// value.
			path.add(EswsBase.APP_ID);
			path.add("customer");
			path.add("loginExt");
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
			// basketId goes in the query, while type and token go in the body.
			query.put("basketId", basketId);
		}

		@Override
		public String getHttpMethod() {
			return "POST";
		}

		@Override
		public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
			// The body is built exactly as in EswsLoginExtParam; basketId is not repeated in it.
			JSONObject json = new JSONObject();
			json.put("type", type);
			json.put("token", token);
			return json;
		}

		@Override
		protected EswsLoginExtWithBasketResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsLoginExtWithBasketResult(this, json);
		}

		@Override
		public EswsLoginExtWithBasketResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsLoginExtWithBasketResult(this, error);
		}

		public int getType() {
			return type;
		}

		public String getToken() {
			return token;
		}

		public String getBasketId() {
			return basketId;
		}
	}

	/**
	 * Result of a login through an outside account with a basket.
	 */
	public static class EswsLoginExtWithBasketResult extends EswsBase.BaseResult<EswsLoginExtWithBasketParam> {
		public static final ApiCreator<EswsLoginExtWithBasketResult> CREATOR = new EswsCustomerPaymentCreator(3);

		private final EswsLoginExtInfo info;

		public EswsLoginExtWithBasketResult(EswsLoginExtWithBasketParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsLoginExtWithBasketResult(EswsLoginExtWithBasketParam param, JSONObject json) throws JSONException {
			super(param, json);
			// The answer is parsed into the same EswsLoginExtInfo as a plain outside login.
			this.info = isValidResult() ? new EswsLoginExtInfo(json) : null;
		}

		public EswsLoginExtWithBasketResult(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsLoginExtInfo) in.readObject(EswsLoginExtInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsLoginExtInfo getInfo() {
			return info;
		}
	}

	/**
	 * The logged-in customer.
	 */
	public static class EswsLoginInfo extends ApiBase.ApiModel {
		/**
		 * The eight fields and their parsing match EswsGetCustomerInfo, but this is a separate
		 * class with its own CREATOR, so a parcel written by one cannot be read with the other's
		 * creator.
		 */
		public static final ApiCreator<EswsLoginInfo> CREATOR = new EswsCustomerPaymentCreator(4);

		private final String id;
		private final int type;
		private final String mail;
		private final String name;
		private final String surname;
		private final String phone;
		private final String lastLogin;
		private final boolean rememberedCard;

		/**
		 * Missing keys give "", 0 or false, as in EswsGetCustomerInfo.
		 */
		public EswsLoginInfo(JSONObject json) throws JSONException {
			this.id = json.optString("id");
			this.type = json.optInt("type");
			this.mail = json.optString("mail");
			this.name = json.optString("name");
			this.surname = json.optString("surname");
			this.phone = json.optString("phone");
			this.lastLogin = json.optString("lastLogin");
			this.rememberedCard = json.optBoolean("rememberedCard");
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsLoginInfo(ParcelReader in) {
			this.id = in.readString();
			this.type = in.readInt();
			this.mail = in.readString();
			this.name = in.readString();
			this.surname = in.readString();
			this.phone = in.readString();
			this.lastLogin = in.readString();
			this.rememberedCard = in.readBoolean();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			// The write order must match the ParcelReader constructor above; type and
			// rememberedCard are the only values that are not strings.
			out.write(id);
			out.write(type);
			out.write(mail);
			out.write(name);
			out.write(surname);
			out.write(phone);
			out.write(lastLogin);
			out.write(rememberedCard);
		}

		public String getId() {
			return id;
		}

		public int getType() {
			return type;
		}

		public String getMail() {
			return mail;
		}

		public String getName() {
			return name;
		}

		public String getSurname() {
			return surname;
		}

		public String getPhone() {
			return phone;
		}

		public String getLastLogin() {
			return lastLogin;
		}

		public boolean isRememberedCard() {
			return rememberedCard;
		}
	}

	/**
	 * Logs in with e-mail and password.
	 */
	public static class EswsLoginParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsLoginParam> CREATOR = new EswsCustomerPaymentCreator(5);

		private final String email;
		private final String password;

		public EswsLoginParam(String email, String password) {
			this.email = email;
			this.password = password;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsLoginParam(ParcelReader in) {
			this.email = in.readString();
			this.password = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(email);
			out.write(password);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// The path is APP_ID/customer/login. The e-mail and password go only in the POST body,
			// never in the URL or the query.
			path.add(EswsBase.APP_ID);
			path.add("customer");
			path.add("login");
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
			// The body is {"email": email, "password": password}; a null value drops its key.
			JSONObject json = new JSONObject();
			json.put("email", email);
			json.put("password", password);
			return json;
		}

		@Override
		protected EswsLoginResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsLoginResult(this, json);
		}

		@Override
		public EswsLoginResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsLoginResult(this, error);
		}

		public String getEmail() {
			return email;
		}

		public String getPassword() {
			return password;
		}
	}

	/**
	 * Result of a login.
	 */
	public static class EswsLoginResult extends EswsBase.BaseResult<EswsLoginParam> {
		public static final ApiCreator<EswsLoginResult> CREATOR = new EswsCustomerPaymentCreator(6);

		private final EswsLoginInfo info;

		public EswsLoginResult(EswsLoginParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsLoginResult(EswsLoginParam param, JSONObject json) throws JSONException {
			super(param, json);
			// The logged-in customer is parsed only from a valid answer; otherwise info stays
			// null.
			this.info = isValidResult() ? new EswsLoginInfo(json) : null;
		}

		public EswsLoginResult(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsLoginInfo) in.readObject(EswsLoginInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsLoginInfo getInfo() {
			return info;
		}
	}

	/**
	 * Logs in with e-mail and password and hands the open basket over to the customer.
	 */
	public static class EswsLoginWithBasketParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsLoginWithBasketParam> CREATOR = new EswsCustomerPaymentCreator(7);

		private final String email;
		private final String password;
		private final String basketId;

		public EswsLoginWithBasketParam(String email, String password, String basketId) {
			this.email = email;
			this.password = password;
			this.basketId = basketId;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsLoginWithBasketParam(ParcelReader in) {
			this.email = in.readString();
			this.password = in.readString();
			this.basketId = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(email);
			out.write(password);
			out.write(basketId);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// Same path as EswsLoginParam; the basket variant differs only by the basketId query
			// value.
			path.add(EswsBase.APP_ID);
			path.add("customer");
			path.add("login");
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
			query.put("basketId", basketId);
		}

		@Override
		public String getHttpMethod() {
			return "POST";
		}

		@Override
		public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
			// Same body as EswsLoginParam; the basket travels in the query only.
			JSONObject json = new JSONObject();
			json.put("email", email);
			json.put("password", password);
			return json;
		}

		@Override
		protected EswsLoginWithBasketResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsLoginWithBasketResult(this, json);
		}

		@Override
		public EswsLoginWithBasketResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsLoginWithBasketResult(this, error);
		}

		public String getEmail() {
			return email;
		}

		public String getPassword() {
			return password;
		}

		public String getBasketId() {
			return basketId;
		}
	}

	/**
	 * Result of a login with a basket.
	 */
	public static class EswsLoginWithBasketResult extends EswsBase.BaseResult<EswsLoginWithBasketParam> {
		public static final ApiCreator<EswsLoginWithBasketResult> CREATOR = new EswsCustomerPaymentCreator(8);

		private final EswsLoginInfo info;

		public EswsLoginWithBasketResult(EswsLoginWithBasketParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsLoginWithBasketResult(EswsLoginWithBasketParam param, JSONObject json) throws JSONException {
			super(param, json);
			// Parsed into the same EswsLoginInfo as a plain login.
			this.info = isValidResult() ? new EswsLoginInfo(json) : null;
		}

		public EswsLoginWithBasketResult(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsLoginInfo) in.readObject(EswsLoginInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsLoginInfo getInfo() {
			return info;
		}
	}

	/**
	 * A customer preference as listed among all of them.
	 */
	public static class EswsPreferenceInfo extends ApiBase.ApiModel {
		public static final ApiCreator<EswsPreferenceInfo> CREATOR = new EswsCustomerPaymentCreator(9);

		private final String key;
		private final String value;

		/**
		 * Builds an item without JSON, as needed to fill the list that EswsSaveCustomerPrefsParam
		 * sends. EswsGetCustomerPrefsInfo instead passes EswsPreferenceInfo::new to parseList to
		 * build items from JSON.
		 */
		public EswsPreferenceInfo(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public EswsPreferenceInfo(JSONObject json) throws JSONException {
			this.key = json.optString("key");
			this.value = json.optString("value");
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsPreferenceInfo(ParcelReader in) {
			this.key = in.readString();
			this.value = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(key);
			out.write(value);
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * The new customer's id.
	 */
	public static class EswsRegisterCustomerInfo extends ApiBase.ApiModel {
		public static final ApiCreator<EswsRegisterCustomerInfo> CREATOR = new EswsCustomerPaymentCreator(10);

		/**
		 * id is the new customer's id from the answer, or "" when the key is missing.
		 */
		private final String id;

		public EswsRegisterCustomerInfo(JSONObject json) throws JSONException {
			this.id = json.optString("id");
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsRegisterCustomerInfo(ParcelReader in) {
			this.id = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(id);
		}

		public String getId() {
			return id;
		}
	}

	/**
	 * Registers a new customer.
	 */
	public static class EswsRegisterCustomerParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsRegisterCustomerParam> CREATOR = new EswsCustomerPaymentCreator(11);

		/**
		 * customerType is held and parcelled as text but must be a decimal integer, since
		 * getPostContent parses it with Integer.parseInt.
		 */
		private final String customerType;
		private final String email;
		private final String password;
		private final String name;
		private final String surname;

		public EswsRegisterCustomerParam(String customerType, String email, String password, String name, String surname) {
			this.customerType = customerType;
			this.email = email;
			this.password = password;
			this.name = name;
			this.surname = surname;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsRegisterCustomerParam(ParcelReader in) {
			this.customerType = in.readString();
			this.email = in.readString();
			this.password = in.readString();
			this.name = in.readString();
			this.surname = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(customerType);
			out.write(email);
			out.write(password);
			out.write(name);
			out.write(surname);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// The path is APP_ID/customer/register, with no customer segment because the account
			// does not exist yet.
			path.add(EswsBase.APP_ID);
			path.add("customer");
			path.add("register");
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
			JSONObject json = new JSONObject();
			// Example: customerType "1" is sent as the number 1. A null or non-numeric value makes
			// Integer.parseInt throw NumberFormatException, which is not the declared
			// JSONException.
			json.put("type", Integer.parseInt(customerType));
			json.put("email", email);
			json.put("password", password);
			json.put("name", name);
			json.put("surname", surname);
			return json;
		}

		@Override
		protected EswsRegisterCustomerResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsRegisterCustomerResult(this, json);
		}

		@Override
		public EswsRegisterCustomerResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsRegisterCustomerResult(this, error);
		}

		public String getCustomerType() {
			return customerType;
		}

		public String getEmail() {
			return email;
		}

		public String getPassword() {
			return password;
		}

		public String getName() {
			return name;
		}

		public String getSurname() {
			return surname;
		}
	}

	/**
	 * Result of a registration.
	 */
	public static class EswsRegisterCustomerResult extends EswsBase.BaseResult<EswsRegisterCustomerParam> {
		public static final ApiCreator<EswsRegisterCustomerResult> CREATOR = new EswsCustomerPaymentCreator(12);

		private final EswsRegisterCustomerInfo info;

		public EswsRegisterCustomerResult(EswsRegisterCustomerParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsRegisterCustomerResult(EswsRegisterCustomerParam param, JSONObject json) throws JSONException {
			super(param, json);
			// Only a valid answer yields the new id; callers read it through getInfo after
			// checking for null.
			this.info = isValidResult() ? new EswsRegisterCustomerInfo(json) : null;
		}

		public EswsRegisterCustomerResult(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsRegisterCustomerInfo) in.readObject(EswsRegisterCustomerInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsRegisterCustomerInfo getInfo() {
			return info;
		}
	}

	/**
	 * Asks for a new password to be sent to the e-mail.
	 */
	public static class EswsResetPwdParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsResetPwdParam> CREATOR = new EswsCustomerPaymentCreator(13);

		private final String email;

		public EswsResetPwdParam(String email) {
			this.email = email;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsResetPwdParam(ParcelReader in) {
			this.email = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(email);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// The path is APP_ID/customer/resetPassword. The e-mail travels only in the body, as
			// {"email": email}.
			path.add(EswsBase.APP_ID);
			path.add("customer");
			path.add("resetPassword");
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
			JSONObject json = new JSONObject();
			json.put("email", email);
			return json;
		}

		@Override
		protected EswsResetPwdResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsResetPwdResult(this, json);
		}

		@Override
		public EswsResetPwdResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsResetPwdResult(this, error);
		}

		public String getEmail() {
			return email;
		}
	}

	/**
	 * Result of a password reset request.
	 */
	public static class EswsResetPwdResult extends EswsBase.BaseResult<EswsResetPwdParam> {
		/**
		 * There is no info field; the answer gives only success or a TaskError.
		 */
		public static final ApiCreator<EswsResetPwdResult> CREATOR = new EswsCustomerPaymentCreator(14);

		public EswsResetPwdResult(EswsResetPwdParam param, TaskErrors.TaskError error) {
			super(param, error);
		}

		public EswsResetPwdResult(EswsResetPwdParam param, JSONObject json) throws JSONException {
			super(param, json);
		}

		public EswsResetPwdResult(ParcelReader in) {
			super(in);
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
		}
	}

	/**
	 * Stores one customer preference.
	 */
	public static class EswsSaveCustomerPrefParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsSaveCustomerPrefParam> CREATOR = new EswsCustomerPaymentCreator(15);

		private final String customerId;
		private final String key;
		private final String value;

		public EswsSaveCustomerPrefParam(String customerId, String key, String value) {
			this.customerId = customerId;
			this.key = key;
			this.value = value;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsSaveCustomerPrefParam(ParcelReader in) {
			this.customerId = in.readString();
			this.key = in.readString();
			this.value = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(customerId);
			out.write(key);
			out.write(value);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// The path is APP_ID/customer/{customerId}/pref/{key}, shared with the get and the
			// delete of one preference; PUT here stores the value.
			path.add(EswsBase.APP_ID);
			path.add("customer");
			path.add(customerId);
			path.add("pref");
			path.add(key);
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
		}

		@Override
		public String getHttpMethod() {
			return "PUT";
		}

		@Override
		public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
			// Only the value goes in the body, as {"value": value}; the key is in the path. A null
			// value leaves the body as {}.
			JSONObject json = new JSONObject();
			json.put("value", value);
			return json;
		}

		@Override
		protected EswsSaveCustomerPrefResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsSaveCustomerPrefResult(this, json);
		}

		@Override
		public EswsSaveCustomerPrefResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsSaveCustomerPrefResult(this, error);
		}

		public String getCustomerId() {
			return customerId;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Result of storing a customer preference.
	 */
	public static class EswsSaveCustomerPrefResult extends EswsBase.BaseResult<EswsSaveCustomerPrefParam> {
		public static final ApiCreator<EswsSaveCustomerPrefResult> CREATOR = new EswsCustomerPaymentCreator(16);

		public EswsSaveCustomerPrefResult(EswsSaveCustomerPrefParam param, TaskErrors.TaskError error) {
			super(param, error);
		}

		public EswsSaveCustomerPrefResult(EswsSaveCustomerPrefParam param, JSONObject json) throws JSONException {
			super(param, json);
		}

		public EswsSaveCustomerPrefResult(ParcelReader in) {
			super(in);
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
		}
	}

	/**
	 * Stores several customer preferences at once.
	 */
	public static class EswsSaveCustomerPrefsParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsSaveCustomerPrefsParam> CREATOR = new EswsCustomerPaymentCreator(17);

		private final String customerId;
		/**
		 * prefs must not be null: prefsJson loops over it and save writes it as a list.
		 */
		private final ImmutableList<EswsPreferenceInfo> prefs;

		public EswsSaveCustomerPrefsParam(String customerId, ImmutableList<EswsPreferenceInfo> prefs) {
			this.customerId = customerId;
			this.prefs = prefs;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsSaveCustomerPrefsParam(ParcelReader in) {
			this.customerId = in.readString();
			this.prefs = in.readImmutableList(EswsPreferenceInfo.CREATOR);
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(customerId);
			out.write(prefs, flags);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// The path ends in "prefs", the same path EswsGetCustomerPrefsParam reads with GET.
			path.add(EswsBase.APP_ID);
			path.add("customer");
			path.add(customerId);
			path.add("prefs");
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
		}

		@Override
		public String getHttpMethod() {
			return "PUT";
		}

		@Override
		public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("prefs", prefsJson());
			return json;
		}

		@Override
		protected EswsSaveCustomerPrefsResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsSaveCustomerPrefsResult(this, json);
		}

		@Override
		public EswsSaveCustomerPrefsResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsSaveCustomerPrefsResult(this, error);
		}

		public String getCustomerId() {
			return customerId;
		}

		public ImmutableList<EswsPreferenceInfo> getPrefs() {
			return prefs;
		}

		/**
		 * Turns each EswsPreferenceInfo into a {"key", "value"} object, keeping list order.
		 * Example: the pairs (lang, cs) and (seat, window) give
		 * [{"key":"lang","value":"cs"},{"key":"seat","value":"window"}]. An empty list gives [],
		 * and a null value drops that item's "value" key.
		 */
		private JSONArray prefsJson() throws JSONException {
			JSONArray array = new JSONArray();
			for (EswsPreferenceInfo pref : prefs)
				array.put(new JSONObject().put("key", pref.getKey()).put("value", pref.getValue()));
			return array;
		}
	}

	/**
	 * Result of storing several customer preferences.
	 */
	public static class EswsSaveCustomerPrefsResult extends EswsBase.BaseResult<EswsSaveCustomerPrefsParam> {
		/**
		 * There is no info field; success or a TaskError is all the result carries.
		 */
		public static final ApiCreator<EswsSaveCustomerPrefsResult> CREATOR = new EswsCustomerPaymentCreator(18);

		public EswsSaveCustomerPrefsResult(EswsSaveCustomerPrefsParam param, TaskErrors.TaskError error) {
			super(param, error);
		}

		public EswsSaveCustomerPrefsResult(EswsSaveCustomerPrefsParam param, JSONObject json) throws JSONException {
			super(param, json);
		}

		public EswsSaveCustomerPrefsResult(ParcelReader in) {
			super(in);
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
		}
	}
}
