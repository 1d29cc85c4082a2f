package cz.aldetor.cpsk.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;
import app.state.JourneyMapState;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.AcActivity;
import cz.aldetor.cpsk.activity.AcMapActivity;
import cz.aldetor.cpsk.activity.JourneyMapActivity;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.activity.TripMapActivity;
import cz.aldetor.cpsk.crws.CrwsBase;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsDepartures;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.fragment.FdParamFragment;
import cz.aldetor.cpsk.fragment.FdResultFragment;
import cz.aldetor.cpsk.fragment.FjParamFragment;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import serialization.LinkHintSerializer;

/**
 * From the app's start against the stand-ins, on the maps SDK's stand-in: picking a
 * stop on the map of the Departures and Journeys forms, the journey map with its Next/Prev and
 * the trip map.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest
{
	private MainActivity main;
	/** The map screen's start, as the form asked for it. */
	private ShadowActivity.IntentForResult started;

	@After
	public void forgetSession()
	{
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/** The answers come on the task threads: runs the main looper until the condition holds. */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Starts the app (splash, main screen) with the timetable chosen and opens the tab. */
	private void openTab(int tab) throws Exception
	{
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		BaseTaskHost.instance.getSettings().setCombinationId(4, "vlaky");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
		BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		nav.setSelectedItemId(nav.getMenu().getItem(tab).getItemId());
		ShadowLooper.idleMainLooper();
	}

	/** Taps a form's map button and opens the map screen it starts. */
	private AcMapActivity openMap(View mapButton)
	{
		mapButton.performClick();
		started = Shadows.shadowOf(main).getNextStartedActivityForResult();
		AcMapActivity map = Robolectric.buildActivity(AcMapActivity.class, started.intent).setup().get();
		ShadowLooper.idleMainLooper();
		assertNotNull("no map was handed over", map.map);
		return map;
	}

	/** The user presses the map long at a point and waits for the stand-in's answer. */
	private static void longPress(AcMapActivity map, double lat, double lng) throws InterruptedException
	{
		map.map.performLongClick(new LatLng(lat, lng));
		waitFor("the point lookup", () -> !map.swipeRefresh.isRefreshing());
	}

	/** Taps Choose and hands the map's answer back to the form, as Android does. */
	private void choose(AcMapActivity map)
	{
		map.findViewById(R.id.btn_choose).performClick();
		assertTrue(map.isFinishing());
		ShadowActivity shadow = Shadows.shadowOf(map);
		Shadows.shadowOf(main).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void departuresMapShowsStopsFromZoom13AndALongPressByAStopFillsTheForm() throws Exception
	{
		openTab(1);
		FdParamFragment form = (FdParamFragment) main.navigator.getCurrentFragment();
		AcMapActivity map = openMap(form.fromMapButton);
		assertEquals(View.GONE, map.rootCard.getVisibility());

		waitFor("the map's first place", () -> map.cameraMoved);
		// The user zooms in near Hradiště (49.823 N, 15.203 E): the stops around get their markers.
		map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.82, 15.2), 13.5f));
		// The markers of the first camera place may still stand until those around Hradiště come.
		waitFor("Hradiště's marker", () -> {
			boolean hradiste = false;
			for (Marker marker : map.plainMarkers)
			{
				hradiste |= marker.getTitle().startsWith("Hradiště") && marker.isVisible();
			}
			return hradiste;
		});

		longPress(map, 49.8235, 15.2025);
		assertEquals(View.VISIBLE, map.rootCard.getVisibility());
		assertEquals("Hradiště", map.stopText.getText().toString());
		choose(map);
		waitFor("the departures", () -> main.navigator.getCurrentFragment() instanceof FdResultFragment);
		assertEquals("Hradiště", ((FdResultFragment) main.navigator.getCurrentFragment()).stopNameText.getText().toString());
	}

	@Test
	public void journeysMapSaysWhenNoStopIsNearAndPicksTheStopByALongPress() throws Exception
	{
		openTab(0);
		FjParamFragment form = (FjParamFragment) main.navigator.getCurrentFragment();
		AcMapActivity map = openMap(form.fromMapButton);

		longPress(map, 49.5, 14.5);
		TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_message);
		assertEquals(map.getString(R.string.acmap_no_stops_found), message.getText().toString());
		// Nothing is chosen: the card with Choose stays hidden.
		assertEquals(View.GONE, map.rootCard.getVisibility());

		longPress(map, 49.9095, 15.2290);
		assertEquals("Nová Hora", map.stopText.getText().toString());
		choose(map);
		assertEquals("Nová Hora", CrwsPlaces.CrwsObjectName.getNameWithoutRegion(form.from.getCompoundName()));
	}

	@Test
	public void journeysMapFromMyLocationShowsThePhonesPositionAndATapThereChoosesIt() throws Exception
	{
		openTab(0);
		FjParamFragment form = (FjParamFragment) main.navigator.getCurrentFragment();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(49.8016);
		here.setLongitude(15.1022);
		here.setAccuracy(12);
		here.setTime(System.currentTimeMillis());
		for (Context context : new Context[]{main, RuntimeEnvironment.getApplication()})
		{
			Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		}
		String myLocation = main.getString(R.string.fj_param_my_location) + " (±12 m)";
		form.setFromName(false, new CrwsPlaces.CrwsObjectName(myLocation, false), false);
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

		// The map opened from "My location" shows it at the phone's position
		AcMapActivity map = openMap(form.fromMapButton);
		waitFor("the place search", () -> map.cameraMoved);
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(myLocation, map.stopText.getText().toString());
		assertEquals(new LatLng(49.8016, 15.1022), map.flagMarker.getPosition());
		// A tap away drops it, also after the card slid away; a tap on the phone's position chooses it again; Choose puts it on the form
		map.map.performClick(new LatLng(49.5, 14.5));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.GONE, map.rootCard.getVisibility());
		assertEquals(null, map.flagMarker);
		map.map.performClick(new LatLng(49.8016, 15.1022));
		assertEquals(new LatLng(49.8016, 15.1022), map.flagMarker.getPosition());
		choose(map);
		assertEquals(myLocation, form.fromView.getText().toString());
	}

	@Test
	public void mapOfAStopPickedWithItsCountryShowsItsCard() throws Exception
	{
		openTab(0);
		FjParamFragment form = (FjParamFragment) main.navigator.getCurrentFragment();
		form.fromView.performClick();
		Intent acIntent = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		AcActivity ac = Robolectric.buildActivity(AcActivity.class, acIntent).setup().get();
		ac.searchEdit.setText("hra");
		waitFor("the suggestions", () -> ac.items.size() > 0);
		ac.listView.performItemClick(null, ac.listView.getHeaderViewsCount(), 0);
		Shadows.shadowOf(main).receiveResult(acIntent, Shadows.shadowOf(ac).getResultCode(), Shadows.shadowOf(ac).getResultIntent());
		ShadowLooper.idleMainLooper();
		// The engine's place, with its country: the map asks for "Hradiště, SK"
		assertEquals("Hradiště|SK|1", form.from.getCompoundName());

		AcMapActivity map = openMap(form.fromMapButton);
		waitFor("the place search", () -> map.cameraMoved);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(null, ShadowToast.getLatestToast());
		assertEquals(View.VISIBLE, map.rootCard.getVisibility());
		assertEquals(View.VISIBLE, map.findViewById(R.id.btn_choose).getVisibility());
		assertEquals("Hradiště", map.stopText.getText().toString());
	}

	/** The journeys of tomorrow's search from Borová to Nová Hora on the stand-in service. */
	private static CrwsConnections.CrwsSearchConnectionsResult search() throws Exception
	{
		final CrwsConnections.CrwsSearchConnectionsParam param = new CrwsConnections.CrwsSearchConnectionsParam("CZ",
				new CrwsPlaces.CrwsObjectName("Borová", false), new CrwsPlaces.CrwsObjectName("Nová Hora", false), null,
				DateTime.now().plusDays(1).withTime(7, 30, 0, 0), false, -1, 3, false);
		final CrwsConnections.CrwsSearchConnectionsResult result = (CrwsConnections.CrwsSearchConnectionsResult) param
				.createResultUncached((CrwsBase.CrwsContext) BaseTaskHost.instance, TestServers.REQUEST);
		assertTrue(result.isValidResult());
		return result;
	}

	/** The lines of the travelled runs: solid and opaque (the rest of a trip's route is faint, walks dashed). */
	private static int travelledLines(GoogleMap map)
	{
		int n = 0;
		for (PolylineOptions line : map.polylines)
		{
			n += line.getPattern() == null && Color.alpha(line.getColor()) == 255 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void journeyMapDrawsTheLegsAndNextShowsTheNextConnection() throws Exception
	{
		openTab(0);
		final CrwsConnections.CrwsSearchConnectionsResult found = search();
		final CrwsConnections.CrwsConnectionInfo conn = found.getInfo().getConnections().get(0);
		final CrwsConnections.CrwsGetConnectionParam param = new CrwsConnections.CrwsGetConnectionParam("CZ",
				found.getInfo().getConnInfo().getHandle(), conn.getId(), false, true, false);
		final JourneyMapState state = new JourneyMapState(new JourneyMapActivity.JourneyMapActivityParam(param, false,
				new JourneyMapActivity.JourneyMapConnIdsList(found.getInfo().getConnections(), 0, false, false)), false, null,
				"Borová", "Nová Hora", conn.getDepDateTime().getMillis());
		final JourneyMapActivity activity = Robolectric.buildActivity(JourneyMapActivity.class,
				new Intent().putExtra("state_id", LinkHintSerializer.serialize(state))).setup().get();
		waitFor("the journey", () -> activity.journeyResult != null && !activity.swipeRefresh.isRefreshing());
		final GoogleMap map = activity.googleMap;
		assertEquals(conn.getId(), activity.journeyResult.getConnection().getId());
		assertEquals(2, activity.journeyResult.getTripsForMap().size());
		// Borová to Hradiště by train and on by bus to Nová Hora: two stops' runs each.
		assertEquals(4, travelledLines(map));

		final int next = found.getInfo().getConnections().get(1).getId();
		assertNotEquals(conn.getId(), next);
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.next));
		waitFor("the next connection", () -> activity.journeyResult.getConnection().getId() == next);
		assertEquals(1, activity.connIdsList.connIdsInd);
		assertEquals(4, travelledLines(map));
	}

	@Test
	public void tripMapShowsTheTripsStops() throws Exception
	{
		openTab(0);
		final CrwsConnections.CrwsSearchConnectionsResult found = search();
		final CrwsConnections.CrwsConnectionInfo conn = found.getInfo().getConnections().get(0);
		final CrwsConnections.CrwsGetConnectionTrainParam param = new CrwsConnections.CrwsGetConnectionTrainParam("CZ",
				found.getInfo().getConnInfo().getHandle(), conn.getId(), 0, conn.getTrains().get(0).getDelayQuery(), false, false);
		final JourneyMapState state = new JourneyMapState(new JourneyMapActivity.JourneyMapActivityParam(param.cloneWithCoors(true), true, null),
				false, null, null, null, conn.getDepDateTime().getMillis());
		final TripMapActivity activity = Robolectric.buildActivity(TripMapActivity.class,
				new Intent().putExtra("state_id", LinkHintSerializer.serialize(state))).setup().get();
		assertEquals(activity.getString(R.string.trip_map_title), activity.getTitle().toString());
		waitFor("the trip", () -> activity.journeyResult != null && !activity.swipeRefresh.isRefreshing());
		assertTrue(activity.journeyResult instanceof CrwsConnections.CrwsGetConnectionTrainResult);
		assertEquals(1, activity.journeyResult.getTripsForMap().size());
		// Train S1 runs Borová, Dolní Ves, Hradiště, Kamenice: a marker at each stop; the journey's
		// leg on it, Borová to Hradiště, is two solid runs.
		assertEquals(4, activity.markerIdMap.values().stream().filter(id -> id instanceof JourneyMapActivity.TripStopId).count());
		assertEquals(2, travelledLines(activity.googleMap));
	}

	@Test
	public void aTripTheServiceCannotFindIsNotDrawn() throws Exception
	{
		openTab(0);
		final CrwsDepartures.CrwsGetTrainDataResult result = (CrwsDepartures.CrwsGetTrainDataResult) new CrwsDepartures.CrwsGetTrainDataParam("CZ",
				0, 9999, 0, DateTime.now(), false, "", true, false).createResultUncached((CrwsBase.CrwsContext) BaseTaskHost.instance, TestServers.REQUEST);
		assertFalse(result.isValidResult());
		assertFalse(result.canShowOnMap());
	}
}
