// Stand-in for the 3-D Secure 2 SDK (a payment service that is not served): only the members the
// app calls. It authenticates nothing: no challenge is ever completed.
package com.albedor.threeds.sdk.api.transaction;

import android.app.Activity;
import android.app.ProgressDialog;

import com.albedor.threeds.sdk.api.transaction.challenge.ChallengeParameters;
import com.albedor.threeds.sdk.api.transaction.challenge.ChallengeStatusReceiver;
import com.albedor.threeds.sdk.api.transaction.challenge.events.RuntimeErrorEvent;

import java.util.UUID;

/** One 3-D Secure transaction. A challenge is never run: the receiver gets a runtime error. */
public final class Transaction
{
	private final AuthenticationRequestParameters parameters;
	private ProgressView progressView;

	public Transaction(String messageVersion)
	{
		parameters = new AuthenticationRequestParameters(UUID.randomUUID().toString(), messageVersion);
	}

	public AuthenticationRequestParameters getAuthenticationRequestParameters()
	{
		return parameters;
	}

	public ProgressView getProgressView(Activity activity)
	{
		if (progressView == null)
		{
			progressView = new ProgressView(activity);
		}
		return progressView;
	}

	public void doChallenge(Activity activity, ChallengeParameters challengeParameters, ChallengeStatusReceiver receiver, int timeoutMinutes)
	{
		receiver.runtimeError(new RuntimeErrorEvent("", "3-D Secure challenge is not available"));
	}

	public void close()
	{
		if (progressView != null)
		{
			progressView.hideProgress();
		}
	}

	/** Spinner shown while the transaction talks to the server. */
	public static final class ProgressView
	{
		private final ProgressDialog dialog;

		ProgressView(Activity activity)
		{
			dialog = new ProgressDialog(activity);
			dialog.setCancelable(false);
		}

		public void showProgress()
		{
			dialog.show();
		}

		public void hideProgress()
		{
			dialog.dismiss();
		}
	}
}
