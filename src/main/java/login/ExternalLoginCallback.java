package login;

import android.os.Bundle;
import android.view.WindowManager;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.TimeConstants;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.LoginActivity;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.esws.EswsCustomer;
import log.AppLog;

/**
 * The login screen's Facebook callback (kind 6 is the only one the app creates). A Facebook login
 * asks the Graph API for the user's name and e-mail, stores them as a Facebook profile (type 3) and
 * logs in to ESWS with the Facebook user id, together with the pending basket when there is one.
 */
public class ExternalLoginCallback implements FacebookCallback<LoginResult>, GraphRequest.GraphJSONObjectCallback
{
	private final LoginActivity activity;

	public ExternalLoginCallback(LoginActivity activity, int kind)
	{
		this.activity = activity;
	}

	@Override
	public void onSuccess(LoginResult result)
	{
		GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(), this);
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,first_name,last_name,email");
		request.setParameters(parameters);
		request.executeAsync();
	}

	@Override
	public void onCancel()
	{
	}

	@Override
	public void onError(FacebookException error)
	{
		showFailed();
	}

	@Override
	public void onCompleted(JSONObject user, GraphResponse response)
	{
		if (response.getError() != null || user == null)
		{
			showFailed();
			return;
		}
		try
		{
			// The e-mail field is optional in the profile response
			String email = user.has("email") ? user.getString("email") : "";
			String name = user.getString("first_name");
			String surname = user.getString("last_name");
			activity.session.getSettings().setUserProfile("", 3, email, name, surname, "", "", TimeConstants.EPOCH, false);
			activity.session.getSettings().setTag(email);
			activity.savePassengerName(name, surname, email);
			activity.swipeRefreshLayout.setRefreshing(true);
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			activity.cancelLoginTasks();
			if (activity.session.pendingMessage == null)
				activity.getTaskFragment().executeTask("TASK_LOGIN_EXT", new EswsCustomer.EswsLoginExtParam(3, user.getString("id")), null, true, null);
			else
				activity.getTaskFragment().executeTask("TASK_LOGIN_EXT_WITH_BASKET", new EswsCustomer.EswsLoginExtWithBasketParam(3, user.getString("id"), activity.session.pendingMessage), null, true, null);
			activity.session.analyticsTracker.logAction("Login", "Login", "OnTap:Action", "FacebookLogin");
		}
		catch (JSONException e)
		{
			AppLog.reportErrorWithCause("LoginActivity", "Failed to handle Facebook login response", e);
		}
	}

	private void showFailed()
	{
		activity.dialogFragment.showInfo(activity.getString(R.string.login_ext_failed), CustomApplication.getTextPrimaryColor(), CustomApplication.getDialogButtonColor(), CustomApplication.getDialogBackgroundColor(), CustomApplication.getSecondaryColor());
	}
}
