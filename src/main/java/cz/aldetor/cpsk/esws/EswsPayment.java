/*
 * Models each payment step of a basket as a pair of request and result classes, which the task
 * framework turns into REST calls on the service. Each Param class builds a path of
 * EswsBase.APP_ID, "basket", the basket id and an action name. It picks GET or POST, may fill
 * query parameters and a JSON body, and maps the service's JSON reply or a TaskError to its
 * matching Result. Each Result holds an info model only when isValidResult is true. Every Param,
 * Result and ApiModel here can be written by save and rebuilt by its ParcelReader constructor in
 * the same field order. The steps cover listing payment types and starting, checking, finishing
 * and stopping a payment; these classes enforce no order among them, and a started payment may
 * carry Google Pay JSON that getGooglePayInfoParsed turns into a googlePayInfo.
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

/**
 * Requests and models of paying a basket: payment types, start, check, finish and stop of a payment, and the Google Pay data of a payment.
 */
public class EswsPayment {

	/**
	 * Starts paying a basket with the chosen payment type (the older form, without buyer details).
	 */
	public static class EswsPaymentStartParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsPaymentStartParam> CREATOR = new PaymentPrefsTypeFactory(0);

		/**
		 * The basket id goes into the URL path, not the body, so a request cannot be built without
		 * it; the other two fields make up the POST body.
		 */
		private final String basketId;
		private final int paymentType;
		private final String returnUrl;

		public EswsPaymentStartParam(String basketId, int paymentType, String returnUrl) {
			this.basketId = basketId;
			this.paymentType = paymentType;
			this.returnUrl = returnUrl;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsPaymentStartParam(ParcelReader in) {
			this.basketId = in.readString();
			this.paymentType = in.readInt();
			this.returnUrl = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			// Any field added here must also be read at the same position in the ParcelReader
			// constructor, or every later field is read from the wrong place.
			out.write(basketId);
			out.write(paymentType);
			out.write(returnUrl);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			// Gives the path APP_ID/basket/<basketId>/paymentStart, the same endpoint as
			// EswsPaymentStart2Param, which differs only by its uuid query parameter and its
			// larger body.
			path.add(EswsBase.APP_ID);
			path.add("basket");
			path.add(basketId);
			path.add("paymentStart");
		}

		/**
		 * Left empty on purpose: the basket and the action travel in the path and the rest in the
		 * POST body.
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
			// Example: paymentType 3 and returnUrl "r" give the body
			// {"paymentType":3,"returnUrl":"r"}; the basket id is not repeated here.
			JSONObject json = new JSONObject();
			json.put("paymentType", paymentType);
			json.put("returnUrl", returnUrl);
			return json;
		}

		@Override
		protected EswsPaymentStartResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			// Gets the whole reply object; the result itself decides through isValidResult whether
			// to parse an info from it.
			return new EswsPaymentStartResult(this, json);
		}

		@Override
		public EswsPaymentStartResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			// On the error path the result keeps the TaskError and gets no info.
			return new EswsPaymentStartResult(this, error);
		}

		public String getBasketId() {
			return basketId;
		}

		public int getPaymentType() {
			return paymentType;
		}

		public String getReturnUrl() {
			return returnUrl;
		}
	}

	/**
	 * Result of starting a payment (the older form).
	 */
	public static class EswsPaymentStartResult extends EswsBase.BaseResult<EswsPaymentStartParam> {
		public static final ApiCreator<EswsPaymentStartResult> CREATOR = new PaymentPrefsTypeFactory(1);

		/**
		 * Null whenever isValidResult is false, so callers must test for null or check
		 * isValidResult before using getInfo.
		 */
		private final EswsPaymentStartInfo info;

		public EswsPaymentStartResult(EswsPaymentStartParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsPaymentStartResult(EswsPaymentStartParam param, JSONObject json) throws JSONException {
			super(param, json);
			// The info is read from the same top-level JSON object the base result read, not from
			// a nested key.
			this.info = isValidResult() ? new EswsPaymentStartInfo(json) : null;
		}

		public EswsPaymentStartResult(ParcelReader in) {
			super(in);
			// This must come after super(in), because the optional info is read only when the same
			// isValidResult test that save uses holds.
			this.info = isValidResult() ? (EswsPaymentStartInfo) in.readObject(EswsPaymentStartInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			// Writing info only for a valid result keeps the parcel in step with the ParcelReader
			// constructor, which skips the info otherwise.
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsPaymentStartInfo getInfo() {
			return info;
		}
	}

	/**
	 * Cancels a started payment of a basket.
	 */
	public static class EswsPaymentStopParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsPaymentStopParam> CREATOR = new PaymentPrefsTypeFactory(2);

		private final String basketId;

		public EswsPaymentStopParam(String basketId) {
			this.basketId = basketId;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsPaymentStopParam(ParcelReader in) {
			this.basketId = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(basketId);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			path.add(EswsBase.APP_ID);
			path.add("basket");
			path.add(basketId);
			// Gives APP_ID/basket/<basketId>/paymentStop; the basket id is the only data the
			// service receives.
			path.add("paymentStop");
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
			// POST with an empty JSON object {} as the body, since the path alone names the basket
			// to stop.
			JSONObject json = new JSONObject();
			return json;
		}

		@Override
		protected EswsPaymentStopResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsPaymentStopResult(this, json);
		}

		@Override
		public EswsPaymentStopResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsPaymentStopResult(this, error);
		}

		public String getBasketId() {
			return basketId;
		}
	}

	/**
	 * Result of cancelling a payment: the basket, with its tickets when it was paid meanwhile.
	 */
	public static class EswsPaymentStopResult extends EswsBase.BaseResult<EswsPaymentStopParam> {
		public static final ApiCreator<EswsPaymentStopResult> CREATOR = new PaymentPrefsTypeFactory(3);

		/**
		 * Uses the same basket model as the check and finish results, so all three report the
		 * basket in one shape.
		 */
		private final EswsBasket.EswsGetBasketInfo info;

		public EswsPaymentStopResult(EswsPaymentStopParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsPaymentStopResult(EswsPaymentStopParam param, JSONObject json) throws JSONException {
			super(param, json);
			this.info = isValidResult() ? new EswsBasket.EswsGetBasketInfo(json) : null;
		}

		public EswsPaymentStopResult(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsBasket.EswsGetBasketInfo) in.readObject(EswsBasket.EswsGetBasketInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsBasket.EswsGetBasketInfo getInfo() {
			return info;
		}
	}

	/**
	 * A way of paying that the service offers for a basket. Flag bits: 1 card payment, 2 one-click with a remembered card, 4 card of the bank's own gateway, 8 a subcategory of another type.
	 */
	public static class EswsPaymentTypeInfo extends ApiBase.ApiModel {
		public static final ApiCreator<EswsPaymentTypeInfo> CREATOR = new PaymentPrefsTypeFactory(4);

		private final int paymentType;
		private final int paymentTypeDetail;
		private final String name;
		private final int flags;
		private final String imageUrl;

		public EswsPaymentTypeInfo(JSONObject json) throws JSONException {
			// optInt gives 0 and optString an empty string for an absent key, so a missing field
			// yields a default and does not throw.
			this.paymentType = json.optInt("paymentType");
			this.paymentTypeDetail = json.optInt("paymentTypeDetail");
			this.name = json.optString("name");
			// The flag bits are tested independently by the four is... methods below, so one type
			// may set several of them at once.
			this.flags = json.optInt("flags");
			this.imageUrl = json.optString("imageUrl");
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsPaymentTypeInfo(ParcelReader in) {
			this.paymentType = in.readInt();
			this.paymentTypeDetail = in.readInt();
			this.name = in.readString();
			this.flags = in.readInt();
			this.imageUrl = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(paymentType);
			out.write(paymentTypeDetail);
			out.write(name);
			out.write(this.flags);
			out.write(imageUrl);
		}

		public int getPaymentType() {
			return paymentType;
		}

		public int getPaymentTypeDetail() {
			return paymentTypeDetail;
		}

		public String getName() {
			return name;
		}

		public int getFlags() {
			return flags;
		}

		public String getImageUrl() {
			return imageUrl;
		}

		public boolean isPaymentByCard() {
			// Example: flags 5 (bits 1 and 4) make this and isCsobCard true, while isOneClick and
			// isSubcategory stay false.
			return (flags & 1) != 0;
		}

		public boolean isOneClick() {
			return (flags & 2) != 0;
		}

		public boolean isCsobCard() {
			return (flags & 4) != 0;
		}

		public boolean isSubcategory() {
			return (flags & 8) != 0;
		}
	}

	/**
	 * Payment types offered for a basket.
	 */
	public static class EswsGetPaymentTypes2Info extends ApiBase.ApiModel {
		public static final ApiCreator<EswsGetPaymentTypes2Info> CREATOR = new EswsCustomerPaymentCreator(19);

		private final ImmutableList<EswsPaymentTypeInfo> paymentTypes;
		private final boolean oneClickAvailable;

		public EswsGetPaymentTypes2Info(JSONObject json) throws JSONException {
			// When the paymentTypes key is absent, optJSONArray gives null, and that null is
			// passed to EswsBase.parseList as it is.
			this.paymentTypes = EswsBase.parseList(json.optJSONArray("paymentTypes"), EswsPaymentTypeInfo::new);
			// False when the key is absent, so an old or partial reply reads as one-click not
			// available.
			this.oneClickAvailable = json.optBoolean("oneClickAvailable");
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsGetPaymentTypes2Info(ParcelReader in) {
			// Each list element is rebuilt with EswsPaymentTypeInfo.CREATOR, so the element parcel
			// format is the one written by EswsPaymentTypeInfo.save.
			this.paymentTypes = in.readImmutableList(EswsPaymentTypeInfo.CREATOR);
			this.oneClickAvailable = in.readBoolean();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(paymentTypes, flags);
			out.write(oneClickAvailable);
		}

		public ImmutableList<EswsPaymentTypeInfo> getPaymentTypes() {
			return paymentTypes;
		}

		public boolean isOneClickAvailable() {
			return oneClickAvailable;
		}
	}

	/**
	 * Asks which payment types can pay a basket.
	 */
	public static class EswsGetPaymentTypes2Param extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsGetPaymentTypes2Param> CREATOR = new EswsCustomerPaymentCreator(20);

		private final String basketId;
		private final String userId;

		public EswsGetPaymentTypes2Param(String basketId, String userId) {
			this.basketId = basketId;
			this.userId = userId;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsGetPaymentTypes2Param(ParcelReader in) {
			this.basketId = in.readString();
			this.userId = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(basketId);
			out.write(userId);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			path.add(EswsBase.APP_ID);
			path.add("basket");
			path.add(basketId);
			// Gives APP_ID/basket/<basketId>/paymentTypes, read with GET.
			path.add("paymentTypes");
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
			// userId is the only query parameter, and it is put into the map even when it is null.
			query.put("userId", userId);
		}

		@Override
		public String getHttpMethod() {
			// GET sends no body, which is why this class has no getPostContent override.
			return "GET";
		}

		@Override
		protected EswsGetPaymentTypes2Result createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsGetPaymentTypes2Result(this, json);
		}

		@Override
		public EswsGetPaymentTypes2Result createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsGetPaymentTypes2Result(this, error);
		}

		public String getBasketId() {
			return basketId;
		}

		public String getUserId() {
			return userId;
		}
	}

	/**
	 * Result of asking for the payment types.
	 */
	public static class EswsGetPaymentTypes2Result extends EswsBase.BaseResult<EswsGetPaymentTypes2Param> {
		public static final ApiCreator<EswsGetPaymentTypes2Result> CREATOR = new EswsCustomerPaymentCreator(21);

		private final EswsGetPaymentTypes2Info info;

		public EswsGetPaymentTypes2Result(EswsGetPaymentTypes2Param param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsGetPaymentTypes2Result(EswsGetPaymentTypes2Param param, JSONObject json) throws JSONException {
			super(param, json);
			// The payment type list and the one-click flag come from the top level of the reply.
			this.info = isValidResult() ? new EswsGetPaymentTypes2Info(json) : null;
		}

		public EswsGetPaymentTypes2Result(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsGetPaymentTypes2Info) in.readObject(EswsGetPaymentTypes2Info.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsGetPaymentTypes2Info getInfo() {
			return info;
		}
	}

	/**
	 * Asks how the payment of a basket stands; a paid basket lists its tickets.
	 */
	public static class EswsPaymentCheckParam extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsPaymentCheckParam> CREATOR = new EswsCustomerPaymentCreator(22);

		private final String basketId;

		public EswsPaymentCheckParam(String basketId) {
			this.basketId = basketId;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsPaymentCheckParam(ParcelReader in) {
			this.basketId = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(basketId);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			path.add(EswsBase.APP_ID);
			path.add("basket");
			path.add(basketId);
			// Gives APP_ID/basket/<basketId>/paymentCheck with no query and no body.
			path.add("paymentCheck");
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
		}

		@Override
		public String getHttpMethod() {
			// A read with no body that leaves the basket unchanged, so it can be sent again to see
			// the payment state as it stands now.
			return "GET";
		}

		@Override
		protected EswsPaymentCheckResult createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsPaymentCheckResult(this, json);
		}

		@Override
		public EswsPaymentCheckResult createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsPaymentCheckResult(this, error);
		}

		public String getBasketId() {
			return basketId;
		}
	}

	/**
	 * Result of checking a payment: the basket with its tickets once paid.
	 */
	public static class EswsPaymentCheckResult extends EswsBase.BaseResult<EswsPaymentCheckParam> {
		public static final ApiCreator<EswsPaymentCheckResult> CREATOR = new EswsCustomerPaymentCreator(23);

		private final EswsBasket.EswsGetBasketInfo info;

		public EswsPaymentCheckResult(EswsPaymentCheckParam param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsPaymentCheckResult(EswsPaymentCheckParam param, JSONObject json) throws JSONException {
			super(param, json);
			// A valid reply is parsed as a full basket; whether tickets are already present
			// depends on the data the service returns.
			this.info = isValidResult() ? new EswsBasket.EswsGetBasketInfo(json) : null;
		}

		public EswsPaymentCheckResult(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsBasket.EswsGetBasketInfo) in.readObject(EswsBasket.EswsGetBasketInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsBasket.EswsGetBasketInfo getInfo() {
			return info;
		}
	}

	/**
	 * Finishes the payment of a basket after the gateway returned; the service issues the tickets.
	 */
	public static class EswsPaymentFinished2Param extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsPaymentFinished2Param> CREATOR = new EswsCustomerPaymentCreator(24);

		private final String basketId;
		/**
		 * An opaque string that is passed through unchanged as the "data" field of the body;
		 * nothing here parses it.
		 */
		private final String data;

		public EswsPaymentFinished2Param(String basketId, String data) {
			this.basketId = basketId;
			this.data = data;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsPaymentFinished2Param(ParcelReader in) {
			this.basketId = in.readString();
			this.data = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(basketId);
			out.write(data);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			path.add(EswsBase.APP_ID);
			path.add("basket");
			path.add(basketId);
			// Gives APP_ID/basket/<basketId>/paymentFinish.
			path.add("paymentFinish");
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
			// The body has only this one key, and a null data value is put into it as it is.
			json.put("data", data);
			return json;
		}

		@Override
		protected EswsPaymentFinished2Result createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsPaymentFinished2Result(this, json);
		}

		@Override
		public EswsPaymentFinished2Result createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsPaymentFinished2Result(this, error);
		}

		public String getBasketId() {
			return basketId;
		}

		public String getData() {
			return data;
		}
	}

	/**
	 * Result of finishing a payment: the paid basket with its tickets.
	 */
	public static class EswsPaymentFinished2Result extends EswsBase.BaseResult<EswsPaymentFinished2Param> {
		public static final ApiCreator<EswsPaymentFinished2Result> CREATOR = new EswsCustomerPaymentCreator(25);

		private final EswsBasket.EswsGetBasketInfo info;

		public EswsPaymentFinished2Result(EswsPaymentFinished2Param param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsPaymentFinished2Result(EswsPaymentFinished2Param param, JSONObject json) throws JSONException {
			super(param, json);
			// Like the check and stop results, a valid reply becomes the basket model.
			this.info = isValidResult() ? new EswsBasket.EswsGetBasketInfo(json) : null;
		}

		public EswsPaymentFinished2Result(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsBasket.EswsGetBasketInfo) in.readObject(EswsBasket.EswsGetBasketInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsBasket.EswsGetBasketInfo getInfo() {
			return info;
		}
	}

	/**
	 * How a started payment goes on: at once (nothing to pay at a gateway), on the gateway page at paymentUrl, or through Google Pay with the data in googlePayInfo.
	 */
	public static class EswsPaymentStart2Info extends ApiBase.ApiModel {
		public static final ApiCreator<EswsPaymentStart2Info> CREATOR = new EswsCustomerPaymentCreator(26);

		/**
		 * Read with optInt, so an absent price becomes 0, not an error.
		 */
		private final int price;
		private final String paymentUrl;
		private final boolean immediatePaymentFinish;
		private final String googlePayInfo;

		public EswsPaymentStart2Info(JSONObject json) throws JSONException {
			this.price = json.optInt("price");
			this.paymentUrl = json.optString("paymentUrl");
			// False when the key is absent; callers then look at paymentUrl or googlePayInfo to go
			// on with the payment.
			this.immediatePaymentFinish = json.optBoolean("immediatePaymentFinish");
			// Kept as a raw JSON string; an absent key gives an empty string, which
			// getGooglePayInfoParsed treats as no Google Pay.
			this.googlePayInfo = json.optString("googlePayInfo");
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsPaymentStart2Info(ParcelReader in) {
			this.price = in.readInt();
			this.paymentUrl = in.readString();
			this.immediatePaymentFinish = in.readBoolean();
			this.googlePayInfo = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(price);
			out.write(paymentUrl);
			out.write(immediatePaymentFinish);
			// Only the raw Google Pay string is parceled, so the parsed googlePayInfo class needs
			// no parcel support of its own.
			out.write(googlePayInfo);
		}

		public int getPrice() {
			return price;
		}

		public String getPaymentUrl() {
			return paymentUrl;
		}

		public boolean isImmediatePaymentFinish() {
			return immediatePaymentFinish;
		}

		public String getGooglePayInfo() {
			return googlePayInfo;
		}

		/**
		 * The Google Pay data, or null when this payment does not go through Google Pay.
		 */
		public googlePayInfo getGooglePayInfoParsed() {
			// The null test guards a null field, and the empty test catches the empty string that
			// optString gives for a missing key.
			if (googlePayInfo == null || googlePayInfo.isEmpty())
				return null;
			try {
				// Parses the string anew on each call, so each call returns a new object; callers
				// that need it often should keep it.
				return new googlePayInfo(new JSONObject(googlePayInfo));
			} catch (JSONException e) {
				// Malformed JSON is treated like no Google Pay data and the exception is not
				// passed on, so a caller cannot tell the two cases apart.
				return null;
			}
		}
	}

	/**
	 * Starts paying a basket: the chosen payment type, the buyer, and the app link the gateway returns to. cardAction 1 remembers the card, 0 does not.
	 */
	public static class EswsPaymentStart2Param extends EswsBase.BaseRequest {
		public static final ApiCreator<EswsPaymentStart2Param> CREATOR = new EswsCustomerPaymentCreator(27);

		private final String basketId;
		/**
		 * Sent only as the uuid query parameter, never in the body.
		 */
		private final String uuid;
		private final int paymentType;
		private final int paymentTypeDetail;
		private final String name;
		private final String surname;
		private final String email;
		private final String phone;
		private final String returnUrl;
		private final boolean sendTicket;
		private final boolean sendInvoice;
		/**
		 * Sent as given; the value is not checked here against 0 or 1.
		 */
		private final int cardAction;

		public EswsPaymentStart2Param(String basketId, String uuid, int paymentType, int paymentTypeDetail, String name, String surname, String email, String phone, String returnUrl, boolean sendTicket, boolean sendInvoice, int cardAction) {
			this.basketId = basketId;
			this.uuid = uuid;
			this.paymentType = paymentType;
			this.paymentTypeDetail = paymentTypeDetail;
			this.name = name;
			this.surname = surname;
			this.email = email;
			this.phone = phone;
			this.returnUrl = returnUrl;
			this.sendTicket = sendTicket;
			this.sendInvoice = sendInvoice;
			this.cardAction = cardAction;
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsPaymentStart2Param(ParcelReader in) {
			this.basketId = in.readString();
			this.uuid = in.readString();
			this.paymentType = in.readInt();
			this.paymentTypeDetail = in.readInt();
			this.name = in.readString();
			this.surname = in.readString();
			this.email = in.readString();
			this.phone = in.readString();
			this.returnUrl = in.readString();
			this.sendTicket = in.readBoolean();
			this.sendInvoice = in.readBoolean();
			// Twelve fields in a fixed order: two strings, two ints, four strings, one more
			// string, two booleans and then an int, matching save exactly.
			this.cardAction = in.readInt();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(basketId);
			out.write(uuid);
			out.write(paymentType);
			out.write(paymentTypeDetail);
			out.write(name);
			out.write(surname);
			out.write(email);
			out.write(phone);
			out.write(returnUrl);
			out.write(sendTicket);
			out.write(sendInvoice);
			out.write(cardAction);
		}

		@Override
		protected void addPathSegments(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, List<String> path) {
			path.add(EswsBase.APP_ID);
			path.add("basket");
			path.add(basketId);
			// The same paymentStart endpoint as EswsPaymentStartParam; the uuid query parameter
			// and the larger body are what set this form apart.
			path.add("paymentStart");
		}

		@Override
		protected void addQueryParams(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, Map<String, String> query) {
			// The only query parameter; the buyer details go into the body.
			query.put("uuid", uuid);
		}

		@Override
		public String getHttpMethod() {
			return "POST";
		}

		@Override
		public JSONObject getPostContent(TaskRequest.TaskPostBody task, TaskRequest.TaskRequestContext taskContext) throws JSONException {
			// Every body key is named the same as its field, and null strings are put in as they
			// are.
			JSONObject json = new JSONObject();
			json.put("paymentType", paymentType);
			json.put("paymentTypeDetail", paymentTypeDetail);
			json.put("name", name);
			json.put("surname", surname);
			json.put("email", email);
			json.put("phone", phone);
			json.put("returnUrl", returnUrl);
			json.put("sendTicket", sendTicket);
			json.put("sendInvoice", sendInvoice);
			json.put("cardAction", cardAction);
			return json;
		}

		@Override
		protected EswsPaymentStart2Result createResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, JSONObject json) throws JSONException {
			return new EswsPaymentStart2Result(this, json);
		}

		@Override
		public EswsPaymentStart2Result createErrorResult(EswsRequestContext ctx, TaskRequest.TaskRequestContext taskContext, TaskErrors.TaskError error) {
			return new EswsPaymentStart2Result(this, error);
		}

		public String getBasketId() {
			return basketId;
		}

		public String getUuid() {
			return uuid;
		}

		public int getPaymentType() {
			return paymentType;
		}

		public int getPaymentTypeDetail() {
			return paymentTypeDetail;
		}

		public String getName() {
			return name;
		}

		public String getSurname() {
			return surname;
		}

		public String getEmail() {
			return email;
		}

		public String getPhone() {
			return phone;
		}

		public String getReturnUrl() {
			return returnUrl;
		}

		public boolean isSendTicket() {
			return sendTicket;
		}

		public boolean isSendInvoice() {
			return sendInvoice;
		}

		public int getCardAction() {
			return cardAction;
		}
	}

	/**
	 * Result of starting a payment.
	 */
	public static class EswsPaymentStart2Result extends EswsBase.BaseResult<EswsPaymentStart2Param> {
		public static final ApiCreator<EswsPaymentStart2Result> CREATOR = new EswsCustomerPaymentCreator(28);

		private final EswsPaymentStart2Info info;

		public EswsPaymentStart2Result(EswsPaymentStart2Param param, TaskErrors.TaskError error) {
			super(param, error);
			this.info = null;
		}

		public EswsPaymentStart2Result(EswsPaymentStart2Param param, JSONObject json) throws JSONException {
			super(param, json);
			// On success, the info tells how the payment goes on: at once, through paymentUrl, or
			// through Google Pay.
			this.info = isValidResult() ? new EswsPaymentStart2Info(json) : null;
		}

		public EswsPaymentStart2Result(ParcelReader in) {
			super(in);
			this.info = isValidResult() ? (EswsPaymentStart2Info) in.readObject(EswsPaymentStart2Info.CREATOR) : null;
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			super.save(out, flags);
			if (isValidResult())
				out.write(info, flags);
		}

		public EswsPaymentStart2Info getInfo() {
			return info;
		}
	}

	/**
	 * Where a payment started in the older form goes on: the gateway page.
	 */
	public static class EswsPaymentStartInfo extends ApiBase.ApiModel {
		public static final ApiCreator<EswsPaymentStartInfo> CREATOR = new EswsCustomerPaymentCreator(29);

		private final int price;
		private final String paymentUrl;

		public EswsPaymentStartInfo(JSONObject json) throws JSONException {
			// Both fields fall back to 0 and an empty string when absent, so an empty paymentUrl
			// means the reply named no gateway page.
			this.price = json.optInt("price");
			this.paymentUrl = json.optString("paymentUrl");
		}

		/**
		 * Reads the fields in the order save writes them.
		 */
		public EswsPaymentStartInfo(ParcelReader in) {
			this.price = in.readInt();
			this.paymentUrl = in.readString();
		}

		@Override
		public void save(ApiDataOutput out, int flags) {
			out.write(price);
			out.write(paymentUrl);
		}

		public int getPrice() {
			return price;
		}

		public String getPaymentUrl() {
			return paymentUrl;
		}
	}

	/**
	 * Google Pay data of a started payment, read from its JSON.
	 */
	public static class googlePayInfo {
		/**
		 * It is not an ApiModel and has no save method or parcel constructor, so it exists only in
		 * memory; the raw string in EswsPaymentStart2Info is what gets parceled.
		 */
		private final String paymentMethodType;
		private final ImmutableList<String> allowedCardAuthMethods;
		private final ImmutableList<String> allowedCardNetworks;
		private final boolean billingAddressRequired;
		private final String billingAddressParametersFormat;
		private final String tokenizationSpecificationType;
		private final String gateway;
		private final String gatewayMerchantId;
		private final int apiVersion;
		private final int apiVersionMinor;
		private final String merchantName;
		private final String environment;
		private final String totalPriceStatus;
		private final String countryCode;

		/**
		 * Every key is read with an opt getter from one flat object, so absent keys give empty
		 * strings, false or 0 instead of an exception; the two lists come from
		 * EswsBase.parseStrings, which may be given a null array.
		 */
		public googlePayInfo(JSONObject json) throws JSONException {
			this.totalPriceStatus = json.optString("totalPriceStatus");
			this.countryCode = json.optString("countryCode");
			this.paymentMethodType = json.optString("paymentMethodType");
			this.allowedCardAuthMethods = EswsBase.parseStrings(json.optJSONArray("allowedCardAuthMethods"));
			this.allowedCardNetworks = EswsBase.parseStrings(json.optJSONArray("allowedCardNetworks"));
			this.billingAddressRequired = json.optBoolean("billingAddressRequired");
			this.billingAddressParametersFormat = json.optString("billingAddressParametersFormat");
			this.tokenizationSpecificationType = json.optString("tokenizationSpecificationType");
			this.gateway = json.optString("gateway");
			this.gatewayMerchantId = json.optString("gatewayMerchantId");
			// Both version numbers become 0 when absent, so a caller that needs a real version has
			// to check for 0.
			this.apiVersion = json.optInt("apiVersion");
			this.apiVersionMinor = json.optInt("apiVersionMinor");
			this.merchantName = json.optString("merchantName");
			this.environment = json.optString("environment");
		}

		public String getTotalPriceStatus() {
			return totalPriceStatus;
		}

		public String getCountryCode() {
			return countryCode;
		}

		public String getPaymentMethodType() {
			return paymentMethodType;
		}

		public ImmutableList<String> getAllowedCardAuthMethods() {
			return allowedCardAuthMethods;
		}

		public ImmutableList<String> getAllowedCardNetworks() {
			return allowedCardNetworks;
		}

		public boolean isBillingAddressRequired() {
			return billingAddressRequired;
		}

		public String getBillingAddressParametersFormat() {
			return billingAddressParametersFormat;
		}

		public String getTokenizationSpecificationType() {
			return tokenizationSpecificationType;
		}

		public String getGateway() {
			return gateway;
		}

		public String getGatewayMerchantId() {
			return gatewayMerchantId;
		}

		public int getApiVersion() {
			return apiVersion;
		}

		public int getApiVersionMinor() {
			return apiVersionMinor;
		}

		public String getMerchantName() {
			return merchantName;
		}

		public String getEnvironment() {
			return environment;
		}
	}
}
