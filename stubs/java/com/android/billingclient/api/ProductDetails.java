// Plain stand-in for Google Play Billing (com.android.billingclient, a billing service not rebuilt
// here): only the members the app calls. See BillingClient for what it answers.
package com.android.billingclient.api;

/** A product on sale: the id and type it was asked for, at the price this stand-in sells at. */
public final class ProductDetails
{
	private final String productId;
	private final String productType;
	private final OneTimePurchaseOfferDetails offer;

	ProductDetails(String productId, String productType, long priceMicros, String currency)
	{
		this.productId = productId;
		this.productType = productType;
		this.offer = new OneTimePurchaseOfferDetails(priceMicros, currency);
	}

	public String getProductId()
	{
		return productId;
	}

	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails()
	{
		return offer;
	}

	/** The same product of the same type. */
	@Override
	public boolean equals(Object o)
	{
		return o instanceof ProductDetails && productId.equals(((ProductDetails) o).productId) && productType.equals(((ProductDetails) o).productType);
	}

	@Override
	public int hashCode()
	{
		return productId.hashCode();
	}

	public static final class OneTimePurchaseOfferDetails
	{
		private final long priceMicros;
		private final String currency;

		OneTimePurchaseOfferDetails(long priceMicros, String currency)
		{
			this.priceMicros = priceMicros;
			this.currency = currency;
		}

		public String getFormattedPrice()
		{
			return BillingClient.formatPrice(priceMicros, currency);
		}
	}
}
