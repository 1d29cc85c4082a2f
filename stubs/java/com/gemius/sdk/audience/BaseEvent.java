/*
 * Stand-in for the Gemius audience measurement SDK (not served): only the members the app calls.
 * It keeps the settings it is given and sends no hits.
 */
package com.gemius.sdk.audience;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class BaseEvent
{
	public enum EventType
	{
		FULL_PAGEVIEW
	}

	private String scriptIdentifier;
	private EventType eventType;
	private final Map<String, String> extraParameters = new LinkedHashMap<>();

	public void setScriptIdentifier(String identifier)
	{
		this.scriptIdentifier = identifier;
	}

	public void setEventType(EventType eventType)
	{
		this.eventType = eventType;
	}

	public void addExtraParameter(String key, String value)
	{
		extraParameters.put(key, value);
	}

	/**
	 * The stand-in has no hit collector to send to: the event is dropped.
	 */
	public void sendEvent()
	{
	}
}
