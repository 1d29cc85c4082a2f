/*
 * On the session-cleared callback, this sets the stored Facebook access token, the current
 * authentication token and the stored account state to null, then turns off express login in the
 * login manager's shared preferences.
 */
package cz.aldetor.cpsk.common;

import android.content.SharedPreferences;

import app.ranges2.CommonHelpers;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.Date;

import social.AccessTokenStore;
import social.AccountStateStore;
import social.ApiResponse;
import social.GraphRequestCallback;

public final class LogoutListener implements GraphRequestCallback {
  @Override
  public final void onSessionCleared(ApiResponse fbResponse) {
    LoginManager loginManager = LoginManager.getInstance();
    Date defaultDate = AccessToken.m;

    // Clear the stored access token
    AccessTokenStore.companion.getInstance().setToken(null, true);

    // Clear the authentication token
    CommonHelpers.setCurrentAuthenticationToken(null);

    // Clear the stored account state
    AccountStateStore.companion.getInstance().setState(null, true);

    SharedPreferences.Editor editor = loginManager.sharedPreferences.edit();
    editor.putBoolean("express_login_allowed", false);
    // apply() updates the preferences in memory at once and writes them to disk in the background.
    editor.apply();
  }
}
