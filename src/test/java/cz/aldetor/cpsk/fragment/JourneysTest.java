/*
 * Drives the app end to end under Robolectric against the servers set up by TestServers, checking
 * the journey form, search results and their next page, a journey's detail, a train's stops, delay
 * history, place suggestions, the vehicle filter and the timetable selector. openJourneysTab must
 * run first in each test: it starts the splash and then the main screen, and stores both in the
 * fields that the tests and the teardown read. search fills From and To and taps Search, then
 * returns the result fragment once it holds journeys. Asynchronous work is awaited through
 * waitFor, which sleeps and drains the main looper until a condition holds. forgetSession runs
 * after every test: it waits out the result screen's price requests, then clears the static
 * session singletons.
 */
package cz.aldetor.cpsk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.widget.TextView;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.DelayHistoryActivity;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionTrainInfo;
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectName;
import cz.aldetor.cpsk.db.FjParamsDb;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * From the app's start against the CRWS stand-in: the journey form and its message,
 * the search and its results with the next page, a journey's detail and the delay history of one
 * of its trains.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneysTest
{
	/**
	 * Set only by openJourneysTab, so it stays null when a test fails before that; forgetSession
	 * checks for this.
	 */
	private MainActivity main;
	/**
	 * The main screen's first fragment cast to the journey form; it is valid only after
	 * openJourneysTab has run.
	 */
	private FjParamFragment form;

	/**
	 * Runs after every test, including failed ones. Nulling the static instances afterwards keeps
	 * this test's session out of the next one.
	 */
	@After
	public void forgetSession() throws Exception
	{
		// The rows' prices come one after another; the last lands before the session is forgotten
		if (main != null && main.navigator.getCurrentFragment() instanceof FjResultFragment)
		{
			FjResultFragment result = (FjResultFragment) main.navigator.getCurrentFragment();
			// The result screen is idle only when no price connection is open and no row is
			// queued. The wait runs before the singletons are cleared because those requests still
			// use this session.
			waitFor("the rows' prices", () -> result.priceRequestConn == null && result.pendingBuyQueue.isEmpty());
		}
		// This runs after the wait above, so no pending price callback finds the instance already
		// gone.
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/** Starts the app (splash, main screen) with the timetable chosen; the Journeys tab is first. */
	private void openJourneysTab() throws Exception
	{
		TestServers.pointAppAtServers();
		// Both settings are written before the splash is built, so the splash starts with them
		// already in place.
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		BaseTaskHost.instance.getSettings().setCombinationId(4, "vlaky");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The main screen is started from the intent the splash itself launched, so it gets
		// whatever extras the splash put there.
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Drains the posted work so the navigator has shown its first fragment before the cast
		// below.
		ShadowLooper.idleMainLooper();
		// This cast holds only while the Journeys tab is the first fragment shown.
		form = (FjParamFragment) main.navigator.getCurrentFragment();
	}

	/**
	 * Checks first, so a condition that already holds returns at once without idling. Otherwise it
	 * sleeps 20 ms and idles the looper each round, so callbacks posted from background threads
	 * run on the test thread. It fails once 15000 ms have passed with the condition still false.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Fills From and To as the place search returns them and taps Search. */
	private FjResultFragment search(String from, String to) throws Exception
	{
		// The names are set on the form directly, skipping the place picker.
		form.setFromName(false, new CrwsObjectName(from, false), false);
		form.setToName(false, new CrwsObjectName(to, false));
		form.searchButton.performClick();
		// Any non-null list ends the wait, including an empty one, so callers assert non-emptiness
		// themselves.
		waitFor("the journeys", () -> main.navigator.getCurrentFragment() instanceof FjResultFragment
				&& ((FjResultFragment) main.navigator.getCurrentFragment()).viewModelState.getJourneys() != null);
		return (FjResultFragment) main.navigator.getCurrentFragment();
	}

	@Test
	public void searchingWithNoFromShowsTheFormsMessage() throws Exception
	{
		openJourneysTab();
		// From was never filled, so the tap must stop at the form's check and not leave the form.
		form.searchButton.performClick();
		ShadowLooper.idleMainLooper();

		// The toast has a custom layout, so its message is read from that view rather than from
		// the toast's text.
		TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_message);
		assertEquals(main.getString(R.string.fj_param_empty_from), message.getText().toString());
		assertTrue(main.navigator.getCurrentFragment() instanceof FjParamFragment);
	}

	@Test
	public void searchShowsTheJourneysAndKeepsTheSearch() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Borová", "Kamenice");

		// Each journey must start at From with its first train's departure and end at To with its
		// last train's arrival.
		assertFalse(result.viewModelState.getJourneys().isEmpty());
		for (CrwsConnectionInfo journey : result.viewModelState.getJourneys())
		{
			CrwsConnectionTrainInfo first = journey.getTrains().get(0);
			CrwsConnectionTrainInfo last = journey.getTrains().get(journey.getTrains().size() - 1);
			assertEquals("Borová", first.getDepStop().getStation().getName());
			assertEquals("Kamenice", last.getArrStop().getStation().getName());
		}
		// Entry 0 of the history is expected to be the search just made.
		FjParamsDb.FjParam kept = (FjParamsDb.FjParam) ((AppSession) BaseTaskHost.instance).getSyncManager().getHistory().get(0);
		assertEquals("Borová", kept.getFrom3().getItem().getName());
	}

	@Test
	public void theNextPageAddsLaterJourneys() throws Exception
	{
		openJourneysTab();
		// From 7:00, so that later journeys are left for the next page whatever the clock says
		form.setDateTime(true, new org.joda.time.DateTime().withTimeAtStartOfDay().plusHours(7), false);
		FjResultFragment result = search("Borová", "Kamenice");
		int before = result.viewModelState.getJourneys().size();
		// Kept to compare against the first journey of the next page.
		CrwsConnectionInfo lastBefore = result.viewModelState.getJourneys().get(before - 1);

		// Only asserts that the adapter reports more to load; the wait below then expects the list
		// to grow beyond the count taken before.
		assertTrue(result.journeyAdapter.shouldLoadMore());
		waitFor("the next page", () -> result.viewModelState.getJourneys().size() > before);
		// The first added journey sits at index before; with 5 journeys loaded, that is index 5.
		CrwsConnectionInfo firstAdded = result.viewModelState.getJourneys().get(before);
		// Compares the first trains' departures: the added journey may leave at the same time but
		// not earlier.
		assertFalse(firstAdded.getTrains().get(0).getDateTime1().isBefore(lastBefore.getTrains().get(0).getDateTime1()));
	}

	@Test
	public void aJourneysDetailShowsItsTrains() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Borová", "Kamenice");
		CrwsConnectionInfo journey = result.viewModelState.getJourneys().get(0);

		result.openDetail(journey);
		waitFor("the detail", () -> main.navigator.getCurrentFragment() instanceof FjDetailFragment);
		FjDetailFragment detail = (FjDetailFragment) main.navigator.getCurrentFragment();
		// Idles after the switch so the detail's views are built before they are read.
		ShadowLooper.idleMainLooper();
		assertEquals(journey.getId(), detail.connection.getId());
		// The detail must build one pager per train of the journey.
		assertEquals(journey.getTrains().size(), detail.trainPagers.size());
		// Tapping a train's intermediate stops slides them open; the icon turns at the end
		cz.aldetor.cpsk.view.FjDetailTrip train = detail.trainPagers.get(0);
		train.intermediateStopsView.performClick();
		// Advances one second of looper time, longer than the expand animation, so the animation
		// ends and its animator is cleared.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertNull(train.expandAnimator);
		// The icon is checked by the resource it was created from, which the drawable's shadow
		// records.
		assertEquals(R.drawable.ic_collapse_up, Shadows.shadowOf(train.intermediateStopsIcon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aTrainOfTheDetailShowsItsStops() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Borová", "Kamenice");
		CrwsConnectionInfo journey = result.viewModelState.getJourneys().get(0);
		result.openDetail(journey);
		waitFor("the detail", () -> main.navigator.getCurrentFragment() instanceof FjDetailFragment);
		ShadowLooper.idleMainLooper();

		FjDetailFragment detail = (FjDetailFragment) main.navigator.getCurrentFragment();
		// Tapping the first train's pager opens that train's trip screen.
		detail.trainPagers.get(0).performClick();
		waitFor("the train's stops", () -> main.navigator.getCurrentFragment() instanceof TripDetailFragment
				&& ((TripDetailFragment) main.navigator.getCurrentFragment()).state.tripResult != null);
		TripDetailFragment trip = (TripDetailFragment) main.navigator.getCurrentFragment();
		ShadowLooper.idleMainLooper();
		CrwsConnectionTrainInfo train = journey.getTrains().get(0);
		assertEquals(train.getTrainData().getName(), trip.state.tripResult.getInfo().getName());
		// At least as many stop rows as route entries; the view may hold more children than that.
		assertTrue(trip.stopsRoot.getChildCount() >= train.getTrainData().getRoute().size());
	}

	@Test
	public void theDelayHistoryOfATrainListsItsLateDays() throws Exception
	{
		openJourneysTab();
		// From 7:00, so that the late morning train is among the journeys whatever the clock says
		form.setDateTime(true, new org.joda.time.DateTime().withTimeAtStartOfDay().plusHours(7), false);
		FjResultFragment result = search("Borová", "Kamenice");
		CrwsConnectionTrainInfo late = null;
		for (CrwsConnectionInfo journey : result.viewModelState.getJourneys())
		{
			for (CrwsConnectionTrainInfo train : journey.getTrains())
			{
				// The loop does not stop at a match, so late ends up as the last train with delay
				// history.
				if (train.hasSomethingInDelayHistory())
				{
					late = train;
				}
			}
		}
		assertNotNull("the stand-in has a late train", late);

		// The activity is built straight from createIntent rather than through a tap in the
		// detail.
		DelayHistoryActivity history = Robolectric.buildActivity(DelayHistoryActivity.class,
				DelayHistoryActivity.createIntent(main, late)).setup().get();
		TextView footer = history.findViewById(R.id.tv_delay_footer);
		assertEquals(main.getString(R.string.delay_history_footer), footer.getText().toString());
		// The list must show one row per day in the train's delay history.
		assertEquals(late.getFromDelayHistory().getDayDelaysHistory().size(),
				((android.view.ViewGroup) history.findViewById(R.id.ll_history_items)).getChildCount());
	}

	@Test
	public void aStopPickedFromTheOfflineSuggestionsFillsFromAndIsSearchedFrom() throws Exception
	{
		openJourneysTab();
		form.fromView.performClick();
		// Tapping From starts the suggestions activity for a result; Robolectric only records that
		// intent, so the test builds the activity from it.
		Intent acIntent = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		cz.aldetor.cpsk.activity.AcActivity ac = Robolectric.buildActivity(cz.aldetor.cpsk.activity.AcActivity.class, acIntent).setup().get();

		ac.searchEdit.setText("H");
		// The engine stand-in's stops whose name, then a later word of it, starts with "H", offline
		waitFor("the suggestions", () -> ac.items.size() == 2);
		for (int i = 0; i < 2; i++)
		{
			TextView row = ac.adapter.getView(i, null, ac.listView).findViewById(android.R.id.text1);
			assertEquals(i == 0 ? "Hradiště" : "Nová Hora", row.getText().toString());
		}
		// The position is offset by the header count so that it hits the first data row.
		ac.listView.performItemClick(null, ac.listView.getHeaderViewsCount(), 0);

		assertTrue(ac.isFinishing());
		// Hands the picker's result code and intent back to the main screen by hand, since
		// Robolectric does not route it.
		Shadows.shadowOf(main).receiveResult(acIntent, Shadows.shadowOf(ac).getResultCode(), Shadows.shadowOf(ac).getResultIntent());
		ShadowLooper.idleMainLooper();
		assertEquals("Hradiště", form.fromView.getText().toString());
		// The offline place is one the CRWS stand-in searches from
		form.setToName(false, new CrwsObjectName("Kamenice", false));
		form.searchButton.performClick();
		waitFor("the journeys", () -> main.navigator.getCurrentFragment() instanceof FjResultFragment
				&& ((FjResultFragment) main.navigator.getCurrentFragment()).viewModelState.getJourneys() != null);
		FjResultFragment result = (FjResultFragment) main.navigator.getCurrentFragment();
		assertFalse(result.viewModelState.getJourneys().isEmpty());
		assertEquals("Hradiště", result.viewModelState.getJourneys().get(0).getTrains().get(0).getDepStop().getStation().getName());
	}

	@Test
	public void aVehicleTypeTurnedOffInTheAdvancedPanelIsKeptWithTheSearch() throws Exception
	{
		openJourneysTab();
		// Tapping the header opens the advanced panel; its vehicles section must show at once.
		form.extParamsHeader.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(form.extParams.getOpen());
		assertEquals(android.view.View.VISIBLE, form.extParams.vehiclesRoot.getVisibility());
		// Idles past the opening animation so its animator is cleared.
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertNull(form.extParamsAnimator);

		form.extParams.vehiclesButton.performClick();
		Intent vehiclesIntent = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		cz.aldetor.cpsk.activity.VehiclesActivity vehicles = Robolectric.buildActivity(cz.aldetor.cpsk.activity.VehiclesActivity.class, vehiclesIntent).setup().get();
		waitFor("the vehicle types", () -> vehicles.vehiclesResult != null);
		int bus = -1;
		for (int i = 0; i < vehicles.vehiclesResult.getVehicles().size(); i++)
		{
			if ("autobus".equals(vehicles.vehiclesResult.getVehicles().get(i).getName()))
			{
				// Rows and check boxes are offset by one: entry 0 comes before the vehicle rows,
				// so vehicle i sits at i + 1.
				bus = i + 1;
			}
		}
		android.view.View busRow = vehicles.container.getChildAt(bus);
		String busLabel = ((TextView) busRow.findViewById(R.id.text)).getText().toString();
		busRow.performClick();
		assertFalse(vehicles.checkBoxes.get(bus).isChecked());
		// Turning off one vehicle also clears check box 0.
		assertFalse(vehicles.checkBoxes.get(0).isChecked());
		vehicles.findViewById(R.id.btn_ok).performClick();

		assertTrue(vehicles.isFinishing());
		Shadows.shadowOf(main).receiveResult(vehiclesIntent, Shadows.shadowOf(vehicles).getResultCode(), Shadows.shadowOf(vehicles).getResultIntent());
		ShadowLooper.idleMainLooper();
		String shown = form.extParams.vehiclesButton.getText().toString();
		// The button must show some text that no longer names the bus label, compared without
		// case; the assertion message is the shown text.
		assertTrue(shown, shown.length() > 0 && !shown.toLowerCase().contains(busLabel.toLowerCase()));
		assertEquals(android.view.View.VISIBLE, form.extParams.clearVehiclesButton.getVisibility());
		// A second tap slides the panel shut; at the end it is gone and the form back in place
		form.extParamsHeader.performClick();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertNull(form.extParamsAnimator);
		assertEquals(android.view.View.GONE, form.extParams.getVisibility());
		// Once closed, the panel is gone and the sliding content has no translation left.
		assertEquals(0f, form.slidingContent.getTranslationY(), 0f);

		search("Borová", "Kamenice");
		FjParamsDb.FjParam kept = (FjParamsDb.FjParam) ((AppSession) BaseTaskHost.instance).getSyncManager().getHistory().get(0);
		boolean busOff = false;
		for (FjParamsDb.Vehicle vehicle : kept.getExtParam().getVehicles())
		{
			// OR-ing over every vehicle, so any disabled "autobus" entry in the saved search sets
			// the flag.
			busOff |= "autobus".equals(vehicle.getName()) && !vehicle.isEnabled();
		}
		assertTrue(busOff);
	}


	@Test
	public void theTimetableChosenAboveTheFormIsShownAndSavedToTheAccount() throws Exception
	{
		openJourneysTab();
		// A customer of the e-shop stand-in, signed in with an active profile (as the login screen leaves it)
		AppSession session = (AppSession) BaseTaskHost.instance;
		// nanoTime makes the e-mail unique, so repeated runs register a new customer each time.
		String email = "jizdni.rad." + System.nanoTime() + "@example.sk";
		new cz.aldetor.cpsk.esws.EswsCustomer.EswsRegisterCustomerParam("0", email, "heslo123", "Jana", "Nová").createResultUncached(session, TestServers.REQUEST);
		cz.aldetor.cpsk.esws.EswsCustomer.EswsLoginResult login = (cz.aldetor.cpsk.esws.EswsCustomer.EswsLoginResult) new cz.aldetor.cpsk.esws.EswsCustomer.EswsLoginParam(email, "heslo123")
				.createResultUncached(session, TestServers.REQUEST);
		// The login's profile is written into settings the way the login screen leaves it, with
		// the epoch as one timestamp.
		session.getSettings().setUserProfile(login.getInfo().getId(), login.getInfo().getType(), login.getInfo().getMail(), login.getInfo().getName(),
				login.getInfo().getSurname(), login.getInfo().getPhone(), login.getInfo().getLastLogin(), app.log.TimeConstants.EPOCH, login.getInfo().isRememberedCard());
		session.getSettings().setActive(true);

		// The selector above the form shows the chosen timetable; its list, the data file's timetables
		TtsSelectorFragment selector = form.ttsSelector;
		// The label is that of the timetable chosen in openJourneysTab.
		assertEquals("Vlaky", selector.ttsButton.getText().toString());
		selector.ttsButton.performClick();
		// the list slides in (250 ms)
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(android.view.View.VISIBLE, selector.listView.getVisibility());
		// While the list is open, the form's scroll view is hidden.
		assertEquals(android.view.View.GONE, form.scrollView.getVisibility());
		java.util.List<String> rows = new java.util.ArrayList<>();
		for (int i = 0; i < selector.adapter.getCount(); i++)
		{
			android.view.View row = selector.adapter.getView(i, null, selector.listView);
			rows.add(((TextView) row.findViewById(R.id.text)).getText().toString());
		}
		// Only these two timetables, in this order.
		assertEquals(java.util.Arrays.asList("Vlaky", "MHD Praha"), rows);

		// The header count plus one selects the second row, the Prague city transit timetable.
		selector.listView.performItemClick(null, selector.listView.getHeaderViewsCount() + 1, 0);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals("MHD Praha", selector.ttsButton.getText().toString());
		assertEquals(android.view.View.VISIBLE, form.scrollView.getVisibility());
		// Picking the timetable switches the form's combination id.
		assertEquals("mhd", form.combId);
		// The choice is saved to the account (the journeys tab's combination)
		waitFor("the timetable on the account", () ->
		{
			// Each poll makes a fresh uncached request for the account's prefs, first page of up
			// to 10.
			cz.aldetor.cpsk.esws.EswsPrefs.EswsGetPrefsFormInfoResult account = (cz.aldetor.cpsk.esws.EswsPrefs.EswsGetPrefsFormInfoResult) new cz.aldetor.cpsk.esws.EswsPrefs.EswsGetPrefsFormInfoParam(main, login.getInfo().getId(), 0, 10)
					.createResultUncached(session, TestServers.REQUEST);
			for (cz.aldetor.cpsk.esws.EswsPrefs.EswsPrefsShieldInfo shield : account.getInfo().getShields())
			{
				// The save is confirmed by a shield with tab type 1 carrying the new combination
				// id.
				if (shield.getTabType() == 1 && "mhd".equals(shield.getCombId()))
				{
					return true;
				}
			}
			return false;
		});
	}
}
