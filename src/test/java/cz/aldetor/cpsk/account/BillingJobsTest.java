/*
 * Drives the ads-off purchase from the app's start under Robolectric, with the billing library's
 * client answered by TestBilling. openSettings goes from the splash to the main screen and on to
 * Settings, tapRow opens the ads-off dialog, and findButton finds the dialog's OK button by its
 * text. TestBilling records each purchase flow the app launches, and it can be given an owned
 * purchase before the screen opens, which the app then checks. Setup points the app at the test
 * servers and turns the Play services check off; teardown resets TestBilling and the session
 * singletons.
 */
package cz.aldetor.cpsk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import com.android.billingclient.api.TestBilling;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.SettingsActivity;
import cz.aldetor.cpsk.activity.SplashActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Turning ads off, from the app's start: More -> Settings' "without ads" row shows what
 * the app makes of the billing stand-in (unpaid), its dialog's choices go to the purchase flow,
 * and a purchase the tests give the stand-in meets the app's own verification.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest
{
	@Before
	public void setUp() throws Exception
	{
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
	}

	@After
	public void forgetSession()
	{
		// Reset along with the singletons, because statics survive between Robolectric tests.
		TestBilling.forget();
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/** Splash, the main screen, More -> Settings. */
	private static SettingsActivity openSettings()
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
		BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		// Item 3 of the bottom menu is the More tab, whose Settings row starts SettingsActivity.
		nav.setSelectedItemId(nav.getMenu().getItem(3).getItemId());
		ShadowLooper.idleMainLooper();
		main.navigator.getCurrentFragment().getView().findViewById(R.id.settings).performClick();
		Intent open = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
		// Idled so that tasks posted while the screen was set up run before the test reads the
		// row.
		ShadowLooper.idleMainLooper();
		return settings;
	}

	private static SettingsActivity.AdsOffDialog tapRow(SettingsActivity settings)
	{
		settings.rootIdosWithoutAds.performClick();
		ShadowLooper.idleMainLooper();
		// The dialog is found by the tag SettingsActivity gives it; a null result means the tap
		// opened nothing.
		return (SettingsActivity.AdsOffDialog) settings.getSupportFragmentManager().findFragmentByTag("cz.aldetor.cpsk.activity.SettingsActivity$a");
	}

	/**
	 * Depth-first search for the first Button whose text equals the given one, returning null when
	 * none matches; used to reach the dialog's OK button by its label.
	 */
	private static View findButton(View view, String text)
	{
		if (view instanceof Button && text.equals(((Button) view).getText().toString()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = findButton(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void unpaidRowOffersTurningAdsOffAndOpensTheDialog()
	{
		SettingsActivity settings = openSettings();
		String row = settings.txtIdosWithoutAds.getText().toString();
		assertTrue(row, row.startsWith("You can turn off ads for a year.")); // the yearly product, as the dialog offers it
		assertTrue(row, row.endsWith(settings.getString(R.string.billing_turn_off_ads_part2)));
		assertTrue(settings.rootIdosWithoutAds.isClickable());
		assertNotNull(tapRow(settings));
	}

	@Test
	public void eachChoiceAndOkLaunchItsProductsFlowAndTheRowStaysUnpaid()
	{
		SettingsActivity settings = openSettings();
		String offer = settings.txtIdosWithoutAds.getText().toString();
		int[] choices = {R.id.btn_ads_off_for_year, R.id.btn_ads_off_forever};
		// Each pass reopens the dialog, picks one choice and confirms it, so the year choice
		// launches its flow before the forever choice.
		for (int choice : choices)
		{
			SettingsActivity.AdsOffDialog dialog = tapRow(settings);
			dialog.getDialog().findViewById(choice).performClick();
			findButton(dialog.getDialog().getWindow().getDecorView(), settings.getString(android.R.string.ok)).performClick();
			ShadowLooper.idleMainLooper();
		}
		// One year buys the first product, "forever" the second; each flow is answered cancelled.
		List<String> products = Arrays.asList(settings.billingFragment.primarySku, settings.billingFragment.secondarySku);
		// The flows TestBilling recorded must name the primary product and then the secondary one,
		// in that order.
		assertEquals(products, TestBilling.flows());
		// The cancelled flows leave the row's offer text as it was and the ads on.
		assertEquals(offer, settings.txtIdosWithoutAds.getText().toString());
		assertTrue(BaseTaskHost.instance.getSettings().isAdsActive());
	}

	@Test
	public void aPurchaseTheAppCannotVerifyLeavesTheAdsOn() throws Exception
	{
		String product = openSettings().billingFragment.primarySku;
		// Gives TestBilling an owned purchase of the primary product, made now with a token and a
		// signature string, before Settings is opened a second time so that this opening's billing
		// sees it. The first opening only supplies the product name.
		TestBilling.own("{\"productId\":\"" + product + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseToken\":\"t1\"}", "c2lnbmF0dXJl");
		SettingsActivity settings = openSettings();
		// The purchase fails the app's verification, so the row shows the failure text, stops
		// being tappable, and the ads stay on.
		assertEquals(settings.getString(R.string.billing_verify_purchase_failed), settings.txtIdosWithoutAds.getText().toString());
		assertFalse(settings.rootIdosWithoutAds.isClickable());
		assertTrue(BaseTaskHost.instance.getSettings().isAdsActive());
	}
}
