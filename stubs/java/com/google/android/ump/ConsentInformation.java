/*
 * Stand-in for Google UMP, the User Messaging Platform (com.google.android.ump is not served):
 * only the members the app calls. It reaches no consent server: it answers as for a user to whom
 * no consent form applies (consent not required, no form available), through the same callbacks.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation
{
	int getConsentStatus();

	boolean isConsentFormAvailable();

	void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener successListener, OnConsentInfoUpdateFailureListener failureListener);

	@interface ConsentStatus
	{
		int UNKNOWN = 0;
		int NOT_REQUIRED = 1;
		int REQUIRED = 2;
		int OBTAINED = 3;
	}

	interface OnConsentInfoUpdateSuccessListener
	{
		void onConsentInfoUpdateSuccess();
	}

	interface OnConsentInfoUpdateFailureListener
	{
		void onConsentInfoUpdateFailure(FormError formError);
	}
}
