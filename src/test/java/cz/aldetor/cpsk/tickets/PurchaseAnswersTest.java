/*
 * Robolectric tests that drive the ticket purchase from passenger choice through basket and
 * payment to the ticket's detail page, using the servers that TestServers sets up. The helpers run
 * e-shop requests directly through createResultUncached, poll the main looper until a condition
 * holds, and search view trees for a ticket's history row. Tests that open the main screen keep
 * its controller in a field, so tearDown can end it. After each test, the shared BaseTaskHost and
 * ServerTimeSync instances are cleared.
 */
package cz.aldetor.cpsk.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;
import app.ui.TimeFormats;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.common.collect.ImmutableList;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.activity.ShareDialogActivity;
import cz.aldetor.cpsk.activity.TicketPaymentActivity;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.esws.EswsBase;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsPayment;
import cz.aldetor.cpsk.fragment.TicketHistoryFragment;
import cz.aldetor.cpsk.fragment.TicketsFragment;
import cz.aldetor.cpsk.ids.duk.view.DukTicketDetailView;
import cz.aldetor.cpsk.ids.idzk.view.IdzkTicketDetailView;
import cz.aldetor.cpsk.view.TicketHistoryPassengerLine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import tickets.TicketUtils;

/**
 * The stand-ins price each passenger by type and reduction, a card page
 * left unpaid is told as unfinished, and a ticket carries the journey and passengers bought.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseAnswersTest
{
	/**
	 * Each test starts with the app's settings pointed at the test servers, before any screen is
	 * built or request is run.
	 */
	@Before
	public void setUp() throws Exception
	{
		TestServers.pointAppAtServers();
		// Turns off the Play Services check so building the screens does not depend on it.
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
	}

	/**
	 * Runs after every test, whether or not it opened the main screen. The controller stays null
	 * in tests that never call regionalPageOf.
	 */
	@After
	public void tearDown()
	{
		// As Android ends a finishing screen: a ticket load of its own still under way goes with it,
		// so its answer does not reach the next test's start
		if (controller != null)
			controller.pause().stop().destroy();
		// Clearing both singletons means the next test starts without this test's host or synced
		// server time.
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/**
	 * The result type comes from the assignment target. If the caller asks for the wrong result
	 * class, a ClassCastException is thrown at the caller's assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T run(EswsBase.BaseRequest param)
	{
		return (T) param.createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
	}

	/**
	 * Polls for up to ten real seconds, running the main looper's pending work every 10 ms. A
	 * timeout does not fail, so each caller asserts its condition afterwards.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// A last idle runs any work posted by the step that made the condition true.
		ShadowLooper.idleMainLooper();
	}

	/** A new basket holding the journey's offer, for the ticket system that the connection id picks. */
	private static String basketWith(EshopFollowsRequestTest.Priced journey, int connId)
	{
		// An empty-string basket parameter creates a new basket; the id comes back as the info's
		// data.
		String basketId = ((EswsBasket.EswsCreateBasketResult) run(new EswsBasket.EswsCreateBasketParam(""))).getInfo().getData();
		// The last two arguments hold the way back's handle and connection id, as the return case
		// below shows. Here -1, -1 adds a one-way offer.
		assertTrue(((EswsBase.BaseResult) run(new EswsBasket.EswsAddToBasketParam(basketId, journey.priceHandle(), journey.handle, connId, -1, -1))).isValidResult());
		return basketId;
	}

	@Test
	@Config(shadows = ShadowDeviceWithoutGl.class)
	public void aChildAndAReductionPayLessThanAnAdult() throws Exception
	{
		// The main screen is set up and its posted work run before the passenger screen is built
		// on the same host.
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		// Journey index 0 from Borová to Kamenice, priced with no extra request JSON.
		EshopFollowsRequestTest.Priced journey = EshopFollowsRequestTest.priced("Borová", "Kamenice", 0, "");
		CommonDb.Ticket ticket = new CommonDb.Ticket();
		ticket.setOutboundConnection(journey.conn);
		// The journey's handle goes into retryCount. The same handle is passed in the passenger
		// screen's intent.
		BaseTaskHost.instance.retryCount = journey.handle;
		PassengersActivity passengers = Robolectric.buildActivity(PassengersActivity.class, PassengersActivity.newTicketIntent(
				BaseTaskHost.instance.context, ticket, false, journey.handle, ImmutableList.of())).setup().get();
		// An adult, a child and an adult with the child's reduction.
		passengers.addPassengerListener.onClick(passengers.addPassengerButton);
		// The screen starts with one passenger, so two clicks make the three that the price count
		// below expects.
		passengers.addPassengerListener.onClick(passengers.addPassengerButton);
		CommonDb.PassengerTypesAndReductions types = BaseTaskHost.instance.getSettings().getPassengerTypes();
		// Passenger type index 1 is the one whose fare type is asserted below as the child fare.
		passengers.passengers.get(1).setPassengerType((CommonDb.PassengerType) types.getPassengerTypes().get(1));
		passengers.passengers.get(2).setReductions(ImmutableList.of(types.getReductions2().get(1)));
		// The clock moves on two seconds before the checkout click, as it does before the pay
		// click in the card-page test.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		passengers.summaryClickListener.onClick(passengers.gotoSummaryLayout);
		// A one-element array lets the lambda keep the found intent, because locals it captures
		// must be effectively final.
		final Intent[] next = new Intent[1];
		waitFor(() -> {
			// getNextStartedActivity consumes each intent. Any other screen started before the
			// summary is passed over on later polls.
			Intent started = Shadows.shadowOf(passengers).getNextStartedActivity();
			if (started != null && started.getComponent() != null
					&& TicketSummaryActivity.class.getName().equals(started.getComponent().getClassName()))
				next[0] = started;
			return next[0] != null;
		});
		assertNotNull("checkout did not reach the summary", next[0]);
		// The summary's parameter is stored under the summary class's full name.
		TicketSummaryActivity.TicketsSummaryActivityParam param = next[0].getParcelableExtra(TicketSummaryActivity.class.getName());
		// The first part holds one price per passenger, in the order the passengers were added:
		// adult, child, reduced adult.
		List<?> prices = TicketSummaryActivity.TicketsSummaryActivityParam.extractOffer(param).getParts().get(0).getPrices();
		assertEquals(3, prices.size());
		int adult = ((EswsBasket.EswsBasketOffersPricesInfo) prices.get(0)).getPrice();
		assertTrue(((EswsBasket.EswsBasketOffersPricesInfo) prices.get(1)).getPrice() < adult);
		assertTrue(((EswsBasket.EswsBasketOffersPricesInfo) prices.get(2)).getPrice() < adult);
		// The basket names each passenger's fare type for the summary's tariff row.
		assertEquals("Dítě 6–15 let", ((EswsBasket.EswsBasketOffersPricesInfo) prices.get(1)).getFareType());

		// A return's way back priced for an adult and a child prices its way there (shown priced for one) for them too.
		EshopFollowsRequestTest.Priced there = EshopFollowsRequestTest.priced("Borová", "Kamenice", 1, "");
		// The way back is priced with a request that names the way there by its handle and
		// connection id, and two passengers (ids 1 and 2).
		EshopFollowsRequestTest.Priced back = EshopFollowsRequestTest.priced("Kamenice", "Borová", 1, "{\"priceRequestInfo\":{\"connHandleThere\":"
				+ there.handle + ",\"connIdThere\":" + there.conn.getId() + ",\"passengers\":[{\"passengerId\":1},{\"passengerId\":2}]}}");
		String basketId = ((EswsBasket.EswsCreateBasketResult) run(new EswsBasket.EswsCreateBasketParam(""))).getInfo().getData();
		// The offer is added with the way back's price handle, followed by the way there and the
		// way back as handle and connection-id pairs.
		run(new EswsBasket.EswsAddToBasketParam(basketId, back.priceHandle(), there.handle, there.conn.getId(), back.handle, back.conn.getId()));
		EswsBasket.EswsBasketOffersInfo offer = ((EswsBasket.EswsGetBasketInfoResult) run(new EswsBasket.EswsGetBasketInfoParam(basketId, false))).getInfo().getOffers().get(0);
		List<?> wayThere = offer.getParts().get(0).getPrices();
		// The way there's prices come from the same offer. The child at index 1 must pay less than
		// the adult at index 0.
		assertTrue(((EswsBasket.EswsBasketOffersPricesInfo) wayThere.get(1)).getPrice() < ((EswsBasket.EswsBasketOffersPricesInfo) wayThere.get(0)).getPrice());
	}

	@Test
	public void aCardPageLeftUnpaidSaysSoAndGivesNoTicket() throws Exception
	{
		EshopFollowsRequestTest.Priced journey = EshopFollowsRequestTest.priced("Hradiště", "Kamenice", 0, "");
		// The basket is for the journey's own connection id.
		String basketId = basketWith(journey, journey.conn.getId());
		CommonDb.Ticket ticket = new CommonDb.Ticket();
		ticket.setOutboundConnection(journey.conn);
		ActivityController<TicketPaymentActivity> controller = Robolectric.buildActivity(TicketPaymentActivity.class, TicketPaymentActivity.createIntent(
				BaseTaskHost.instance.context, journey.conn.getPriceOffer().getPrice(), 0, basketId, ticket, null, 1)).setup();
		TicketPaymentActivity payment = controller.get();
		// The pay button is used only after the screen has loaded and chosen a payment type.
		waitFor(() -> payment.chosenPaymentType != null);
		// Both the email and the agreement box are filled before paying.
		payment.etUserEmail.setText("eva@example.sk");
		payment.chbAgreement.setChecked(true);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		payment.rlPay.performClick();
		// The card page opens; the buyer comes back from it without paying.
		waitFor(() -> Shadows.shadowOf(payment).peekNextStartedActivity() != null);
		assertNotNull("the card page did not open", Shadows.shadowOf(payment).getNextStartedActivity());
		// A pause followed by a resume plays the buyer coming back from the card page.
		controller.pause().resume();
		waitFor(() -> payment.paymentDialog.getActiveButton().isEnabled());
		assertNull(payment.getSupportFragmentManager().findFragmentByTag("PaymentSuccessDialog"));
		// The expected status depends on whether the payment page opened in custom tabs or in the
		// browser.
		assertEquals(payment.getString(payment.paymentInCustomTabs ? R.string.payment_dialog_finish_in_payment_gateway : R.string.payment_dialog_finish_in_browser),
				payment.paymentDialog.statusText.getText().toString());
		// Cancelling the payment left unpaid says it failed, not that it was paid.
		payment.paymentDialog.stopPaymentView.performClick();
		waitFor(() -> payment.getSupportFragmentManager().findFragmentByTag("PaymentFailureDialog") != null);
		assertNotNull(payment.getSupportFragmentManager().findFragmentByTag("PaymentFailureDialog"));
		assertNull(payment.getSupportFragmentManager().findFragmentByTag("PaymentSuccessDialog"));
		// The server's basket is checked directly: an unpaid basket has no tickets.
		EswsBasket.EswsGetBasketInfoResult basket = run(new EswsBasket.EswsGetBasketInfoParam(basketId, false));
		assertTrue(basket.getInfo().getTickets().isEmpty());
	}

	@Test
	public void aCardPaymentTypeStaysACardPaymentAfterTheScreensStateIsRestored() throws Exception
	{
		// A card type built from JSON with paymentType 1 and flags 1.
		EswsPayment.EswsPaymentTypeInfo card = new EswsPayment.EswsPaymentTypeInfo(new JSONObject().put("paymentType", 1).put("flags", 1));
		Parcel parcel = Parcel.obtain();
		card.writeToParcel(parcel, 0);
		// The position is rewound to 0 so that reading starts at the first written byte.
		parcel.setDataPosition(0);
		EswsPayment.EswsPaymentTypeInfo read = EswsPayment.EswsPaymentTypeInfo.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertTrue(read.isPaymentByCard());
	}

	/**
	 * A depth-first search for the history row of the given ticket id. It returns null when no row
	 * under view matches.
	 */
	private static TicketHistoryPassengerLine line(View view, String ticketId)
	{
		if (view instanceof TicketHistoryPassengerLine && ((TicketHistoryPassengerLine) view).ticketInfo.getId().equals(ticketId))
			return (TicketHistoryPassengerLine) view;
		// The instanceof check in the loop condition stops the loop at once for views that are not
		// groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			TicketHistoryPassengerLine found = line(((ViewGroup) view).getChildAt(i), ticketId);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The main screen that the test opened on its tickets, ended after the test. */
	private ActivityController<MainActivity> controller;

	/**
	 * Set by regionalPageOf; the share test uses it to click the menu and read strings.
	 */
	private MainActivity main;

	/** Pays the basket at the card page and opens its ticket from the tickets tab; returns the regional view its page shows. */
	private View regionalPageOf(String basketId) throws Exception
	{
		// Pays with the first payment type the basket offers.
		EswsPayment.EswsPaymentTypeInfo card = ((EswsPayment.EswsGetPaymentTypes2Result) run(new EswsPayment.EswsGetPaymentTypes2Param(basketId, "test")))
				.getInfo().getPaymentTypes().get(0);
		// The return URL is the app's payment scheme followed by "://".
		EswsPayment.EswsPaymentStart2Result started = run(new EswsPayment.EswsPaymentStart2Param(basketId, BaseTaskHost.instance.getUserId(),
				card.getPaymentType(), card.getPaymentTypeDetail(), "Eva", "Malá", "eva@example.sk", "",
				BaseTaskHost.instance.getContext().getString(R.string.app_payment_return_scheme) + "://", true, true, 0));
		// Posts to the card page's pay address without following its redirect. Reading the
		// response code sends the request, so the basket is paid before the finish call.
		HttpURLConnection page = (HttpURLConnection) new URL(started.getInfo().getPaymentUrl() + "/pay").openConnection();
		page.setRequestMethod("POST");
		page.setInstanceFollowRedirects(false);
		page.getResponseCode();
		page.disconnect();
		EswsPayment.EswsPaymentFinished2Result finished = run(new EswsPayment.EswsPaymentFinished2Param(basketId, ""));
		String ticketId = finished.getInfo().getTickets().get(0).getId();

		// The controller is kept so tearDown can end this screen. visible() attaches the screen's
		// window.
		main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).visible().get();
		BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		// Bottom menu item 2 opens the ticket history, as the cast below requires.
		nav.setSelectedItemId(nav.getMenu().getItem(2).getItemId());
		ShadowLooper.idleMainLooper();
		TicketHistoryFragment history = (TicketHistoryFragment) main.navigator.getCurrentFragment();
		waitFor(() -> line(history.listView, ticketId) != null);
		// Tapping the row's root layout replaces the history with the ticket pager.
		line(history.listView, ticketId).findViewById(R.id.root_layout).performClick();
		ShadowLooper.idleMainLooper();
		TicketsFragment pager = (TicketsFragment) main.navigator.getCurrentFragment();
		// The regional view goes into the fl_regional_ticket frame of the page the pager currently
		// shows.
		ViewGroup frame = pager.pagerAdapter.getFragment(pager.viewPager.getCurrentItem()).getView().findViewById(R.id.fl_regional_ticket);
		// The frame gets its view only after the ticket loads, so the test waits for a child.
		waitFor(() -> frame.getChildCount() > 0);
		return frame.getChildAt(0);
	}

	@Test
	public void aTicketsShareTextAndRegionalPageShowTheJourneyBought() throws Exception
	{
		// Train S1 runs Borová → Kamenice; the ticket is for Dolní Ves → Hradiště, of the IDZK system (connection id 4):
		// the 14:12 train's journey on to Lesná, whose bus the e-shop doesn't sell.
		EshopFollowsRequestTest.Priced journey = EshopFollowsRequestTest.priced("Dolní Ves", "Lesná", 3, "");
		// Bit 0 of the second part's flags must be clear. The page checked below names only the
		// first part's stops, Dolní Ves to Hradiště.
		assertEquals(0, journey.conn.getPriceOffer().getParts().get(1).getFlags() & 1);
		// Connection id 4 picks the ticket system, and the cast expects its IDZK view.
		IdzkTicketDetailView regional = (IdzkTicketDetailView) regionalPageOf(basketWith(journey, 4));
		assertEquals("Dolní Ves", regional.fromValue.getText().toString());
		assertEquals("Hradiště", regional.toValue.getText().toString());
		assertEquals("Dospělý", regional.tariffView.getText().toString());

		// clickMenuItem returns true only when the main screen handles the share item.
		assertTrue(Shadows.shadowOf(main).clickMenuItem(R.id.share));
		Intent share = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(ShareDialogActivity.class.getName(), share.getComponent().getClassName());
		// This parcelable extra is keyed by the short name "ShareDialogActivity", not by the
		// class's full name.
		String text = ((ShareDialogActivity.ShareDialogActivityParam) share.getParcelableExtra("ShareDialogActivity")).text;
		CrwsConnections.CrwsConnectionTrainInfo train = journey.conn.getTrains().get(0);
		// The departure is formatted with false and the arrival with true in formatTimeOrMidnight,
		// as the share text is expected to use them.
		assertTrue(text, text.contains(main.getString(R.string.tickets_share_from, "Dolní Ves", TimeFormats.formatTimeOrMidnight(false, train.getDateTime1()))));
		assertTrue(text, text.contains(main.getString(R.string.tickets_share_to, "Hradiště", TimeFormats.formatTimeOrMidnight(true, train.getDateTime2()))));
		assertTrue(text, text.contains(main.getString(R.string.tickets_share_tariff, "Dospělý")));
	}

	@Test
	public void aPartlySoldJourneysGroupTicketNamesItsFareTypesAndTotal() throws Exception
	{
		// The last bus from Nová Hora is run by a carrier the e-shop doesn't sell; the train on is
		// sold, to an adult and a child, as a DÚK group ticket (connection id 1).
		EshopFollowsRequestTest.Priced journey = EshopFollowsRequestTest.priced("Nová Hora", "Kamenice", 3,
				"{\"priceRequestInfo\":{\"passengers\":[{\"passengerId\":1},{\"passengerId\":2}]}}");
		// Bit 0 of the first part's flags is clear. Only the train after that part is expected on
		// the DÚK ticket.
		assertEquals(0, journey.conn.getPriceOffer().getParts().get(0).getFlags() & 1);
		DukTicketDetailView view = (DukTicketDetailView) regionalPageOf(basketWith(journey, 1));
		// The price text is filled in after the view appears, so the test waits for it before
		// reading both rows.
		waitFor(() -> view.durationPriceText.getText().length() > 0);
		assertEquals("2× Dospělý, Dítě 6–15 let", view.tariffTypeView.getText().toString());
		// The offer's price is in hundredths. For example, 4550 becomes 45.5 before formatFloat,
		// and the text must end with that hint.
		String total = view.getContext().getString(R.string.tickets_purchase_price_hint, TicketUtils.formatFloat(journey.conn.getPriceOffer().getPrice() / 100f));
		assertTrue(view.durationPriceText.getText().toString(), view.durationPriceText.getText().toString().endsWith(total));
	}
}
