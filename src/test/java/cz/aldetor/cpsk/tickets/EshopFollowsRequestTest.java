/*
 * Tests the e-shop both through its requests directly and through the app's ticket screens.
 * priced() runs the app's own timetable search and price requests to get a journey carrying a
 * price offer, along with the search handle. basketWith() puts that offer, or a there-and-back
 * pair, into a new basket, and pay() starts a card payment, optionally approves it on the payment
 * page, and finishes it. openDetail() builds MainActivity, opens the tickets tab and the ticket's
 * page, and records the list's texts in listTexts along the way. setUp points the app at the test
 * servers before each test, and tearDown ends any activity controller and clears the static host
 * and time sync.
 */
package cz.aldetor.cpsk.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.common.collect.ImmutableList;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.dialog.ActivationTypeDialog2;
import cz.aldetor.cpsk.dialog.RefundBothDirectionTicketDialog;
import cz.aldetor.cpsk.dialog.RefundTicketFinishDialog;
import cz.aldetor.cpsk.dialog.RefundTicketStartDialog;
import cz.aldetor.cpsk.esws.EswsBase;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsCustomer;
import cz.aldetor.cpsk.esws.EswsPayment;
import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.fragment.FjDetailFragment;
import cz.aldetor.cpsk.fragment.TicketDetailFragment;
import cz.aldetor.cpsk.fragment.TicketHistoryFragment;
import cz.aldetor.cpsk.fragment.TicketsFragment;
import cz.aldetor.cpsk.view.TicketHistoryPassengerLine;

import org.joda.time.DateTime;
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

/**
 * The e-shop stand-in prices the basket from the timetable's price offer that the app
 * passes, issues tickets of the bought journey only for an approved payment, refunds a return
 * ticket by direction; the basket summary refreshes and lets the user pick an
 * activation type that the e-shop stores.
 */
@RunWith(RobolectricTestRunner.class)
public class EshopFollowsRequestTest
{
	/** A journey of the timetable stand-in priced through the app's own CRWS requests. */
	public static final class Priced
	{
		/**
		 * The search's handle, which the price request and adding to a basket both need alongside
		 * the connection id.
		 */
		public int handle;
		public CrwsConnections.CrwsConnectionInfo conn;

		/**
		 * Read from the offer that the price request attached to the connection.
		 */
		public String priceHandle()
		{
			return conn.getPriceOffer().getPriceHandle();
		}
	}

	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() throws Exception
	{
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
	}

	@After
	public void tearDown()
	{
		// As Android ends a finishing screen: a ticket load of its own still under way goes with it,
		// so its answer does not reach the next test's start
		if (controller != null)
			controller.pause().stop().destroy();
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/** Searches the journeys from → to tomorrow from 5:00 and prices the one with the given index for the price request. */
	public static Priced priced(String from, String to, int index, String priceRequest)
	{
		// Tomorrow at 05:00: now plus one day, with the time of day reset.
		return priced(from, to, new DateTime().plusDays(1).withTime(5, 0, 0, 0), index, priceRequest);
	}

	/** The same, searched from the given time. */
	public static Priced priced(String from, String to, DateTime when, int index, String priceRequest)
	{
		// The search goes uncached through the app's own request classes against the test servers.
		CrwsConnections.CrwsSearchConnectionsResult found = (CrwsConnections.CrwsSearchConnectionsResult)
				new CrwsConnections.CrwsSearchConnectionsParam("CZ", new CrwsPlaces.CrwsObjectName(from, false),
						new CrwsPlaces.CrwsObjectName(to, false), null, when, false, -1, 5, false)
						.createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
		// Checked before getInfo() is used, so a failed search shows up here rather than as a
		// later exception.
		assertTrue(found.isValidResult());
		Priced p = new Priced();
		p.handle = found.getInfo().getConnInfo().getHandle();
		// The index selects from the search's connection list, so an index past its end throws.
		CrwsConnections.CrwsGetConnectionWithPriceRequestResult result = (CrwsConnections.CrwsGetConnectionWithPriceRequestResult)
				new CrwsConnections.CrwsGetConnectionWithPriceRequestParam("CZ", p.handle, found.getInfo().getConnections().get(index).getId(),
						false, false, priceRequest, false).createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
		assertTrue(result.isValidResult());
		p.conn = result.getInfo();
		return p;
	}

	/** The price handle of the first journey Borová → Kamenice, priced for one passenger. */
	public static String priceHandle()
	{
		return priced("Borová", "Kamenice", 0, "").priceHandle();
	}

	/**
	 * Builds the price request JSON. For example, count 2 gives
	 * {"priceRequestInfo":{"passengers":[{"passengerType":1},{"passengerType":1}]}}, with a comma
	 * before every entry but the first; count 0 gives an empty array.
	 */
	private static String passengers(int count)
	{
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < count; i++)
			list.append(i == 0 ? "" : ",").append("{\"passengerType\":1}");
		return "{\"priceRequestInfo\":{\"passengers\":[" + list + "]}}";
	}

	/**
	 * The unchecked cast takes whatever type the caller assigns to; a wrong target type fails with
	 * ClassCastException at that assignment.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T run(EswsBase.BaseRequest param)
	{
		return (T) param.createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
	}

	/** A new basket holding the offer for the journey (and its return when back is given). */
	private static String basketWith(Priced there, Priced back)
	{
		// The new basket's id is the data of the create result.
		String basketId = ((EswsBasket.EswsCreateBasketResult) run(new EswsBasket.EswsCreateBasketParam(""))).getInfo().getData();
		// A one-way basket uses the outbound journey's price handle and -1 for both back ids. A
		// there-and-back basket uses the back journey's price handle with both journeys' handles
		// and connection ids.
		EswsBasket.EswsAddToBasketResult added = run(back == null
				? new EswsBasket.EswsAddToBasketParam(basketId, there.priceHandle(), there.handle, there.conn.getId(), -1, -1)
				: new EswsBasket.EswsAddToBasketParam(basketId, back.priceHandle(), there.handle, there.conn.getId(), back.handle, back.conn.getId()));
		assertTrue(added.isValidResult());
		return basketId;
	}

	/** Starts the card payment of the basket; the card page approves it when pay is set. */
	private static EswsPayment.EswsPaymentFinished2Result pay(String basketId, boolean approve) throws Exception
	{
		// The first payment type offered for the basket is used as the card.
		EswsPayment.EswsPaymentTypeInfo card = ((EswsPayment.EswsGetPaymentTypes2Result) run(new EswsPayment.EswsGetPaymentTypes2Param(basketId, "test")))
				.getInfo().getPaymentTypes().get(0);
		// The return address is the app's payment scheme followed by "://".
		EswsPayment.EswsPaymentStart2Result started = run(new EswsPayment.EswsPaymentStart2Param(basketId, BaseTaskHost.instance.getUserId(),
				card.getPaymentType(), card.getPaymentTypeDetail(), "Eva", "Malá", "eva@example.sk", "",
				BaseTaskHost.instance.getContext().getString(R.string.app_payment_return_scheme) + "://", true, true, 0));
		if (approve)
		{
			// Approval is a POST to the payment URL plus "/pay". Redirects are not followed, and
			// reading the response code is what sends the request.
			HttpURLConnection page = (HttpURLConnection) new URL(started.getInfo().getPaymentUrl() + "/pay").openConnection();
			page.setRequestMethod("POST");
			page.setInstanceFollowRedirects(false);
			page.getResponseCode();
			page.disconnect();
		}
		// Finishing is always requested; without the approving POST, the tests expect an invalid
		// result.
		return run(new EswsPayment.EswsPaymentFinished2Param(basketId, ""));
	}

	/**
	 * Unlike a failing wait, this loop just stops after 10 seconds and leaves the check to the
	 * caller's asserts. The final idle runs whatever the last round posted.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	/** The texts the view shows, one a line. */
	private static String texts(View view)
	{
		// Depth-first, only TextViews that are shown, one per line. Buttons are TextViews too, so
		// their labels are included.
		StringBuilder b = new StringBuilder();
		if (view instanceof TextView && view.isShown())
			b.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				b.append(texts(((ViewGroup) view).getChildAt(i)));
		return b.toString();
	}

	private static boolean shows(View view, String text)
	{
		return texts(view).contains(text);
	}

	private static View button(View view, CharSequence text)
	{
		if (view instanceof Button && text.toString().equalsIgnoreCase(((Button) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Finds the history row whose ticket has that id, depth-first; null if there is none.
	 */
	private static TicketHistoryPassengerLine line(View view, String ticketId)
	{
		if (view instanceof TicketHistoryPassengerLine && ((TicketHistoryPassengerLine) view).ticketInfo.getId().equals(ticketId))
			return (TicketHistoryPassengerLine) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				TicketHistoryPassengerLine found = line(((ViewGroup) view).getChildAt(i), ticketId);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Opens the tickets tab until it lists the ticket, then the ticket's detail page. */
	private TicketDetailFragment openDetail(String ticketId) throws InterruptedException
	{
		// Kept in the field so tearDown can take this activity through pause, stop and destroy.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		// The third item of the bottom navigation opens the ticket history.
		nav.setSelectedItemId(nav.getMenu().getItem(2).getItemId());
		ShadowLooper.idleMainLooper();
		TicketHistoryFragment history = (TicketHistoryFragment) main.navigator.getCurrentFragment();
		// Rows appear only after the tickets have loaded, so this waits for the one with this id.
		waitFor(() -> line(history.listView, ticketId) != null);
		TicketHistoryPassengerLine row = line(history.listView, ticketId);
		assertNotNull("no row for " + ticketId, row);
		// Captured before the click, since the tap replaces the history with the ticket pager.
		listTexts = texts(history.listView);
		row.findViewById(R.id.root_layout).performClick();
		ShadowLooper.idleMainLooper();
		TicketsFragment pager = (TicketsFragment) main.navigator.getCurrentFragment();
		// The page the pager currently shows, which is the tapped ticket's.
		TicketDetailFragment page = pager.pagerAdapter.getFragment(pager.viewPager.getCurrentItem());
		// The page counts as ready once its texts include the ticket id.
		waitFor(() -> page.getView() != null && shows(page.getView(), ticketId));
		return page;
	}

	/** What the tickets tab showed before the detail opened. */
	private String listTexts;

	private void clickDialogButton(TicketDetailFragment page, String tag, int textId) throws InterruptedException
	{
		// Ticket dialogs sit in the page's parent fragment manager. Their button is matched by the
		// label text resolved through the main screen.
		waitFor(() -> page.getParentFragmentManager().findFragmentByTag(tag) != null);
		DialogFragment dialog = (DialogFragment) page.getParentFragmentManager().findFragmentByTag(tag);
		assertNotNull("no " + tag, dialog);
		button(dialog.getDialog().getWindow().getDecorView(), main.getText(textId)).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void boughtTicketShowsItsOwnJourneyAndPriceAndOpensThatJourney() throws Exception
	{
		// Two passengers on the second journey Dolní Ves → Kamenice: the offer prices each of them.
		Priced journey = priced("Dolní Ves", "Kamenice", 0, passengers(2));
		EswsBasket.EswsBasketOffersPartsInfo part = journey.conn.getPriceOffer().getParts().get(0);
		// One price per passenger in the part, so two passengers give two prices.
		assertEquals(2, part.getPrices().size());
		String ticketId = pay(basketWith(journey, null), true).getInfo().getTickets().get(0).getId();

		TicketDetailFragment page = openDetail(ticketId);
		CrwsConnections.CrwsConnectionTrainInfo train = journey.conn.getTrains().get(0);
		// The part's price, formatted the way the app formats prices, must appear both in the
		// history list and on the detail page.
		String price = app.util3.AppUtils.formatPriceDefault(part.getPrice(), main, 0);
		for (String shown : new String[] { listTexts, texts(page.getView()) })
		{
			assertTrue(shown, shown.contains("Dolní Ves"));
			assertTrue(shown, shown.contains("Kamenice"));
			assertTrue(shown, shown.contains(price));
		}
		// The first train's departure time, formatted as the app shows times.
		assertTrue(shows(page.getView(), app.ui.TimeFormats.formatTime(train.getDateTime1(), false, true).toString()));

		// The journey row opens the bought journey in the journey detail.
		page.getView().findViewById(R.id.rl_root_overlay).performClick();
		Intent open = Shadows.shadowOf(main).getNextStartedActivity();
		assertNotNull("the journey did not open", open);
		// The started intent is delivered to the same main screen, which then switches to the
		// journey detail.
		controller.newIntent(open);
		ShadowLooper.idleMainLooper();
		FjDetailFragment detail = (FjDetailFragment) main.navigator.getCurrentFragment();
		waitFor(() -> detail.getView() != null && shows(detail.getView(), "Dolní Ves"));
		assertTrue(shows(detail.getView(), "Dolní Ves"));
		// The journey passed in the intent is matched with the priced one by its aux description.
		assertEquals(journey.conn.getAuxDesc(), ((CrwsConnections.CrwsConnectionInfo) open.getParcelableExtra("EXTRA_DETAIL_CONN_INFO")).getAuxDesc());
	}

	@Test
	public void twoOffersGiveTwoBasketPrices() throws Exception
	{
		// The bus journey is sold at a plain and a cheaper fare; each basket costs its offer's price.
		Priced plain = priced("Lesná", "Nová Hora", 1, "{\"priceRequestInfo\":{\"alternativeOfferId\":\"A1\",\"passengers\":[{}]}}");
		Priced cheap = priced("Lesná", "Nová Hora", 1, "{\"priceRequestInfo\":{\"alternativeOfferId\":\"A2\",\"passengers\":[{}]}}");
		EswsBasket.EswsGetBasketInfo first = ((EswsBasket.EswsGetBasketInfoResult) run(new EswsBasket.EswsGetBasketInfoParam(basketWith(plain, null), false))).getInfo();
		EswsBasket.EswsGetBasketInfo second = ((EswsBasket.EswsGetBasketInfoResult) run(new EswsBasket.EswsGetBasketInfoParam(basketWith(cheap, null), false))).getInfo();
		assertEquals(plain.conn.getPriceOffer().getPrice(), first.getOffers().get(0).getPrice());
		assertEquals(cheap.conn.getPriceOffer().getPrice(), second.getOffers().get(0).getPrice());
		// Checks that the two offers really differ, so the first two asserts cannot both pass on a
		// single shared price.
		assertNotEquals(first.getOffers().get(0).getPrice(), second.getOffers().get(0).getPrice());
	}

	@Test
	public void unpaidPaymentGivesNoTicket() throws Exception
	{
		// The shop stand-in lives as long as the test run; other tests may have bought on this device.
		EswsCustomer.EswsGetTicketsParam tickets = new EswsCustomer.EswsGetTicketsParam("eva@example.sk", "test", "", false, true);
		// The count taken before is the baseline, since tickets bought by earlier tests stay on
		// the server.
		int before = ((EswsCustomer.EswsGetTicketsResult) run(tickets)).getInfo().getTickets().size();
		EswsPayment.EswsPaymentFinished2Result finished = pay(basketWith(priced("Hradiště", "Kamenice", 0, ""), null), false);
		// Without the approving POST, finishing fails and the ticket count stays the same.
		assertFalse(finished.isValidResult());
		EswsCustomer.EswsGetTicketsResult history = run(tickets);
		assertEquals(before, history.getInfo().getTickets().size());
	}

	@Test
	public void returnTicketIsRefundedOneWayThenTheOtherWay() throws Exception
	{
		Priced there = priced("Borová", "Hradiště", 0, "");
		Priced back = priced("Hradiště", "Borová", 3, "");
		EswsBasket.EswsBasketTicketsInfo ticket = pay(basketWith(there, back), true).getInfo().getTickets().get(0);
		// A there-and-back basket gives a single ticket whose direction value is 3.
		assertEquals(3, ticket.getDirection());

		TicketDetailFragment page = openDetail(ticket.getId());
		// The refund button only becomes visible after the page has loaded. The assert's message
		// lists the page texts, to help when it doesn't.
		waitFor(() -> page.refundButton.getVisibility() == View.VISIBLE);
		assertEquals(texts(page.getView()), View.VISIBLE, page.refundButton.getVisibility());
		page.refundButton.performClick();
		// The user refunds the shown direction alone.
		clickDialogButton(page, "RefundBothDirectionTicketDialog", R.string.refund_choose_direction_ticket_dialog_one_direction);
		clickDialogButton(page, RefundTicketStartDialog.class.getSimpleName(), R.string.yes);
		clickDialogButton(page, RefundTicketFinishDialog.class.getSimpleName(), R.string.passengers_dialog_ok);
		// The other direction is left to refund.
		EswsTicket.EswsGetReturnOperationMaskResult mask = run(new EswsTicket.EswsGetReturnOperationMaskParam(ticket.getId(), "anonymous"));
		// After one direction is refunded, the mask reads 2. Starting a refund with 2 then returns
		// the back journey's price.
		assertEquals(2, mask.getInfo().getData());
		EswsTicket.EswsRefundTicketStartResult started = run(new EswsTicket.EswsRefundTicketStartParam(ticket.getId(), "anonymous", 2));
		assertEquals(back.conn.getPriceOffer().getPrice(), started.getInfo().getRefund());
	}

	@Test
	public void returnTicketsWayBackHasItsOwnPageAndIsRefundedAlone() throws Exception
	{
		Priced there = priced("Dolní Ves", "Hradiště", 0, "");
		Priced back = priced("Hradiště", "Dolní Ves", 2, "");
		String ticketId = pay(basketWith(there, back), true).getInfo().getTickets().get(0).getId();
		openDetail(ticketId);
		// The tickets tab lists the way back on a page of its own, which refunds it alone.
		TicketsFragment pager = (TicketsFragment) main.navigator.getCurrentFragment();
		// The there-and-back ticket gets two pages; page 1 is the way back.
		assertEquals(2, pager.pagerAdapter.getItemCount());
		pager.viewPager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		TicketDetailFragment page = pager.pagerAdapter.getFragment(1);
		waitFor(() -> page.getView() != null && page.refundButton.getVisibility() == View.VISIBLE);
		assertTrue(page.ticket.isBack());
		page.refundButton.performClick();
		clickDialogButton(page, "RefundBothDirectionTicketDialog", R.string.refund_choose_direction_ticket_dialog_one_direction);
		clickDialogButton(page, RefundTicketStartDialog.class.getSimpleName(), R.string.yes);
		clickDialogButton(page, RefundTicketFinishDialog.class.getSimpleName(), R.string.passengers_dialog_ok);
		// The outbound journey is left to refund.
		EswsTicket.EswsGetReturnOperationMaskResult mask = run(new EswsTicket.EswsGetReturnOperationMaskParam(ticketId, "anonymous"));
		// After the way back is refunded, the mask reads 1.
		assertEquals(1, mask.getInfo().getData());
	}

	@Test
	@Config(shadows = ShadowDeviceWithoutGl.class)
	public void summaryRefreshesAndStoresTheChosenActivationType() throws Exception
	{
		// MainActivity is built and its work run first, so the app's start has happened before the
		// journey is priced and the passengers screen opens.
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		CommonDb.Ticket ticket = new CommonDb.Ticket();
		Priced journey = priced("Kamenice", "Dolní Ves", 1, "");
		ticket.setOutboundConnection(journey.conn);
		BaseTaskHost.instance.retryCount = journey.handle;
		PassengersActivity passengers = Robolectric.buildActivity(PassengersActivity.class, PassengersActivity.newTicketIntent(
				BaseTaskHost.instance.context, ticket, false, journey.handle, ImmutableList.of())).setup().get();
		// As in the buy flow, the clock is moved on two seconds before the tap that goes to the
		// summary.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		passengers.summaryClickListener.onClick(passengers.gotoSummaryLayout);
		// The app's start and the form open other screens on the way (welcome, a permission); the summary follows.
		final Intent[] next = new Intent[1];
		// The same polling as BasketChoicesTest.started(): intents for other screens are consumed
		// and dropped.
		waitFor(() -> {
			Intent started = Shadows.shadowOf(passengers).getNextStartedActivity();
			if (started != null && started.getComponent() != null
					&& TicketSummaryActivity.class.getName().equals(started.getComponent().getClassName()))
				next[0] = started;
			return next[0] != null;
		});
		assertNotNull("checkout did not reach the summary", next[0]);
		TicketSummaryActivity summary = Robolectric.buildActivity(TicketSummaryActivity.class, next[0]).setup().get();
		// The summary is ready once its activation row exists.
		waitFor(() -> summary.findViewById(R.id.tv_activation_change) != null);

		// clickMenuItem returns whether the item was found and handled, so a missing refresh item
		// fails here.
		assertTrue(Shadows.shadowOf(summary).clickMenuItem(R.id.refresh));
		waitFor(() -> !summary.swipeRefresh.isRefreshing());
		TextView value = summary.findViewById(R.id.tv_activation_value);
		// Before any choice, the summary shows the automatic activation type.
		assertEquals(summary.getString(R.string.tickets_summary_activation_options_automatic), value.getText().toString());

		summary.findViewById(R.id.tv_activation_change).performClick();
		ShadowLooper.idleMainLooper();
		ActivationTypeDialog2 dialog = (ActivationTypeDialog2) summary.getSupportFragmentManager().findFragmentByTag(ActivationTypeDialog2.TAG);
		assertNotNull("no activation dialog", dialog);
		RadioGroup types = dialog.typeRadioGroup;
		// Radio id 1 leads to the manual type, which the e-shop then stores as activation type 1.
		types.check(1);
		button(dialog.getDialog().getWindow().getDecorView(), summary.getText(R.string.passengers_dialog_ok)).performClick();
		waitFor(() -> summary.getString(R.string.tickets_summary_activation_options_manual)
				.equals(((TextView) summary.findViewById(R.id.tv_activation_value)).getText().toString()));
		assertEquals(summary.getString(R.string.tickets_summary_activation_options_manual),
				((TextView) summary.findViewById(R.id.tv_activation_value)).getText().toString());
		// The e-shop keeps the choice: the basket read anew has it.
		EswsBasket.EswsGetBasketInfo basket = ((EswsBasket.EswsGetBasketInfoResult) run(new EswsBasket.EswsGetBasketInfoParam(
				summary.activityParam.getBasketId(), true))).getInfo();
		assertEquals(1, ((EswsBasket.EswsBasketOffersInfo) basket.getOffers().get(0)).getParts().get(0).getActivationInfo().getActivationType());
	}

	@Test
	@Config(shadows = ShadowDeviceWithoutGl.class)
	public void activationTypeSentIsTheChosenButtonsType() throws Exception
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		CommonDb.Ticket ticket = new CommonDb.Ticket();
		Priced journey = priced("Kamenice", "Dolní Ves", 1, "");
		ticket.setOutboundConnection(journey.conn);
		BaseTaskHost.instance.retryCount = journey.handle;
		PassengersActivity passengers = Robolectric.buildActivity(PassengersActivity.class, PassengersActivity.newTicketIntent(
				BaseTaskHost.instance.context, ticket, false, journey.handle, ImmutableList.of())).setup().get();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		passengers.summaryClickListener.onClick(passengers.gotoSummaryLayout);
		final Intent[] next = new Intent[1];
		waitFor(() -> {
			Intent started = Shadows.shadowOf(passengers).getNextStartedActivity();
			if (started != null && started.getComponent() != null
					&& TicketSummaryActivity.class.getName().equals(started.getComponent().getClassName()))
				next[0] = started;
			return next[0] != null;
		});
		TicketSummaryActivity summary = Robolectric.buildActivity(TicketSummaryActivity.class, next[0]).setup().get();
		waitFor(() -> summary.findViewById(R.id.tv_activation_change) != null);

		// A part that lists the manual type (1) first, ahead of the automatic one (0) it has now.
		ActivationTypeDialog2 dialog = new ActivationTypeDialog2();
		Bundle args = new Bundle();
		args.putParcelable("BUNDLE_ACTIVATION_INFO", new EswsBasket.EswsActivationInfo(
				new JSONObject("{\"possibleActivationTypes\":[1,0],\"activationType\":0}")));
		args.putInt("BUNDLE_CONNECTION_INDEX", 0);
		dialog.setArguments(args);
		dialog.show(summary.getSupportFragmentManager(), ActivationTypeDialog2.TAG);
		ShadowLooper.idleMainLooper();
		// Radio id 0 is the first button listed, and the stored type is expected to be 1, the
		// manual type listed first.
		dialog.typeRadioGroup.check(0);
		button(dialog.getDialog().getWindow().getDecorView(), summary.getText(R.string.passengers_dialog_ok)).performClick();
		waitFor(() -> summary.getString(R.string.tickets_summary_activation_options_manual)
				.equals(((TextView) summary.findViewById(R.id.tv_activation_value)).getText().toString()));
		EswsBasket.EswsGetBasketInfo basket = ((EswsBasket.EswsGetBasketInfoResult) run(new EswsBasket.EswsGetBasketInfoParam(
				summary.activityParam.getBasketId(), true))).getInfo();
		// Read anew from the e-shop: the first part's stored activation type has to be the manual
		// type the chosen button stood for.
		assertEquals(1, ((EswsBasket.EswsBasketOffersInfo) basket.getOffers().get(0)).getParts().get(0).getActivationInfo().getActivationType());
	}
}
