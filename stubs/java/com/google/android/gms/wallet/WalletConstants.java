// Stand-in for the Google Pay client (play-services-wallet is not served): only the members the
// app calls. Google Pay is unavailable here: every payment request fails, so the card path is used.
package com.google.android.gms.wallet;

public final class WalletConstants
{
	public static final int ENVIRONMENT_PRODUCTION = 1;
	public static final int ENVIRONMENT_TEST = 3;

	private WalletConstants()
	{
	}
}
