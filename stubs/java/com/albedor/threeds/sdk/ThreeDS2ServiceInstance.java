// Stand-in for the 3-D Secure 2 SDK (a payment service that is not served): only the members the
// app calls. It authenticates nothing: no challenge is ever completed.
package com.albedor.threeds.sdk;

import android.content.Context;

import com.albedor.threeds.sdk.api.ThreeDS2Service;
import com.albedor.threeds.sdk.api.configparameters.ConfigParameters;
import com.albedor.threeds.sdk.api.exceptions.InvalidInputException;
import com.albedor.threeds.sdk.api.exceptions.SDKAlreadyInitializedException;
import com.albedor.threeds.sdk.api.exceptions.SDKNotInitializedException;
import com.albedor.threeds.sdk.api.transaction.Transaction;

import java.util.Map;

/**
 * The SDK singleton. initialize() only records the state and reports completion; transactions carry
 * fresh ids and no device data.
 */
public final class ThreeDS2ServiceInstance implements ThreeDS2Service
{
	private static final ThreeDS2ServiceInstance INSTANCE = new ThreeDS2ServiceInstance();

	private boolean initialized;

	public static ThreeDS2Service get()
	{
		return INSTANCE;
	}

	@Override
	public synchronized void initialize(Context context, ConfigParameters configParameters, String locale, Map<String, ?> uiCustomizations, InitializationCallback callback)
	{
		if (context == null || configParameters == null)
		{
			throw new InvalidInputException("context and configParameters are required");
		}
		if (initialized)
		{
			throw new SDKAlreadyInitializedException("already initialized");
		}
		initialized = true;
		if (callback != null)
		{
			callback.onCompleted();
		}
	}

	@Override
	public synchronized Transaction createTransaction(String directoryServerId, String messageVersion)
	{
		if (!initialized)
		{
			throw new SDKNotInitializedException("not initialized");
		}
		if (directoryServerId == null || directoryServerId.isEmpty())
		{
			throw new InvalidInputException("directoryServerId is required");
		}
		return new Transaction(messageVersion);
	}

	@Override
	public synchronized void cleanup(Context context)
	{
		initialized = false;
	}
}
