package cz.aldetor.cpsk.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;
import app.state.JourneyMapState;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.AcMapActivity;
import cz.aldetor.cpsk.activity.JourneyMapActivity;
import cz.aldetor.cpsk.activity.TripMapActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses;
import cz.aldetor.cpsk.crws.CrwsBase;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsPlaces;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import serialization.LinkHintSerializer;

/**
 * Jobs 42-44: the map screens open from the app's start with the stand-ins' data. Google Maps
 * gives no map here, so each screen runs its own path for a map that is not ready.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest
{

	@After
	public void forgetSession()
	{
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/** The first journey of tomorrow's search from Borová to Nová Hora on the stand-in service. */
	private CrwsConnections.CrwsSearchConnectionsResult search() throws Exception
	{
		final CrwsConnections.CrwsSearchConnectionsParam param = new CrwsConnections.CrwsSearchConnectionsParam("CZ",
				new CrwsPlaces.CrwsObjectName("Borová", false), new CrwsPlaces.CrwsObjectName("Nová Hora", false), null,
				DateTime.now().plusDays(1).withTime(7, 30, 0, 0), false, -1, 3, false);
		final CrwsConnections.CrwsSearchConnectionsResult result = (CrwsConnections.CrwsSearchConnectionsResult) param
				.createResultUncached((CrwsBase.CrwsContext) BaseTaskHost.instance, TestServers.REQUEST);
		assertTrue(result.isValidResult());
		return result;
	}

	private static void waitFor(JourneyMapActivity activity) throws InterruptedException
	{
		for (int i = 0; i < 200 && activity.journeyResult == null; i++)
		{
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void acMapOpensForTheDepartureFormWithTheEnginesTimetable() throws Exception
	{
		TestServers.pointAppAtServers();
		// The main screen loads the engine on start, which selects the data file's first timetable.
		((AppSession) BaseTaskHost.instance).getCppManager();
		final AcMapActivity.AcMapActivityParam param = new AcMapActivity.AcMapActivityParam(
				new CppAcAlgClasses.CppAcAlgId(BaseTaskHost.instance.getSettings().getCombId()), true, true, "Odkud", "", false);
		final AcMapActivity activity = Robolectric.buildActivity(AcMapActivity.class,
				new Intent().putExtra(AcMapActivity.class.getName(), param)).setup().get();
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());
		assertEquals(param.algId, activity.param.algId);
	}

	@Test
	public void journeyMapLoadsTheConnectionOfItsPage() throws Exception
	{
		TestServers.pointAppAtServers();
		final CrwsConnections.CrwsSearchConnectionsResult found = search();
		final CrwsConnections.CrwsConnectionInfo conn = found.getInfo().getConnections().get(0);
		final CrwsConnections.CrwsGetConnectionParam param = new CrwsConnections.CrwsGetConnectionParam("CZ",
				found.getInfo().getConnInfo().getHandle(), conn.getId(), false, true, false);
		final JourneyMapState state = new JourneyMapState(new JourneyMapActivity.JourneyMapActivityParam(param, false,
				new JourneyMapActivity.JourneyMapConnIdsList(found.getInfo().getConnections(), 0, false, false)), false, null,
				"Borová", "Nová Hora", conn.getDepDateTime().getMillis());
		final JourneyMapActivity activity = Robolectric.buildActivity(JourneyMapActivity.class,
				new Intent().putExtra("state_id", LinkHintSerializer.serialize(state))).setup().get();
		waitFor(activity);
		assertNotNull("no journey arrived", activity.journeyResult);
		assertEquals(conn.getId(), activity.journeyResult.getConnection().getId());
		assertEquals(2, activity.journeyResult.getTripsForMap().size());
		assertEquals(3, activity.journeyPager.getAdapter().getCount());
	}

	@Test
	public void tripMapLoadsTheTrainWithItsTitle() throws Exception
	{
		TestServers.pointAppAtServers();
		final CrwsConnections.CrwsSearchConnectionsResult found = search();
		final CrwsConnections.CrwsConnectionInfo conn = found.getInfo().getConnections().get(0);
		final CrwsConnections.CrwsGetConnectionTrainParam param = new CrwsConnections.CrwsGetConnectionTrainParam("CZ",
				found.getInfo().getConnInfo().getHandle(), conn.getId(), 0, conn.getTrains().get(0).getDelayQuery(), false, false);
		final JourneyMapState state = new JourneyMapState(new JourneyMapActivity.JourneyMapActivityParam(param.cloneWithCoors(true), true, null),
				false, null, null, null, conn.getDepDateTime().getMillis());
		final TripMapActivity activity = Robolectric.buildActivity(TripMapActivity.class,
				new Intent().putExtra("state_id", LinkHintSerializer.serialize(state))).setup().get();
		assertEquals(activity.getString(R.string.trip_map_title), activity.getTitle().toString());
		waitFor(activity);
		assertTrue(activity.journeyResult instanceof CrwsConnections.CrwsGetConnectionTrainResult);
		assertEquals(1, activity.journeyResult.getTripsForMap().size());
	}
}
