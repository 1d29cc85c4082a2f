// Stand-in for the 3-D Secure 2 SDK (a payment service that is not served): only the members the
// app calls. It authenticates nothing: no challenge is ever completed.
package com.albedor.threeds.sdk.api;

import android.content.Context;

import com.albedor.threeds.sdk.api.configparameters.ConfigParameters;
import com.albedor.threeds.sdk.api.transaction.Transaction;

import java.util.Map;

public interface ThreeDS2Service
{
	void initialize(Context context, ConfigParameters configParameters, String locale, Map<String, ?> uiCustomizations, InitializationCallback callback);

	Transaction createTransaction(String directoryServerId, String messageVersion);

	void cleanup(Context context);

	interface InitializationCallback
	{
		void onCompleted();

		void onError(Throwable throwable);
	}
}
