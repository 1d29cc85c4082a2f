/*
 * Starts a stub timetable server before each test and points the static server URLs in CrwsRequest
 * at it. It also tells the stub which JSON keys the client reads for the error id and the message.
 * Each test builds search or page parameters and runs them uncached with a hand-made context. It
 * then checks the parsed result, a parcel round trip, a JSON round trip or the error path.
 * tearDown stops the server and clears the static session.
 */
package cz.aldetor.cpsk.crws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.TestServers;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import stubs.crws.CrwsStubServer;

/**
 * Journey search through the app's timetable requests against the stand-in timetable service.
 */
@RunWith(RobolectricTestRunner.class)
public class CrwsSearchTest
{
	/**
	 * A fresh stub for each test, since JUnit creates a new test instance per test method.
	 */
	private final CrwsStubServer server = new CrwsStubServer();

	/**
	 * A minimal request context with fixed language, version and user id. isUsingTicket follows
	 * the usingTicket field, so a test can flip it between calls.
	 */
	private final CrwsBase.CrwsContext context = new CrwsBase.CrwsContext()
	{
		@Override
		public Context getContext()
		{
			return RuntimeEnvironment.getApplication();
		}

		@Override
		public String getLang()
		{
			return "cs";
		}

		@Override
		public String getAppVersion()
		{
			return "1.0";
		}

		@Override
		public String getUserId()
		{
			return "test";
		}

		@Override
		public boolean isUsingTicket()
		{
			return usingTicket;
		}
	};

	private boolean usingTicket;


	@Before
	public void setUp() throws Exception
	{
		// The returned base address is the prefix for both the timetable path and the resources
		// path set below.
		final String base = server.start(0);
		CrwsBase.CrwsRequest.setServerUrl(base + "crws/");
		CrwsBase.CrwsRequest.setServerUrlResources(base + "res/");
		// The error fields are named by the client's own (hidden) constants.
		server.setErrorKeys(a.a.a.a_2.a(0), a.a.a.a_2.a(1));
	}

	@After
	public void tearDown()
	{
		server.stop();
		// The app's session is static: the next test's application starts it again.
		app.container.BaseTaskHost.instance = null;
		app.log.ServerTimeSync.instance = null;
	}

	/**
	 * Builds a search between two places given by name and runs it without the cache, so every
	 * call reaches the stub server.
	 */
	private CrwsConnections.CrwsSearchConnectionsResult search(String from, String to, DateTime dateTime) throws Exception
	{
		final CrwsConnections.CrwsSearchConnectionsParam param = new CrwsConnections.CrwsSearchConnectionsParam("CZ",
				new CrwsPlaces.CrwsObjectName(from, false), new CrwsPlaces.CrwsObjectName(to, false), null, dateTime, false, -1, 3, false);
		return (CrwsConnections.CrwsSearchConnectionsResult) param.createResultUncached(context, TestServers.REQUEST);
	}

	@Test
	public void searchReturnsTheTimetablesJourneysInOrderAndPagesOn() throws Exception
	{
		// Tomorrow at 07:30 keeps the search in the future whatever time the test runs.
		final DateTime tomorrow = DateTime.now().plusDays(1).withTime(7, 30, 0, 0);
		final CrwsConnections.CrwsSearchConnectionsResult result = search("Borová", "Nová Hora", tomorrow);

		assertTrue(result.isValidResult());
		final ImmutableList<CrwsConnections.CrwsConnectionInfo> conns = result.getInfo().getConnections();
		assertEquals(3, conns.size());
		// The expected journeys leave at 8, 10 and 14, and each arrives one hour later; for
		// example, 10 gives an arrival at 11.
		final int[] depHours = {8, 10, 14};
		for (int i = 0; i < 3; i++) {
			final CrwsConnections.CrwsConnectionInfo conn = conns.get(i);
			assertEquals(depHours[i], conn.getDepDateTime().getHourOfDay());
			assertEquals(depHours[i] + 1, conn.getArrDateTime().getHourOfDay());
			assertEquals(2, conn.getTrains().size());
			assertEquals("Hradiště", conn.getTrains().get(0).getArrStop().getStation().getName());
			assertEquals("Bus 310", conn.getTrains().get(1).getTrainData().getName());
		}
		// Train 2503 of the first journey runs late.
		assertEquals(5, conns.get(0).getTrains().get(0).getDelay());
		// getAllowNext being true means a further page can be requested with the search's handle.
		assertTrue(result.getInfo().getConnInfo().getAllowNext());

		// Requests the page after the third and last journey, using the result's handle; the first
		// journey on that page leaves at 18.
		final CrwsConnections.CrwsGetConnectionsPageParam next = new CrwsConnections.CrwsGetConnectionsPageParam("CZ",
				result.getInfo().getConnInfo().getHandle(), conns.get(2).getId(), CrwsConnections.CrwsGetConnectionsPageParam.MODE_NEXT, 0, false);
		final CrwsConnections.CrwsGetConnectionsPageResult page = (CrwsConnections.CrwsGetConnectionsPageResult) next.createResultUncached(context, TestServers.REQUEST);
		assertTrue(page.isValidResult());
		assertEquals(18, page.getInfo().getConnections().get(0).getDepDateTime().getHourOfDay());
	}

	@Test
	public void storedSearchResultReadsBackTheSameJourneys() throws Exception
	{
		final CrwsConnections.CrwsSearchConnectionsResult result = search("Kamenice", "Lesná", DateTime.now().plusDays(1).withTime(8, 0, 0, 0));
		final Parcel parcel = Parcel.obtain();
		result.writeToParcel(parcel, 0);
		// Rewinds to position 0 after writing, because createFromParcel reads from the current
		// position.
		parcel.setDataPosition(0);
		final CrwsConnections.CrwsSearchConnectionsResult read = CrwsConnections.CrwsSearchConnectionsResult.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		// Compares the parameters and the journey count. Then, for each journey, it compares the
		// aux description, the departure time and the route length of the first train.
		assertEquals(result.getParam(), read.getParam());
		final ImmutableList<CrwsConnections.CrwsConnectionInfo> conns = read.getInfo().getConnections();
		assertEquals(result.getInfo().getConnections().size(), conns.size());
		for (int i = 0; i < conns.size(); i++) {
			final CrwsConnections.CrwsConnectionInfo a = result.getInfo().getConnections().get(i);
			assertEquals(a.getAuxDesc(), conns.get(i).getAuxDesc());
			assertEquals(a.getDepDateTime(), conns.get(i).getDepDateTime());
			assertEquals(a.getTrains().get(0).getTrainData().getRoute().size(), conns.get(i).getTrains().get(0).getTrainData().getRoute().size());
		}
	}

	@Test
	public void unknownPlaceGivesTheServiceError() throws Exception
	{
		// The stub has no place of the first name, so the service answers with its error, id 3.
		final CrwsConnections.CrwsSearchConnectionsResult result = search("Praha", "Borová", DateTime.now().plusDays(1));

		assertFalse(result.isValidResult());
		assertTrue(CrwsBase.CrwsError.isCrwsError(result.getError()));
		assertEquals(3, result.getError().getId());
	}

	@Test
	public void errorWithOnlyAMessageIsReportedAsAnError() throws Exception
	{
		// The service answers with its message and no error id.
		server.setErrorKeys("none", a.a.a.a_2.a(1));
		final CrwsConnections.CrwsSearchConnectionsResult result = search("Praha", "Borová", DateTime.now().plusDays(1));

		assertFalse(result.isValidResult());
		assertTrue(CrwsBase.CrwsError.isCrwsError(result.getError()));
	}

	@Test
	public void descriptionNamesNoTicketServerOnceTheTicketIsLeft() throws Exception
	{
		CrwsBase.CrwsRequest.setTicketServer("tickets.example");
		usingTicket = true;
		// The description names the ticket server while one is set and the context says a ticket
		// is in use; clearing both below removes it.
		assertTrue(CrwsBase.CrwsRequest.getUserDesc(context).contains("tickets.example"));

		// The service menu's ticket server cleared, as SessionPrefs.applyServerUrls passes it on.
		usingTicket = false;
		CrwsBase.CrwsRequest.setTicketServer("");
		assertFalse(CrwsBase.CrwsRequest.getUserDesc(context).contains("tickets.example"));
	}

	@Test
	public void savedJourneyReadsBackItsPrices() throws Exception
	{
		final CrwsConnections.CrwsConnectionInfo conn = search("Kamenice", "Lesná", DateTime.now().plusDays(1).withTime(8, 0, 0, 0))
				.getInfo().getConnections().get(0);
		// As SavedJourney and WatchedJourneysDb store and read a journey.
		final CrwsConnections.CrwsConnectionInfo read = new CrwsConnections.CrwsConnectionInfo(new JSONObject(conn.createJSON().toString()), true);

		assertFalse(conn.getPrices().isEmpty());
		assertEquals(conn.getPrices().size(), read.getPrices().size());
		assertEquals(conn.getPrices().get(0).getPrice(), read.getPrices().get(0).getPrice());
		assertEquals(conn.getPrices().get(0).getSections().size(), read.getPrices().get(0).getSections().size());
	}
}
