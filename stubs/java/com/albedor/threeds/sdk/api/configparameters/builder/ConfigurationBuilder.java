// Stand-in for the 3-D Secure 2 SDK (a payment service that is not served): only the members the
// app calls. It authenticates nothing: no challenge is ever completed.
package com.albedor.threeds.sdk.api.configparameters.builder;

import com.albedor.threeds.sdk.api.configparameters.ConfigParameters;

import java.util.ArrayList;
import java.util.List;

public final class ConfigurationBuilder
{
	private String apiKey = "";
	private final List<SchemeConfiguration> schemes = new ArrayList<>();

	public ConfigurationBuilder apiKey(String apiKey)
	{
		this.apiKey = apiKey;
		return this;
	}

	public ConfigurationBuilder configureScheme(SchemeConfiguration scheme)
	{
		schemes.add(scheme);
		return this;
	}

	public ConfigParameters build()
	{
		return new ConfigParameters(apiKey, new ArrayList<>(schemes));
	}
}
