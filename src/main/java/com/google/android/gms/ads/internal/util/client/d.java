package com.google.android.gms.ads.internal.util.client;

/**
 * Lazily created holder of the 3-D Secure SDK key: ThreeDSUtils creates the instance in b and
 * decodes the key into a on first use.
 */
public final class d
{
	public static d b;

	public String a;
}
