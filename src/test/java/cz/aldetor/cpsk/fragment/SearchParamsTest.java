package cz.aldetor.cpsk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;
import app.util3.AppUtils;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsGetConnectionWithPriceRequestParam;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsGetConnectionWithPriceRequestResult;
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectName;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the app's start against the CRWS stand-in: the advanced panel's choices
 * (direct journeys only, vehicles and carriers ticked off) change the journeys found, the
 * journeys are priced in crowns, and the "last search" shortcut ends on the last search's results
 * (the saved search's shortcut: FavoritesJobsTest). Also From and To swapped, a saved search's
 * own extended parameters, and a search from "My location"; searches from "My location" keep one
 * history row, which searches again from where the phone is then.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchParamsTest
{
	private MainActivity main;
	private FjParamFragment form;

	@After
	public void forgetSession() throws Exception
	{
		// The rows' prices come one after another; the last lands before the session is forgotten
		if (main != null && main.navigator.getCurrentFragment() instanceof FjResultFragment)
		{
			FjResultFragment result = (FjResultFragment) main.navigator.getCurrentFragment();
			waitFor("the rows' prices", () -> result.priceRequestConn == null && result.pendingBuyQueue.isEmpty());
		}
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/** Starts the app from the launcher's intent (or the given one) with the timetable chosen. */
	private void start(Intent launch) throws Exception
	{
		if (BaseTaskHost.instance == null || main == null)
		{
			TestServers.pointAppAtServers();
			BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
			BaseTaskHost.instance.getSettings().setCombinationId(4, "vlaky");
		}
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		form = main.fjParamFragment;
	}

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

	private FjResultFragment results() throws InterruptedException
	{
		waitFor("the journeys", () -> main.navigator.getCurrentFragment() instanceof FjResultFragment
				&& ((FjResultFragment) main.navigator.getCurrentFragment()).viewModelState.getJourneys() != null);
		return (FjResultFragment) main.navigator.getCurrentFragment();
	}

	/** Taps Search with the places; returns the error message shown, or null when the journeys are shown. */
	private String search(String from, String to) throws Exception
	{
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		form.setFromName(false, new CrwsObjectName(from, false), false);
		form.setToName(false, new CrwsObjectName(to, false));
		form.searchButton.performClick();
		waitFor("the answer", () -> main.navigator.getCurrentFragment() instanceof FjResultFragment
				|| main.getSupportFragmentManager().findFragmentByTag(DialogsFragment.DIALOG_TAG) != null);
		Fragment error = main.getSupportFragmentManager().findFragmentByTag(DialogsFragment.DIALOG_TAG);
		if (error == null)
			return null;
		((androidx.fragment.app.DialogFragment) error).dismissAllowingStateLoss();
		ShadowLooper.idleMainLooper();
		return error.getArguments().getCharSequence("msg").toString();
	}

	@Test
	public void directJourneysOnlyLeavesOutTheJourneysWithAChange() throws Exception
	{
		start(null);
		form.extParams.directJourneysCheckBox.performClick();
		// Borová - Nová Hora needs a change from the train to the bus
		assertEquals("Spojení nebylo nalezeno.", search("Borová", "Nová Hora"));

		form.extParams.directJourneysCheckBox.performClick();
		assertEquals(null, search("Borová", "Nová Hora"));
		assertEquals(2, results().viewModelState.getJourneys().get(0).getTrains().size());
	}

	@Test
	public void tickedOffBusesLeaveOutTheJourneysByBus() throws Exception
	{
		start(null);
		// What VehiclesActivity answers with the bus unticked
		form.extParams.setVehicles(ImmutableList.of(new FjParamsDb.Vehicle(1, "vlak", true, 0), new FjParamsDb.Vehicle(3, "autobus", false, 0)));
		assertEquals("Spojení nebylo nalezeno.", search("Lesná", "Mlýnek"));
		assertEquals(null, search("Borová", "Kamenice"));
	}

	@Test
	public void aCarrierTickedOffIsLeftOut() throws Exception
	{
		start(null);
		// What AgenciesActivity answers with "České dráhy" unticked and the others ticked
		form.extParams.setAgencies(new FjParamsDb.Agencies(ImmutableList.of("České dráhy"), false));
		assertEquals("Spojení nebylo nalezeno.", search("Borová", "Kamenice"));
		assertEquals(null, search("Lesná", "Mlýnek"));
	}

	@Test
	public void journeysArePricedInCrowns() throws Exception
	{
		start(null);
		search("Borová", "Kamenice");
		FjResultFragment result = results();
		// The price request that the results list sends for a journey's buy button
		CrwsGetConnectionWithPriceRequestResult priced = (CrwsGetConnectionWithPriceRequestResult) new CrwsGetConnectionWithPriceRequestParam(result.combId,
				result.connHandle, result.viewModelState.getJourneys().get(0).getId(), false, false, "", false).createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
		EswsBasketOffersInfo offer = priced.getInfo().getPriceOffer();
		// Three stops of the train at 12 Kč each, as the journey's row shows it
		assertEquals("36 CZK", AppUtils.formatPrice(offer.getPrice(), offer.getParts().get(0).getCurrency(), -1, main, true));
	}

	@Test
	public void aPricedJourneysRowShowsItsPriceForTheWholeRoute() throws Exception
	{
		start(null);
		// Tomorrow from 8: the first journey is the 8:20 bus, which has not left whenever the test runs
		form.setDateTime(true, new DateTime().withTimeAtStartOfDay().plusDays(1).plusHours(8), false);
		search("Lesná", "Nová Hora");
		FjResultFragment result = results();
		int first = result.viewModelState.getJourneys().get(0).getId();
		waitFor("the journey's price", () -> result.priceOffers.containsKey(first));
		cz.aldetor.cpsk.view.FjResultJourney[] row = new cz.aldetor.cpsk.view.FjResultJourney[1];
		waitFor("the priced row", () ->
		{
			for (int i = 0; i < result.journeyList.getChildCount(); i++)
				if (result.journeyList.getChildAt(i) instanceof cz.aldetor.cpsk.view.FjResultJourney
						&& ((cz.aldetor.cpsk.view.FjResultJourney) result.journeyList.getChildAt(i)).getConnection().getId() == first)
					row[0] = (cz.aldetor.cpsk.view.FjResultJourney) result.journeyList.getChildAt(i);
			return row[0] != null && ((android.widget.TextView) row[0].findViewById(cz.aldetor.cpsk.R.id.tv_btn_price_value)).getText().length() > 0;
		});
		// Three stops of the bus at 9 Kč each, sold for the whole journey: no "part of the route"
		assertEquals("27 CZK", ((android.widget.TextView) row[0].findViewById(cz.aldetor.cpsk.R.id.tv_btn_price_value)).getText().toString());
		assertEquals(android.view.View.GONE, row[0].txtPrice.getVisibility());
	}

	@Test
	public void theLastSearchShortcutOpensTheLastSearchsResults() throws Exception
	{
		start(null);
		search("Dolní Ves", "Kamenice");
		ImmutableList<CrwsConnectionInfo> found = ImmutableList.copyOf(results().viewModelState.getJourneys());

		start(new Intent().putExtra("fromShortcut", true).putExtra("lastHistoryItem", true));
		FjResultFragment shown = results();
		assertTrue(shown.isFromHistory);
		assertFalse(found.isEmpty());
		assertEquals(found.get(0).getAuxDesc(), shown.viewModelState.getJourneys().get(0).getAuxDesc());
	}

	@Test
	public void swapExchangesFromAndTo() throws Exception
	{
		start(null);
		form.setFromName(false, new CrwsObjectName("Borová", false), false);
		form.setToName(false, new CrwsObjectName("Kamenice", false));
		View swap = form.getView().findViewById(R.id.btn_swap);
		swap.performClick();
		assertEquals("Kamenice", form.fromView.getText().toString());
		assertEquals("Borová", form.toView.getText().toString());
		swap.performClick();
		assertEquals("Borová", form.fromView.getText().toString());
		assertEquals("Kamenice", form.toView.getText().toString());
	}

	@Test
	public void aSavedSearchBringsItsOwnViaAndChanges() throws Exception
	{
		start(null);
		// Searched through Hradiště with at most one change, the search is kept; one of its journeys is watched
		form.extParams.setVia(new CrwsObjectName("Hradiště", false));
		form.extParams.setMaxChanges(1);
		assertEquals(null, search("Lesná", "Kamenice"));
		FjParamsDb.FjParam saved = (FjParamsDb.FjParam) ((AppSession) BaseTaskHost.instance).getSyncManager().getHistory().get(0);
		FjResultFragment first = results();
		CrwsConnectionInfo journey = first.viewModelState.getJourneys().get(0);
		((AppSession) BaseTaskHost.instance).getJourneyStore().addItem(new WatchedJourneysDb.WatchedJourney(journey, journey.getAuxDesc(), saved, false,
				journey.getDepDateTime(), 20, 10, false, false, -1, 0L, true, 0, 0L, false, ImmutableList.of(), true), true);
		// (the rows' prices land before the results are left, none comes late)
		waitFor("the rows' prices", () -> first.priceRequestConn == null && first.pendingBuyQueue.isEmpty());
		main.onBackPressed();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		// With no via and no change on the panel, "Fill in" shows the saved search's and the search sends them
		form.extParams.setVia(CrwsObjectName.DEFAULT);
		form.extParams.setMaxChanges(0);
		form.fillIn(saved);
		assertEquals("Hradiště", form.extParams.viaButton.getText().toString());
		assertEquals("1", form.extParams.maxChangesValue.getText().toString());
		form.searchButton.performClick();
		FjResultFragment found = results();
		assertEquals("Hradiště", found.activityParam.fjParam.getConnectionResults().getInfo().getViaObjects().getTimetableObject().getItem().getName());
		assertEquals(2, found.viewModelState.getJourneys().get(0).getTrains().size());
		waitFor("the rows' prices", () -> found.priceRequestConn == null && found.pendingBuyQueue.isEmpty());
		main.onBackPressed();
		ShadowLooper.idleMainLooper();

		// The watched journey's row brings them too
		form.extParams.setVia(CrwsObjectName.DEFAULT);
		form.extParams.setMaxChanges(0);
		form.favHistGroup.getChildAt(form.favHistGroup.indexOfChild(form.watchedItemsView) + 1).performClick();
		assertEquals("Hradiště", form.extParams.viaButton.getText().toString());
		assertEquals("1", form.extParams.maxChangesValue.getText().toString());
	}

	@Test
	public void aSearchFromMyLocationWaitsForThePositionAndGoesFromTheNearestStop() throws Exception
	{
		start(null);
		form.setFromName(false, new CrwsObjectName(main.getString(R.string.fj_param_my_location), false), false);
		form.setToName(false, new CrwsObjectName("Kamenice", false));
		// No position yet: the search waits, and Back cancels it
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		form.searchButton.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(form.locationDialog.isAdded());
		assertFalse(form.locationDialog.skipView.isEnabled());
		form.locationDialog.backView.performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(form.locationDialog.isAdded());
		assertTrue(main.navigator.getCurrentFragment() instanceof FjParamFragment);

		// Asked again, it waits until the location service knows the phone by Borová (a minute ago: Skip is not
		// taken by itself); then Skip searches from there
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		form.searchButton.performClick();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(49.8012);
		here.setLongitude(15.1013);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis() - 60000);
		Shadows.shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertTrue(form.locationDialog.skipView.isEnabled());
		form.locationDialog.skipView.performClick();
		assertEquals("Borová", results().viewModelState.getJourneys().get(0).getTrains().get(0).getDepStop().getStation().getName());
	}

	/** Puts the phone at the position, as the location service tells it now, and lets the location tick see it. */
	private void putPhoneAt(double latitude, double longitude)
	{
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		Shadows.shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
	}

	@Test
	public void searchesFromMyLocationKeepOneMyLocationRowWhoseSearchGoesFromThePhonesPositionThen() throws Exception
	{
		start(null);
		String myLocation = main.getString(R.string.fj_param_my_location);
		// From "My location" by Borová, then by Dolní Ves
		for (double[] at : new double[][]{{49.801, 15.101}, {49.812, 15.152}})
		{
			putPhoneAt(at[0], at[1]);
			assertEquals(null, search(myLocation, "Kamenice"));
			FjResultFragment shown = results();
			waitFor("the rows' prices", () -> shown.priceRequestConn == null && shown.pendingBuyQueue.isEmpty());
			main.onBackPressed();
		}
		ShadowLooper.idleMainLooper();

		// One history row, reading "My location"; its Search, with the phone by Lesná, goes from there
		int header = form.favHistGroup.indexOfChild(form.histItemsHeader);
		assertEquals(header + 2, form.favHistGroup.getChildCount());
		cz.aldetor.cpsk.view.ParamsDbLine row = (cz.aldetor.cpsk.view.ParamsDbLine) form.favHistGroup.getChildAt(header + 1);
		assertEquals(myLocation + "\nKamenice", row.text.getText().toString());
		putPhoneAt(49.770, 15.190);
		form.searchJourney(row.getParam());
		assertTrue(form.fromView.getText().toString().startsWith(myLocation));
		FjResultFragment found = results();
		assertEquals("#loc: 49.77 15.19", found.activityParam.fjParam.getConnectionResults().getParam().getFrom().getName());
		assertEquals("Lesná", found.viewModelState.getJourneys().get(0).getTrains().get(0).getDepStop().getStation().getName());
	}
}
