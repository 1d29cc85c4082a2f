/*
 * Stand-in for the Facebook login SDK (com.facebook.android:facebook-login is not on this build's
 * class path): only the members the app calls. It signs nobody in: every login attempt ends in
 * FacebookCallback.onError. Drop this folder if the real library is added.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager
{
	boolean onActivityResult(int requestCode, int resultCode, Intent data);

	final class Factory
	{
		private Factory()
		{
		}

		public static CallbackManager create()
		{
			return new Impl();
		}
	}

	/** Keeps one callback per request code, as registered by LoginManager. */
	final class Impl implements CallbackManager
	{
		public final Map<Integer, FacebookCallback<?>> callbacks = new HashMap<>();

		@Override
		public boolean onActivityResult(int requestCode, int resultCode, Intent data)
		{
			FacebookCallback<?> callback = callbacks.get(requestCode);
			if (callback == null)
				return false;
			callback.onCancel();
			return true;
		}
	}
}
