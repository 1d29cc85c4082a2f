// Plain stand-in for Google Play Billing (com.android.billingclient, a billing service not rebuilt
// here): only the members the app calls. See BillingClient for what it answers.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * A purchase, read from its signed JSON data. This stand-in makes none: only code among the tests
 * gives it one (BillingClient.owned).
 */
public final class Purchase
{
	private final String originalJson;
	private final String signature;
	private final JSONObject data;
	boolean acknowledged;

	Purchase(String originalJson, String signature) throws JSONException
	{
		this.originalJson = originalJson;
		this.signature = signature;
		this.data = new JSONObject(originalJson);
		this.acknowledged = data.optBoolean("acknowledged", true);
	}

	public List<String> getProducts()
	{
		return Collections.singletonList(data.optString("productId"));
	}

	public String getOriginalJson()
	{
		return originalJson;
	}

	public String getSignature()
	{
		return signature;
	}

	public boolean isAcknowledged()
	{
		return acknowledged;
	}

	public String getPurchaseToken()
	{
		return data.optString("purchaseToken");
	}

	public long getPurchaseTime()
	{
		return data.optLong("purchaseTime");
	}

	public int getPurchaseState()
	{
		return data.optInt("purchaseState", PurchaseState.PURCHASED);
	}

	public static final class PurchaseState
	{
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;

		private PurchaseState()
		{
		}
	}
}
