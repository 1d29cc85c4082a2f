/*
 * Stand-in for the Gemius audience measurement SDK (not served): only the members the app calls.
 * It keeps the settings it is given and sends no hits.
 */
package com.gemius.sdk.audience;

public final class AudienceConfig
{
	private static final AudienceConfig singleton = new AudienceConfig();

	private String hitCollectorHost;
	private String scriptIdentifier;
	private boolean powerSavingMode;

	private AudienceConfig()
	{
	}

	public static AudienceConfig getSingleton()
	{
		return singleton;
	}

	public void setHitCollectorHost(String host)
	{
		this.hitCollectorHost = host;
	}

	public void setScriptIdentifier(String identifier)
	{
		this.scriptIdentifier = identifier;
	}

	public void setPowerSavingMode(boolean powerSavingMode)
	{
		this.powerSavingMode = powerSavingMode;
	}
}
