/*
 * Stand-in for the Facebook login SDK (com.facebook.android:facebook-login is not on this build's
 * class path): only the members the app calls. It signs nobody in: every login attempt ends in
 * FacebookCallback.onError. Drop this folder if the real library is added.
 */
package com.facebook;

public final class GraphResponse
{
	private final FacebookRequestError error;

	public GraphResponse(FacebookRequestError error)
	{
		this.error = error;
	}

	public FacebookRequestError getError()
	{
		return error;
	}
}
