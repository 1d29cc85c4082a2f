/*
 * Stand-in for Google UMP, the User Messaging Platform (com.google.android.ump is not served):
 * only the members the app calls. It reaches no consent server: it answers as for a user to whom
 * no consent form applies (consent not required, no form available), through the same callbacks.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform
{
	/**
	 * Error code of a form that can't be loaded because none is available.
	 */
	public static final int ERROR_CODE_FORM_UNAVAILABLE = 3;

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static ConsentInformation consentInformation;

	private UserMessagingPlatform()
	{
	}

	public static synchronized ConsentInformation getConsentInformation(Context context)
	{
		if (consentInformation == null)
		{
			consentInformation = new LocalConsentInformation();
		}
		return consentInformation;
	}

	/**
	 * No form is available in the stand-in, so loading reports a failure.
	 */
	public static void loadConsentForm(Context context, final OnConsentFormLoadSuccessListener successListener,
			final OnConsentFormLoadFailureListener failureListener)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				failureListener.onConsentFormLoadFailure(new FormError(ERROR_CODE_FORM_UNAVAILABLE));
			}
		});
	}

	public interface OnConsentFormLoadSuccessListener
	{
		void onConsentFormLoadSuccess(ConsentForm consentForm);
	}

	public interface OnConsentFormLoadFailureListener
	{
		void onConsentFormLoadFailure(FormError formError);
	}

	private static final class LocalConsentInformation implements ConsentInformation
	{
		private int consentStatus = ConsentStatus.UNKNOWN;

		@Override
		public synchronized int getConsentStatus()
		{
			return consentStatus;
		}

		@Override
		public boolean isConsentFormAvailable()
		{
			return false;
		}

		/**
		 * Answers on the main thread, as the library does, that consent is not required here.
		 */
		@Override
		public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
				final OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (LocalConsentInformation.this)
					{
						consentStatus = ConsentStatus.NOT_REQUIRED;
					}
					successListener.onConsentInfoUpdateSuccess();
				}
			});
		}
	}
}
