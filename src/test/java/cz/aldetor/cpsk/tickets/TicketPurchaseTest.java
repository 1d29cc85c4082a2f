/*
 * Drives the ticket purchase screens under Robolectric. ticketForJourney runs the app's search and
 * price requests directly to build a priced ticket. passengersFor starts the main screen and opens
 * the passengers form for that ticket, and summaryIntent checks out from the form to the basket
 * summary intent. Tests start the summary, payment, offers, dogs, seats, SMS and main screens from
 * such intents, drive them with clicks and hand results back through Robolectric shadows, while
 * idle pumps the main looper until the app's background tasks post their answers. The static
 * BaseTaskHost and ServerTimeSync instances carry the session between steps and are cleared after
 * each test.
 */
package cz.aldetor.cpsk.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;
import app.util3.AppUtils;

import com.google.common.collect.ImmutableList;

import java.time.Duration;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.DogsAndBikesActivity;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.activity.PlacesActivity;
import cz.aldetor.cpsk.activity.PlacesGridAdapter;
import cz.aldetor.cpsk.activity.TicketAlternativeOffersActivity;
import cz.aldetor.cpsk.activity.SmsTicketActivity;
import cz.aldetor.cpsk.activity.TicketPaymentActivity;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.fragment.TicketHistoryFragment;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;
import cz.aldetor.cpsk.view.AlternativeOfferView;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Buying a ticket for a journey of the timetable stand-in, from the passengers form
 * through the basket to the payment form, against the e-shop stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketPurchaseTest
{
	/** The main screen that the test opened on its tickets, ended after the test. */
	private ActivityController<MainActivity> controller;

	/**
	 * Calls TestServers.pointAppAtServers before every test, ahead of any request that a helper or
	 * screen sends.
	 */
	@Before
	public void setUp() throws Exception
	{
		TestServers.pointAppAtServers();
	}

	/**
	 * Clearing the static BaseTaskHost and ServerTimeSync instances makes the next test start
	 * without this test's session. JUnit builds a new test object for each test, so controller is
	 * null unless this test set it, and only the tests that keep the main screen tear it down.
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


	/**
	 * A journey Borová → Kamenice found through the app's own search request, with its e-shop offer
	 * from the price request that the results list sends before the buy button opens the passengers.
	 */
	private static CommonDb.Ticket ticketForJourney() throws Exception
	{
		return ticketForJourney("Borová", "Kamenice");
	}

	/**
	 * Searches the CZ timetable from 08:00 today and runs the request synchronously through
	 * createResultUncached. It then prices the first connection found under the search's handle.
	 * The test fails here if either result is invalid or if the priced connection carries no
	 * offer.
	 */
	private static CommonDb.Ticket ticketForJourney(String from, String to) throws Exception
	{
		CrwsConnections.CrwsSearchConnectionsParam param = new CrwsConnections.CrwsSearchConnectionsParam("CZ",
				new CrwsPlaces.CrwsObjectName(from, false), new CrwsPlaces.CrwsObjectName(to, false), null,
				new DateTime().withTime(8, 0, 0, 0), false, -1, 3, false);
		CrwsConnections.CrwsSearchConnectionsResult result = (CrwsConnections.CrwsSearchConnectionsResult)
				param.createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
		assertTrue(result.isValidResult());
		// The search's handle is passed to the price request and kept for the passengers form
		// below.
		int handle = result.getInfo().getConnInfo().getHandle();
		CrwsConnections.CrwsGetConnectionWithPriceRequestResult priced = (CrwsConnections.CrwsGetConnectionWithPriceRequestResult)
				new CrwsConnections.CrwsGetConnectionWithPriceRequestParam("CZ", handle,
						result.getInfo().getConnections().get(0).getId(), false, false, "", false)
						.createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
		assertTrue(priced.isValidResult());
		assertNotNull(priced.getInfo().getPriceOffer());
		// The handle is kept in BaseTaskHost.instance.retryCount. passengersFor reads it back for
		// the passengers intent, and the return-ticket test compares it with the form's handle.
		BaseTaskHost.instance.retryCount = handle;
		CommonDb.Ticket ticket = new CommonDb.Ticket();
		// The ticket holds only the priced outbound connection, and no return journey is set.
		ticket.setOutboundConnection(priced.getInfo());
		return ticket;
	}

	/** The buy button lives in the main screen, whose start seeds the passenger types the form reads. */
	private static PassengersActivity passengersFor(CommonDb.Ticket ticket)
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		// idle lets the main screen's start-up tasks post their results before the form's intent
		// is built.
		idle();
		// Passes the handle that ticketForJourney stored in retryCount, so this helper must follow
		// a ticketForJourney call in the same test.
		Intent intent = PassengersActivity.newTicketIntent(BaseTaskHost.instance.context, ticket, false,
				BaseTaskHost.instance.retryCount, ImmutableList.of());
		// setup drives the form through create, start and resume, so its fields are filled when it
		// is returned.
		return Robolectric.buildActivity(PassengersActivity.class, intent).setup().get();
	}

	/** Checkout from the passengers form (two passengers, one with a reduction) up to the basket summary. */
	private static Intent summaryIntent() throws Exception
	{
		PassengersActivity passengers = passengersFor(ticketForJourney());
		// The form starts with one passenger, so after this add the new passenger is at index 1.
		passengers.addPassengerListener.onClick(passengers.addPassengerButton);
		CommonDb.Passenger child = passengers.passengers.get(1);
		CommonDb.PassengerTypesAndReductions types = BaseTaskHost.instance.getSettings().getPassengerTypes();
		// Gives the second passenger the second entry of getReductions2, taken from the passenger
		// types loaded when the main screen started.
		child.setReductions(ImmutableList.of(types.getReductions2().get(1)));
		// The form ignores taps within a second of its start (Robolectric's clock starts near zero).
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		passengers.summaryClickListener.onClick(passengers.gotoSummaryLayout);
		// idle lets the checkout request finish, so the start of the summary is recorded on the
		// shadow.
		idle();

		// getNextStartedActivity returns null when nothing was started, which is why the next
		// assert carries a message.
		Intent next = Shadows.shadowOf(passengers).getNextStartedActivity();
		assertNotNull("checkout did not reach the summary", next);
		assertEquals(TicketSummaryActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * Runs 40 rounds of main-looper idling with a real 50 ms sleep each, about 2000 ms in all. A
	 * final idle delivers any result posted during the last sleep. A task that takes longer leaves
	 * its result unposted, and the asserts that follow fail.
	 */
	private static void idle()
	{
		// The app's tasks run on its own background threads and post their results to the main looper.
		for (int i = 0; i < 40; i++)
		{
			ShadowLooper.idleMainLooper();
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void buyButtonOpensThePassengersFormWithOnePassenger() throws Exception
	{
		PassengersActivity passengers = passengersFor(ticketForJourney());
		// A fresh form holds one passenger and shows that count as the text "1".
		assertEquals(1, passengers.passengers.size());
		assertEquals("1", passengers.passengersNumberText.getText().toString());
	}

	@Test
	@Config(shadows = ShadowDeviceWithoutGl.class)
	public void twoPassengersOneWithReductionReachTheBasketSummary() throws Exception
	{
		Intent next = summaryIntent();
		// The summary's parameter travels as a parcelable extra keyed by the name of the summary
		// activity's class.
		TicketSummaryActivity.TicketsSummaryActivityParam param = next.getParcelableExtra(TicketSummaryActivity.class.getName());
		assertEquals(2, TicketSummaryActivity.TicketsSummaryActivityParam.extractPassengers(param).size());
		// The offer passed to the summary must report getCanBuyTicketEsws as true.
		assertTrue(TicketSummaryActivity.TicketsSummaryActivityParam.extractOffer(param).getCanBuyTicketEsws());
	}

	@Test
	public void paymentWithoutEmailShowsTheCodesOwnMessage() throws Exception
	{
		CommonDb.Ticket ticket = ticketForJourney();
		Intent intent = TicketPaymentActivity.createIntent(BaseTaskHost.instance.context, 40, 0, "B1", ticket, null, 1);
		TicketPaymentActivity payment = Robolectric.buildActivity(TicketPaymentActivity.class, intent).setup().get();
		idle();
		// Empty email with the agreement checked: the test expects the payment_email_required
		// message in the error dialog.
		payment.etUserEmail.setText("");
		payment.chbAgreement.setChecked(true);
		// As in summaryIntent, the clock moves two seconds before the tap.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		payment.rlPay.performClick();
		idle();
		String expected = payment.getString(R.string.payment_email_required);
		// The error dialog is looked up by DialogsFragment.DIALOG_TAG, and shows then searches its
		// window's views for the exact message text.
		DialogFragment dialog = (DialogFragment) payment.getSupportFragmentManager().findFragmentByTag(DialogsFragment.DIALOG_TAG);
		assertNotNull("no error dialog", dialog);
		assertTrue(shows(dialog.getDialog().getWindow().getDecorView(), expected));
	}

	@Test
	public void paidTicketOpensTheTicketsTab()
	{
		// The payment screen sends its result to the running main screen (single top).
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		// newIntent delivers the payment result to the running instance, as a single-top start
		// would, and idle lets the screen switch its navigator.
		controller.newIntent(MainActivity.paymentResultIntent(BaseTaskHost.instance.context, "T1"));
		idle();
		MainActivity main = controller.get();
		assertTrue(main.navigator.getCurrentFragment() instanceof TicketHistoryFragment);
	}

	@Test
	public void smsTicketScreenLoadsThePriceList()
	{
		SmsTicketActivity sms = Robolectric.buildActivity(SmsTicketActivity.class).setup().get();
		idle();
		assertNotNull(sms.smsContainer);
		// Either outcome of the price list load is accepted: the container filled with rows, or
		// the no-timetable text shown.
		assertTrue(sms.smsContainer.getChildCount() > 0 || sms.noTimetableText.getVisibility() == android.view.View.VISIBLE);
	}

	@Test
	@Config(shadows = ShadowDeviceWithoutGl.class)
	public void twoDogsPricedOnTheirScreenShowInTheBasketSummary() throws Exception
	{
		TicketSummaryActivity summary = Robolectric.buildActivity(TicketSummaryActivity.class, summaryIntent()).setup().get();
		idle();
		// Robolectric only records the start for a result, so the test reads that request and
		// builds the dogs screen from its intent itself.
		summary.addDogLayout.performClick();
		ShadowActivity.IntentForResult request = Shadows.shadowOf(summary).getNextStartedActivityForResult();
		assertEquals(667, request.requestCode);
		DogsAndBikesActivity dogs = Robolectric.buildActivity(DogsAndBikesActivity.class, request.intent).setup().get();
		idle();
		// The screen prices one dog at its start; plus prices two.
		assertEquals("1", dogs.countView.getText().toString());
		dogs.plusLayout.performClick();
		idle();
		assertEquals("2", dogs.countView.getText().toString());
		// With two dogs, the price must read 3000 in the units of AppUtils.formatPrice, formatted
		// in the screen's currency.
		assertEquals(AppUtils.formatPrice(3000, dogs.activityParam.currency, -1, dogs, true), dogs.priceView.getText().toString());

		// The use menu item must finish the screen with RESULT_OK. receiveResult then hands its
		// result intent to the summary under the original request intent, as Android does on
		// return.
		Shadows.shadowOf(dogs).clickMenuItem(R.id.use);
		idle();
		assertTrue(dogs.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(dogs).getResultCode());
		Shadows.shadowOf(summary).receiveResult(request.intent, Activity.RESULT_OK, Shadows.shadowOf(dogs).getResultIntent());
		idle();
		assertEquals(View.VISIBLE, summary.chosenDogLayout.getVisibility());
		// The summary must show the chosen dog row, with its text filled with the count 2.
		assertEquals(summary.getString(R.string.tickets_summary_dogs, "2"), summary.dogInfoText.getText().toString());
	}

	@Test
	@Config(shadows = ShadowDeviceWithoutGl.class)
	public void aJourneySoldAtTwoFaresListsTheOffersAndTheChosenOneGoesToANewBasket() throws Exception
	{
		// The bus journey is sold at two fares, so the form's button leads to the offers.
		PassengersActivity passengers = passengersFor(ticketForJourney("Lesná", "Mlýnek"));
		// With two fares the form's button carries the offers label, and the test checks this
		// before the tap.
		assertEquals(passengers.getString(R.string.passengers_goto_alternative_offers),
				((TextView) passengers.findViewById(R.id.tv_goto_summary)).getText().toString());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		passengers.gotoSummaryLayout.performClick();
		idle();
		Intent next = Shadows.shadowOf(passengers).getNextStartedActivity();
		assertNotNull("the offers were not listed", next);
		assertEquals(TicketAlternativeOffersActivity.class.getName(), next.getComponent().getClassName());

		TicketAlternativeOffersActivity offers = Robolectric.buildActivity(TicketAlternativeOffersActivity.class, next).setup().get();
		// One view per fare is listed, two here, and the fare names appear exactly as the
		// journey's data gives them.
		assertEquals(2, offers.offersContainer.getChildCount());
		assertTrue(shows(offers.offersContainer, "Základní jízdné"));
		assertTrue(shows(offers.offersContainer, "Akční jízdné"));
		// The user chooses the cheaper fare: it is priced and put into a new basket.
		((AlternativeOfferView) offers.offersContainer.getChildAt(1)).chooseOfferLayout.performClick();
		idle();
		assertEquals("A2", offers.chosenOffer.getOfferID());
		// Once the choice is priced, the screen shows that offer's price in its currency.
		assertEquals(AppUtils.formatPrice(offers.chosenOffer.getPrice(), offers.activityParam.getCurrency(), -1, offers, true),
				offers.priceView.getText().toString());
		Intent summary = Shadows.shadowOf(offers).getNextStartedActivity();
		assertNotNull("the basket summary did not open", summary);
		assertEquals(TicketSummaryActivity.class.getName(), summary.getComponent().getClassName());
		TicketSummaryActivity.TicketsSummaryActivityParam param = summary.getParcelableExtra(TicketSummaryActivity.class.getName());
		// The started summary must carry the basket ID and price handle that the offers screen
		// holds for the chosen offer.
		assertEquals(offers.basketId, param.getBasketId());
		assertEquals(offers.priceHandle, param.getOffer().getPriceHandle());
	}

	@Test
	@Config(shadows = ShadowDeviceWithoutGl.class)
	public void seatsChosenOnTheSchemaReplaceTheSeatsOfTheOffer() throws Exception
	{
		TicketSummaryActivity summary = Robolectric.buildActivity(TicketSummaryActivity.class, summaryIntent()).setup().get();
		idle();
		// The offer holds a seat for each passenger; the journey lists them with a link to change them.
		assertEquals("201, 202", ((TextView) summary.findViewById(R.id.txt_place_value)).getText().toString());
		summary.findViewById(R.id.txt_place_button).performClick();
		idle();
		ShadowActivity.IntentForResult request = Shadows.shadowOf(summary).getNextStartedActivityForResult();
		assertNotNull("the seat schema did not open", request);
		assertEquals(666, request.requestCode);

		PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, request.intent).setup().get();
		idle();
		// The pager's pages are tagged with their position plus 5000, so the grid of the page in
		// view is found by that tag.
		GridView grid = places.viewPager.findViewWithTag(places.viewPager.getCurrentItem() + 5000).findViewById(R.id.grid_view);
		tapSeat(grid, 205);
		tapSeat(grid, 206);
		// After seats 205 and 206 are tapped, use must finish the schema with RESULT_OK, and its
		// result must replace 201 and 202 in the summary.
		Shadows.shadowOf(places).clickMenuItem(R.id.use);
		idle();
		assertTrue(places.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(places).getResultCode());
		Shadows.shadowOf(summary).receiveResult(request.intent, Activity.RESULT_OK, Shadows.shadowOf(places).getResultIntent());
		idle();
		assertEquals("205, 206", ((TextView) summary.findViewById(R.id.txt_place_value)).getText().toString());
	}

	/**
	 * Finds the adapter position whose item number equals the seat, skipping null cells. It clicks
	 * that position through performItemClick with a freshly made view, so the grid's item listener
	 * runs as on a tap. A seat missing from the coach shown fails the test.
	 */
	private static void tapSeat(GridView grid, int seat)
	{
		PlacesGridAdapter adapter = (PlacesGridAdapter) grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (adapter.items[i] != null && adapter.items[i].getNum() == seat)
			{
				grid.performItemClick(adapter.getView(i, null, grid), i, 0);
				return;
			}
		}
		throw new AssertionError("no seat " + seat + " in the coach shown");
	}

	@Test
	public void inReturnTicketModeTheHeaderBuysTheOutboundJourneyAlone() throws Exception
	{
		CommonDb.Ticket ticket = ticketForJourney();
		// Journey results and detail send their ticket to the running main screen (single top).
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		// After this intent the screen must be in ticket mode on the journey search, with the
		// back-ticket title and a header offering to go on without the return.
		controller.newIntent(MainActivity.ticketIntent(BaseTaskHost.instance.context, ticket, "CZ"));
		idle();
		MainActivity main = controller.get();
		assertTrue(main.ticketMode);
		assertTrue(main.navigator.getCurrentFragment() instanceof FjParamFragment);
		assertEquals(main.getString(R.string.title_journeys_for_back_ticket), main.getSupportActionBar().getTitle().toString());
		assertEquals(View.VISIBLE, main.rootHeader.getVisibility());
		assertTrue(shows(main.gotoPassengersLayout, main.getString(R.string.main_goto_passengers_without_back_ticket)));

		// The header buys the outbound journey alone: the passengers form opens for it.
		main.gotoPassengersLayout.performClick();
		// The header's tap starts the passengers form directly, and the test builds the form from
		// the recorded intent.
		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		assertNotNull("the header did not lead on", next);
		assertEquals(PassengersActivity.class.getName(), next.getComponent().getClassName());
		PassengersActivity passengers = Robolectric.buildActivity(PassengersActivity.class, next).setup().get();
		// The form must receive the same outbound connection, and the handle that ticketForJourney
		// stored.
		assertEquals(ticket.getOutboundConnection().getId(), passengers.ticket.getOutboundConnection().getId());
		assertEquals(BaseTaskHost.instance.retryCount, passengers.handle);
	}

	/**
	 * Searches the view tree depth-first for a TextView whose whole text equals the given string.
	 * A partial match does not count, and the first hit ends the search.
	 */
	private static boolean shows(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
		{
			return true;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				if (shows(((ViewGroup) view).getChildAt(i), text))
				{
					return true;
				}
			}
		}
		return false;
	}
}
