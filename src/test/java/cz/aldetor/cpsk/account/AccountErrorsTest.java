package cz.aldetor.cpsk.account;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.LoginActivity;
import cz.aldetor.cpsk.activity.RegistrationActivity;
import cz.aldetor.cpsk.dialog.ErrorFlagDialog2;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The e-shop answers with the app's own error codes, so closing the error puts the keyboard on the
 * field it is about: a wrong password on the password, an invalid or already registered e-mail on
 * the e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountErrorsTest
{
	@Before
	public void setUp() throws Exception
	{
		TestServers.pointAppAtServers();
	}

	@After
	public void forgetSession()
	{
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/**
	 * Unlike the other tests' waits, this one gives up quietly after 10 s; a caller that needs the
	 * result checks it afterwards, as closeError does with assertNotNull.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	private static View button(View view, CharSequence text)
	{
		// Depth-first search that returns the first button whose text matches, ignoring case, or
		// null when no button in the tree matches.
		if (view instanceof Button && text.toString().equalsIgnoreCase(((Button) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Waits for the service's error and closes it with its OK button. */
	private static void closeError(FragmentActivity activity) throws InterruptedException
	{
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(ErrorFlagDialog2.TAG_CLASS_DIALOG) != null);
		DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ErrorFlagDialog2.TAG_CLASS_DIALOG);
		assertNotNull("no error shown", error);
		// Throws NullPointerException if no button in the dialog reads as the OK string.
		button(error.getDialog().getWindow().getDecorView(), activity.getText(R.string.passengers_dialog_ok)).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static RegistrationActivity register(String email) throws InterruptedException
	{
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		reg.emailField.setText(email);
		reg.passwordField.setText("tajne99");
		reg.passwordConfirmField.setText("tajne99");
		reg.nameField.setText("Petra");
		reg.surnameField.setText("Horná");
		reg.agreementCheckBox.performClick();
		// Focus is moved away from the e-mail and password fields, so the assertions measure only
		// what the error handling does.
		reg.nameField.requestFocus();
		reg.registerButton.performClick();
		return reg;
	}

	@Test
	public void invalidEmailFocusesTheEmail() throws Exception
	{
		// The address has no @, so the server rejects it as invalid.
		RegistrationActivity reg = register("petra.horna.example.sk");
		closeError(reg);
		assertTrue(reg.emailField.hasFocus());
	}

	@Test
	public void alreadyRegisteredEmailFocusesTheEmail() throws Exception
	{
		// The nano time makes the address new on each run. The servers start once per JVM and keep
		// their accounts, and the first registration must succeed.
		String email = "petra." + System.nanoTime() + "@example.sk";
		RegistrationActivity first = register(email);
		// Waits until the first registration has succeeded before the second one is sent with the
		// same address.
		waitFor(() -> first.getSupportFragmentManager().findFragmentByTag(DialogsFragment.DIALOG_TAG) != null);
		RegistrationActivity again = register(email);
		closeError(again);
		assertTrue(again.emailField.hasFocus());
	}

	@Test
	public void wrongPasswordFocusesThePassword() throws Exception
	{
		String email = "petra." + System.nanoTime() + "@example.sk";
		RegistrationActivity reg = register(email);
		waitFor(() -> reg.getSupportFragmentManager().findFragmentByTag(DialogsFragment.DIALOG_TAG) != null);
		// Clears the profile the registration left behind, so the login screen starts signed out.
		BaseTaskHost.instance.getSettings().clearProfile();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.etEmail.setText(email);
		login.etPassword.setText("nespravne");
		// Focus starts on the e-mail field, so focus on the password can only come from the
		// wrong-password error.
		login.etEmail.requestFocus();
		login.btnLoginNormal.performClick();
		closeError(login);
		assertTrue(login.etPassword.hasFocus());
	}
}
