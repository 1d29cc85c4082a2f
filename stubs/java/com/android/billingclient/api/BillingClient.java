// Plain stand-in for Google Play Billing (com.android.billingclient, a billing service not rebuilt
// here; the served client needs the Play Store app): only the members the app calls. It connects
// at once and supports every feature; it offers each product (or SKU) asked for, in the type asked,
// at one price of its own; it owns no purchase, so the app is unpaid; it answers every purchase
// flow through the app's PurchasesUpdatedListener as cancelled, with no purchase. Only code among
// the tests gives it a purchase (owned).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public final class BillingClient
{
	private static final int OK = 0;
	private static final int USER_CANCELED = 1;
	private static final int SERVICE_DISCONNECTED = -1;
	private static final int ITEM_NOT_OWNED = 8;
	/** The one price everything is offered at here: 0.99 euro, in millionths. */
	private static final long PRICE_MICROS = 990000;
	private static final String CURRENCY = "EUR";

	/** The purchases the user owns: none; only code among the tests puts one here. */
	static final List<Purchase> owned = new ArrayList<>();
	/** The product ids of the purchase flows launched, in order, for the tests. */
	static final List<String> flows = new ArrayList<>();

	private final PurchasesUpdatedListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener)
	{
		this.listener = listener;
	}

	public static Builder newBuilder(Context context)
	{
		return new Builder();
	}

	public static final class Builder
	{
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener)
		{
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases(PendingPurchasesParams params)
		{
			return this;
		}

		public BillingClient build()
		{
			return new BillingClient(listener);
		}
	}

	/** OK once connected, an error before. */
	private BillingResult answer()
	{
		return new BillingResult(ready ? OK : SERVICE_DISCONNECTED, "");
	}

	static String formatPrice(long micros, String currency)
	{
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setCurrency(Currency.getInstance(currency));
		return format.format(micros / 1000000.0);
	}

	/** Connects at once; the answer comes on the main thread, as the service's does. */
	public void startConnection(BillingClientStateListener stateListener)
	{
		ready = true;
		handler.post(() -> stateListener.onBillingSetupFinished(answer()));
	}

	public boolean isReady()
	{
		return ready;
	}

	public void endConnection()
	{
		ready = false;
	}

	public BillingResult isFeatureSupported(String feature)
	{
		return answer();
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener)
	{
		BillingResult result = answer();
		List<ProductDetails> details = new ArrayList<>();
		for (int i = 0; ready && i < params.products.size(); i++)
		{
			details.add(new ProductDetails(params.products.get(i).productId, params.products.get(i).productType, PRICE_MICROS, CURRENCY));
		}
		handler.post(() -> responseListener.onProductDetailsResponse(result, details));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener)
	{
		BillingResult result = answer();
		List<SkuDetails> details = null;
		if (ready)
		{
			details = new ArrayList<>();
			for (String sku : params.skus)
			{
				details.add(new SkuDetails(sku, params.type, PRICE_MICROS, CURRENCY));
			}
		}
		List<SkuDetails> answered = details;
		handler.post(() -> responseListener.onSkuDetailsResponse(result, answered));
	}

	public void queryPurchasesAsync(String productType, PurchasesResponseListener responseListener)
	{
		BillingResult result = answer();
		List<Purchase> purchases = new ArrayList<>();
		if (ready)
		{
			purchases.addAll(owned);
		}
		handler.post(() -> responseListener.onQueryPurchasesResponse(result, purchases));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener)
	{
		int code = ITEM_NOT_OWNED;
		for (Purchase purchase : owned)
		{
			if (ready && purchase.getPurchaseToken().equals(params.purchaseToken))
			{
				purchase.acknowledged = true;
				code = OK;
			}
		}
		BillingResult result = ready ? new BillingResult(code, "") : answer();
		handler.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
	}

	/** Takes the flow as launched; the user buys nothing: the app hears it cancelled, with no purchase. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		BillingResult result = answer();
		if (ready)
		{
			flows.addAll(params.productIds);
			handler.post(() -> listener.onPurchasesUpdated(new BillingResult(USER_CANCELED, ""), null));
		}
		return result;
	}
}
