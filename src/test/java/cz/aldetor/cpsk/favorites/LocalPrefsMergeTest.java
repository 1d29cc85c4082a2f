/*
 * Checks, under Robolectric, that a journey search starred before logging in shows up among the
 * account's favourites once the login's merge question is answered yes. The single test runs the
 * app's real screens: the splash, then the main screen and a search from its form. It stars that
 * search, registers a new customer, logs in through the login screen and taps yes in the merge
 * dialog. It then runs the prefs service the main screen starts and keeps reading the account's
 * favourites from the server until the route appears. waitFor pumps the main looper so answers
 * from task threads reach the screens, and forgetSession resets the static session state after
 * each test.
 */
package cz.aldetor.cpsk.favorites;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.test.core.app.ApplicationProvider;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.LoginActivity;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.common.AppForegroundObserver;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectName;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.esws.EswsCustomer;
import cz.aldetor.cpsk.esws.EswsPrefs;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.fragment.FjResultFragment;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.service.PrefsManagerService;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * A journey search made before the log-in, starred, reaches the account after the
 * log-in's "Zlúčiť" (merge).
 */
@RunWith(RobolectricTestRunner.class)
public class LocalPrefsMergeTest
{
	@After
	public void forgetSession()
	{
		// The session, the time sync and the foreground flag are static, so they are cleared here
		// or the next test would start with this test's login and settings.
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
		AppForegroundObserver.Companion.setInForeground(false);
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		// Polls for at most 15 seconds and then fails the test with the awaited step's name.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// Pumping the main looper delivers the work that background tasks post back, and
			// without it the condition could never change.
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	@Test
	public void aJourneyFavouriteMadeBeforeLogInIsOnTheAccountAfterMerge() throws Exception
	{
		TestServers.pointAppAtServers();
		// The static session read after pointAppAtServers; forgetSession nulls it again after the
		// test.
		AppSession session = BaseTaskHost.instance;
		Application app = ApplicationProvider.getApplicationContext();
		session.getSettings().setPlayServicesCheckDisabled(true);
		session.getSettings().setCombinationId(4, "vlaky");
		// Robolectric runs no androidx.startup provider: the app is marked as shown by hand.
		AppForegroundObserver.Companion.setInForeground(true);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The main screen is built from the intent the splash started, as the launcher's start
		// would do, and its controller is kept so the screen can be paused and resumed later.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup();
		MainActivity main = controller.get();
		ShadowLooper.idleMainLooper();

		// A search on the form, starred from its history row (what the row's "add to favourites" does)
		FjParamFragment form = main.fjParamFragment;
		form.setFromName(false, new CrwsObjectName("Dolní Ves", false), false);
		form.setToName(false, new CrwsObjectName("Mlýnek", false));
		form.searchButton.performClick();
		waitFor("the journeys", () -> main.navigator.getCurrentFragment() instanceof FjResultFragment);
		// Index 0 of the history is taken to be the search just made, and it is the item starred
		// and later looked for on the account.
		FjParamsDb.FjParam searched = (FjParamsDb.FjParam) session.getSyncManager().getHistory().get(0);
		session.getSyncManager().addFavorite(searched);
		form.addToFavorites(searched);

		// A customer of the e-shop logs in and merges the device's searches into the account
		String email = "zlucit." + System.nanoTime() + "@example.sk";
		// The customer is registered through a direct uncached request, and the test stops here
		// unless the result is valid.
		assertTrue(((TaskResult) new EswsCustomer.EswsRegisterCustomerParam("0", email, "heslo123", "Jana", "Nová")
				.createResultUncached(session, TestServers.REQUEST)).isValidResult());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.etEmail.setText(email);
		login.etPassword.setText("heslo123");
		login.btnLoginNormal.performClick();
		waitFor("the merge question", () -> login.getSupportFragmentManager().findFragmentByTag("MergePrefsAfterLoginDialog") != null);
		DialogFragment merge = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("MergePrefsAfterLoginDialog");
		ArrayList<View> yes = new ArrayList<>();
		// Every view showing the yes text is collected, and only buttons are kept, so the click
		// lands on the dialog's button.
		merge.getDialog().getWindow().getDecorView().findViewsWithText(yes, login.getString(R.string.login_merge_prefs_after_login_yes), View.FIND_VIEWS_WITH_TEXT);
		yes.removeIf(v -> !(v instanceof android.widget.Button));
		yes.get(0).performClick();
		ShadowLooper.idleMainLooper();

		// Back on the main screen, the sync hands the local items to the prefs service
		controller.pause().resume();
		// A one-element array, because the lambda can't assign a local variable.
		Intent[] upload = new Intent[1];
		waitFor("the prefs service", () -> {
			// Takes started services off the queue until the prefs service's intent turns up; the
			// other intents are consumed and skipped.
			for (Intent i = Shadows.shadowOf(app).getNextStartedService(); upload[0] == null && i != null; i = Shadows.shadowOf(app).getNextStartedService())
				if (PrefsManagerService.class.getName().equals(i.getComponent().getClassName()))
					upload[0] = i;
			return upload[0] != null;
		});
		// Robolectric only records started services, so the service is created here and its intent
		// handled on the test thread.
		Robolectric.buildService(PrefsManagerService.class, upload[0]).create().get().onHandleIntent(upload[0]);

		// The customer id comes from the profile the login stored.
		String customerId = session.getSettings().userProfile.getId();
		waitFor("the favourite on the account", () -> {
			// Each poll asks the server again, uncached, and each returned item is turned back
			// into a search and compared by route with isSameRoute.
			EswsPrefs.EswsGetPrefsFormInfoResult form2 = (EswsPrefs.EswsGetPrefsFormInfoResult) new EswsPrefs.EswsGetPrefsFormInfoParam(app, customerId, 0, 50)
					.createResultUncached(session, TestServers.REQUEST);
			for (EswsPrefs.EswsPrefsSearchItemInfo item : form2.getInfo().getFavorites())
				if (FjParamsDb.FjParam.fromSearchItemInfo(item, session, null).isSameRoute(searched))
					return true;
			return false;
		});
	}
}
