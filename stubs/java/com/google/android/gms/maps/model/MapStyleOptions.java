// Stand-in for the Google Maps SDK (play-services-maps, a map renderer on Play services, which
// creates no map here): only the members the app calls. It keeps the camera, markers and lines and
// calls the app's listeners; it draws nothing.
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** A map style in the maps JSON style format. */
public final class MapStyleOptions
{
	private final String json;

	public MapStyleOptions(String json)
	{
		this.json = json;
	}

	/** Reads the style from a raw resource; the real SDK fails the same way on an unreadable one. */
	public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId)
	{
		try (InputStream in = context.getResources().openRawResource(resourceId))
		{
			return new MapStyleOptions(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new android.content.res.Resources.NotFoundException("Failed to read resource " + resourceId + ": " + e);
		}
	}
}
