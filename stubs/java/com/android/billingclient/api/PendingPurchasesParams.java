// Plain stand-in for Google Play Billing (com.android.billingclient, a billing service not rebuilt
// here): only the members the app calls. See BillingClient for what it answers.
package com.android.billingclient.api;

public final class PendingPurchasesParams
{
	private PendingPurchasesParams()
	{
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		/** Pending one-time purchases are allowed; this stand-in makes no purchase at all. */
		public Builder enableOneTimeProducts()
		{
			return this;
		}

		public PendingPurchasesParams build()
		{
			return new PendingPurchasesParams();
		}
	}
}
