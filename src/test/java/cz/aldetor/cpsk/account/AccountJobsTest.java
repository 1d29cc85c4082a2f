package cz.aldetor.cpsk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.container.BaseTaskHost;
import app.favorites.SessionPrefs;
import app.log.ServerTimeSync;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.AccountActivity;
import cz.aldetor.cpsk.activity.ChangeServerUrlActivity;
import cz.aldetor.cpsk.activity.HelpActivity;
import cz.aldetor.cpsk.activity.LoginActivity;
import cz.aldetor.cpsk.activity.LogoutActivity;
import cz.aldetor.cpsk.activity.RegistrationActivity;
import cz.aldetor.cpsk.activity.WebActivity;
import cz.aldetor.cpsk.crws.CrwsBase;
import cz.aldetor.cpsk.dialog.ErrorFlagDialog2;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Jobs 45-48, 51, 54 and 55: a new customer registers and logs in against the ESWS stand-in, sees
 * the account, edits the profile and logs out; a wrong password shows the service's error; help
 * and conditions pages load from the CRWS stand-in; the service menu points the app at servers.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest
{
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
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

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
		waitFor("the registration answer", () -> dialog(reg, DialogsFragment.DIALOG_TAG) != null
				|| dialog(reg, ErrorFlagDialog2.TAG_CLASS_DIALOG) != null);
		return reg;
	}

	private static LoginActivity logIn(String email, String password) throws InterruptedException
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.etEmail.setText(email);
		login.etPassword.setText(password);
		login.btnLoginNormal.performClick();
		waitFor("the login answer", () -> dialog(login, "MergePrefsAfterLoginDialog") != null
				|| dialog(login, ErrorFlagDialog2.TAG_CLASS_DIALOG) != null);
		return login;
	}

	@Test
	public void newCustomerRegisters() throws Exception
	{
		RegistrationActivity reg = register(newEmail());
		assertTrue(dialog(reg, DialogsFragment.DIALOG_TAG) instanceof DialogsFragment.ThanksMsgDialog);
	}

	@Test
	public void registeredCustomerLogsInAndTheProfileIsStored() throws Exception
	{
		String email = newEmail();
		register(email);
		BaseTaskHost.instance.getSettings().clearProfile();
		LoginActivity login = logIn(email, "heslo123");
		assertNotNull(dialog(login, "MergePrefsAfterLoginDialog"));
		SessionPrefs settings = BaseTaskHost.instance.getSettings();
		assertEquals(email, settings.userProfile.getEmail());
		assertEquals("Jana", settings.userProfile.getName());
		assertEquals(1, settings.userProfile.getType());
	}

	@Test
	public void wrongPasswordShowsTheServiceError() throws Exception
	{
		String email = newEmail();
		register(email);
		BaseTaskHost.instance.getSettings().clearProfile();
		LoginActivity login = logIn(email, "zle-heslo");
		Fragment error = dialog(login, ErrorFlagDialog2.TAG_CLASS_DIALOG);
		assertNotNull(error);
		assertEquals("Wrong e-mail or password", error.getArguments().getString(ErrorFlagDialog2.KEY_ERROR_MESSAGE));
		assertNull(BaseTaskHost.instance.getSettings().userProfile);
	}

	@Test
	public void accountScreenShowsTheCustomerAndLogsOut() throws Exception
	{
		String email = newEmail();
		register(email);
		logIn(email, "heslo123");
		LogoutActivity account = Robolectric.buildActivity(LogoutActivity.class).setup().get();
		assertEquals("Jana Nová", account.customerNameText.getText().toString());
		assertEquals(email, account.customerMailText.getText().toString());
		String provider = RuntimeEnvironment.getApplication().getString(R.string.login_idos);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.logout_with).replace("^s^", provider),
				account.logoutWithText.getText().toString());

		account.logoutButton.performClick();
		assertNull(BaseTaskHost.instance.getSettings().userProfile);
		assertTrue(account.isFinishing());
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
		waitFor("the profile answer", () -> "Janka".equals(BaseTaskHost.instance.getSettings().userProfile.getName()));
		assertTrue(dialog(edit, DialogsFragment.DIALOG_TAG) instanceof DialogsFragment.AlertMsgDialog);

		// The service kept it: the next login reads the new name back
		BaseTaskHost.instance.getSettings().clearProfile();
		logIn(email, "heslo123");
		assertEquals("Janka", BaseTaskHost.instance.getSettings().userProfile.getName());
	}

	@Test
	public void helpPageLoadsFromTheTimetableService() throws Exception
	{
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, HelpActivity.createIntent(RuntimeEnvironment.getApplication(), "odjezdy")).setup().get();
		ShadowWebView web = shadowOf(help.webView);
		waitFor("the help page", () -> web.getLastLoadDataWithBaseURL() != null);
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("Pomocník"));
		assertTrue(web.getLastLoadDataWithBaseURL().baseUrl, web.getLastLoadDataWithBaseURL().baseUrl.endsWith("#odjezdy"));
	}

	@Test
	public void conditionsPageLoadsFromTheTimetableService() throws Exception
	{
		Intent intent = WebActivity.createIntent(RuntimeEnvironment.getApplication(), "", "Obchodné podmienky", true, null, "Conditions");
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		ShadowWebView shadow = shadowOf(web.webView);
		waitFor("the conditions page", () -> shadow.getLastLoadDataWithBaseURL() != null);
		assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("Obchodné podmienky"));
	}

	@Test
	public void serviceMenuPointsTheAppAtOtherServers()
	{
		ChangeServerUrlActivity change = Robolectric.buildActivity(ChangeServerUrlActivity.class).setup().get();
		String other = TestServers.crwsBase() + "other/";
		change.serverUrlInput.setText(other);
		change.onOptionsItemSelected(new RoboMenuItem(R.id.use));
		assertEquals(other, BaseTaskHost.instance.getSettings().serverUrl);
		assertEquals(other, CrwsBase.CrwsRequest.getServerUrlForChange());
		assertTrue(change.isFinishing());
	}
}
