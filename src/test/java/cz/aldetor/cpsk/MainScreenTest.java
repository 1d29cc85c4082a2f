package cz.aldetor.cpsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.activity.AboutActivity;
import cz.aldetor.cpsk.activity.HelpActivity;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.activity.SettingsActivity;
import cz.aldetor.cpsk.activity.ShareDialogActivity;
import cz.aldetor.cpsk.activity.SmsTicketActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.activity.SupportActivity;
import cz.aldetor.cpsk.activity.WelcomeActivity;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import cz.aldetor.cpsk.fragment.FjDetailFragment;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.fragment.FjResultFragment;
import cz.aldetor.cpsk.fragment.TripDetailFragment;
import cz.aldetor.cpsk.view.ParamsSmsLine;

import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the app's start: the More tab's rows, the welcome page in both languages, sharing
 * a trip, a watched journey's notification tap, dates, the English UI and the SMS tickets screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	/**
	 * JUnit makes a new instance for each test, so this captures the locale as it was before that
	 * test changed it.
	 */
	private final Locale startLocale = Locale.getDefault();
	/**
	 * Replaced by start, welcomePage and the notification test; nextStarted and moreRow always
	 * work on the latest one.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception
	{
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		// Every test begins on this combination; the SMS test switches it and relies on this
		// baseline to find no tickets.
		BaseTaskHost.instance.getSettings().setCombinationId(4, "vlaky");
	}

	@After
	public void forgetSession()
	{
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
		// A language chosen in the settings sets the process's default locale.
		Locale.setDefault(startLocale);
	}

	/**
	 * Throws if the condition is still false 15 s from now. Between checks it sleeps 20 ms and
	 * runs what background tasks posted to the main looper.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Splash, then the main screen it starts, on the given tab. */
	private ActivityController<MainActivity> start(int tab)
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Uses the intent the splash started, with any extras the splash put on it, rather than a
		// bare one.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup();
		main = controller.get();
		BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		// The tab index follows menu order: 0 opens the journey form and 3 the More tab.
		nav.setSelectedItemId(nav.getMenu().getItem(tab).getItemId());
		ShadowLooper.idleMainLooper();
		return controller;
	}

	private Intent nextStarted(Class<?> type)
	{
		// Each call consumes intents from the queue, skipping those with no component or another
		// class, so an intent skipped here is gone for later calls.
		for (Intent started; (started = Shadows.shadowOf(main).getNextStartedActivity()) != null; )
			if (started.getComponent() != null && type.getName().equals(started.getComponent().getClassName()))
				return started;
		fail("nothing started " + type.getSimpleName());
		// fail always throws; this return only satisfies the compiler.
		return null;
	}

	private TextView moreRow(int id)
	{
		// Returns null when the current fragment has no view with that id.
		return main.navigator.getCurrentFragment().getView().findViewById(id);
	}

	@Test
	public void moreShowsSixLabelledRowsThatOpenTheirScreens()
	{
		start(3);
		int[] rows = {R.id.sms_ticket, R.id.passengers, R.id.settings, R.id.help, R.id.support, R.id.about};
		int[] labels = {R.string.title_sms_ticket, R.string.passengers_title, R.string.title_settings, R.string.title_help, R.string.title_support, R.string.title_about};
		Class<?>[] screens = {SmsTicketActivity.class, PassengersActivity.class, SettingsActivity.class, HelpActivity.class, SupportActivity.class, AboutActivity.class};
		for (int i = 0; i < rows.length; i++)
		{
			TextView row = moreRow(rows[i]);
			assertEquals(main.getString(labels[i]), row.getText().toString());
			assertNotNull(row.getCompoundDrawablesRelative()[0]);
			row.performClick();
			// Consumes the intent this click started, so the next row's check does not see it.
			nextStarted(screens[i]);
		}
	}

	private String welcomePage(int languageMode)
	{
		// The language mode is set before the screen is built, because the screen reads it when it
		// is created; 1 gives the Slovak text and 2 the English.
		BaseTaskHost.instance.getSettings().mode = languageMode;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(WelcomeActivity.class)).setup().get();
		// The welcome page loads its HTML as data, so the shadow's last loaded data holds the text
		// that was shown.
		return Shadows.shadowOf((android.webkit.WebView) welcome.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void theWelcomePageShowsItsTextInSlovakAndEnglish()
	{
		assertTrue(welcomePage(1).contains("Vitajte"));
		assertTrue(welcomePage(2).contains("Welcome"));
	}

	/** Borová to Kamenice three days ahead from 7:00, and the first journey's detail. */
	private FjDetailFragment journeyDetail() throws Exception
	{
		start(0);
		FjParamFragment form = (FjParamFragment) main.navigator.getCurrentFragment();
		// Start of today plus three days and seven hours: on the 10th this searches from 7:00 on
		// the 13th.
		form.setDateTime(true, new DateTime().withTimeAtStartOfDay().plusDays(3).plusHours(7), false);
		form.setFromName(false, new CrwsPlaces.CrwsObjectName("Borová", false), false);
		form.setToName(false, new CrwsPlaces.CrwsObjectName("Kamenice", false));
		form.searchButton.performClick();
		// The type check runs first, so the cast is only reached once the result fragment is on
		// top.
		waitFor("the journeys", () -> main.navigator.getCurrentFragment() instanceof FjResultFragment
				&& ((FjResultFragment) main.navigator.getCurrentFragment()).viewModelState.getJourneys() != null);
		FjResultFragment result = (FjResultFragment) main.navigator.getCurrentFragment();
		result.openDetail(result.viewModelState.getJourneys().get(0));
		waitFor("the detail", () -> main.navigator.getCurrentFragment() instanceof FjDetailFragment);
		// One more drain lets the detail fill its views before they are read.
		ShadowLooper.idleMainLooper();
		return (FjDetailFragment) main.navigator.getCurrentFragment();
	}

	@Test
	public void sharingATripListsTheTargetsAndOpensOne() throws Exception
	{
		// A chat app on the phone takes shared text.
		ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
		// Registers an activity that accepts plain text sent with ACTION_SEND, so the share dialog
		// finds exactly one target to list.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chat);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chat, filter);

		journeyDetail().trainPagers.get(0).performClick();
		waitFor("the trip", () -> main.navigator.getCurrentFragment() instanceof TripDetailFragment
				&& ((TripDetailFragment) main.navigator.getCurrentFragment()).state.tripResult != null);
		// A RoboMenuItem with the share id stands in for a tap on the menu entry, without
		// inflating a menu.
		main.navigator.getCurrentFragment().onOptionsItemSelected(new RoboMenuItem(R.id.share));
		ShareDialogActivity share = Robolectric.buildActivity(ShareDialogActivity.class, nextStarted(ShareDialogActivity.class)).setup().get();
		// The grid turns visible only once the targets are loaded.
		waitFor("the share targets", () -> share.gridView.getVisibility() == View.VISIBLE);

		assertEquals(1, share.adapter.getCount());
		// A null convertView makes the adapter inflate a fresh row, whose label must match the
		// resolved target's name.
		View row = share.adapter.getView(0, null, share.gridView);
		assertEquals(share.adapter.getItem(0).getName().toString(), ((TextView) row.findViewById(R.id.text)).getText().toString());
		// Tapping the row must start the chat activity with non-empty shared text and finish the
		// dialog.
		share.gridView.performItemClick(row, 0, 0);
		Intent sent = Shadows.shadowOf(share).getNextStartedActivity();
		assertEquals(chat, sent.getComponent());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
		assertTrue(share.isFinishing());
	}

	@Test
	public void aWatchedJourneysNotificationOpensTheDetailOverTheMainScreen() throws Exception
	{
		FjParamsDb.FjParam param = new FjParamsDb.FjParam(BaseTaskHost.instance.getSettings().getCombId(), 0, new CrwsPlaces.CrwsTimetableObjectInfo("Borová"),
				new CrwsPlaces.CrwsTimetableObjectInfo("Nová Hora"), FjParamsDb.FjExtParam.createDefault(), DateTime.now().plusDays(1).withTime(7, 30, 0, 0),
				false, null, null, 0);
		CrwsConnections.CrwsSearchConnectionsResult found = (CrwsConnections.CrwsSearchConnectionsResult) new CrwsConnections.CrwsSearchConnectionsParam(
				param.getCombId(), new CrwsPlaces.CrwsObjectName("Borová", false), new CrwsPlaces.CrwsObjectName("Nová Hora", false), null,
				param.searchTime, false, -1, 3, false).createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
		// Adding this journey to the watched store with its notify flag is expected to post the
		// notification that is read below.
		CrwsConnections.CrwsConnectionInfo journey = found.getInfo().getConnections().get(0);
		((cz.aldetor.cpsk.common.AppSession) BaseTaskHost.instance).getJourneyStore().addItem(new WatchedJourneysDb.WatchedJourney(journey, journey.getAuxDesc(), param, false,
				journey.getDepDateTime(), 20, 10, false, false, -1, 0L, true, 0, 0L, false, ImmutableList.of(), true), true);
		ShadowLooper.idleMainLooper();
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns null when nothing was posted under id 2000; the next line then throws.
		Notification shown = Shadows.shadowOf(notifications).getNotification(2000);

		// The tap's back stack: the main screen, then the splash that opens the detail on it.
		Intent[] tap = Shadows.shadowOf(shown.contentIntent).getSavedIntents();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap[0]).setup();
		main = controller.get();
		ShadowLooper.idleMainLooper();
		// Opened on its own, the main screen shows the journey form.
		assertTrue(main.navigator.getCurrentFragment() instanceof FjParamFragment);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap[1]).setup().get();
		// The splash's next intent goes to the existing main screen as a new intent rather than to
		// a new activity, so the form stays on its back stack.
		controller.newIntent(Shadows.shadowOf(splash).getNextStartedActivity());
		// Waits for the connection as well, because the fragment can be on top before its data is
		// loaded.
		waitFor("the detail", () -> main.navigator.getCurrentFragment() instanceof FjDetailFragment
				&& ((FjDetailFragment) main.navigator.getCurrentFragment()).connection != null);
		assertEquals(journey.getAuxDesc(), ((FjDetailFragment) main.navigator.getCurrentFragment()).connection.getAuxDesc());

		// The main screen's journey form lies below the detail, on the same tab.
		assertTrue(main.navigator.stackAt(0).get(0) instanceof FjParamFragment);
		// Back pops the detail to the form below it, and the main screen stays open.
		main.onBackPressed();
		assertTrue(main.navigator.getCurrentFragment() instanceof FjParamFragment);
		assertFalse(main.isFinishing());
	}

	@Test
	public void theJourneyDetailsHeaderReadsAsADate() throws Exception
	{
		FjDetailFragment detail = journeyDetail();
		String header = detail.headerLeftText.getText().toString();
		String day = String.valueOf(detail.connection.getDepDateTime().getDayOfMonth());
		// Word boundaries keep the day from matching inside another number: day 3 matches "3." but
		// not "13".
		assertTrue(header, header.matches(".*\\b" + day + "\\b.*"));
		// The header must not show a clock time ending in 0:00, such as the midnight of a date
		// parsed as a time.
		assertFalse(header, header.contains("0:00"));
	}

	@Test
	public void englishShowsEnglishAndSlovakStaysSlovak()
	{
		BaseTaskHost.instance.getSettings().mode = 2;
		start(3);
		assertEquals("Settings", moreRow(R.id.settings).getText().toString());
		// A fresh session has no signed-in user, so the profile row shows this text.
		assertEquals("Not signed in", moreRow(R.id.tv_name).getText().toString());

		// The second start builds a new splash and main screen in the same session, and they read
		// the new mode.
		BaseTaskHost.instance.getSettings().mode = 1;
		start(3);
		assertEquals("Nastavenia", moreRow(R.id.settings).getText().toString());
	}

	@Test
	public void theSmsScreenShowsPricesNumberAndTextOrItsNoTimetableMessage() throws Exception
	{
		start(3);
		// Prague's SMS tickets are filed under its city transport.
		BaseTaskHost.instance.getSettings().setCombinationId(4, "mhd");
		// The combination changes before the row is tapped, so the SMS screen reads "mhd" when it
		// loads.
		moreRow(R.id.sms_ticket).performClick();
		Intent open = nextStarted(SmsTicketActivity.class);
		SmsTicketActivity sms = Robolectric.buildActivity(SmsTicketActivity.class, open).setup().get();
		// The result is set even when it holds no tickets, so it serves as the signal that loading
		// is done.
		waitFor("the SMS tickets", () -> sms.smsResult != null);
		// A city header, then its two tickets.
		assertEquals(3, sms.smsContainer.getChildCount());
		// Child 0 is the city header, so child 1 is the first ticket.
		ParamsSmsLine row = (ParamsSmsLine) sms.smsContainer.getChildAt(1);
		assertTrue(row.tvPrice.getText().toString().contains("32"));
		assertEquals(sms.getString(R.string.sms_ticket_number, "90206"), row.tvNumber.getText().toString());
		assertEquals(sms.getString(R.string.sms_ticket_text, "DPT32"), row.tvText.getText().toString());
		assertEquals(View.GONE, sms.noTimetableText.getVisibility());

		// The trains' timetable sells no SMS tickets.
		BaseTaskHost.instance.getSettings().setCombinationId(4, "vlaky");
		// The same intent again, now with the train combination, which has no SMS tickets and
		// shows the empty message instead.
		SmsTicketActivity none = Robolectric.buildActivity(SmsTicketActivity.class, open).setup().get();
		waitFor("the empty list", () -> none.smsResult != null);
		assertEquals(View.VISIBLE, none.noTimetableText.getVisibility());
		assertEquals(none.getString(R.string.sms_ticket_no_timetable), none.noTimetableText.getText().toString());
	}
}
