// Plain stand-in for Google Play Billing (com.android.billingclient, a billing service not rebuilt
// here): only the members the app calls. See BillingClient for what it answers.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** What a purchase flow is for: the ids of the products (or the SKU) it buys. */
public final class BillingFlowParams
{
	final List<String> productIds;

	private BillingFlowParams(List<String> productIds)
	{
		this.productIds = productIds;
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static final class Builder
	{
		private final List<String> productIds = new ArrayList<>();

		public Builder setSkuDetails(SkuDetails skuDetails)
		{
			productIds.clear();
			productIds.add(skuDetails.getSku());
			return this;
		}

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> list)
		{
			productIds.clear();
			for (ProductDetailsParams params : list)
			{
				productIds.add(params.productDetails.getProductId());
			}
			return this;
		}

		public BillingFlowParams build()
		{
			return new BillingFlowParams(new ArrayList<>(productIds));
		}
	}

	public static final class ProductDetailsParams
	{
		final ProductDetails productDetails;

		private ProductDetailsParams(ProductDetails productDetails)
		{
			this.productDetails = productDetails;
		}

		public static Builder newBuilder()
		{
			return new Builder();
		}

		public static final class Builder
		{
			private ProductDetails productDetails;

			public Builder setProductDetails(ProductDetails productDetails)
			{
				this.productDetails = productDetails;
				return this;
			}

			public ProductDetailsParams build()
			{
				return new ProductDetailsParams(productDetails);
			}
		}
	}
}
