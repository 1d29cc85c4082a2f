/*
 * Stand-in for the Facebook login SDK (com.facebook.android:facebook-login is not on this build's
 * class path): only the members the app calls. It signs nobody in: every login attempt ends in
 * FacebookCallback.onError. Drop this folder if the real library is added.
 */
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult
{
	private final AccessToken accessToken;

	public LoginResult(AccessToken accessToken)
	{
		this.accessToken = accessToken;
	}

	public AccessToken getAccessToken()
	{
		return accessToken;
	}
}
