/*
 * Checks single screens built under Robolectric against the test servers. A ticket bought and paid
 * in the test must show in the tickets tab, the ads-off dialog of Settings is opened with billing
 * state set by hand, and the registration form is reached from More through the login screen.
 * startOnTab keeps the main screen's controller in a field so teardown can destroy it, and waitFor
 * polls while idling the main looper for answers that arrive in the background. find searches a
 * view tree for the first view of a given type.
 */
package cz.aldetor.cpsk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.LoginActivity;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.RegistrationActivity;
import cz.aldetor.cpsk.activity.SettingsActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.billing.BillingFragment;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsPayment;
import cz.aldetor.cpsk.fragment.TicketHistoryFragment;
import cz.aldetor.cpsk.view.TicketHistoryPassengerLine;
import cz.aldetor.cpsk.view.ZonesView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * A ticket row holds no dead button and an IDSOK row labels its zones; the "without ads"
 * dialog opens with its two labelled choices; each clear button of the registration form clears
 * its own field.
 */
@RunWith(RobolectricTestRunner.class)
public class FormsAndDialogsTest
{
	/** The main screen that the test opened on its tickets, ended after the test. */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception
	{
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
	}

	@After
	public void forgetSession()
	{
		// As Android ends a finishing screen: a ticket load of its own still under way goes with it,
		// so its answer does not reach the next test's start
		if (controller != null)
			controller.pause().stop().destroy();
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/**
	 * Polls for at most 10 seconds, running the main looper's pending tasks and sleeping 10 ms on
	 * each pass; fail throws once the deadline has passed.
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

	/** The main screen as the launcher opens it, on the given tab. */
	private MainActivity startOnTab(int tab)
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The controller is kept so that teardown can pause, stop and destroy the screen.
		MainActivity main = (controller = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup()).get();
		BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		// tab is the bottom menu index: 2 opens the tickets and 3 the More tab in these tests.
		nav.setSelectedItemId(nav.getMenu().getItem(tab).getItemId());
		ShadowLooper.idleMainLooper();
		return main;
	}

	/**
	 * Depth-first: returns the view itself if it is of the type, otherwise the first match among
	 * its children in order, otherwise null.
	 */
	private static <T extends View> T find(View view, Class<T> type)
	{
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void idsOkTicketRowLabelsItsZonesAndHoldsNoDeadButton() throws Exception
	{
		// An IDSOK ticket (the stand-in's journey 3) paid on this device at the card page.
		EswsBasket.EswsCreateBasketResult basket = (EswsBasket.EswsCreateBasketResult) new EswsBasket.EswsCreateBasketParam("").createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
		String basketId = basket.getInfo().getData();
		new EswsBasket.EswsAddToBasketParam(basketId, cz.aldetor.cpsk.tickets.EshopFollowsRequestTest.priceHandle(), 1, 3, -1, 0).createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
		// The first payment type the service offers for the basket is used, and its type and
		// detail are passed to the payment start.
		EswsPayment.EswsPaymentTypeInfo card = ((EswsPayment.EswsGetPaymentTypes2Result) new EswsPayment.EswsGetPaymentTypes2Param(basketId, "test")
				.createResultUncached(BaseTaskHost.instance, TestServers.REQUEST)).getInfo().getPaymentTypes().get(0);
		// Unlike the ticket the account tests buy, this one uses this install's user id.
		EswsPayment.EswsPaymentStart2Result started = (EswsPayment.EswsPaymentStart2Result) new EswsPayment.EswsPaymentStart2Param(basketId, BaseTaskHost.instance.getUserId(),
				card.getPaymentType(), card.getPaymentTypeDetail(), "Eva", "Malá", "eva@example.sk", "", "", true, true, 0).createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
		// A POST to the payment page's /pay address stands for paying at the card page. Redirects
		// are not followed, and getResponseCode sends the request and waits for the answer.
		java.net.HttpURLConnection pay = (java.net.HttpURLConnection) new java.net.URL(started.getInfo().getPaymentUrl() + "/pay").openConnection();
		pay.setRequestMethod("POST");
		pay.setInstanceFollowRedirects(false);
		pay.getResponseCode();
		// The payment is finished only after the card step.
		new EswsPayment.EswsPaymentFinished2Param(basketId, "").createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);

		MainActivity main = startOnTab(2);
		TicketHistoryFragment history = (TicketHistoryFragment) main.navigator.getCurrentFragment();
		// The list fills in the background; the wait ends when a passenger line view is in it.
		waitFor("the ticket's row", () -> find(history.listView, TicketHistoryPassengerLine.class) != null);
		TicketHistoryPassengerLine row = find(history.listView, TicketHistoryPassengerLine.class);
		assertTrue(row.ticketInfo.isIdsOk());
		// The row's zones view must carry the zones label and non-empty zones text, and the row
		// must have no buy button.
		ZonesView zones = find(row, ZonesView.class);
		assertEquals(main.getString(R.string.tickets_idpk_zones), ((TextView) zones.findViewById(R.id.tv_zones_label)).getText().toString());
		assertFalse(zones.zonesText.getText().toString().isEmpty());
		assertEquals(null, row.findViewById(R.id.btn_buy_ticket));
	}

	/** Settings, as billing reports the product on sale, and a tap on the "without ads" row. */
	private static SettingsActivity.AdsOffDialog openAdsOff(boolean paid)
	{
		// Built directly, not from the More tab. The billing fields are set after setup and shown
		// only after the pause and resume below.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		// Billing answers unpaid here: the test sets the state it keeps once its products are
		// loaded (the screen shows it as it resumes), and a handled purchase for "paid".
		settings.billingFragment.handled = paid;
		settings.billingFragment.state = new BillingFragment.BillingFragmentState("Reklamy môžete vypnúť.", true);
		controller.pause().resume();
		settings.rootIdosWithoutAds.performClick();
		ShadowLooper.idleMainLooper();
		// The tag is the one SettingsActivity uses for the dialog; the assertion fails if the tap
		// opened none.
		SettingsActivity.AdsOffDialog dialog = (SettingsActivity.AdsOffDialog) settings.getSupportFragmentManager().findFragmentByTag("cz.aldetor.cpsk.activity.SettingsActivity$a");
		assertNotNull(dialog);
		return dialog;
	}

	@Test
	public void withoutAdsDialogOpensWithTwoLabelledChoices() throws Exception
	{
		SettingsActivity.AdsOffDialog dialog = openAdsOff(false);
		RadioGroup group = dialog.getDialog().findViewById(R.id.root_ads_off);
		RadioButton year = group.findViewById(R.id.btn_ads_off_for_year);
		RadioButton forever = group.findViewById(R.id.btn_ads_off_forever);
		assertEquals(dialog.getString(R.string.settings_ads_off_for_year), year.getText().toString());
		assertEquals(dialog.getString(R.string.settings_ads_off_forever), forever.getText().toString());
		// One year is offered first; "forever" is the group's other choice.
		assertTrue(year.isChecked());
		// Clicking forever must move the check off year, because both buttons are in one
		// RadioGroup.
		forever.performClick();
		assertTrue(forever.isChecked());
		assertFalse(year.isChecked());
		assertTrue(dialog.adsDisabledByBilling);
	}

	@Test
	public void paidAdsOffPreselectsForever() throws Exception
	{
		SettingsActivity.AdsOffDialog dialog = openAdsOff(true);
		// With the purchase handled, the year choice is disabled and forever starts checked.
		assertFalse(dialog.getDialog().findViewById(R.id.btn_ads_off_for_year).isEnabled());
		assertTrue(((RadioButton) dialog.getDialog().findViewById(R.id.btn_ads_off_forever)).isChecked());
	}

	@Test
	public void eachClearButtonOfTheRegistrationFormClearsItsOwnField() throws Exception
	{
		// More tab -> log in -> "no account yet" -> the registration form.
		MainActivity main = startOnTab(3);
		// ll_login is the More tab's login row, and tv_no_account on the login screen starts
		// registration.
		main.navigator.getCurrentFragment().getView().findViewById(R.id.ll_login).performClick();
		Intent login = shadowOf(main).getNextStartedActivity();
		LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		loginScreen.findViewById(R.id.tv_no_account).performClick();
		Intent open = shadowOf(loginScreen).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), open.getComponent().getClassName());
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, open).setup().get();

		// The two arrays pair by index, each field with its clear button, so they must stay in the
		// same order.
		EditText[] fields = {reg.emailField, reg.passwordField, reg.passwordConfirmField, reg.nameField, reg.surnameField};
		int[] clears = {R.id.btn_clear_email, R.id.btn_clear_passw, R.id.btn_clear_passw_2, R.id.btn_clear_name, R.id.btn_clear_surname};
		// Each pass sets every field to x, clicks one clear button and expects only that button's
		// field to be empty. Pass 2, for example, clears the password confirmation field and
		// leaves the other four at x.
		for (int i = 0; i < fields.length; i++)
		{
			for (EditText field : fields)
				field.setText("x");
			reg.findViewById(clears[i]).performClick();
			for (int j = 0; j < fields.length; j++)
				assertEquals("clear button " + i + ", field " + j, i == j ? "" : "x", fields[j].getText().toString());
		}
	}
}
