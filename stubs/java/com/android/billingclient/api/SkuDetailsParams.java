// Plain stand-in for Google Play Billing (com.android.billingclient, a billing service not rebuilt
// here): only the members the app calls. See BillingClient for what it answers.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams
{
	final String type;
	final List<String> skus;

	private SkuDetailsParams(String type, List<String> skus)
	{
		this.type = type;
		this.skus = skus;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		private String type;
		private List<String> skus = new ArrayList<>();

		public Builder setType(String type)
		{
			this.type = type;
			return this;
		}

		public Builder setSkusList(List<String> skus)
		{
			this.skus = new ArrayList<>(skus);
			return this;
		}

		public SkuDetailsParams build()
		{
			return new SkuDetailsParams(type, skus);
		}
	}
}
