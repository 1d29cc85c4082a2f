/*
 * Routes app launches from the splash screen to MainActivity, after first checking the Google Play
 * services package when a session exists. The check compares the installed package's version code
 * with the version the Play services library requires. If the package is missing or too old, and
 * the settings do not disable the check, a non-cancelable MissingServicesDialog is added and the
 * activity stays open. Otherwise routeToNextScreen runs at once. routeToNextScreen reads the
 * extras that createNotificationIntent or launcher shortcuts put on the intent, starts the
 * matching MainActivity intent and finishes the splash.
 */
package cz.aldetor.cpsk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.R;

import app.container.BaseTaskHost;
import app.util3.AppUtils;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.dialog.MissingServicesDialog;
import cz.aldetor.cpsk.dialog.SplashDialogHost;

public class SplashActivity extends AppCompatActivity implements SplashDialogHost
{
	/**
	 * Builds the notification intent that routeToNextScreen later reads. The payload goes into the
	 * data URI, and the "desc" query parameter is read back from it. Because fjParam is non-null
	 * here, the first branch of routeToNextScreen is taken, with fromNotification true and
	 * fromTicketsHistory false.
	 */
	public static Intent createNotificationIntent(final Context context, final String payload, final FjParamsDb.FjParam fjParam)
	{
		return new Intent(context, SplashActivity.class)
				.setData(AppUtils.buildJourneyUri(payload))
				.putExtra("fjParam", fjParam)
				.putExtra("fromNotification", true)
				.putExtra("fromTicketsHistory", false);
	}


	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// With no session there are no analytics and no Play services check, and the user is sent
		// straight on.
		final AppSession session = BaseTaskHost.instance;
		if(session != null)
		{
			session.analyticsTracker.logScreenView(this, "Splash");

			// 0 = Play services are fine, 1 = missing, 2 = outdated
			int reason = 0;
			try
			{
				PackageInfo packageInfo = getPackageManager().getPackageInfo("com.google.android.gms", 0);
				if (packageInfo != null)
				{
					// From API 28 (P) the long version code is available, while the int
					// versionCode field is deprecated there, so the older field is only read below
					// P.
					long version = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
					// Compares against the minimum Play services version bundled with the
					// library's resources. For example, an installed version below that value sets
					// reason 2, and the outdated dialog is shown.
					if (version < getResources().getInteger(R.integer.google_play_services_version))
						reason = 2;
				}
				else
					reason = 1;
			}
			catch(Exception ignore)
			{
				// An uninstalled package makes getPackageInfo throw, so any exception counts as
				// missing rather than crashing the splash.
				reason = 1;
			}

			if(!session.getSettings().isPlayServicesCheckDisabled() && reason == 1)
			{
				Bundle data = new Bundle();
				data.putBoolean("servicesMissing", true);

				MissingServicesDialog fragment = new MissingServicesDialog();
				fragment.setArguments(data);
				fragment.setCancelable(false);

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// Adds the dialog only if none with this tag exists yet, so a restored dialog is
				// not stacked a second time. commitAllowingStateLoss lets the commit go through
				// even after state has been saved.
				if(getSupportFragmentManager().findFragmentByTag("MissingGooglePlayServicesDialog") == null)
					ft.add(fragment, "MissingGooglePlayServicesDialog");
				ft.commitAllowingStateLoss();
			}
			else if(!session.getSettings().isPlayServicesCheckDisabled() && reason == 2)
			{
				// Same dialog as above, but servicesMissing false tells it the services are
				// outdated rather than absent.
				Bundle data = new Bundle();
				data.putBoolean("servicesMissing", false);

				MissingServicesDialog fragment = new MissingServicesDialog();
				fragment.setArguments(data);
				fragment.setCancelable(false);

				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				if(getSupportFragmentManager().findFragmentByTag("MissingGooglePlayServicesDialog") == null)
					ft.add(fragment, "MissingGooglePlayServicesDialog");
				ft.commitAllowingStateLoss();
			}
			else
			{
				// Only reached when no dialog is shown. Once a dialog is shown, onCreate does not
				// route on by itself.
				routeToNextScreen();
			}
		}
		else
		{
			routeToNextScreen();
		}
	}


	/**
	 * Checks three cases in priority order: a journey detail when fjParam is present, then a
	 * launcher shortcut (ticket history or a saved history item), then the plain main screen. Each
	 * path ends in finish(), so the splash is never left on the back stack.
	 */
	public final void routeToNextScreen()
	{
		if(getIntent().getParcelableExtra("fjParam") != null)
		{
			startActivity(MainActivity.fjDetailIntent(
					getApplicationContext(),
					(getIntent().getData() != null) ? getIntent().getData().getQueryParameter("desc") : null,
					(FjParamsDb.FjParam)getIntent().getParcelableExtra("fjParam"),
					getIntent().getBooleanExtra("fromNotification", false),
					getIntent().getBooleanExtra("fromTicketsHistory", false),
					null));
		}
		else if(getIntent().getBooleanExtra("fromShortcut", false))
		{
			if(getIntent().getBooleanExtra("ticketHistory", false))
			{
				Intent intent = new Intent(this, MainActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
						.putExtra("EXTRA_TICKETS_SHORTCUT", true);
				startActivity(intent);
			}
			else
			{
				boolean lastHistoryItem = getIntent().getBooleanExtra("lastHistoryItem", false);
				String fjParamShortcut = getIntent().getStringExtra("fjParamShortcut");
				String fdParamShortcut = getIntent().getStringExtra("fdParamShortcut");

				Intent intent = new Intent(this, MainActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
						.putExtra("EXTRA_LAST_HISTORY_ITEM", lastHistoryItem)
						.putExtra("EXTRA_FJ_PARAM_SHORTCUT", fjParamShortcut)
						.putExtra("EXTRA_FD_PARAM_SHORTCUT", fdParamShortcut);
				startActivity(intent);
			}
		}
		else
		{
			// True only when the system brought an existing task to the front and the launch did
			// not come from a notification. For example, the flag set with no extras gives true,
			// and the flag set with fromNotification true gives false.
			boolean broughtToFront = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 &&
					(getIntent().getExtras() == null || !getIntent().getBooleanExtra("fromNotification", false));

			startActivity(new Intent(this, MainActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
					.putExtra("EXTRA_BROUGHT_TO_FRONT", broughtToFront));
		}

		finish();
	}
}
