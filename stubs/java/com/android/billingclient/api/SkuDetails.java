// Plain stand-in for Google Play Billing (com.android.billingclient, a billing service not rebuilt
// here): only the members the app calls. See BillingClient for what it answers.
package com.android.billingclient.api;

/** A SKU on sale (older API): the id and type it was asked for, at the price this stand-in sells at. */
public final class SkuDetails
{
	private final String sku;
	private final String type;
	private final long priceMicros;
	private final String currency;

	SkuDetails(String sku, String type, long priceMicros, String currency)
	{
		this.sku = sku;
		this.type = type;
		this.priceMicros = priceMicros;
		this.currency = currency;
	}

	public String getSku()
	{
		return sku;
	}

	public String getPrice()
	{
		return BillingClient.formatPrice(priceMicros, currency);
	}
}
