package cz.aldetor.cpsk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
 * Jobs 4–11 from the app's start against the CRWS stand-in: the journey form and its message,
 * the search and its results with the next page, a journey's detail and the delay history of one
 * of its trains.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneysTest
{
	private MainActivity main;
	private FjParamFragment form;

	@After
	public void forgetSession()
	{
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/** Starts the app (splash, main screen) with the timetable chosen; the Journeys tab is first. */
	private void openJourneysTab() throws Exception
	{
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		BaseTaskHost.instance.getSettings().setCombinationId(4, "vlaky");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		form = (FjParamFragment) main.navigator.getCurrentFragment();
	}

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
		form.setFromName(false, new CrwsObjectName(from, false), false);
		form.setToName(false, new CrwsObjectName(to, false));
		form.searchButton.performClick();
		waitFor("the journeys", () -> main.navigator.getCurrentFragment() instanceof FjResultFragment
				&& ((FjResultFragment) main.navigator.getCurrentFragment()).viewModelState.getJourneys() != null);
		return (FjResultFragment) main.navigator.getCurrentFragment();
	}

	@Test
	public void job4_searchingWithNoFromShowsTheFormsMessage() throws Exception
	{
		openJourneysTab();
		form.searchButton.performClick();
		ShadowLooper.idleMainLooper();

		TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_message);
		assertEquals(main.getString(R.string.fj_param_empty_from), message.getText().toString());
		assertTrue(main.navigator.getCurrentFragment() instanceof FjParamFragment);
	}

	@Test
	public void job5_searchShowsTheJourneysAndKeepsTheSearch() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Borová", "Kamenice");

		assertFalse(result.viewModelState.getJourneys().isEmpty());
		for (CrwsConnectionInfo journey : result.viewModelState.getJourneys())
		{
			CrwsConnectionTrainInfo first = journey.getTrains().get(0);
			CrwsConnectionTrainInfo last = journey.getTrains().get(journey.getTrains().size() - 1);
			assertEquals("Borová", first.getDepStop().getStation().getName());
			assertEquals("Kamenice", last.getArrStop().getStation().getName());
		}
		FjParamsDb.FjParam kept = (FjParamsDb.FjParam) ((AppSession) BaseTaskHost.instance).getSyncManager().getHistory().get(0);
		assertEquals("Borová", kept.getFrom3().getItem().getName());
	}

	@Test
	public void job6_theNextPageAddsLaterJourneys() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Borová", "Kamenice");
		int before = result.viewModelState.getJourneys().size();
		CrwsConnectionInfo lastBefore = result.viewModelState.getJourneys().get(before - 1);

		assertTrue(result.journeyAdapter.shouldLoadMore());
		waitFor("the next page", () -> result.viewModelState.getJourneys().size() > before);
		CrwsConnectionInfo firstAdded = result.viewModelState.getJourneys().get(before);
		assertFalse(firstAdded.getTrains().get(0).getDateTime1().isBefore(lastBefore.getTrains().get(0).getDateTime1()));
	}

	@Test
	public void job7_aJourneysDetailShowsItsTrains() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Borová", "Kamenice");
		CrwsConnectionInfo journey = result.viewModelState.getJourneys().get(0);

		result.openDetail(journey);
		waitFor("the detail", () -> main.navigator.getCurrentFragment() instanceof FjDetailFragment);
		FjDetailFragment detail = (FjDetailFragment) main.navigator.getCurrentFragment();
		ShadowLooper.idleMainLooper();
		assertEquals(journey.getId(), detail.connection.getId());
		assertEquals(journey.getTrains().size(), detail.trainPagers.size());
	}

	@Test
	public void job10_aTrainOfTheDetailShowsItsStops() throws Exception
	{
		openJourneysTab();
		FjResultFragment result = search("Borová", "Kamenice");
		CrwsConnectionInfo journey = result.viewModelState.getJourneys().get(0);
		result.openDetail(journey);
		waitFor("the detail", () -> main.navigator.getCurrentFragment() instanceof FjDetailFragment);
		ShadowLooper.idleMainLooper();

		FjDetailFragment detail = (FjDetailFragment) main.navigator.getCurrentFragment();
		detail.trainPagers.get(0).performClick();
		waitFor("the train's stops", () -> main.navigator.getCurrentFragment() instanceof TripDetailFragment
				&& ((TripDetailFragment) main.navigator.getCurrentFragment()).state.tripResult != null);
		TripDetailFragment trip = (TripDetailFragment) main.navigator.getCurrentFragment();
		ShadowLooper.idleMainLooper();
		CrwsConnectionTrainInfo train = journey.getTrains().get(0);
		assertEquals(train.getTrainData().getName(), trip.state.tripResult.getInfo().getName());
		assertTrue(trip.stopsRoot.getChildCount() >= train.getTrainData().getRoute().size());
	}

	@Test
	public void job11_theDelayHistoryOfATrainListsItsLateDays() throws Exception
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
				if (train.hasSomethingInDelayHistory())
				{
					late = train;
				}
			}
		}
		assertNotNull("the stand-in has a late train", late);

		DelayHistoryActivity history = Robolectric.buildActivity(DelayHistoryActivity.class,
				DelayHistoryActivity.createIntent(main, late)).setup().get();
		TextView footer = history.findViewById(R.id.tv_delay_footer);
		assertEquals(main.getString(R.string.delay_history_footer), footer.getText().toString());
		assertEquals(late.getFromDelayHistory().getDayDelaysHistory().size(),
				((android.view.ViewGroup) history.findViewById(R.id.ll_history_items)).getChildCount());
	}
}
