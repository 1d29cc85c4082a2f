package cz.aldetor.cpsk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;
import app.state.JourneyMapState;

import com.google.android.gms.maps.model.Marker;

import cz.aldetor.cpsk.activity.JourneyMapActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.activity.TicketPaymentActivity;
import cz.aldetor.cpsk.crws.CrwsBase;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.db.CommonDb;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import serialization.LinkHintSerializer;

/** Screens whose layouts name their views: the journey map's frame and card, the payment form's boxes. */
@RunWith(RobolectricTestRunner.class)
public class LayoutWordsTest
{
	/**
	 * Robolectric keeps statics between tests, so the session and time sync are dropped here and
	 * the next test's application builds its own.
	 */
	@After
	public void forgetSession()
	{
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	@Test
	public void journeyMapFillsTheScreenAndAStopOpensTheCardOverIt() throws Exception
	{
		TestServers.pointAppAtServers();
		// Without this flag the splash shows its missing Play services dialog and starts nothing.
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		Robolectric.buildActivity(SplashActivity.class).setup();
		// TestServers.REQUEST never cancels, so the search runs to the end on this thread and
		// returns the parsed result directly.
		CrwsConnections.CrwsSearchConnectionsResult found = (CrwsConnections.CrwsSearchConnectionsResult)
				new CrwsConnections.CrwsSearchConnectionsParam("CZ", new CrwsPlaces.CrwsObjectName("Borová", false),
						new CrwsPlaces.CrwsObjectName("Nová Hora", false), null, DateTime.now().plusDays(1).withTime(7, 30, 0, 0),
						false, -1, 3, false).createResultUncached((CrwsBase.CrwsContext) BaseTaskHost.instance, TestServers.REQUEST);
		CrwsConnections.CrwsConnectionInfo conn = found.getInfo().getConnections().get(0);
		// The detail request needs the search's handle together with the chosen connection's id,
		// so it only works after the search above.
		CrwsConnections.CrwsGetConnectionParam param = new CrwsConnections.CrwsGetConnectionParam("CZ",
				found.getInfo().getConnInfo().getHandle(), conn.getId(), false, true, false);
		JourneyMapState state = new JourneyMapState(new JourneyMapActivity.JourneyMapActivityParam(param, false, null),
				false, null, "Borová", "Nová Hora", conn.getDepDateTime().getMillis());
		JourneyMapActivity map = Robolectric.buildActivity(JourneyMapActivity.class,
				new Intent().putExtra("state_id", LinkHintSerializer.serialize(state))).setup().get();
		// Each pass sleeps 20 ms and drains the main looper. It ends once a result exists and the
		// refresh spinner has stopped, and fails once 15 s have passed.
		for (long end = System.currentTimeMillis() + 15000; map.journeyResult == null || map.swipeRefresh.isRefreshing(); Thread.sleep(20))
		{
			assertTrue("timed out waiting for the journey", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
		View frame = map.findViewById(R.id.map);
		// Equal heights mean the map fills the content area; the next check rules out both being
		// zero.
		assertEquals(map.rootContent.getHeight(), frame.getHeight());
		assertTrue(frame.getHeight() > 0);
		// The hint the screen shows is the one of its base layout, with its text view.
		assertNotNull(map.hintView.findViewById(R.id.tv_hint));

		// Takes the first marker whose id maps to a trip stop; get() throws if the journey drew
		// none.
		Marker stop = map.markers.stream().filter(m -> map.markerIdMap.get(m.getId()) instanceof JourneyMapActivity.TripStopId)
				.findFirst().get();
		map.onMarkerClick(stop);
		// Runs the work the click posted, so the card is shown before its visibility is read.
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, map.bottomCard.getVisibility());
		assertEquals(map.getString(R.string.close), ((android.widget.Button) map.btnClose).getText().toString());
		// The frame keeps its full height with the card open, so the card lies over the map and
		// does not shrink it.
		assertEquals(map.rootContent.getHeight(), frame.getHeight());
	}

	@Test
	public void paymentFormNamesTheRememberCardBoxAndLabelsTheTermsBox() throws Exception
	{
		TestServers.pointAppAtServers();
		Intent intent = TicketPaymentActivity.createIntent(BaseTaskHost.instance.context, 40, 0, "B1", new CommonDb.Ticket(), null, 1);
		TicketPaymentActivity payment = Robolectric.buildActivity(TicketPaymentActivity.class, intent).setup().get();
		assertEquals(payment.getString(R.string.payment_remember_card), payment.chbRememberCard.getText().toString());
		assertEquals("", payment.chbAgreement.getText().toString());
		assertEquals(payment.getString(R.string.agreement_text).replace("%s", payment.getString(R.string.agreement_text_link)),
				payment.tvAgreement.getText().toString());
	}
}
