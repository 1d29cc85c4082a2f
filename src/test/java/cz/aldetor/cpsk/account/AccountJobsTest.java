/*
 * Runs account journeys end to end under Robolectric against the servers TestServers points the
 * app at before each test. Screens are built with Robolectric and their widgets clicked, and
 * waitFor idles the main looper until a service answer shows up as a dialog, a loaded list or a
 * stored profile. Most tests first register a fresh address from newEmail, and those that then log
 * in leave the customer's profile in BaseTaskHost.instance's settings for the screens opened
 * afterwards. After each test the host and time-sync singletons are cleared, so no session carries
 * into the next test.
 */
package cz.aldetor.cpsk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.startup.InitializationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.container.BaseTaskHost;
import app.favorites.SessionPrefs;
import app.log.ServerTimeSync;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.AboutActivity;
import cz.aldetor.cpsk.activity.AccountActivity;
import cz.aldetor.cpsk.activity.ChangeServerUrlActivity;
import cz.aldetor.cpsk.activity.HelpActivity;
import cz.aldetor.cpsk.activity.LoginActivity;
import cz.aldetor.cpsk.activity.LogoutActivity;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.activity.RegistrationActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.activity.SupportActivity;
import cz.aldetor.cpsk.activity.TicketSupportActivity;
import cz.aldetor.cpsk.activity.WebActivity;
import cz.aldetor.cpsk.crws.CrwsBase;
import cz.aldetor.cpsk.dialog.ErrorFlagDialog2;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsPayment;
import cz.aldetor.cpsk.fragment.TicketHistoryFragment;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;
import cz.aldetor.cpsk.service.PrefsManagerService;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * A new customer registers and logs in against the ESWS stand-in, sees
 * the account, edits the profile, saves a passenger to the account and logs out; signed in, the tickets tab lists the
 * account's tickets and its header leads to the account; a wrong password shows the service's error; help
 * and conditions pages load from the CRWS stand-in; the support form is prefilled with the customer;
 * About copies the install id; the service menu points the app at servers.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest
{
	/**
	 * Counts the addresses newEmail hands out; being static, it keeps counting across the tests of
	 * one run, so no two addresses of a run share a number.
	 */
	private static int customers;

	@Before
	public void setUp() throws Exception
	{
		TestServers.pointAppAtServers();
	}

	/** Robolectric keeps statics between tests; each test's session goes before the next start. */
	@After
	public void forgetSession()
	{
		// Nulled so that this test's host, with its settings and signed-in profile, is not what
		// the next test reads through BaseTaskHost.instance.
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/**
	 * Polls the condition for at most 10 seconds. Each pass runs the main looper's pending tasks,
	 * so callbacks posted by background requests land, then sleeps 10 ms to give those threads
	 * time. Past the deadline fail throws, which ends the loop with the given description in the
	 * message.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	private static Fragment dialog(FragmentActivity activity, String tag)
	{
		return activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static String newEmail()
	{
		// Joins a prefix, the next counter value and System.nanoTime, so an address stays new even
		// if a counter value repeats in a later run; the third call of a run, for example, puts 3
		// and then the current nanos between the prefix and the domain.
		return "cestujuci" + (++customers) + "." + System.nanoTime() + "@example.sk";
	}

	/** Fills in the registration form and sends it; returns the screen once the service answered. */
	private static RegistrationActivity register(String email) throws InterruptedException
	{
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		reg.emailField.setText(email);
		reg.passwordField.setText("heslo123");
		reg.passwordConfirmField.setText("heslo123");
		reg.nameField.setText("Jana");
		reg.surnameField.setText("Nová");
		reg.agreementCheckBox.performClick();
		reg.registerButton.performClick();
		// Either outcome ends the wait: the thanks dialog under DialogsFragment's tag after a
		// success, or the error dialog. Callers check which one arrived.
		waitFor("the registration answer", () -> dialog(reg, DialogsFragment.DIALOG_TAG) != null
				|| dialog(reg, ErrorFlagDialog2.TAG_CLASS_DIALOG) != null);
		return reg;
	}

	private static LoginActivity logIn(String email, String password) throws InterruptedException
	{
		// Opens a fresh login screen; the other overload takes a screen already built, for example
		// from the intent the More tab started.
		return logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), email, password);
	}

	private static LoginActivity logIn(LoginActivity login, String email, String password) throws InterruptedException
	{
		login.etEmail.setText(email);
		login.etPassword.setText(password);
		login.btnLoginNormal.performClick();
		// A success shows the dialog tagged MergePrefsAfterLoginDialog and a failure shows the
		// error dialog; the wait ends on either, so a wrong password does not time out.
		waitFor("the login answer", () -> dialog(login, "MergePrefsAfterLoginDialog") != null
				|| dialog(login, ErrorFlagDialog2.TAG_CLASS_DIALOG) != null);
		return login;
	}

	/** Starts the app as the launcher does (splash, then the main screen) and opens the More tab. */
	private static ActivityController<MainActivity> startAppOnMoreTab()
	{
		// What the manifest's androidx.startup provider does on a device (Robolectric runs no provider)
		Robolectric.setupContentProvider(InitializationProvider.class, "cz.aldetor.cpsk.androidx-startup");
		// Turns the Play services check off before the splash screen is built, so the splash runs
		// with it disabled.
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The main screen is built from the intent the splash started, so it gets whatever extras
		// the splash puts there, as on a device.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
		BottomNavigationView nav = main.get().findViewById(R.id.bottom_nav_view);
		// Item 3 of the bottom menu is the More tab; idling the looper lets the tab's fragment
		// attach before callers read the navigator.
		nav.setSelectedItemId(nav.getMenu().getItem(3).getItemId());
		ShadowLooper.idleMainLooper();
		return main;
	}

	@Test
	public void newCustomerRegisters() throws Exception
	{
		RegistrationActivity reg = register(newEmail());
		// A successful registration shows the thanks dialog, not another dialog under the same
		// tag.
		assertTrue(dialog(reg, DialogsFragment.DIALOG_TAG) instanceof DialogsFragment.ThanksMsgDialog);
	}

	@Test
	public void registeredCustomerLogsInAndTheProfileIsStored() throws Exception
	{
		String email = newEmail();
		register(email);
		// The profile is cleared so the More tab shows the login row, which the next assertion and
		// click need.
		BaseTaskHost.instance.getSettings().clearProfile();
		// More tab -> the login row
		ActivityController<MainActivity> main = startAppOnMoreTab();
		// The fragment's view is kept and read again after the login, once the main screen
		// resumes.
		View more = main.get().navigator.getCurrentFragment().getView();
		assertEquals(main.get().getString(R.string.login_normal), ((TextView) more.findViewById(R.id.tv_name)).getText().toString());
		more.findViewById(R.id.ll_login).performClick();
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
		// The login screen is built from the intent the More tab started, as the user would reach
		// it.
		LoginActivity login = logIn(Robolectric.buildActivity(LoginActivity.class, open).setup().get(), email, "heslo123");
		assertNotNull(dialog(login, "MergePrefsAfterLoginDialog"));
		SessionPrefs settings = BaseTaskHost.instance.getSettings();
		assertEquals(email, settings.userProfile.getEmail());
		assertEquals("Jana", settings.userProfile.getName());
		assertEquals(1, settings.userProfile.getType());
		// Back on the main screen, the row names the customer
		main.pause().resume();
		assertEquals("Jana Nová", ((TextView) more.findViewById(R.id.tv_name)).getText().toString());
		assertEquals(email, ((TextView) more.findViewById(R.id.tv_mail)).getText().toString());
	}

	@Test
	public void signedInCustomerSeesTheTicketsOfTheAccount() throws Exception
	{
		String email = newEmail();
		register(email);
		logIn(email, "heslo123");
		// A ticket paid with the account's e-mail on another device
		EswsBasket.EswsCreateBasketResult basket = (EswsBasket.EswsCreateBasketResult) new EswsBasket.EswsCreateBasketParam("").createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
		String basketId = basket.getInfo().getData();
		new EswsBasket.EswsAddToBasketParam(basketId, cz.aldetor.cpsk.tickets.EshopFollowsRequestTest.priceHandle(), 1, 7, -1, 0).createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
		new EswsPayment.EswsPaymentStart2Param(basketId, "jine-zariadenie", 0, 0, "Jana", "Nová", email, "", "", true, true, 0).createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
		EswsPayment.EswsPaymentFinished2Result paid = (EswsPayment.EswsPaymentFinished2Result) new EswsPayment.EswsPaymentFinished2Param(basketId, "").createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
		// The finished payment lists the bought tickets; the id of the first one is what the
		// account's list must show.
		String bought = paid.getInfo().getTickets().get(0).getId();

		ActivityController<MainActivity> main = startAppOnMoreTab();
		BottomNavigationView nav = main.get().findViewById(R.id.bottom_nav_view);
		// Item 2 of the bottom menu is the tickets tab.
		nav.setSelectedItemId(nav.getMenu().getItem(2).getItemId());
		ShadowLooper.idleMainLooper();
		TicketHistoryFragment history = (TicketHistoryFragment) main.get().navigator.getCurrentFragment();
		// The tickets load in the background. Once the list is non-empty, its first entry must be
		// the ticket bought above on this fresh account.
		waitFor("the account's tickets", () -> !history.tickets.isEmpty());
		assertEquals(bought, history.tickets.get(0).getId());
		// The header opens the account's logout screen
		history.headerView.performClick();
		assertEquals(LogoutActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsTheServiceError() throws Exception
	{
		String email = newEmail();
		register(email);
		// Cleared so that the null profile asserted below comes from the failed login and not from
		// the earlier state.
		BaseTaskHost.instance.getSettings().clearProfile();
		LoginActivity login = logIn(email, "zle-heslo");
		Fragment error = dialog(login, ErrorFlagDialog2.TAG_CLASS_DIALOG);
		assertNotNull(error);
		// The dialog's message argument carries the service's own error text.
		assertEquals("Wrong password", error.getArguments().getString(ErrorFlagDialog2.KEY_ERROR_MESSAGE));
		assertNull(BaseTaskHost.instance.getSettings().userProfile);
	}

	@Test
	public void accountScreenShowsTheCustomerAndLogsOut() throws Exception
	{
		String email = newEmail();
		register(email);
		logIn(email, "heslo123");
		ActivityController<LogoutActivity> controller = Robolectric.buildActivity(LogoutActivity.class).setup();
		LogoutActivity account = controller.get();
		assertEquals("Jana Nová", account.customerNameText.getText().toString());
		assertEquals(email, account.customerMailText.getText().toString());
		// The provider's name replaces the ^s^ placeholder of the logout_with text to give the
		// expected line.
		String provider = RuntimeEnvironment.getApplication().getString(R.string.login_idos);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.logout_with).replace("^s^", provider),
				account.logoutWithText.getText().toString());

		account.logoutButton.performClick();
		// Logging out drops the stored profile and finishes the screen at once, while a refresh
		// may still be running.
		assertNull(BaseTaskHost.instance.getSettings().userProfile);
		assertTrue(account.isFinishing());
		// As Android ends a finishing activity: its refresh still under way goes with it
		controller.pause().stop().destroy();
	}

	@Test
	public void editedProfileIsSavedByTheService() throws Exception
	{
		String email = newEmail();
		register(email);
		logIn(email, "heslo123");
		AccountActivity edit = Robolectric.buildActivity(AccountActivity.class).setup().get();
		assertEquals(email, edit.emailField.getText().toString());
		edit.nameField.setText("Janka");
		edit.saveButton.performClick();
		// The save runs asynchronously. The wait ends when the stored profile carries the new
		// name, and by then the success alert must be showing.
		waitFor("the profile answer", () -> "Janka".equals(BaseTaskHost.instance.getSettings().userProfile.getName()));
		assertTrue(dialog(edit, DialogsFragment.DIALOG_TAG) instanceof DialogsFragment.AlertMsgDialog);

		// The service kept it: the next login reads the new name back
		BaseTaskHost.instance.getSettings().clearProfile();
		// Logging in again replaces the profile with what the service returns.
		logIn(email, "heslo123");
		assertEquals("Janka", BaseTaskHost.instance.getSettings().userProfile.getName());
	}

	/** The app asks for the page in the device's language: Slovak here. */
	@Test
	@Config(qualifiers = "sk")
	public void helpPageLoadsFromTheTimetableService() throws Exception
	{
		// The help screen is opened with an anchor, and the page's base URL must end with that
		// anchor as its fragment.
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, HelpActivity.createIntent(RuntimeEnvironment.getApplication(), "odjezdy")).setup().get();
		ShadowWebView web = shadowOf(help.webView);
		waitFor("the help page", () -> web.getLastLoadDataWithBaseURL() != null);
		// The Slovak heading in the loaded HTML shows that the page came in the device's language.
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Pomocník"));
		assertTrue(web.getLastLoadDataWithBaseURL().baseUrl, web.getLastLoadDataWithBaseURL().baseUrl.endsWith("#odjezdy"));
	}

	@Test
	@Config(qualifiers = "sk")
	public void conditionsPageLoadsFromTheTimetableService() throws Exception
	{
		Intent intent = WebActivity.createIntent(RuntimeEnvironment.getApplication(), "", "Obchodné podmienky", true, null, "Conditions");
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		ShadowWebView shadow = shadowOf(web.webView);
		waitFor("the conditions page", () -> shadow.getLastLoadDataWithBaseURL() != null);
		// The loaded HTML must contain the conditions title.
		assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("Obchodné podmienky"));
	}

	@Test
	public void savedPassengerIsKeptAndSentToTheAccount() throws Exception
	{
		String email = newEmail();
		register(email);
		logIn(email, "heslo123");
		// The app starts (its first start loads the passenger types), then More -> Passengers
		MainActivity main = startAppOnMoreTab().get();
		// The Passengers row of the More tab starts PassengersActivity, which is then built from
		// that intent.
		main.navigator.getCurrentFragment().getView().findViewById(R.id.passengers).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PassengersActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<PassengersActivity> controller = Robolectric.buildActivity(PassengersActivity.class, open).setup();
		PassengersActivity passengers = controller.get();
		// The account's passengers load first; counting before the refresh ends could miss them.
		waitFor("the account's passengers", () -> !passengers.swipeRefresh.isRefreshing());
		int before = passengers.passengers.size();
		passengers.addPassengerButton.performClick();
		// Adding one passenger adds one row view to the container.
		assertEquals(before + 1, passengers.passengersContainer.getChildCount());

		// Pausing and stopping the screen stores the passengers in the settings and starts the
		// upload that the loop below looks for.
		controller.pause().stop();
		SessionPrefs settings = BaseTaskHost.instance.getSettings();
		assertEquals(before + 1, settings.passengerGroup.getPassengers().size());
		// The start also started other services; the upload is the one carrying the passengers
		Intent upload;
		// Started services are taken in order until one carries the prefsPassengers extra; if the
		// queue runs out first, the null fails the assertion with its message.
		do
		{
			upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			assertNotNull("the passengers were not sent to the account", upload);
		}
		while (!upload.hasExtra("prefsPassengers"));
		assertEquals(PrefsManagerService.class.getName(), upload.getComponent().getClassName());
		ArrayList<?> sent = upload.getParcelableArrayListExtra("prefsPassengers");
		// The upload carries the whole list: the earlier passengers plus the new one.
		assertEquals(before + 1, sent.size());
	}

	@Test
	public void supportFormIsPrefilledWithTheSignedInCustomer() throws Exception
	{
		String email = newEmail();
		register(email);
		logIn(email, "heslo123");
		SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
		support.findViewById(R.id.root_ticket_support).performClick();
		Intent form = shadowOf(support).getNextStartedActivity();
		assertEquals(TicketSupportActivity.class.getName(), form.getComponent().getClassName());
		TicketSupportActivity ticketSupport = Robolectric.buildActivity(TicketSupportActivity.class, form).setup().get();
		// The support form is a web page, and the customer's e-mail and first name travel as query
		// parameters of its URL.
		Uri url = Uri.parse(shadowOf(ticketSupport.webView).getLastLoadedUrl());
		assertEquals(email, url.getQueryParameter("email"));
		assertEquals("Jana", url.getQueryParameter("name"));
	}

	@Test
	public void aboutCopiesTheInstallIdToTheClipboard()
	{
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The install id that the screen shows is the host's user id.
		String installId = BaseTaskHost.instance.getUserId();
		TextView idText = about.findViewById(R.id.txt_install_id);
		assertTrue(idText.getText().toString().contains(installId));
		idText.performClick();
		ClipboardManager clipboard = (ClipboardManager) about.getSystemService(Context.CLIPBOARD_SERVICE);
		// A click on the id puts it in the clipboard as the first item of the primary clip.
		assertEquals(installId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void serviceMenuPointsTheAppAtOtherServers()
	{
		ChangeServerUrlActivity change = Robolectric.buildActivity(ChangeServerUrlActivity.class).setup().get();
		// A different address under the same base as the test servers.
		String other = TestServers.crwsBase() + "other/";
		change.serverUrlInput.setText(other);
		// A RoboMenuItem with the use id stands for a tap on that menu item.
		change.onOptionsItemSelected(new RoboMenuItem(R.id.use));
		assertEquals(other, BaseTaskHost.instance.getSettings().serverUrl);
		// Both the stored settings and CrwsBase's request side must take the new address, and the
		// screen then finishes.
		assertEquals(other, CrwsBase.CrwsRequest.getServerUrlForChange());
		assertTrue(change.isFinishing());
	}
}
