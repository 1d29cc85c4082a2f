/*
 * Connects to Google Play Billing to sell ad removal. On create it builds a list of two product
 * ids, broadcasts a loading state and starts the connection. Once setup succeeds, it queries
 * product details, or the older SKU details when isFeatureSupported is false, and then queries
 * owned purchases. Answers are stored on the shared BaseTaskHost.instance session. Purchases,
 * whether queried or pushed through onPurchasesUpdated, pass through updateStateFromPurchases and
 * handlePurchase, which verify, acknowledge and set a blocked-until time, and each result is
 * broadcast as a BillingFragmentState through BillingStateReceiver. Later steps are handed to
 * BillingCallback and BillingRunnable objects built from this fragment and a numeric code.
 */
package cz.aldetor.cpsk.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.container.ApiCreator;
import app.container.ApiDataOutput;
import app.container.BaseTaskHost;
import app.container.ParcelReader;
import app.crypto.StringDecoder;
import base.PlayServicesHandler;
import app.log.CommonUtils;
import payments.BillingCallback;
import payments.BillingRunnable;
import payments.SignatureVerifier;
import app.favorites.SessionPrefs;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.lib.base.ApiBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import com.google.common.collect.ImmutableList;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.DateMidnight;
import org.joda.time.base.AbstractDateTime;
import org.joda.time.Chronology;
import org.joda.time.chrono.ISOChronology;



public class BillingFragment extends PlayServicesHandler implements PurchasesUpdatedListener, BillingClientStateListener
{
	public static final String CLASS_NAME;
	public static final String SIMPLE_CLASS_NAME;

	/**
	 * Both handlers post to the main looper and are static, so every instance shares them;
	 * mainHandler carries setup retries and delayedHandler carries the 2000 ms follow-up after a
	 * purchase update.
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
	 * Message and active flag that receivers get through BillingStateReceiver.sendState; save
	 * writes message and then active, and the ParcelReader constructor reads them in that same
	 * order, so the two must change together.
	 */
	public static class BillingFragmentState extends ApiBase.ApiParcelable
	{
		public final String message;
		public final boolean active;

		@Override
		public final void save(ApiDataOutput out, int flags)
		{
			out.write(this.message);
			out.write(this.active);
		}

		/**
		 * Rebuilds instances through BillingFragmentStateCreator, which calls the ParcelReader
		 * constructor below.
		 */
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

	public BillingClient billingClient;

	public AppSession appState;
	/**
	 * Set to TRUE only by the time-limited branch of handlePurchase; the permanent-product branch
	 * returns before reaching it.
	 */
	public Boolean handled = Boolean.FALSE;
	public String primarySku, secondarySku;
	/**
	 * Holds primarySku and then secondarySku; its size is the number of product-detail answers
	 * that handlePurchasesResponse waits for before it calls queryPurchases.
	 */
	public ArrayList skuList;
	public BillingFragmentState state;
	/**
	 * Wait before the next connection retry; it doubles after each failed setup, is capped at
	 * 900000 ms and goes back to 1000 after a successful one.
	 */
	public long retryDelayMs = 1000;
	/**
	 * Counts product-detail answers of every response code and is compared with skuList.size().
	 */
	public int responseCount = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Every later step reads context and settings through appState, so the shared session must
		// exist before onCreate runs.
		appState = BaseTaskHost.instance;

		DateTimeZone zone = DateTimeZone.UTC;
		long currentTimeMillis = System.currentTimeMillis();
		Chronology chronology = ISOChronology.getInstance(zone);
		// Midnight of the current UTC day; only its year is used, so around New Year the suffix
		// follows the UTC year and not the local one.
		AbstractDateTime today = new DateMidnight(currentTimeMillis, chronology);
		String[] table = StringDecoder.table;
		// primarySku takes a suffix from today.A(), computed from the current time in zone DateTimeZone.UTC, so
		// it is fixed only for the life of this fragment. secondarySku is constant.
		primarySku = StringDecoder.decode(-160699360056L, table) + today.getYear();
		secondarySku = StringDecoder.decode(-182174196536L, table);
		StringDecoder.decode(-225123869496L, table);
		StringDecoder.decode(-246598705976L, table);

		// The inactive loading state is broadcast before connecting, so receivers have something
		// to show while the client connects.
		state = new BillingFragmentState(getString(R.string.loading), false);
		BillingStateReceiver.sendState(appState.context, state);

		skuList = new ArrayList();
		skuList.add(primarySku);
		skuList.add(secondarySku);

		Context context = appState.context;
		// Pending one-time purchases are accepted; handlePurchase skips them until they complete.
		billingClient = BillingClient.newBuilder(context)
			.setListener(this)
			.enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
			.build();
		// The result arrives in onBillingSetupFinished, because this fragment is the state
		// listener.
		billingClient.startConnection(this);
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		BillingClient client = billingClient;
		// Teardown runs only when the client is ready; otherwise it is left untouched.
		if (client != null && client.isReady())
		{
			// End the billing connection
			client.endConnection();
		}
	}

	// ---- Event logging -----------------------------------------------------------------------------------------------------------------------------------------------------

	public static void logPurchaseEvent(final String eventLabel)
	{
		// Sends one analytics action built from three decoded fixed strings plus the given label;
		// any exception is reported instead of thrown, so logging cannot break a billing callback.
		String[] table = StringDecoder.table;
		try
		{
			BaseTaskHost.instance.analyticsTracker.logAction(StringDecoder.decode(-9721296560952L, table), StringDecoder.decode(-9759951266616L, table),
				StringDecoder.decode(-9798605972280L, table), eventLabel);
		}
		catch (Exception e)
		{
			String message = StringDecoder.decode(-9858735514424L, table);
			CommonUtils.reportErrorWithCause(SIMPLE_CLASS_NAME, message, e);
		}
	}

	/**
	 * Same pattern as logPurchaseEvent, with its own decoded strings and error message.
	 */
	public static void logBillingEvent(final String eventLabel)
	{
		String[] table = StringDecoder.table;
		try
		{
			BaseTaskHost.instance.analyticsTracker.logAction(StringDecoder.decode(-9978994598712L, table), StringDecoder.decode(-10017649304376L, table),
				StringDecoder.decode(-10056304010040L, table), eventLabel);
		}
		catch (Exception e)
		{
			String message = StringDecoder.decode(-10137908388664L, table);
			CommonUtils.reportErrorWithCause(SIMPLE_CLASS_NAME, message, e);
		}
	}

	// ---- Step 2. SKU query and purchases query ------------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Nothing to do here: a failed or lost connection is retried from onBillingSetupFinished.
	 */
	@Override
	public final void onBillingServiceDisconnected()
	{
	}

	/**
	 * Runs after startConnection. A nonzero code schedules BillingRunnable with code 0 and
	 * returns. Code 0 resets the delay and starts the detail queries that finally lead to a
	 * purchases query.
	 */
	@Override
	public final void onBillingSetupFinished(BillingResult result)
	{
		int responseCode = result.getResponseCode();
		String[] table = StringDecoder.table;
		StringDecoder.decode(-298138313528L, table);
		StringDecoder.decode(-405512495928L, table);

		if (responseCode != 0)
		{
			// Retry the connection with a growing delay, at most 15 minutes
			Runnable r = new BillingRunnable(this, 0);
			mainHandler.postDelayed(r, retryDelayMs);
			// Worked sequence of waits after repeated failures: 1000, 2000, 4000 up to 512000 ms,
			// then 1024000 is capped to 900000, and the delay stays there.
			retryDelayMs = Math.min(retryDelayMs * 2, 15 * 60000);
			return;
		}

		retryDelayMs = 1000;

		// With the feature, one query per SKU is sent and the answers are counted in
		// handlePurchasesResponse; without it, a single SKU query covers the whole list and its
		// answer goes to onSkuDetailsResponse. An empty or null list skips the details and queries
		// purchases at once.
		if (isFeatureSupported()) {
			if (skuList != null && !skuList.isEmpty()) {
				for (String sku : (ArrayList<String>) skuList) {
					// The builders check the product id and type, as the query requires.
					QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
						.setProductId(sku)
						.setProductType(StringDecoder.decode(-439872234296L, table))
						.build();
					QueryProductDetailsParams productDetailsParams = QueryProductDetailsParams.newBuilder()
						.setProductList(ImmutableList.of(product))
						.build();
					// Every answer, an error included, ends in handlePurchasesResponse.
					billingClient.queryProductDetailsAsync(productDetailsParams, new ProductDetailsResponseListener()
					{
						@Override
						public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list)
						{
							// The list is copied into an ArrayList, the type
							// handlePurchasesResponse takes.
							handlePurchasesResponse(billingResult, new ArrayList(list));
						}
					});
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
				String skuType = StringDecoder.decode(-414102430520L, table);
				ArrayList skuListCopy = new ArrayList(this.skuList);
				// An empty type or a client that is not ready is answered with an error code, and
				// onSkuDetailsResponse then gets a null list.
				SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
					.setType(skuType)
					.setSkusList(skuListCopy)
					.build();
				billingClient.querySkuDetailsAsync(skuDetailsParams, new SkuDetailsResponseListener()
				{
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list)
					{
						BillingFragment.this.onSkuDetailsResponse(billingResult, list != null ? new ArrayList(list) : null);
					}
				});
			}
		}
	}

	/**
	 * Returns true only when the client answers code 0 for the feature; a client that is not
	 * ready answers an error code.
	 */
	public final boolean isFeatureSupported()
	{
		String skuType = StringDecoder.decode(-9704116691768L, StringDecoder.table);
		BillingResult browserResult = billingClient.isFeatureSupported(skuType);
		return browserResult.getResponseCode() == 0;
	}

	/**
	 * Handles the single SKU-details answer used when the feature is missing. Codes -1 and 2 to 6
	 * (the library's disconnected, unavailable, developer-error and error codes) and unknown codes
	 * are reported with the code and debug message, and code 1 (user cancelled) is not reported.
	 */
	public final void onSkuDetailsResponse(BillingResult billingResult, ArrayList skuDetailsList) {
		String[] table = StringDecoder.table;
		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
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
				// BaseTaskHost.instance.skuDetails.
				if (skuDetailsList != null && !skuDetailsList.isEmpty())
				{
					// The whole SKU-details list replaces the session's skuList, which
					// findSkuDetails later searches by id.
					BaseTaskHost.instance.skuList = skuDetailsList;
					break;
				}
				CommonUtils.reportError(SIMPLE_CLASS_NAME, StringDecoder.decode(-989628048184L, table));
				break;
			case 1:
				StringDecoder.decode(-1719772488504L, table);
				StringDecoder.decode(-1818556736312L, table);
				break;
			default:
				CommonUtils.reportError(SIMPLE_CLASS_NAME, StringDecoder.decode(-1827146670904L, table) + responseCode + StringDecoder.decode(-1925930918712L, table) + debugMessage);
				break;
		}

		logBillingEvent(StringDecoder.decode(-465642038072L, table));
		// This runs for every response code, errors included, so the purchases query always
		// follows the details answer; it passes BillingCallback code 1, while queryPurchases
		// passes 0.
		billingClient.queryPurchasesAsync(StringDecoder.decode(-500001776440L, table), new BillingCallback(this, 1));
	}

	/**
	 * Called when no details are queried, or once every per-SKU details answer has arrived; it
	 * logs, then hands the owned-purchases answer to BillingCallback with code 0.
	 */
	public final void queryPurchases() {
		String[] table = StringDecoder.table;
		logBillingEvent(StringDecoder.decode(-525771580216L, table));

		BillingClient client = billingClient;
		String skuType = StringDecoder.decode(-560131318584L, table);
		BillingCallback callback = new BillingCallback(this, 0);
		client.queryPurchasesAsync(skuType, callback);
	}

	/**
	 * Collects product details per SKU response; code 0 merges them into
	 * BaseTaskHost.instance.productDetails.
	 */
	public final void handlePurchasesResponse(BillingResult billingResult, ArrayList purList) {
		String[] table = StringDecoder.table;
		int responseCode = billingResult.getResponseCode();
		String debugMessage = billingResult.getDebugMessage();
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

				if (purList.isEmpty())
				{
					CommonUtils.reportError(SIMPLE_CLASS_NAME, StringDecoder.decode(-8690504409912L, table));
				}
				else
				{
					// Each ProductDetails is appended to the session's purchaseList, which is
					// created on first use; contains skips an entry already present, so an answer
					// seen twice adds nothing.
					for (ProductDetails details : (ArrayList<ProductDetails>) purList)
					{
						AppSession app = BaseTaskHost.instance;
						if (app.purchaseList == null)
						{
							app.purchaseList = new ArrayList();
						}
						if (!app.purchaseList.contains(details))
						{
							app.purchaseList.add(details);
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

		// Errors count too, so a failed SKU does not stall the flow; with two SKUs, the second
		// answer makes the count 2 and starts queryPurchases.
		responseCount++;
		if(responseCount == skuList.size())
		{
			queryPurchases();
		}
	}

	// ---- Step 3A. Process purchases ------------------------------------------------------------------------------------------------------------------------------------

	public final boolean handlePurchase(Purchase purchase, boolean fromCloudSync)
	{
		// Only the first product id is checked. One decoded id is treated as permanent and always
		// returns true; any other product is valid for a year and a day from its purchase time.
		String sku = purchase.getProducts().get(0);
		String[] table = StringDecoder.table;

		if (sku.equals(StringDecoder.decode(-4794969072440L, table)))
		{
			// Verify pack signature
			if (!SignatureVerifier.verify(StringDecoder.decode(-4837918745400L, table), purchase.getOriginalJson(), purchase.getSignature()))
			{
				StringDecoder.decode(-6525840892728L, table);
				state = new BillingFragmentState(appState.context.getString(R.string.billing_verify_purchase_failed), false);
			}
			// Verify acknowledgement status
			else if (!purchase.isAcknowledged())
			{
				BillingClient client = billingClient;
				AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken())
					.build();
				// The purchase is acknowledged with BillingCallback code 2; state is not replaced
				// here, so the previous state is broadcast again.
				client.acknowledgePurchase(acknowledgePurchaseParams, new BillingCallback(this, 2));
			}
			else
			{
				// Doubling the current epoch milliseconds puts the end of the block as far past
				// now as now is past the epoch.
				appState.getSettings().setBlockedUntil(System.currentTimeMillis() * 2, (BaseActivity) getActivity());  // special long interval

				state = new BillingFragmentState(appState.context.getString(R.string.billing_turned_off_forever), false);
			}

			BillingStateReceiver.sendState(appState.context, state);
			return true;
		}

		// The purchase is valid for one year after the purchase time
		long purchaseTime = purchase.getPurchaseTime();
		DateTimeZone zone = DateTimeZone.UTC;
		DateTime purchaseDate = new DateTime(purchaseTime, zone);
		// Expiry is the purchase time plus one year and one day in UTC, then cut to midnight
		// below; a purchase at 15:30 UTC gives 00:00 UTC of the day one year and one day later.
		DateTime expiryDate = purchaseDate.plusYears(1).plusDays(1);
		long expiryMillis = expiryDate.getMillis();
		Chronology expiryChronology = expiryDate.getChronology();
		DateMidnight newInterval = new DateMidnight(expiryMillis, expiryChronology);

		// Outside cloud sync, an expired purchase returns false so the caller can try the next
		// purchase; calls from onPurchasesUpdated pass true and skip this check.
		if (!fromCloudSync && !newInterval.isAfterNow())
		{
			return false;
		}

		AppSession session = BaseTaskHost.instance;

		// Verify pack signature
		if (!SignatureVerifier.verify(StringDecoder.decode(-6624625140536L, table), purchase.getOriginalJson(), purchase.getSignature()))
		{
			StringDecoder.decode(-8312547287864L, table);
			state = new BillingFragmentState(appState.context.getString(R.string.billing_verify_purchase_failed), false);
		}
		// Verify acknowledgement status
		else if (!purchase.isAcknowledged())
		{
			BillingClient client = billingClient;
			AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken())
				.build();
			// The callback receives the session and the computed expiry.
			client.acknowledgePurchase(acknowledgePurchaseParams, new BillingCallback(this, session, newInterval));
		}
		else
		{
			// Ads stay blocked until the expiry midnight, and the placeholder in the message is
			// replaced by that date in d.M.yyyy form.
			session.getSettings().setBlockedUntil(newInterval.getMillis(), (BaseActivity) getActivity());

			state = new BillingFragmentState(appState.context.getString(R.string.billing_turned_off_until)
				.replace(StringDecoder.decode(-8411331535672L, table), newInterval.toString(TimeFormats_d_M_yyyy)), true);
		}

		BillingStateReceiver.sendState(session.context, state);
		// Reached after any of the three outcomes, so a failed verification also returns true and
		// ends the caller's search.
		handled = Boolean.TRUE;
		return true;
	}

	/**
	 * The first pass accepts only secondarySku; the second takes the first non-pending purchase
	 * that handlePurchase accepts. If none is accepted, both prices are offered, or an unavailable
	 * state when either product is missing. A null list changes no state and sets no flag.
	 */
	public final void updateStateFromPurchases(List purchases, boolean fromCloudSync)
	{
		if (purchases != null)
		{
			boolean valid = false;

			// Try the secondary product first
			for (Purchase purchase : (List<Purchase>) purchases)
			{
				// Skip pending purchases
				if (purchase.getProducts().get(0).equals(secondarySku) && purchase.getPurchaseState() != Purchase.PurchaseState.PENDING
					&& handlePurchase(purchase, fromCloudSync))
				{
					valid = true;
					break;
				}
			}

			// If there are none better, use a valid
			if (!valid)
			{
				for (Purchase purchase : (List<Purchase>) purchases)
				{
					// Skip pending purchases
					if (purchase.getPurchaseState() != Purchase.PurchaseState.PENDING && handlePurchase(purchase, fromCloudSync))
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
					AppSession app = BaseTaskHost.instance;
					// Product details come from the session's purchaseList, filled by
					// handlePurchasesResponse, and the prices come from their one-time offers.
					ProductDetails purchase1 = app.findPurchase(primarySku);
					ProductDetails purchase2 = app.findPurchase(secondarySku);

					if (purchase1 == null || purchase2 == null)
					{
						state = new BillingFragmentState(appState.context.getString(R.string.billing_product_unavailable), false);
					}
					else
					{
						String[] table = StringDecoder.table;
						state = new BillingFragmentState(
							appState.context.getString(R.string.billing_turn_off_ads).replace(StringDecoder.decode(-585901122360L, table), purchase1.getOneTimePurchaseOfferDetails().getFormattedPrice())
								+ StringDecoder.decode(-603080991544L, table)
								+ appState.context.getString(R.string.billing_turn_off_ads_part2).replace(StringDecoder.decode(-611670926136L, table), purchase2.getOneTimePurchaseOfferDetails().getFormattedPrice()), true);
					}
					BillingStateReceiver.sendState(appState.context, state);
				}
				else
				{
					AppSession app = BaseTaskHost.instance;
					// SKU details come from the session's skuList, filled by onSkuDetailsResponse.
					SkuDetails details1 = app.findSkuDetails(primarySku);
					SkuDetails details2 = app.findSkuDetails(secondarySku);

					if (details1 == null || details2 == null)
					{
						state = new BillingFragmentState(appState.context.getString(R.string.billing_product_unavailable), false);
					}
					else
					{
						String[] table = StringDecoder.table;
						state = new BillingFragmentState(
							appState.context.getString(R.string.billing_turn_off_ads).replace(StringDecoder.decode(-628850795320L, table), details1.getPrice())
								+ StringDecoder.decode(-646030664504L, table)
								+ appState.context.getString(R.string.billing_turn_off_ads_part2).replace(StringDecoder.decode(-654620599096L, table), details2.getPrice()), true);
					}

					BillingStateReceiver.sendState(appState.context, state);
				}
			}

			// Remember that purchases were processed
			SessionPrefs settings = appState.getSettings();
			// The flag is written while holding the settings object's monitor, so it does not
			// interleave with other code that locks the same object.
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
	public final void onPurchasesUpdated(BillingResult billingResult, List purList)
	{
		// Called by the client for purchase flow results. Code 0 with a list updates the state
		// without the expiry check and posts BillingRunnable code 1 after 2000 ms. Code 7 (already
		// owned), code 1 (cancelled) and the rest are only logged, and code 5 (developer error) is
		// also reported.
		String[] table = StringDecoder.table;
		int responseCode = billingResult.getResponseCode();

		switch (responseCode)
		{
			case 0:
				if (purList != null)
				{
					logPurchaseEvent(StringDecoder.decode(-2595945816888L, table));
					updateStateFromPurchases(purList, true);

					// Run the follow-up step with a delay
					Runnable r = new BillingRunnable(this, 1);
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

	/**
	 * Joda pattern with no leading zeros: day 5 of month 3 prints as 5.3. followed by the
	 * four-digit year.
	 */
	private static final String TimeFormats_d_M_yyyy = "d.M.yyyy";
}
