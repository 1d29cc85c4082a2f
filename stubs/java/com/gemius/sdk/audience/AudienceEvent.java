/*
 * Stand-in for the Gemius audience measurement SDK (not served): only the members the app calls.
 * It keeps the settings it is given and sends no hits.
 */
package com.gemius.sdk.audience;

import android.content.Context;

public final class AudienceEvent extends BaseEvent
{
	public AudienceEvent(Context context)
	{
	}
}
