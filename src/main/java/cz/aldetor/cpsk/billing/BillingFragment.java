package cz.aldetor.cpsk.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.adapter.TaggedAdapter;
import app.adapter.TaggedAdapter2;
import app.container.ApiCreator;
import app.container.ApiDataOutput;
import container.AppHolder;
import app.container.ParcelReader;
import app.crypto.StringDecoder;
import base.PlayServicesHandler;
import app.io.ServiceFactory;
import app.log.CommonUtils;
import payments.BillingCallback;
import payments.BillingRunnable;
import payments.SignatureVerifier;
import app.favorites.SessionPrefs;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.e;
import com.android.billingclient.api.i_2;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.m_2;
import com.android.billingclient.api.n_2;
import com.android.billingclient.api.s_2;
import com.android.billingclient.api.u_2;
import com.android.billingclient.api.w_2;
import com.android.billingclient.api.x_2;
import com.google.android.gms.internal.play_billing.zzai;
import com.google.android.gms.internal.play_billing.zzb;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.MultiCallback;
import cz.aldetor.cpsk.lib.base.ApiBase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.DateMidnight;
import org.joda.time.base.AbstractDateTime;
import org.joda.time.Chronology;
import org.joda.time.chrono.ISOChronology;



/**
 * Billing screen logic: connects the billing client in onCreate, queries product details and
 * purchases, turns purchases into a BillingFragmentState and broadcasts every state change through
 * BillingStateReceiver.
 */
public class BillingFragment extends PlayServicesHandler implements i_2, com.android.billingclient.api.c_2
{
	public static final String CLASS_NAME;
	public static final String SIMPLE_CLASS_NAME;

	/**
	 * Both handlers post to the main looper. Connection retries go through mainHandler and the
	 * follow-up after a purchase update goes through delayedHandler.
	 */
	public static final Handler mainHandler;
	public static final Handler delayedHandler;

	static
	{
		String[] table = StringDecoder.table;
		StringDecoder.decode(-11104276030264L, table);
		StringDecoder.decode(-11125750866744L, table);
		StringDecoder.decode(-11168700539704L, table);
		CLASS_NAME = BillingFragment.class.getName();
		SIMPLE_CLASS_NAME = BillingFragment.class.getSimpleName();
		mainHandler = new Handler(Looper.getMainLooper());
		delayedHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Snapshot of the screen: the text to show and whether the screen is active.
	 */
	public static class BillingFragmentState extends ApiBase.ApiParcelable
	{
		public final String message;
		public final boolean active;

		/**
		 * Field order is message then active. The ParcelReader constructor reads in the same
		 * order, so both must change together.
		 */
		@Override
		public final void save(ApiDataOutput out, int flags)
		{
			out.write(this.message);
			out.write(this.active);
		}

		public static final ApiCreator CREATOR = new BillingFragmentStateCreator();

		public BillingFragmentState(String message, boolean active)
		{
			this.message = message;
			this.active = active;
		}

		public BillingFragmentState(ParcelReader parcel)
		{
			message = parcel.readString();
			active = parcel.readBoolean();
		}
	}

	public com.android.billingclient.api.b billingClient;

	public AppSession appState;
	/**
	 * Set to TRUE only when a purchase other than the decoded special SKU is accepted.
	 */
	public Boolean handled = Boolean.FALSE;
	public String primarySku, secondarySku;
	public ArrayList skuList;
	public BillingFragmentState state;
	/**
	 * Delay for the next connection retry in milliseconds. I() doubles it after each failure and
	 * resets it to 1000 on success.
	 */
	public long retryDelayMs = 1000;
	/**
	 * Counts handlePurchasesResponse calls. queryPurchases runs once this reaches skuList.size().
	 */
	public int responseCount = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		appState = AppHolder.instance;

		DateTimeZone zone = DateTimeZone.UTC;
		long currentTimeMillis = System.currentTimeMillis();
		Chronology chronology = ISOChronology.getInstance(zone);
		AbstractDateTime today = new DateMidnight(currentTimeMillis, chronology);
		String[] table = StringDecoder.table;
		// primarySku takes a suffix from today.A(), computed from the current time in zone DateTimeZone.UTC, so
		// it is fixed only for the life of this fragment. secondarySku is constant.
		primarySku = StringDecoder.decode(-160699360056L, table) + today.getYear();
		secondarySku = StringDecoder.decode(-182174196536L, table);
		StringDecoder.decode(-225123869496L, table);
		StringDecoder.decode(-246598705976L, table);

		// Broadcast a loading state first so the screen has text before any billing result
		// arrives.
		state = new BillingFragmentState(getString(R.string.loading), false);
		BillingStateReceiver.sendState(appState.context, state);

		skuList = new ArrayList();
		skuList.add(primarySku);
		skuList.add(secondarySku);

		Context context = appState.context;
		ServiceFactory factory = new ServiceFactory(21);
		// Checked before the client is built; a null context aborts onCreate with
		// IllegalArgumentException.
		if (context == null)
		{
			throw new IllegalArgumentException("Please provide a valid Context.");
		}
		billingClient = new com.android.billingclient.api.b(factory, context, this);
		billingClient.d(this);
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		com.android.billingclient.api.b client = billingClient;
		// Teardown runs only when client.b() is true; otherwise the client is left untouched.
		if (client != null && client.b())
		{
			// End the billing connection
			client.j(s_2.c(12));
			try
			{
				if (client.d != null)
				{
					x_2 receivers = client.d;
					w_2 firstReceiver = (w_2) receivers.e;
					Context receiverContext = (Context) receivers.b;
					firstReceiver.b(receiverContext);
					((w_2) receivers.f).b(receiverContext);
				}
				if (client.h != null)
				{
					com.android.billingclient.api.r_2 connection = client.h;
					Object lock = connection.a;
					// c and b are changed together while holding connection.a.
					synchronized (lock)
					{
						connection.c = null;
						connection.b = true;
					}
				}
				// unbindService is called only when both h and g are set; g is cleared either way.
				if (client.h != null && client.g != null)
				{
					zzb.zzj("BillingClient", "Unbinding from service.");
					client.e.unbindService(client.h);
					client.h = null;
				}
				client.g = null;
				ExecutorService service = client.B;
				if (service != null)
				{
					service.shutdownNow();
					client.B = null;
				}
			}
			catch (Exception ex)
			{
				// Exceptions during teardown are logged and swallowed so onDestroy never throws.
				zzb.zzl("BillingClient", "There was an exception while ending connection!", ex);
			}
			finally
			{
				// Runs on every path, including after an exception, so client.a is always 3 after
				// teardown.
				client.a = 3;
			}
		}
	}

	// ---- Event logging -----------------------------------------------------------------------------------------------------------------------------------------------------

	public static void logPurchaseEvent(final String eventLabel)
	{
		// Tracker failures are reported, not rethrown, so analytics can never interrupt the
		// purchase flow.
		String[] table = StringDecoder.table;
		try
		{
			AppHolder.instance.analyticsTracker.logAction(StringDecoder.decode(-9721296560952L, table), StringDecoder.decode(-9759951266616L, table),
				StringDecoder.decode(-9798605972280L, table), eventLabel);
		}
		catch (Exception e)
		{
			String message = StringDecoder.decode(-9858735514424L, table);
			CommonUtils.reportErrorWithCause(SIMPLE_CLASS_NAME, message, e);
		}
	}

	public static void logBillingEvent(final String eventLabel)
	{
		// Same contract as logPurchaseEvent: any exception from the tracker is reported and
		// dropped.
		String[] table = StringDecoder.table;
		try
		{
			AppHolder.instance.analyticsTracker.logAction(StringDecoder.decode(-9978994598712L, table), StringDecoder.decode(-10017649304376L, table),
				StringDecoder.decode(-10056304010040L, table), eventLabel);
		}
		catch (Exception e)
		{
			String message = StringDecoder.decode(-10137908388664L, table);
			CommonUtils.reportErrorWithCause(SIMPLE_CLASS_NAME, message, e);
		}
	}

	// ---- Step 2. SKU query and purchases query ------------------------------------------------------------------------------------------------------------------------------------

	@Override
	public final void I(e result)
	{
		// Connection result callback. On a non-zero code it schedules a retry. On 0 it starts
		// either one product-details query per SKU or a single SKU-details query, depending on
		// isFeatureSupported.
		int responseCode = result.a;
		String[] table = StringDecoder.table;
		StringDecoder.decode(-298138313528L, table);
		StringDecoder.decode(-405512495928L, table);

		if (responseCode != 0)
		{
			// Retry the connection with a growing delay, at most 15 minutes
			Runnable r = new BillingRunnable(this, 0);
			mainHandler.postDelayed(r, retryDelayMs);
			// Posted delays are 1 s, 2 s, 4 s … 512 s. The next doubling (1024 s) exceeds the 900
			// s cap, so every later retry waits 15 minutes.
			retryDelayMs = Math.min(retryDelayMs * 2, 15 * 60000);
			return;
		}

		// A successful connection restarts the backoff at 1 s.
		retryDelayMs = 1000;

		if (isFeatureSupported()) {
			if (skuList != null && !skuList.isEmpty()) {
				// One query per SKU, each with its own single-item product list. Each one must end
				// in handlePurchasesResponse for responseCount to reach skuList.size().
				for (String sku : (ArrayList<String>) skuList) {
					com.android.billingclient.api.j_2 prodItem = new com.android.billingclient.api.j_2();
					prodItem.b = sku;
					prodItem.c = StringDecoder.decode(-439872234296L, table);

					if ("first_party".equals(prodItem.c)) {
						throw new IllegalArgumentException("Serialized doc id must be provided for first party products.");
					}
					if (prodItem.b == null) {
						throw new IllegalArgumentException("Product id must be provided.");
					}

					ImmutableList productList = ImmutableList.of(new com.android.billingclient.api.k(prodItem));
					TaggedAdapter2 productDetailsParams = new TaggedAdapter2(2);

					if (productList == null || productList.isEmpty()) {
						throw new IllegalArgumentException("Product list cannot be empty.");
					}
					HashSet set = new HashSet();
					UnmodifiableListIterator listIterator = productList.listIterator(0);
					while (listIterator.hasNext()) {
						com.android.billingclient.api.k next = (com.android.billingclient.api.k) listIterator.next();
						// play_pass_subs entries are left out of the type set, so they may be
						// mixed with one other type.
						if (!"play_pass_subs".equals(next.b)) {
							set.add(next.b);
						}
					}
					if (set.size() > 1) {
						throw new IllegalArgumentException("All products should be of the same product type.");
					}
					productDetailsParams.items = zzai.zzj(productList);

					MultiCallback multiCallback = new MultiCallback(productDetailsParams);

					// Every early failure below still calls handlePurchasesResponse with an empty
					// list, so responseCount advances for that SKU.
					if (!billingClient.b()) {
						e clientNotReadyResult = u_2.k;

						billingClient.i(s_2.a(2, 7, clientNotReadyResult));
						handlePurchasesResponse(clientNotReadyResult, new ArrayList());
					} else if (!billingClient.t) {
						zzb.zzk("BillingClient", "Querying product details is not supported.");
						e productDetailsErrorResult = u_2.s;

						billingClient.i(s_2.a(20, 7, productDetailsErrorResult));
						handlePurchasesResponse(productDetailsErrorResult, new ArrayList());
					} else {
						if (billingClient.h(new n_2(billingClient, multiCallback, this, 0), 30000L, new m_2(billingClient, this, 1), billingClient.e()) == null) {
							e clientNotReadyResult = billingClient.g();
							billingClient.i(s_2.a(25, 7, clientNotReadyResult));
							handlePurchasesResponse(clientNotReadyResult, new ArrayList());
						}
					}
				}
			} else {
				queryPurchases();
			}
		} else {
			if (skuList == null || skuList.isEmpty())
			{
				queryPurchases();
			}
			else
			{
				com.android.billingclient.api.b client = billingClient;
				String skuType = StringDecoder.decode(-414102430520L, table);
				// The query gets its own copy, so later changes to skuList do not affect it.
				ArrayList skuListCopy = new ArrayList(this.skuList);
				if (!client.b()) {
					e clientNotReadyResult = u_2.k;
					client.i(s_2.a(2, 8, clientNotReadyResult));
					onSkuDetailsResponse(clientNotReadyResult, null);
					return;
				}
				// An empty type ends the request here and calls onSkuDetailsResponse with a null
				// list.
				if (TextUtils.isEmpty(skuType)) {
					zzb.zzk("BillingClient", "Please fix the input params. SKU type can't be empty.");
					e emptyErrorResult = u_2.e_2;

					client.i(s_2.a(49, 8, emptyErrorResult));
					onSkuDetailsResponse(emptyErrorResult, null);
					return;
				}

				l_2 skuDetailsTask = new l_2(client, skuType, skuListCopy, this, 0);
				if (client.h(skuDetailsTask, 30000L, new m_2(client, this, 0), client.e()) == null) {
					e noConnectionErrorResult = client.g();
					client.i(s_2.a(25, 8, noConnectionErrorResult));
					onSkuDetailsResponse(noConnectionErrorResult, null);
				}
			}
		}
	}

	/**
	 * Returns true only when the chosen result has code 0. When b() is false, u_2.k is used and
	 * the switch is skipped.
	 */
	public final boolean isFeatureSupported()
	{
		String skuType = StringDecoder.decode(-9704116691768L, StringDecoder.table);
		e browserResult;

		if (!billingClient.b())
		{
			browserResult = u_2.k;
			if (browserResult.a != 0) {
				billingClient.i(s_2.a(2, 5, browserResult));
			} else {
				billingClient.j(s_2.c(5));
			}
		} else {
			e okResult = u_2.a;

			switch (skuType) {
				case "subscriptions":
					if (billingClient.i) {
						browserResult = u_2.j;
					} else {
						browserResult = u_2.m;
					}
					billingClient.l(9, 2, browserResult);
					break;
				case "subscriptionsUpdate":
					if (billingClient.j) {
						browserResult = u_2.j;
					} else {
						browserResult = u_2.n;
					}
					billingClient.l(10, 3, browserResult);
					break;
				case "priceChangeConfirmation":
					if (billingClient.m) {
						browserResult = u_2.j;
					} else {
						browserResult = u_2.o;
					}
					billingClient.l(35, 4, browserResult);
					break;
				case "bbb":
					if (billingClient.p) {
						browserResult = u_2.j;
					} else {
						browserResult = u_2.t;
					}
					billingClient.l(30, 5, browserResult);
					break;
				case "aaa":
					if (billingClient.r) {
						browserResult = u_2.j;
					} else {
						browserResult = u_2.p;
					}
					billingClient.l(31, 6, browserResult);
					break;
				case "ddd":
					if (billingClient.q) {
						browserResult = u_2.j;
					} else {
						browserResult = u_2.r;
					}
					billingClient.l(21, 7, browserResult);
					break;
				// ccc and eee both depend on flag s and fail with u_2.q. hhh and ggg share flag u
				// but fail with different results.
				case "ccc":
					if (billingClient.s) {
						browserResult = u_2.j;
					} else {
						browserResult = u_2.q;
					}
					billingClient.l(19, 8, browserResult);
					break;
				case "iii":
					if (billingClient.w) {
						browserResult = u_2.j;
					} else {
						browserResult = u_2.z;
					}
					billingClient.l(60, 13, browserResult);
					break;
				case "eee":
					if (billingClient.s) {
						browserResult = u_2.j;
					} else {
						browserResult = u_2.q;
					}
					billingClient.l(61, 9, browserResult);
					break;
				case "hhh":
					if (billingClient.u) {
						browserResult = u_2.j;
					} else {
						browserResult = u_2.x;
					}
					billingClient.l(33, 12, browserResult);
					break;
				case "ggg":
					if (billingClient.u) {
						browserResult = u_2.j;
					} else {
						browserResult = u_2.w;
					}
					billingClient.l(32, 11, browserResult);
					break;
				case "fff":
					if (billingClient.t) {
						browserResult = u_2.j;
					} else {
						browserResult = u_2.s;
					}
					billingClient.l(20, 10, browserResult);
					break;
				case "jjj":
					if (billingClient.x) {
						browserResult = u_2.j;
					} else {
						browserResult = u_2.A;
					}
					billingClient.l(66, 14, browserResult);
					break;
				case "kkk":
					if (billingClient.y) {
						browserResult = u_2.j;
					} else {
						browserResult = u_2.u;
					}
					billingClient.l(103, 18, browserResult);
					break;
				// Unknown names give u_2.v, so the method returns true only if that result has
				// code 0.
				default:
					zzb.zzk("BillingClient", "Unsupported feature: ".concat(String.valueOf(skuType)));
					browserResult = u_2.v;
					billingClient.l(34, 1, browserResult);
					break;
			}
		}
		return browserResult.a == 0;
	}

	/**
	 * Older SKU-details path. Whatever the code, it ends by logging and requesting purchases with
	 * BillingCallback mode 1.
	 */
	public final void onSkuDetailsResponse(e billingResult, ArrayList skuDetailsList) {
		String[] table = StringDecoder.table;
		int responseCode = billingResult.a;
		String debugMessage = billingResult.b;
		switch (responseCode)
		{
			case -1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				CommonUtils.reportError(SIMPLE_CLASS_NAME, StringDecoder.decode(-1612398306104L, table) + responseCode + StringDecoder.decode(-1711182553912L, table) + debugMessage);
				break;
			case 0:
				StringDecoder.decode(-761994781496L, table);
				StringDecoder.decode(-860779029304L, table);
				StringDecoder.decode(-869368963896L, table);
				Objects.toString(skuDetailsList);

				// A successful but empty or null list is reported and does not overwrite
				// AppHolder.instance.skuDetails.
				if (skuDetailsList != null && !skuDetailsList.isEmpty())
				{
					AppHolder.instance.skuDetails = skuDetailsList;
					break;
				}
				CommonUtils.reportError(SIMPLE_CLASS_NAME, StringDecoder.decode(-989628048184L, table));
				break;
			// Code 1 is neither stored nor reported.
			case 1:
				StringDecoder.decode(-1719772488504L, table);
				StringDecoder.decode(-1818556736312L, table);
				break;
			default:
				CommonUtils.reportError(SIMPLE_CLASS_NAME, StringDecoder.decode(-1827146670904L, table) + responseCode + StringDecoder.decode(-1925930918712L, table) + debugMessage);
				break;
		}

		logBillingEvent(StringDecoder.decode(-465642038072L, table));
		billingClient.k(StringDecoder.decode(-500001776440L, table), new BillingCallback(this, 1));
	}

	public final void queryPurchases() {
		String[] table = StringDecoder.table;
		logBillingEvent(StringDecoder.decode(-525771580216L, table));

		com.android.billingclient.api.b client = billingClient;
		String skuType = StringDecoder.decode(-560131318584L, table);
		BillingCallback callback = new BillingCallback(this, 0);
		client.k(skuType, callback);
	}

	/**
	 * Collects product details per SKU response; code 0 merges them into
	 * AppHolder.instance.productDetails.
	 */
	public final void handlePurchasesResponse(e billingResult, ArrayList purList) {
		String[] table = StringDecoder.table;
		int responseCode = billingResult.a;
		String debugMessage = billingResult.b;
		switch (responseCode)
		{
			case -1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				CommonUtils.reportError(SIMPLE_CLASS_NAME, StringDecoder.decode(-9330454537016L, table) + responseCode + StringDecoder.decode(-9446418654008L, table) + debugMessage);
				break;
			case 0:
				StringDecoder.decode(-8428511404856L, table);
				StringDecoder.decode(-8544475521848L, table);
				StringDecoder.decode(-8553065456440L, table);
				Objects.toString(purList);

				// purList must be non-null here; every call from I() passes at least an empty
				// list.
				if (purList.isEmpty())
				{
					CommonUtils.reportError(SIMPLE_CLASS_NAME, StringDecoder.decode(-8690504409912L, table));
				}
				else
				{
					for (com.android.billingclient.api.h_2 details : (ArrayList<com.android.billingclient.api.h_2>) purList)
					{
						AppSession app = AppHolder.instance;
						if (app.productDetails == null)
						{
							app.productDetails = new ArrayList();
						}
						// Uses equals, so a repeated response does not add the same details twice.
						if (!app.productDetails.contains(details))
						{
							app.productDetails.add(details);
						}
					}
				}
				break;
			case 1:
				StringDecoder.decode(-9455008588600L, table);
				StringDecoder.decode(-9570972705592L, table);
				break;
			default:
				CommonUtils.reportError(SIMPLE_CLASS_NAME, StringDecoder.decode(-9579562640184L, table) + responseCode + StringDecoder.decode(-9695526757176L, table) + debugMessage);
				break;
		}

		// With the two SKUs from onCreate, purchases are queried right after the second product
		// response, whether it succeeded or not.
		responseCount++;
		if(responseCount == skuList.size())
		{
			queryPurchases();
		}
	}

	// ---- Step 3A. Process purchases ------------------------------------------------------------------------------------------------------------------------------------

	public final boolean handlePurchase(Purchase purchase, boolean fromCloudSync)
	{
		// Only the first product of a purchase decides how it is handled.
		String sku = (String) purchase.a().get(0);
		String[] table = StringDecoder.table;

		// The decoded special SKU returns true whatever the verification result, but leaves
		// handled unchanged.
		if (sku.equals(StringDecoder.decode(-4794969072440L, table)))
		{
			// Verify pack signature
			if (!SignatureVerifier.verify(StringDecoder.decode(-4837918745400L, table), purchase.a, purchase.b))
			{
				StringDecoder.decode(-6525840892728L, table);
				state = new BillingFragmentState(getAppContext().getString(R.string.billing_verify_purchase_failed), false);
			}
			// Verify acknowledgement status
			else if (!purchase.c.optBoolean("acknowledged", true))
			{
				// A missing "acknowledged" field counts as acknowledged, so only an explicit false
				// reaches this branch. state is not reassigned, so the previous state is broadcast
				// again.
				com.android.billingclient.api.b client = billingClient;
				// "token" is read first, with "purchaseToken" as its fallback.
				String purchaseToken = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
				if (purchaseToken == null) {
					throw new IllegalArgumentException("Purchase token must be set");
				}

				TaggedAdapter acknowledgePurchaseParams = new TaggedAdapter(2);
				acknowledgePurchaseParams.target = purchaseToken;
				client.a(acknowledgePurchaseParams, new BillingCallback(this, 2));
			}
			else
			{
				// Doubling the current epoch time puts the limit as far after now as now is after
				// the epoch.
				appState.getSettings().setBlockedUntil(System.currentTimeMillis() * 2, (BaseActivity) getActivity());  // special long interval

				state = new BillingFragmentState(getAppContext().getString(R.string.billing_turned_off_forever), false);
			}

			BillingStateReceiver.sendState(appState.context, state);
			return true;
		}

		// The purchase is valid for one year after the purchase time
		long purchaseTime = purchase.c.optLong("purchaseTime");
		DateTimeZone zone = DateTimeZone.UTC;
		DateTime purchaseDate = new DateTime(purchaseTime, zone);
		DateTime expiryDate = purchaseDate.plusYears(1).plusDays(1);
		long expiryMillis = expiryDate.getMillis();
		Chronology expiryChronology = expiryDate.getChronology();
		DateMidnight newInterval = new DateMidnight(expiryMillis, expiryChronology);

		// Outside cloud sync, a purchase whose newInterval.j() is false is rejected before any
		// signature check or state change. Returning false lets the caller try the next purchase.
		if (!fromCloudSync && !newInterval.isAfterNow())
		{
			return false;
		}

		AppSession session = AppHolder.instance;

		// Verify pack signature
		if (!SignatureVerifier.verify(StringDecoder.decode(-6624625140536L, table), purchase.a, purchase.b))
		{
			StringDecoder.decode(-8312547287864L, table);
			state = new BillingFragmentState(getAppContext().getString(R.string.billing_verify_purchase_failed), false);
		}
		// Verify acknowledgement status
		else if (!purchase.c.optBoolean("acknowledged", true))
		{
			com.android.billingclient.api.b client = billingClient;
			String purchaseToken = purchase.c.optString("token", purchase.c.optString("purchaseToken"));
			if (purchaseToken == null) {
				throw new IllegalArgumentException("Purchase token must be set");
			}

			TaggedAdapter acknowledgePurchaseParams = new TaggedAdapter(2);
			acknowledgePurchaseParams.target = purchaseToken;
			// The callback receives the session and interval, so any blocking limit can be applied
			// after acknowledgement.
			client.a(acknowledgePurchaseParams, new androidx.transition.a_2(this, session, newInterval, 8));
		}
		else
		{
			session.getSettings().setBlockedUntil(newInterval.getMillis(), (BaseActivity) getActivity());

			// The placeholder is replaced with the end date in d.M.yyyy form: dot separated, with
			// no leading zeros on day and month.
			state = new BillingFragmentState(getAppContext().getString(R.string.billing_turned_off_until)
				.replace(StringDecoder.decode(-8411331535672L, table), newInterval.toString(TimeFormats_d_M_yyyy)), true);
		}

		BillingStateReceiver.sendState(session.context, state);
		handled = Boolean.TRUE;
		return true;
	}

	public final void updateStateFromPurchases(List purchases, boolean fromCloudSync)
	{
		if (purchases != null)
		{
			// Accepting a secondarySku purchase first means it wins over any other purchase. Only
			// the first accepted purchase is applied.
			boolean valid = false;

			// Try the secondary product first
			for (Purchase purchase : (List<Purchase>) purchases)
			{
				// Skip pending purchases
				if (((String) purchase.a().get(0)).equals(secondarySku) && purchase.c.optInt("purchaseState", 1) != 4
					&& handlePurchase(purchase, fromCloudSync))
				{
					valid = true;
					break;
				}
			}

			// If there are none better, use a valid
			if (!valid)
			{
				// A purchaseState missing from the data defaults to 1, so it is not skipped as
				// pending.
				for (Purchase purchase : (List<Purchase>) purchases)
				{
					// Skip pending purchases
					if (purchase.c.optInt("purchaseState", 1) != 4 && handlePurchase(purchase, fromCloudSync))
					{
						valid = true;
						break;
					}
				}
			}

			if (!valid)
			{
				// Offer the products with their prices
				if (isFeatureSupported())
				{
					// Prices come from the product details gathered in handlePurchasesResponse. If
					// either SKU is missing, the screen shows the unavailable message with active
					// false.
					AppSession app = AppHolder.instance;
					com.android.billingclient.api.h_2 purchase1 = app.findPurchase(primarySku);
					com.android.billingclient.api.h_2 purchase2 = app.findPurchase(secondarySku);

					if (purchase1 == null || purchase2 == null)
					{
						state = new BillingFragmentState(getAppContext().getString(R.string.billing_product_unavailable), false);
					}
					else
					{
						String[] table = StringDecoder.table;
						state = new BillingFragmentState(
							getAppContext().getString(R.string.billing_turn_off_ads).replace(StringDecoder.decode(-585901122360L, table), purchase1.a().a)
								+ StringDecoder.decode(-603080991544L, table)
								+ getAppContext().getString(R.string.billing_turn_off_ads_part2).replace(StringDecoder.decode(-611670926136L, table), purchase2.a().a), true);
					}
					BillingStateReceiver.sendState(appState.context, state);
				}
				else
				{
					AppSession app = AppHolder.instance;
					SkuDetails details1 = app.findSkuDetails(primarySku);
					// Price text is read from each SkuDetails' "price" field.
					SkuDetails details2 = app.findSkuDetails(secondarySku);

					if (details1 == null || details2 == null)
					{
						state = new BillingFragmentState(getAppContext().getString(R.string.billing_product_unavailable), false);
					}
					else
					{
						String[] table = StringDecoder.table;
						state = new BillingFragmentState(
							getAppContext().getString(R.string.billing_turn_off_ads).replace(StringDecoder.decode(-628850795320L, table), details1.b.optString("price"))
								+ StringDecoder.decode(-646030664504L, table)
								+ getAppContext().getString(R.string.billing_turn_off_ads_part2).replace(StringDecoder.decode(-654620599096L, table), details2.b.optString("price")), true);
					}

					BillingStateReceiver.sendState(appState.context, state);
				}
			}

			// Remember that purchases were processed
			SessionPrefs settings = appState.getSettings();
			// The flag is set even when no purchase was valid. A null purchase list skips it.
			synchronized (settings)
			{
				settings.setFlag(16, true);
			}
		}
		else
		{
			StringDecoder.decode(-671800468280L, StringDecoder.table);
		}
	}

	// ---- Step 3B. Get notified on purchase updates
	@Override
	public final void K(e billingResult, List purList)
	{
		// Purchase update callback. Only a code 0 with a non-null list changes the state.
		String[] table = StringDecoder.table;
		int responseCode = billingResult.a;

		switch (responseCode)
		{
			case 0:
				if (purList != null)
				{
					logPurchaseEvent(StringDecoder.decode(-2595945816888L, table));
					// Passing true skips the expiry check in handlePurchase.
					updateStateFromPurchases(purList, true);

					// Run the follow-up step with a delay
					Runnable r = new BillingRunnable(this, 1);
					// The follow-up runs 2000 ms later on delayedHandler, after the state update
					// above has been broadcast.
					delayedHandler.postDelayed(r, 2000);
				}
				else
				{
					StringDecoder.decode(-2630305555256L, table);
					logPurchaseEvent(StringDecoder.decode(-2827874050872L, table));
				}
				break;
			case 7:
				StringDecoder.decode(-3089867055928L, table);
				logPurchaseEvent(StringDecoder.decode(-3313205355320L, table));
				break;
			case 1:
				StringDecoder.decode(-2857938821944L, table);
				logPurchaseEvent(StringDecoder.decode(-3059802284856L, table));
				break;
			case 5:
				String msg = StringDecoder.decode(-3343270126392L, table);
				CommonUtils.reportError(SIMPLE_CLASS_NAME, msg);
				logPurchaseEvent(StringDecoder.decode(-4648940184376L, table));
				break;
			default:
				StringDecoder.decode(-4679004955448L, table);
				StringDecoder.decode(-4747724432184L, table);
				logPurchaseEvent(StringDecoder.decode(-4764904301368L, table));
				break;
		}
	}

	private static final String TimeFormats_d_M_yyyy = "d.M.yyyy";
}
