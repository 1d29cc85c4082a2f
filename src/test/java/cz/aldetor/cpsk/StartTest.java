package cz.aldetor.cpsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.activity.WelcomeActivity;
import cz.aldetor.cpsk.fragment.FdParamFragment;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.fragment.MoreFragment;
import cz.aldetor.cpsk.fragment.TicketHistoryFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app starts from its own Application and launcher, the splash routes to the
 * main screen, the first start shows the welcome once, and each of the four tabs opens its fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/** The main screen that the test opened on its tickets, ended after the test. */
	private ActivityController<MainActivity> controller;

	/**
	 * The application refuses a second session in one process; Robolectric keeps statics between
	 * tests, so each test's session is dropped before the next application starts.
	 */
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

	@Test
	public void withoutPlayServicesTheSplashShowsTheDialogAndStays()
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(splash.getSupportFragmentManager().findFragmentByTag("MissingGooglePlayServicesDialog"));
		assertNull(Shadows.shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
	}

	@Test
	public void splashRoutesToMainActivityWhoseTabsOpenTheirFragments() throws Exception
	{
		TestServers.pointAppAtServers();
		// The machine has no Play services; the setting turns the check off, as the code allows.
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		assertNotNull("the splash started nothing", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		MainActivity main = controller.get();
		BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		Menu menu = nav.getMenu();
		assertEquals(4, menu.size());

		Class<?>[] expected = {FjParamFragment.class, FdParamFragment.class, TicketHistoryFragment.class, MoreFragment.class};
		for (int tab = 0; tab < 4; tab++)
		{
			nav.setSelectedItemId(menu.getItem(tab).getItemId());
			ShadowLooper.idleMainLooper();
			Fragment shown = main.navigator.getCurrentFragment();
			assertTrue("tab " + tab + " shows " + shown, expected[tab].isInstance(shown));
			assertTrue(shown.isAdded() && shown.isVisible());
		}
	}

	@Test
	public void firstStartShowsTheWelcomeOnceWhateverItsResult()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult welcome;
		do
		{
			welcome = Shadows.shadowOf(main).getNextStartedActivityForResult();
			assertNotNull("the first start showed no welcome", welcome);
		}
		while (!WelcomeActivity.class.getName().equals(className(welcome.intent)));
		assertEquals(1002, welcome.requestCode);
		// The welcome's own OK button closes it; MainActivity gets the result it set.
		WelcomeActivity shown = Robolectric.buildActivity(WelcomeActivity.class, welcome.intent).setup().get();
		shown.findViewById(R.id.btn_ok).performClick();
		assertTrue(shown.isFinishing());
		Shadows.shadowOf(main).receiveResult(welcome.intent, Shadows.shadowOf(shown).getResultCode(), Shadows.shadowOf(shown).getResultIntent());
		assertTrue(BaseTaskHost.instance.getSettings().hasFlag1());

		// Robolectric lists the starts of every activity together: the first start's go first.
		while (Shadows.shadowOf(main).getNextStartedActivity() != null);
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		for (Intent started; (started = Shadows.shadowOf(again).getNextStartedActivity()) != null; )
		{
			assertFalse(WelcomeActivity.class.getName().equals(className(started)));
		}
	}

	private static String className(Intent intent)
	{
		return intent.getComponent() == null ? null : intent.getComponent().getClassName();
	}
}
