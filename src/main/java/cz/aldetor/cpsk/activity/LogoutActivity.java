/*
 * Shows the signed-in user's login provider, name and email, refreshes them from the server with a
 * "TASK_UPDATE" task, and logs the user out by clearing the stored profile. onResume drives the
 * flow: it finishes the screen when no profile is stored, and otherwise starts a refresh and binds
 * the cached profile straight away. onTaskCompleted merges the server reply into the settings,
 * saves them and binds again. The settings object reached through appContext holds the state that
 * all these methods share.
 */
package cz.aldetor.cpsk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.circlegate.roboto.RobotoButton;
import com.circlegate.roboto.RobotoTextView;

import app.container.BaseTaskHost;
import app.favorites.SessionPrefs;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.GoogleSignInHolder;
import cz.aldetor.cpsk.dialog.ErrorFlagDialog2;
import cz.aldetor.cpsk.dialog.IntegerSelectionListener;
import cz.aldetor.cpsk.dialog.SelectionMarker;
import cz.aldetor.cpsk.esws.EswsCustomer;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.view.SwipeRefreshLayout;

public class LogoutActivity extends BaseActivityWithActionBar implements TaskCompletionListener, IntegerSelectionListener, SelectionMarker
{
	public static final int INITIAL_STATE = 0;

	@Override
	public String getScreenName()
	{
		return "Account";
	}

	@Override
	public boolean hasSideInsets() {return false;}

	public SwipeRefreshLayout swipeRefresh;
	public RobotoTextView logoutWithText;
	public RobotoTextView customerNameText;
	public RobotoTextView customerMailText;
	public RobotoButton logoutButton;

	public AppSession appContext;
	public boolean restartAfterCrash;

	@Override
	public void onSelected(int itemLocalId) {}

	/**
	 * Any earlier "TASK_UPDATE" is cancelled first. With no profile, the spinner is switched on
	 * and off again and no task starts. Otherwise the task is keyed by the profile id, and its
	 * result arrives in onTaskCompleted.
	 */
	public void refreshCustomerInfo()
	{
		getTaskFragment().cancelTask("TASK_UPDATE", null);
		swipeRefresh.setRefreshing(true);

		if (appContext.getSettings().userProfile == null)
		{
			swipeRefresh.setRefreshing(false);
			return;
		}

		EswsCustomer.EswsGetCustomerInfoParam param = new EswsCustomer.EswsGetCustomerInfoParam(appContext.getSettings().userProfile.getId());
		getTaskFragment().executeTask("TASK_UPDATE", param, null, true, null);
	}

	/**
	 * Reads only the stored profile, so it can run before the refresh returns. A type other than
	 * 1, 2 or 3 leaves provider empty, and "^s^" in logout_with is then replaced by an empty
	 * string.
	 */
	public void bindCustomerInfo()
	{
		if (appContext.getSettings().userProfile == null) return;

		String provider = "";

		// login type: 1 = IDOS, 2 = Google, 3 = Facebook
		if (appContext.getSettings().userProfile.getType() == 1)
			provider = getResources().getString(R.string.login_idos);
		else if (appContext.getSettings().userProfile.getType() == 2)
			provider = getResources().getString(R.string.login_google);
		else if (appContext.getSettings().userProfile.getType() == 3)
			provider = getResources().getString(R.string.login_facebook);

		logoutWithText.setText(getString(R.string.logout_with).replace("^s^", provider ));
		// The name and surname are joined with one space. If one of them is empty, the text has a
		// leading or trailing space.
		customerNameText.setText(appContext.getSettings().userProfile.getName() + " " + appContext.getSettings().userProfile.getSurname());
		customerMailText.setText(appContext.getSettings().userProfile.getEmailOrDefault(this));
	}

	//
	// Activity state
	//

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_logout);
		setTitle(getResources().getString(R.string.title_activity_logout));
		// Defaults to false when the intent has no "shouldRestartAfterCrash" extra; onResume
		// checks it.
		restartAfterCrash = getIntent().getBooleanExtra("shouldRestartAfterCrash", false);

		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		// Must be set before the menu and onResume read the settings through it.
		appContext = BaseTaskHost.instance;

		swipeRefresh = findViewById(R.id.swipe_refresh_layout);
		// Swiping is disabled, so only refreshCustomerInfo and onTaskCompleted move the spinner.
		swipeRefresh.setEnabled(false);

		logoutWithText = findViewById(R.id.tv_logout_with);
		customerNameText = findViewById(R.id.tv_logout_name);
		customerMailText = findViewById(R.id.tv_logout_mail);

		logoutButton = findViewById(R.id.btn_logout);

		applyPaddingInsets(findViewById(R.id.scroll_view));

		// The profile is nulled before save() so that the cleared state is persisted, and only
		// then does the screen finish.
		logoutButton.setOnClickListener(v ->
		{
			appContext.analyticsTracker.logAction(getScreenName(), getScreenName(), "OnTap:Action", "Logout");
			appContext.getSettings().userProfile = null;
			appContext.getSettings().save();
			finish();
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.logout_activity_menu, menu);

		// These items act on the current profile, so they are hidden when none is stored.
		if (appContext.getSettings().userProfile == null)
		{
			menu.findItem(R.id.refresh).setVisible(false);
			menu.findItem(R.id.update_profile).setVisible(false);
			menu.findItem(R.id.account_delete_request).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// This case uses break rather than return, so the event is also passed to the
				// superclass handler below.
				onBackPressed();
				break;

			case R.id.refresh:
				refreshCustomerInfo();
				appContext.analyticsTracker.logAction(getScreenName(), getScreenName(), "OnTap:Action", "Update");
				return true;

			case R.id.update_profile:
				startActivity(new Intent(this, AccountActivity.class));
				return true;

			case R.id.account_delete_request:
				// With no profile, the support ticket gets empty strings for the name and email.
				String fullName = appContext.getSettings().userProfile != null ? appContext.getSettings().userProfile.getFullName() : "";
				String mail = appContext.getSettings().userProfile != null ? appContext.getSettings().userProfile.getEmail() : "";
				startActivity(TicketSupportActivity.createIntent(this, fullName, mail, "", true));
				return true;

			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// restartApp runs only when the crash-restart extra was set and retryCount is 0. Otherwise
		// a missing profile, for example after logout, closes the screen. With a profile, the
		// cached data is bound while the refresh is under way.
		if (restartAfterCrash && appContext.retryCount == 0)
		{
			restartApp();
		}
		else
		{
			if (appContext.getSettings().userProfile == null)
				finish();
			else
			{
				refreshCustomerInfo();
				bindCustomerInfo();
			}
		}
	}

	@Override
    public void onStart()
    {
		super.onStart();
		// The singleton holder is fetched again on every start; the client returned by
		// getSignInClient is not kept.
		taskManager = GoogleSignInHolder.getInstance();
        taskManager.getSignInClient();
    }

	public GoogleSignInHolder taskManager;


	//
	// TaskFragment interface implementation
	//

	@Override
	public void onTaskCompleted(String tag, TaskResult taskResult, Bundle taskFragmentParam)
	{
		// Only "TASK_UPDATE" is handled, and the spinner is stopped whether the task succeeds or
		// fails.
		if (tag.equals("TASK_UPDATE"))
		{
			swipeRefresh.setRefreshing(false);

			if (taskResult.isValidResult())
			{
				EswsCustomer.EswsGetCustomerInfoResult result = (EswsCustomer.EswsGetCustomerInfoResult) taskResult;
				// Empty mail, name, surname or phone from the server fall back to the stored
				// values. Birthdate is always kept from the stored profile; id, type, last login
				// and remembered-card come from the server. Example: if the server returns an
				// empty mail, the stored email is kept.
				appContext.getSettings().setUserProfile(result.getInfo().getId(),
						result.getInfo().getType(),
						result.getInfo().getMail().isEmpty() ? appContext.getSettings().userProfile.getEmail() : result.getInfo().getMail(),
						result.getInfo().getName().isEmpty() ? appContext.getSettings().userProfile.getName() : result.getInfo().getName(),
						result.getInfo().getSurname().isEmpty() ? appContext.getSettings().userProfile.getSurname() : result.getInfo().getSurname(),
						result.getInfo().getPhone().isEmpty() ? appContext.getSettings().userProfile.getPhone() : result.getInfo().getPhone(),
						result.getInfo().getLastLogin(),
						appContext.getSettings().userProfile.getBirthdate(),
						result.getInfo().isRememberedCard());
				// This runs after setUserProfile, so userProfile.getEmail() here returns the email
				// that was just stored. The same mail fallback feeds the tag and serverLabel
				// before everything is saved.
				appContext.getSettings().setTag((result.getInfo().getMail().isEmpty() ? appContext.getSettings().userProfile.getEmail() : result.getInfo().getMail()));
				SessionPrefs settings = appContext.getSettings();
				settings.serverLabel = result.getInfo().getMail().isEmpty() ? appContext.getSettings().userProfile.getEmail() : result.getInfo().getMail();
				settings.save();


				bindCustomerInfo();
			}
			else
			{
				// On failure the error id and its localized message are passed to the dialog as
				// arguments.
				ErrorFlagDialog2 errorDialog = new ErrorFlagDialog2();
				Bundle args = new Bundle();
				args.putInt(ErrorFlagDialog2.KEY_ERROR_FLAGS, taskResult.getError().getId());
				args.putString(ErrorFlagDialog2.KEY_ERROR_MESSAGE, taskResult.getError().getMsg(appContext).toString());
				errorDialog.setArguments(args);
				errorDialog.show(getSupportFragmentManager(), ErrorFlagDialog2.TAG_CLASS_DIALOG);
			}
		}
	}
}
