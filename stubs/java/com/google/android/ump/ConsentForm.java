/*
 * Stand-in for Google UMP, the User Messaging Platform (com.google.android.ump is not served):
 * only the members the app calls. It reaches no consent server: it answers as for a user to whom
 * no consent form applies (consent not required, no form available), through the same callbacks.
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm
{
	void show(Activity activity, OnConsentFormDismissedListener listener);

	interface OnConsentFormDismissedListener
	{
		void onConsentFormDismissed(FormError formError);
	}
}
