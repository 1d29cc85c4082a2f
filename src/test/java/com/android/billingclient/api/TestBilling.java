package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** The tests' hand on the billing stand-in: a purchase the user owns, the flows launched. */
public final class TestBilling
{
	private TestBilling()
	{
	}

	public static void own(String json, String signature) throws Exception
	{
		BillingClient.owned.add(new Purchase(json, signature));
	}

	public static List<String> flows()
	{
		return new ArrayList<>(BillingClient.flows);
	}

	public static void forget()
	{
		BillingClient.owned.clear();
		BillingClient.flows.clear();
	}
}
