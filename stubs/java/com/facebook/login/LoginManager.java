/*
 * Stand-in for the Facebook login SDK (com.facebook.android:facebook-login is not on this build's
 * class path): only the members the app calls. It signs nobody in: every login attempt ends in
 * FacebookCallback.onError. Drop this folder if the real library is added.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public final class LoginManager
{
	/** Request code of the login activity result, as the SDK's CallbackManagerImpl numbers it. */
	public static final int LOGIN_REQUEST_CODE = 0xface;

	private static final LoginManager INSTANCE = new LoginManager();

	private FacebookCallback<LoginResult> callback;

	private LoginManager()
	{
	}

	public static LoginManager getInstance()
	{
		return INSTANCE;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback)
	{
		this.callback = callback;
		if (callbackManager instanceof CallbackManager.Impl)
			((CallbackManager.Impl) callbackManager).callbacks.put(LOGIN_REQUEST_CODE, callback);
	}

	/** No Facebook sign-in here: reports the attempt as failed to the registered callback. */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions)
	{
		if (callback != null)
			callback.onError(new FacebookException("Facebook login is not available"));
	}
}
