/*
 * Stand-in for the Facebook login SDK (com.facebook.android:facebook-login is not on this build's
 * class path): only the members the app calls. It signs nobody in: every login attempt ends in
 * FacebookCallback.onError. Drop this folder if the real library is added.
 */
package com.facebook;

public interface FacebookCallback<RESULT>
{
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
