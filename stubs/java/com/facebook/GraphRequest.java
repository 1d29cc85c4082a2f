/*
 * Stand-in for the Facebook login SDK (com.facebook.android:facebook-login is not on this build's
 * class path): only the members the app calls. It signs nobody in: every login attempt ends in
 * FacebookCallback.onError. Drop this folder if the real library is added.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

/** The Graph API can't be reached here: every request completes with an error and no object. */
public final class GraphRequest
{
	public interface GraphJSONObjectCallback
	{
		void onCompleted(JSONObject object, GraphResponse response);
	}

	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(GraphJSONObjectCallback callback)
	{
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback)
	{
		return new GraphRequest(callback);
	}

	public void setParameters(Bundle parameters)
	{
		this.parameters = parameters;
	}

	public void executeAsync()
	{
		callback.onCompleted(null, new GraphResponse(new FacebookRequestError("Graph API not available")));
	}
}
