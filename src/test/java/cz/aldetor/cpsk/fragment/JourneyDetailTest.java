/*
 * Helper steps and tests that drive the app under Robolectric from the splash screen through the
 * journey search form, the results list and a journey's detail, using journeys with one change of
 * line. openJourneysTab must run first: it sets the session and builds the main screen that every
 * other helper reads through the controller and main fields. search fills the form and waits for
 * results, openDetail and rowOf locate the detail and a list row, and started, row and shows find
 * screens and texts; waitFor is their common polling loop. The tests cover Back and Up, other
 * trains loaded by dragging a leg, the detail's menu and rows, watching, buying, and buying
 * turning off past departure. DetailBuyTest reuses this class as a helper instance.
 */
package cz.aldetor.cpsk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;
import app.state.JourneyMapState;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.AddWatchedJourneyActivity;
import cz.aldetor.cpsk.activity.JourneyMapActivity;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.activity.ShareDialogActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.activity.TransferDescriptionActivity;
import cz.aldetor.cpsk.activity.WebActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo;
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectName;
import cz.aldetor.cpsk.dialog.GymEmissionsDialog;
import cz.aldetor.cpsk.view.CustomViewPager;
import cz.aldetor.cpsk.view.FjResultJourney;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * From the app's start against the stand-ins, on journeys that change lines
 * (Kamenice → Lesná: the train to Hradiště, then the bus): the rows of the results, Back and Up,
 * the detail's other trains, its menu and rows, and buying from it.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyDetailTest
{
	/**
	 * Package-visible so DetailBuyTest can replace both when it starts a second main screen from a
	 * shortcut.
	 */
	ActivityController<MainActivity> controller;
	MainActivity main;

	@After
	public void forgetSession()
	{
		// Clearing both singletons makes the next openJourneysTab create a new session and a new
		// server time.
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/** Starts the app (splash, main screen) on the Journeys tab. */
	void openJourneysTab() throws Exception
	{
		// Sets up the session before its settings are used on the next lines.
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		// The combination chosen for searches, set before the splash reads the settings.
		BaseTaskHost.instance.getSettings().setCombinationId(4, "vlaky");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash only starts the main screen; the main screen is built here from the intent
		// the splash recorded.
		controller = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup();
		main = controller.get();
		// Lets the main screen's start finish, so the search form is current for search.
		ShadowLooper.idleMainLooper();
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		// A wall-clock deadline of 15 seconds: the conditions wait for network answers, which
		// Robolectric's clock does not speed up.
		long end = System.currentTimeMillis() + 15000;
		// The condition is checked before any idling, so one that already holds returns at once.
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
			// Each round sleeps 20 ms of real time, then runs 20 ms of the main looper, so answers
			// posted from other threads get handled.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	/** Fills the form on top of the tab and searches from the given hour of tomorrow. */
	FjResultFragment search(String from, String to, int hour) throws Exception
	{
		// Tomorrow, so a morning hour is not already in the past when the test runs.
		return search(from, to, 1, hour);
	}

	/** Fills the form on top of the tab and searches from the given hour of the day so many days ahead. */
	FjResultFragment search(String from, String to, int days, int hour) throws Exception
	{
		FjParamFragment form = (FjParamFragment) main.navigator.getCurrentFragment();
		// Counts from midnight: days 1 and hour 9 give 09:00 tomorrow.
		form.setDateTime(true, new DateTime().withTimeAtStartOfDay().plusDays(days).plusHours(hour), false);
		form.setFromName(false, new CrwsObjectName(from, false), false);
		form.setToName(false, new CrwsObjectName(to, false));
		// The form is current only right after openJourneysTab or a return to it; the cast fails
		// otherwise.
		form.searchButton.performClick();
		waitFor("the journeys", () -> main.navigator.getCurrentFragment() instanceof FjResultFragment
				&& ((FjResultFragment) main.navigator.getCurrentFragment()).viewModelState.getJourneys() != null);
		return (FjResultFragment) main.navigator.getCurrentFragment();
	}

	/** The first journey of the results that changes lines. */
	static CrwsConnectionInfo withChange(FjResultFragment result)
	{
		for (CrwsConnectionInfo journey : result.viewModelState.getJourneys())
			if (journey.getTrains().size() == 2)
				return journey;
		throw new AssertionError("no journey with a change");
	}

	/** The row of the results list that shows the journey. */
	static FjResultJourney rowOf(FjResultFragment result, CrwsConnectionInfo journey) throws Exception
	{
		// A one-element array so the lambda can store the row it finds.
		FjResultJourney[] row = new FjResultJourney[1];
		waitFor("the journey's row", () ->
		{
			// Only rows the list has laid out are seen; a journey scrolled out of view never
			// matches, and the wait times out.
			for (int i = 0; i < result.journeyList.getChildCount(); i++)
			{
				View child = result.journeyList.getChildAt(i);
				// When several children match, the last one wins.
				if (child instanceof FjResultJourney && ((FjResultJourney) child).getConnection().getId() == journey.getId())
					row[0] = (FjResultJourney) child;
			}
			return row[0] != null;
		});
		return row[0];
	}

	FjDetailFragment openDetail(FjResultFragment result, CrwsConnectionInfo journey) throws Exception
	{
		// Opens the detail the way the list does, without a tap on the row.
		result.openDetail(journey);
		waitFor("the detail", () -> main.navigator.getCurrentFragment() instanceof FjDetailFragment);
		// The detail becomes current before its views are filled; idling lets it build its legs.
		ShadowLooper.idleMainLooper();
		return (FjDetailFragment) main.navigator.getCurrentFragment();
	}

	@Test
	public void aJourneyWithAChangeIsListedAndOpensInItsDetail() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Kamenice", "Lesná", 9);
		CrwsConnectionInfo journey = withChange(result);

		FjResultJourney row = rowOf(result, journey);
		assertEquals(View.VISIBLE, row.getVisibility());
		// performItemClick needs the adapter position: the first visible position plus the row's
		// place among the list's children.
		int position = result.journeyList.getFirstVisiblePosition() + result.journeyList.indexOfChild(row);
		result.journeyList.performItemClick(row, position, 0);
		waitFor("the detail", () -> main.navigator.getCurrentFragment() instanceof FjDetailFragment);
		FjDetailFragment detail = (FjDetailFragment) main.navigator.getCurrentFragment();
		ShadowLooper.idleMainLooper();
		assertEquals(journey.getId(), detail.connection.getId());
		// One train pager for each leg of the journey with a change.
		assertEquals(2, detail.trainPagers.size());
	}

	@Test
	public void backAndUpStepFromTheTripToTheDetailToTheResultsToTheForm() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Kamenice", "Lesná", 10);
		FjDetailFragment detail = openDetail(result, withChange(result));
		// The second leg's pager opens the bus's trip screen.
		detail.trainPagers.get(1).performClick();
		waitFor("the bus's stops", () -> main.navigator.getCurrentFragment() instanceof TripDetailFragment);

		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(main.navigator.getCurrentFragment() instanceof FjDetailFragment);
		// Up goes through the activity's home item, the same as the toolbar's arrow.
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		ShadowLooper.idleMainLooper();
		assertTrue(main.navigator.getCurrentFragment() instanceof FjResultFragment);
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(main.navigator.getCurrentFragment() instanceof FjParamFragment);
		// Back on the form does not leave the app; the main screen stays.
		assertFalse(main.isFinishing());
	}

	@Test
	public void aBusTripUnderAClosureShowsItsStopsAndTheClosure() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Lesná", "Dolní Ves", 7);
		FjDetailFragment detail = openDetail(result, withChange(result));
		detail.trainPagers.get(0).performClick();
		waitFor("the bus's stops", () -> main.navigator.getCurrentFragment() instanceof TripDetailFragment
				&& ((TripDetailFragment) main.navigator.getCurrentFragment()).state.tripResult != null);
		TripDetailFragment trip = (TripDetailFragment) main.navigator.getCurrentFragment();
		assertEquals(View.VISIBLE, trip.trafficRestrictionsText.getVisibility());
		// The closure's note sits below its heading
		assertTrue(trip.contentRoot.getChildAt(trip.contentRoot.indexOfChild(trip.trafficRestrictionsText) + 1) instanceof cz.aldetor.cpsk.view.DetailNote);
	}

	@Test
	public void draggingALegsTrainLoadsItsOtherTrains() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Kamenice", "Lesná", 9);
		FjDetailFragment detail = openDetail(result, withChange(result));
		CustomViewPager pager = (CustomViewPager) detail.trainsRoot.getChildAt(0);

		pager.beginFakeDrag();
		// Either direction counts: the drag may load later or earlier trips first.
		waitFor("the bus's other trips", () -> !detail.connection.getTrains().get(0).getNextTrains().isEmpty()
				|| !detail.connection.getTrains().get(0).getPrevTrains().isEmpty());
		pager.endFakeDrag();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Loading other trains changes no leg; the journey keeps its two trains.
		assertEquals(2, detail.connection.getTrains().size());
	}

	@Test
	public void theDetailsMenuOpensTheMapAndShare() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Kamenice", "Lesná", 11);
		CrwsConnectionInfo journey = withChange(result);
		FjDetailFragment detail = openDetail(result, journey);

		Shadows.shadowOf(main).clickMenuItem(R.id.map);
		Intent map = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(JourneyMapActivity.class.getName(), map.getComponent().getClassName());
		// The map screen gets its state through a key in the intent that LinkHintSerializer
		// restores, not as a parcel.
		JourneyMapState state = (JourneyMapState) serialization.LinkHintSerializer.restore(map.getStringExtra("state_id"));
		assertEquals(journey.getId(), ((CrwsConnections.CrwsGetConnectionParam) state.getActivityParam().param).getConnId());
		// The map also gets the journey's place in the results, so it can step between them.
		assertEquals(result.viewModelState.getJourneys().indexOf(journey), state.getActivityParam().optConnIdsList.connIdsInd);

		Shadows.shadowOf(main).clickMenuItem(R.id.share);
		Intent share = Shadows.shadowOf(main).getNextStartedActivity();
		ShareDialogActivity.ShareDialogActivityParam shared = share.getParcelableExtra("ShareDialogActivity");
		// The shared text names both the change point and the destination.
		assertTrue(shared.text, shared.text.contains("Hradiště") && shared.text.contains("Lesná"));
	}

	/** Taps OK on the watch screen the detail opened and hands its result back. */
	void okOnTheWatchScreen() throws Exception
	{
		// Past the screens started before it (the welcome)
		Intent intent;
		// getNextStartedActivityForResult takes each recorded start in turn, so every screen
		// before the watch screen is consumed and lost.
		do
			intent = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(AddWatchedJourneyActivity.class.getName()));
		// Built from the intent the detail sent, so the watch screen shows that journey.
		AddWatchedJourneyActivity watch = Robolectric.buildActivity(AddWatchedJourneyActivity.class, intent).setup().get();
		watch.findViewById(R.id.btn_ok).performClick();
		// Hands the watch screen's result code back to the main screen for the same intent, as the
		// system would on return.
		Shadows.shadowOf(main).receiveResult(intent, Shadows.shadowOf(watch).getResultCode(), null);
		ShadowLooper.idleMainLooper();
	}

	/** Gives the answer to the next question for permissions the app put to the system; returns the permissions asked. */
	String[] answerPermissions(int answer)
	{
		ShadowActivity.IntentForResult asked;
		do
			asked = Shadows.shadowOf(main).getNextStartedActivityForResult();
		while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.intent.getAction()));
		String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		// One result per permission asked, all with the same answer.
		java.util.Arrays.fill(results, answer);
		Shadows.shadowOf(main).receiveResult(asked.intent, android.app.Activity.RESULT_OK,
				new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		ShadowLooper.idleMainLooper();
		// The names asked, so the caller can check which permission the request was for.
		return names;
	}

	@Test
	public void watchingAJourneyAsksForNotificationsAndShowsTheBatteryPromptOnce() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Kamenice", "Lesná", 14);
		FjDetailFragment detail = openDetail(result, withChange(result));
		// The start's question for the location, refused
		answerPermissions(PackageManager.PERMISSION_DENIED);

		// Android 15 asks for notifications first; granted, the watch screen opens
		Shadows.shadowOf(main).clickMenuItem(R.id.watch);
		// Granted in the shadow before answering, so the app's later permission checks agree with
		// the granted answer.
		Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, answerPermissions(PackageManager.PERMISSION_GRANTED)[0]);

		// The watch screen's OK saves the journey and shows the battery prompt, the first time only
		okOnTheWatchScreen();
		// Saved in the session's journey store under the detail journey's aux description.
		assertNotNull(((AppSession) BaseTaskHost.instance).getJourneyStore().findByAuxDesc(detail.connection.getAuxDesc()));
		DialogFragment battery = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("BatteryOptimizationDialog");
		assertNotNull(battery);
		battery.dismiss();
		ShadowLooper.idleMainLooper();
		Shadows.shadowOf(main).clickMenuItem(R.id.watch);
		okOnTheWatchScreen();
		// A second watch saves again but shows no battery prompt.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("BatteryOptimizationDialog"));

		// Refused before: the app explains why instead of asking again
		Shadows.shadowOf(main.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// With the rationale flag set the app should explain instead of asking.
		Shadows.shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
		// Taken before the tap, so assertSame below proves the tap made no new request.
		ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(main).getLastRequestedPermission();
		Shadows.shadowOf(main).clickMenuItem(R.id.watch);
		ShadowLooper.idleMainLooper();
		assertNotNull(detail.getChildFragmentManager().findFragmentByTag("NotificationRationaleDialog"));
		assertSame(asked, Shadows.shadowOf(main).getLastRequestedPermission());
	}

	@Test
	public void theDetailsRowsOpenTheTransferTheRestrictionsAndTheEmissions() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Kamenice", "Lesná", 12);
		// The bus of the journey runs under a track closure
		FjDetailFragment detail = openDetail(result, withChange(result));

		// The first line of the detail that starts with the closure's label; row throws when none
		// does.
		TextView restriction = row(detail, "Výluka");
		restriction.performClick();
		Intent web = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());

		row(detail, main.getString(R.string.transfer)).performClick();
		Intent transfer = Shadows.shadowOf(main).getNextStartedActivity();
		TransferDescriptionActivity screen = Robolectric.buildActivity(TransferDescriptionActivity.class, transfer).setup().get();
		// The transfer screen shows the first train's line description.
		assertTrue(shows(screen.getWindow().getDecorView(), detail.connection.getTrains().get(0).getFormattedLinkDesc()));

		detail.emissionsButton.performClick();
		ShadowLooper.idleMainLooper();
		// The emissions dialog is a child of the detail fragment, found by its tag.
		assertNotNull(detail.getChildFragmentManager().findFragmentByTag(GymEmissionsDialog.TAG_INFO_DIALOG));
	}

	@Test
	public void buyingInTheDetailOpensThePassengersForThatJourney() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Kamenice", "Lesná", 13);
		CrwsConnectionInfo journey = withChange(result);
		FjDetailFragment detail = openDetail(result, journey);
		assertEquals(View.VISIBLE, detail.buyButton.getVisibility());

		// The button ignores taps within a second of the last (Robolectric's clock starts near zero)
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		detail.buyButton.performClick();
		PassengersActivity passengers = Robolectric.buildActivity(PassengersActivity.class, started(main, PassengersActivity.class)).setup().get();
		assertEquals(journey.getId(), passengers.ticket.getOutboundConnection().getId());
		// The passengers screen gets the results' connection handle, so later steps refer to the
		// same search.
		assertEquals(result.connHandle, passengers.handle);
	}

	@Test
	@org.robolectric.annotation.Config(shadows = cz.aldetor.cpsk.tickets.ShadowDeviceWithoutGl.class)
	public void anOutboundAndAReturnTicketEndInOneBasket() throws Exception
	{
		openJourneysTab();
		FjResultFragment there = search("Kamenice", "Lesná", 8);
		CrwsConnectionInfo outbound = withChange(there);
		waitFor("the journey's price", () -> there.priceOffers.containsKey(outbound.getId()));
		ShadowLooper.idleMainLooper();
		// The buy button's menu: add the way back
		rowOf(there, outbound).getBtnBuyMore().performClick();
		android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_add_back_trip));
		// Delivers the main screen's own intent back to it, which turns on ticket mode for the way
		// back.
		controller.newIntent(Shadows.shadowOf(main).getNextStartedActivity());
		ShadowLooper.idleMainLooper();
		assertTrue(main.ticketMode);

		FjResultFragment back = search("Lesná", "Kamenice", 15);
		CrwsConnectionInfo inbound = withChange(back);
		// The detail of a way back buys it onto the ticket of the way there
		FjDetailFragment detail = openDetail(back, inbound);
		assertTrue(detail.returnTrip);
		// The way-back detail already holds the way there's ticket.
		assertEquals(outbound.getId(), detail.ticket.getOutboundConnection().getId());
		// Back to the results; the way back is bought from its row once it is priced.
		main.onBackPressed();
		waitFor("the way back's price", () -> back.priceOffers.containsKey(inbound.getId()));
		ShadowLooper.idleMainLooper();
		rowOf(back, inbound).findViewById(R.id.btn_buy_ticket).performClick();
		PassengersActivity passengers = Robolectric.buildActivity(PassengersActivity.class, started(main, PassengersActivity.class)).setup().get();
		assertTrue(passengers.backTicket);
		// Past the one-second tap guard again before the summary is opened.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		passengers.summaryClickListener.onClick(passengers.gotoSummaryLayout);
		Intent summary = started(passengers, cz.aldetor.cpsk.activity.TicketSummaryActivity.class);
		cz.aldetor.cpsk.activity.TicketSummaryActivity.TicketsSummaryActivityParam basket = summary.getParcelableExtra(cz.aldetor.cpsk.activity.TicketSummaryActivity.class.getName());
		cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo offer = cz.aldetor.cpsk.activity.TicketSummaryActivity.TicketsSummaryActivityParam.extractOffer(basket);
		// A part for each train, both ways
		assertEquals(2, offer.getParts().size());
		assertEquals(2, offer.getPartsBack().size());
	}

	@Test
	public void pastTheDepartureTheMinuteTickGreysOutTheDetailsAndTheRowsBuy() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Kamenice", "Lesná", 14);
		CrwsConnectionInfo journey = withChange(result);
		waitFor("the journey's price", () -> result.priceOffers.containsKey(journey.getId()));
		FjDetailFragment detail = openDetail(result, journey);
		// A coming journey's Buy stays at the tick
		main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		ShadowLooper.idleMainLooper();
		assertTrue(detail.buyButton.isEnabled() && detail.buyMoreButton.isEnabled());
		CustomViewPager pager = (CustomViewPager) detail.trainsRoot.getChildAt(0);
		pager.beginFakeDrag();
		// The earlier trips are loaded so that page 6 exists for the swipe below.
		waitFor("the train's earlier trips", () -> !detail.connection.getTrains().get(0).getPrevTrains().isEmpty());
		pager.endFakeDrag();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		// The clock passes the departure
		DateTimeUtils.setCurrentMillisOffset(journey.getDepDateTime().plusMinutes(1).getMillis() - System.currentTimeMillis());
		try
		{
			main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			ShadowLooper.idleMainLooper();
			assertFalse(detail.buyButton.isEnabled() || detail.buyMoreButton.isEnabled());
			// and stays off after the first leg is swiped away and back
			((CustomViewPager) detail.trainsRoot.getChildAt(0)).setCurrentItem(6, false);
			((CustomViewPager) detail.trainsRoot.getChildAt(0)).setCurrentItem(7, false);
			assertFalse(detail.buyButton.isEnabled() || detail.buyMoreButton.isEnabled());
			main.onBackPressed();
			// After Back the tick reaches the results, which grey out the row's Buy as well.
			main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			ShadowLooper.idleMainLooper();
			assertFalse(rowOf(result, journey).btnBuyTicket.isEnabled());
		}
		finally
		{
			// Restores Joda's system clock whatever the asserts did.
			DateTimeUtils.setCurrentMillisSystem();
		}
	}

	/** The next screen of the class that the activity starts. */
	static Intent started(android.app.Activity activity, Class<?> screen) throws Exception
	{
		Intent[] next = new Intent[1];
		// Every started intent of another class is consumed and dropped while waiting for this
		// one.
		waitFor(screen.getSimpleName(), () ->
		{
			Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
			// An intent with no component, such as an implicit one, is skipped.
			if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName()))
				next[0] = intent;
			return next[0] != null;
		});
		return next[0];
	}

	/** The detail's line that starts with the text. */
	static TextView row(FjDetailFragment detail, String start)
	{
		// Only direct children of trainsRoot are searched; the first line whose text starts with
		// the given start wins.
		for (int i = 0; i < detail.trainsRoot.getChildCount(); i++)
		{
			View child = detail.trainsRoot.getChildAt(i);
			if (child instanceof TextView && ((TextView) child).getText().toString().startsWith(start))
				return (TextView) child;
		}
		throw new AssertionError("no line " + start);
	}

	/**
	 * Depth first, whether the view or any view below it has a text containing the given text.
	 */
	static boolean shows(View view, String text)
	{
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
			return true;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				if (shows(((android.view.ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	public void theHeaderFollowsTheTrainSwipedTo() throws Exception
	{
		openJourneysTab();
		// Three days ahead the header shows the date, which stays when midnight passes during the test
		FjResultFragment result = search("Kamenice", "Lesná", 3, 9);
		FjDetailFragment detail = openDetail(result, withChange(result));
		String searched = detail.headerLeftText.getText().toString();
		CustomViewPager pager = (CustomViewPager) detail.trainsRoot.getChildAt(0);
		pager.beginFakeDrag();
		waitFor("the train's earlier trips", () -> !detail.connection.getTrains().get(0).getPrevTrains().isEmpty());
		pager.endFakeDrag();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		// The first leg swiped to the train before: the header counts from its departure
		long minutes = (detail.connection.getArrDateTime().getMillis() - detail.connection.getTrains().get(0).getCurrentTrain(6).getDateTime1().getMillis()) / 60000L;
		((CustomViewPager) detail.trainsRoot.getChildAt(0)).setCurrentItem(6);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		String header = detail.headerLeftText.getText().toString();
		// The header must end with that duration and differ from the searched one.
		assertTrue(header, header.endsWith(" " + minutes / 60 + " h " + minutes % 60 + " min") && !header.equals(searched));

		((CustomViewPager) detail.trainsRoot.getChildAt(0)).setCurrentItem(7);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Back on page 7, the header is exactly the searched one again.
		assertEquals(searched, detail.headerLeftText.getText().toString());
	}

	@Test
	public void aLegSwipedAwayAndBackOpensAgainOnItsOwnTrain() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Kamenice", "Lesná", 10);
		CrwsConnectionInfo journey = withChange(result);
		waitFor("the journey's price", () -> result.priceOffers.containsKey(journey.getId()));
		FjDetailFragment detail = openDetail(result, journey);
		// The first leg swiped to the train before its other trains arrive, then back
		CustomViewPager pager = (CustomViewPager) detail.trainsRoot.getChildAt(0);
		// Swiped to page 6 before the earlier trips have loaded, a case the detail has to handle.
		pager.setCurrentItem(6, false);
		pager.beginFakeDrag();
		waitFor("the train's earlier trips", () -> !detail.connection.getTrains().get(0).getPrevTrains().isEmpty());
		pager.endFakeDrag();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		((CustomViewPager) detail.trainsRoot.getChildAt(0)).setCurrentItem(7, false);
		main.onBackPressed();
		ShadowLooper.idleMainLooper();

		// Reopened from the same results, the detail starts on the leg's own train and keeps
		// buying on.
		FjDetailFragment again = openDetail(result, journey);
		assertEquals(7, ((CustomViewPager) again.trainsRoot.getChildAt(0)).getCurrentItem());
		assertTrue(again.buyButton.isEnabled());
	}
}
