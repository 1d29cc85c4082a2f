// Stand-in for the Google Pay client (play-services-wallet is not served): only the members the
// app calls. Google Pay is unavailable here: every payment request fails, so the card path is used.
package com.google.android.gms.wallet;

import android.app.Activity;

public final class Wallet
{
	private Wallet()
	{
	}

	public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options)
	{
		return new PaymentsClient(options);
	}

	public static final class WalletOptions
	{
		public final int environment;

		WalletOptions(int environment)
		{
			this.environment = environment;
		}

		public static final class Builder
		{
			private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;

			public Builder setEnvironment(int environment)
			{
				this.environment = environment;
				return this;
			}

			public WalletOptions build()
			{
				return new WalletOptions(environment);
			}
		}
	}
}
