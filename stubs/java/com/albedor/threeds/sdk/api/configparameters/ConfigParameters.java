// Stand-in for the 3-D Secure 2 SDK (a payment service that is not served): only the members the
// app calls. It authenticates nothing: no challenge is ever completed.
package com.albedor.threeds.sdk.api.configparameters;

import com.albedor.threeds.sdk.api.configparameters.builder.SchemeConfiguration;

import java.util.List;

/** What ConfigurationBuilder collected: the API key and the configured card schemes. */
public final class ConfigParameters
{
	private final String apiKey;
	private final List<SchemeConfiguration> schemes;

	public ConfigParameters(String apiKey, List<SchemeConfiguration> schemes)
	{
		this.apiKey = apiKey;
		this.schemes = schemes;
	}

	public String getApiKey()
	{
		return apiKey;
	}

	public List<SchemeConfiguration> getSchemes()
	{
		return schemes;
	}
}
