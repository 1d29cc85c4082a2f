/*
 * Drives the app under Robolectric from its splash screen to a journey's detail and checks buying
 * from there and from the results rows. It covers the popup's direct-to-payment and add-return
 * items and the basket each leaves on the summary, the pages that closure and exclusion rows open,
 * and the reason and retry shown for a carrier the shop can't sell. It also checks that buying
 * turns off while a leg shows another train or once the departure has passed. Every step runs
 * through one JourneyDetailTest helper whose controller and main screen the tests read and
 * sometimes replace. Most tests wait for the results' priceOffers to hold the journey before
 * opening its detail, so the detail opens with a price.
 */
package cz.aldetor.cpsk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.activity.TicketPaymentActivity;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.activity.WebActivity;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo;
import cz.aldetor.cpsk.dialog.CannotBuyTicketDialog;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo;
import cz.aldetor.cpsk.tickets.BasketChoicesTest;
import cz.aldetor.cpsk.tickets.ShadowDeviceWithoutGl;
import cz.aldetor.cpsk.view.CustomViewPager;
import cz.aldetor.cpsk.view.FjResultJourney;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * From the app's start against the stand-ins, on Borová → Mlýnek (the train, then the bus
 * under the Mlýnek closure): the detail's buy-more popup buys directly or adds a return ticket, and
 * the closure's page shows its text from the journey detail and the trip detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceWithoutGl.class)
public class DetailBuyTest
{
	final JourneyDetailTest app = new JourneyDetailTest();

	@After
	public void forgetSession()
	{
		// Clears the app's singletons so the next test's openJourneysTab builds a fresh session
		// instead of reusing this one's.
		app.forgetSession();
	}

	/** The detail of a priced journey of the search, as the results list opens it. */
	FjDetailFragment pricedDetail(String from, String to, int hour) throws Exception
	{
		// Always takes the first journey of the results; the callers pick the hour so that this
		// journey is the one they describe.
		FjResultFragment result = app.search(from, to, hour);
		CrwsConnectionInfo journey = result.viewModelState.getJourneys().get(0);
		// Opening the detail before priceOffers holds this journey's id would give a detail with
		// no price, as the last-search shortcut test shows.
		JourneyDetailTest.waitFor("the journey's price", () -> result.priceOffers.containsKey(journey.getId()));
		return app.openDetail(result, journey);
	}

	/** Taps an item of the detail's buy-more popup. */
	static void buyMore(FjDetailFragment detail, int item)
	{
		// The tap builds the popup; ShadowPopupMenu hands back the latest one, so this must come
		// right after the click.
		detail.buyMoreButton.performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener with the item directly, which is what a tap on that item
		// would do, without needing the popup drawn.
		Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
	}

	TicketSummaryActivity.TicketsSummaryActivityParam summary() throws Exception
	{
		// started drains the main screen's started intents until one for the summary appears, so
		// earlier screens such as the welcome are skipped and lost.
		Intent summary = JourneyDetailTest.started(app.main, TicketSummaryActivity.class);
		return summary.getParcelableExtra(TicketSummaryActivity.class.getName());
	}

	@Test
	public void buyingDirectlyInTheDetailEndsOnTheSummaryWithThatJourney() throws Exception
	{
		// Each test starts the app itself; no state is shared between tests beyond what
		// forgetSession clears.
		app.openJourneysTab();
		FjDetailFragment detail = pricedDetail("Borová", "Mlýnek", 6);
		buyMore(detail, R.id.menu_direct_to_payment);

		Intent shown = JourneyDetailTest.started(app.main, TicketSummaryActivity.class);
		TicketSummaryActivity.TicketsSummaryActivityParam basket = shown.getParcelableExtra(TicketSummaryActivity.class.getName());
		// A direct buy carries only the way there: no return connection, and one offer part per
		// train of the journey with no parts back.
		assertEquals(detail.connection.getId(), basket.getTicket().getOutboundConnection().getId());
		assertNull(basket.getTicket().getReturnConnection());
		assertEquals(detail.connection.getTrains().size(), basket.getOffer().getParts().size());
		assertEquals(0, basket.getOffer().getPartsBack().size());
		// A new user has no passengers saved: the fare is the service's adult's, and the summary shows the journey
		TicketSummaryActivity screen = Robolectric.buildActivity(TicketSummaryActivity.class, shown).setup().get();
		assertTrue(JourneyDetailTest.shows(screen.getWindow().getDecorView(), "Mlýnek"));
		// and goes on to the payment, with no passenger to take the buyer's name from
		screen.paymentButton.performClick();
		// Only the start of the payment screen is checked; it is not built.
		JourneyDetailTest.started(screen, TicketPaymentActivity.class);
	}

	@Test
	public void buyingDirectlyInTheDetailOfTheLastSearchAsksForItsPriceFirst() throws Exception
	{
		app.openJourneysTab();
		app.search("Kamenice", "Dolní Ves", 14);
		// The last search's shortcut shows its journeys without prices
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("fromShortcut", true).putExtra("lastHistoryItem", true)).setup().get();
		// The helper's controller and main are replaced, so openDetail, started and navigator now
		// all work on this second main screen.
		app.controller = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup();
		app.main = app.controller.get();
		JourneyDetailTest.waitFor("the journeys", () -> app.main.navigator.getCurrentFragment() instanceof FjResultFragment
				&& ((FjResultFragment) app.main.navigator.getCurrentFragment()).viewModelState.getJourneys() != null);
		FjResultFragment result = (FjResultFragment) app.main.navigator.getCurrentFragment();
		FjDetailFragment detail = app.openDetail(result, result.viewModelState.getJourneys().get(0));
		// Confirms the detail really has no price, so the direct buy below has to fetch one before
		// it can reach the summary.
		assertNull(detail.priceOffer);

		buyMore(detail, R.id.menu_direct_to_payment);
		assertEquals(detail.connection.getId(), summary().getTicket().getOutboundConnection().getId());
	}

	@Test
	public void aWayBackBoughtDirectlyFromItsListJoinsTheWayThereOfTheDetail() throws Exception
	{
		app.openJourneysTab();
		FjDetailFragment there = pricedDetail("Dolní Ves", "Hradiště", 9);
		buyMore(there, R.id.menu_add_back_trip);
		// The add-return item starts an intent back at the main screen; delivering it through
		// newIntent puts the app in ticket mode for the way back, as the next test asserts.
		app.controller.newIntent(Shadows.shadowOf(app.main).getNextStartedActivity());
		// Lets the new intent's work finish before the way back is searched.
		ShadowLooper.idleMainLooper();

		FjResultFragment back = app.search("Hradiště", "Dolní Ves", 12);
		CrwsConnectionInfo journey = back.viewModelState.getJourneys().get(0);
		JourneyDetailTest.waitFor("the way back's price", () -> back.priceOffers.containsKey(journey.getId()));
		// The price arrives in priceOffers before the row is redrawn with it; idling lets the row
		// catch up before its buy-more button is used.
		ShadowLooper.idleMainLooper();
		JourneyDetailTest.rowOf(back, journey).getBtnBuyMore().performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// Here the popup belongs to the results row, not the detail, so buyMore can't be used.
		Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_direct_to_payment));
		TicketSummaryActivity.TicketsSummaryActivityParam basket = summary();
		assertEquals(there.connection.getId(), basket.getTicket().getOutboundConnection().getId());
		assertEquals(journey.getId(), basket.getTicket().getReturnConnection().getId());
		// The way back's parts match its own train count, independent of the way there.
		assertEquals(journey.getTrains().size(), basket.getOffer().getPartsBack().size());
	}

	@Test
	public void aReturnTicketAddedInTheDetailEndsInOneBasketWithItsWayBack() throws Exception
	{
		app.openJourneysTab();
		FjDetailFragment there = pricedDetail("Borová", "Mlýnek", 8);
		buyMore(there, R.id.menu_add_back_trip);
		app.controller.newIntent(Shadows.shadowOf(app.main).getNextStartedActivity());
		ShadowLooper.idleMainLooper();
		// ticketMode is what makes the next search's detail a return trip.
		assertTrue(app.main.ticketMode);

		FjDetailFragment back = pricedDetail("Mlýnek", "Borová", 7);
		// The way-back detail knows it is the return, so its direct buy fills the return
		// connection instead of starting a new ticket.
		assertTrue(back.returnTrip);
		buyMore(back, R.id.menu_direct_to_payment);
		TicketSummaryActivity.TicketsSummaryActivityParam basket = summary();
		assertEquals(there.connection.getId(), basket.getTicket().getOutboundConnection().getId());
		assertEquals(back.connection.getId(), basket.getTicket().getReturnConnection().getId());
		EswsBasketOffersInfo offer = basket.getOffer();
		assertEquals(there.connection.getTrains().size(), offer.getParts().size());
		assertEquals(back.connection.getTrains().size(), offer.getPartsBack().size());
	}

	@Test
	public void theClosuresPageShowsItsTextFromTheJourneyDetailAndTheTripDetail() throws Exception
	{
		app.openJourneysTab();
		FjResultFragment result = app.search("Borová", "Mlýnek", 10);
		FjDetailFragment detail = app.openDetail(result, result.viewModelState.getJourneys().get(0));
		// row matches by the start of the text, so any line beginning with this closure label
		// would match; the first one in trainsRoot wins.
		JourneyDetailTest.row(detail, "Výluka").performClick();
		// pageOf builds the web screen from the intent just started and reads the page it loaded,
		// so the check is on the page's text, not on the intent.
		assertTrue(pageOf(Shadows.shadowOf(app.main).getNextStartedActivity()).contains("Zastávka Mlýnek sa presúva"));

		// The second leg is the bus that runs under the closure.
		detail.trainPagers.get(1).performClick();
		JourneyDetailTest.waitFor("the bus's stops", () -> app.main.navigator.getCurrentFragment() instanceof TripDetailFragment
				&& ((TripDetailFragment) app.main.navigator.getCurrentFragment()).state.tripResult != null);
		TripDetailFragment trip = (TripDetailFragment) app.main.navigator.getCurrentFragment();
		// The closure's note is the view right after the restrictions heading in contentRoot, as
		// JourneyDetailTest's closure test asserts.
		trip.contentRoot.getChildAt(trip.contentRoot.indexOfChild(trip.trafficRestrictionsText) + 1).performClick();
		assertTrue(pageOf(Shadows.shadowOf(app.main).getNextStartedActivity()).contains("Zastávka Mlýnek sa presúva"));
	}

	@Test
	public void aTrainsExclusionAndExceptionOpenTheirPagesFromTheJourneyDetailAndTheTripDetail() throws Exception
	{
		app.openJourneysTab();
		// The 18:00 train from Borová runs changed to Dolní Ves and not at all from Hradiště
		FjResultFragment result = app.search("Borová", "Kamenice", 18);
		FjDetailFragment detail = app.openDetail(result, result.viewModelState.getJourneys().get(0));
		// The exclusion line's text starts with the localised label, then the section it covers.
		JourneyDetailTest.row(detail, detail.getString(R.string.train_exclusion) + ": Borová – Dolní Ves").performClick();
		assertTrue(pageOf(Shadows.shadowOf(app.main).getNextStartedActivity()).contains("jazdí po odklonenej trase"));
		JourneyDetailTest.row(detail, detail.getString(R.string.train_exception) + ": Hradiště – Kamenice").performClick();
		assertTrue(pageOf(Shadows.shadowOf(app.main).getNextStartedActivity()).contains("nejazdí"));

		detail.trainPagers.get(0).performClick();
		JourneyDetailTest.waitFor("the train's stops", () -> app.main.navigator.getCurrentFragment() instanceof TripDetailFragment
				&& ((TripDetailFragment) app.main.navigator.getCurrentFragment()).state.tripResult != null);
		TripDetailFragment trip = (TripDetailFragment) app.main.navigator.getCurrentFragment();
		// On the trip screen the notes follow the restrictions heading in the same order as in the
		// detail: the exclusion first, then the exception.
		int first = trip.contentRoot.indexOfChild(trip.trafficRestrictionsText) + 1;
		trip.contentRoot.getChildAt(first).performClick();
		assertTrue(pageOf(Shadows.shadowOf(app.main).getNextStartedActivity()).contains("jazdí po odklonenej trase"));
		trip.contentRoot.getChildAt(first + 1).performClick();
		assertTrue(pageOf(Shadows.shadowOf(app.main).getNextStartedActivity()).contains("nejazdí"));
	}

	/** What the page that the web screen loads says. */
	static String pageOf(Intent web) throws Exception
	{
		// setup runs the screen's lifecycle, which loads the page; the shadow WebView only records
		// the URL.
		WebActivity screen = Robolectric.buildActivity(WebActivity.class, web).setup().get();
		// The URL is opened with the JDK, so the text comes from whatever server the URL names,
		// read in full as UTF-8.
		try (InputStream in = new URL(Shadows.shadowOf(screen.webView).getLastLoadedUrl()).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	@Config(qualifiers = "sk")
	public void aRowTheShopCantSellShowsTheWarningAndItsTapGivesTheShopsReason() throws Exception
	{
		app.openJourneysTab();
		// The 17:22 bus from Mlýnek is run by a carrier the e-shop doesn't sell
		FjResultFragment result = app.search("Mlýnek", "Lesná", 17);
		CrwsConnectionInfo journey = result.viewModelState.getJourneys().get(0);
		// Guards the case: only the 17:22 bus is run by the unsold carrier, so the first result
		// must be that one.
		assertEquals("17:22", journey.getDepDateTime().toString("HH:mm"));
		JourneyDetailTest.waitFor("the journey's price", () -> result.priceOffers.containsKey(journey.getId()));
		// Lets the row redraw after its price arrives, since the warning icon is set from the
		// price answer.
		ShadowLooper.idleMainLooper();
		FjResultJourney row = JourneyDetailTest.rowOf(result, journey);
		assertEquals(View.VISIBLE, row.btnBuyWarningIcon.getVisibility());
		assertEquals(R.drawable.ic_exclamation_warning_yellow, Shadows.shadowOf(row.btnBuyWarningIcon.getDrawable()).getCreatedFromResId());
		// The warning icon takes the place of the duration text in the row.
		assertEquals(View.GONE, row.durationText.getVisibility());

		row.btnBuyTicket.performClick();
		ShadowLooper.idleMainLooper();
		// This row's dialog is a child of the results fragment, while the detail's popup below
		// puts its dialog on the activity's fragment manager.
		CannotBuyTicketDialog cannot = (CannotBuyTicketDialog) result.getChildFragmentManager().findFragmentByTag("CannotBuyTicketWithRetry");
		assertEquals("Lístky dopravcu Autodoprava Horák e-shop nepredáva.", cannot.getArguments().getString("errMessage"));
		// and its detail names no price on Buy, and its popup's return ticket gives the reason too
		FjDetailFragment detail = app.openDetail(result, journey);
		// With no sellable offer the detail's Buy shows the bare label, unlike a priced detail,
		// which adds the price such as " 33 CZK".
		assertEquals(result.getString(R.string.fj_result_buy_ticket), ((TextView) detail.buyButton).getText().toString());
		buyMore(detail, R.id.menu_add_back_trip);
		ShadowLooper.idleMainLooper();
		assertTrue(app.main.getSupportFragmentManager().findFragmentByTag("CannotBuyTicketWithRetry") instanceof CannotBuyTicketDialog);
	}

	/** In English (the test above sees the reason in Slovak). */
	@Test
	public void anUnsoldRowsPopupGivesTheShopsReasonAndTryAgainAsksForItsPriceAgain() throws Exception
	{
		app.openJourneysTab();
		FjResultFragment result = app.search("Mlýnek", "Lesná", 17);
		CrwsConnectionInfo journey = result.viewModelState.getJourneys().get(0);
		JourneyDetailTest.waitFor("the rows' prices", () -> result.priceOffers.containsKey(journey.getId())
				&& !result.taskFragment.containsTask("TASK_GET_CONNECTION_WITH_PRICE_REQUEST", result.taskTag));
		FjResultJourney row = JourneyDetailTest.rowOf(result, journey);
		// (what the main screen started, the permissions' request)
		while (Shadows.shadowOf(app.main).getNextStartedActivity() != null);
		for (int item : new int[] { R.id.menu_direct_to_payment, R.id.menu_add_back_trip })
		{
			row.getBtnBuyMore().performClick();
			PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
			Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
			ShadowLooper.idleMainLooper();
			CannotBuyTicketDialog cannot = (CannotBuyTicketDialog) result.getChildFragmentManager().findFragmentByTag("CannotBuyTicketWithRetry");
			assertEquals("The e-shop doesn't sell tickets of the carrier Autodoprava Horák.", cannot.getArguments().getString("errMessage"));
			BasketChoicesTest.ok(cannot, R.string.cannot_buy_ticket_with_retry_dialog_ok);
			// OK cancels the buy: no connection is kept waiting for a price.
			assertNull(result.pendingBuyConnection);
		}
		// Neither popup item got past the dialog to another screen.
		assertNull(Shadows.shadowOf(app.main).getNextStartedActivity());

		// Try again, twice: each asks for the journey's price again and gives the reason of the answer
		row.btnBuyTicket.performClick();
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 2; i++)
		{
			CannotBuyTicketDialog cannot = (CannotBuyTicketDialog) result.getChildFragmentManager().findFragmentByTag("CannotBuyTicketWithRetry");
			// The offer object held now; a retry that answers puts a new object under the same id,
			// so reference inequality marks the new answer.
			EswsBasketOffersInfo asked = (EswsBasketOffersInfo) result.priceOffers.get(journey.getId());
			BasketChoicesTest.ok(cannot, R.string.cannot_buy_ticket_with_retry_dialog_try_again);
			JourneyDetailTest.waitFor("the answer's reason", () -> result.priceOffers.get(journey.getId()) != asked
					&& result.getChildFragmentManager().findFragmentByTag("CannotBuyTicketWithRetry") != null);
		}
		// Two retries later still nothing has been started, as the shop keeps refusing.
		assertNull(Shadows.shadowOf(app.main).getNextStartedActivity());
	}

	@Test
	public void aPricedRowsDetailShowsItsPriceAndALegSwipedToAnotherTrainCantBeBoughtUntilSwipedBack() throws Exception
	{
		app.openJourneysTab();
		FjDetailFragment detail = pricedDetail("Borová", "Mlýnek", 6);
		// The priced detail's Buy carries the price; this journey's is 33 CZK.
		assertEquals(detail.getString(R.string.fj_result_buy_ticket) + " 33 CZK", ((TextView) detail.buyButton).getText().toString());

		CustomViewPager pager = (CustomViewPager) detail.trainsRoot.getChildAt(0);
		// Starting a drag makes the detail load the leg's other trains; ending it only after they
		// arrive keeps the pager where it was.
		pager.beginFakeDrag();
		JourneyDetailTest.waitFor("the other trains", () -> !detail.connection.getTrains().get(0).getNextTrains().isEmpty());
		pager.endFakeDrag();
		// Gives the pager a second of main-looper time to settle after the drag.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Read again from trainsRoot so the test acts on the pager now shown there.
		pager = (CustomViewPager) detail.trainsRoot.getChildAt(0);
		// The leg's own train is on page 7 and the next one on page 8; any other train than the
		// priced one turns both buy buttons off.
		pager.setCurrentItem(8, false);
		assertFalse(detail.buyButton.isEnabled() || detail.buyMoreButton.isEnabled());
		pager.setCurrentItem(7, false);
		assertTrue(detail.buyButton.isEnabled() && detail.buyMoreButton.isEnabled());
	}

	@Test
	public void aDetailOpenedOnATrainSwipedToInItsRowCantBeBoughtUntilSwipedBack() throws Exception
	{
		app.openJourneysTab();
		FjResultFragment result = app.search("Borová", "Mlýnek", 6);
		CrwsConnectionInfo journey = result.viewModelState.getJourneys().get(0);
		JourneyDetailTest.waitFor("the journey's price", () -> result.priceOffers.containsKey(journey.getId()));
		ShadowLooper.idleMainLooper();
		((CustomViewPager) JourneyDetailTest.rowOf(result, journey).findViewById(R.id.viewpager)).setCurrentItem(8, false);
		FjDetailFragment detail = app.openDetail(result, journey);
		assertFalse(detail.buyButton.isEnabled() || detail.buyMoreButton.isEnabled());
		((CustomViewPager) detail.trainsRoot.getChildAt(0)).setCurrentItem(7, false);
		assertTrue(detail.buyButton.isEnabled() && detail.buyMoreButton.isEnabled());
	}

	@Test
	public void aPriceComingWhileALegShowsAnotherTrainLeavesBuyingOffAndBuysNothing() throws Exception
	{
		app.openJourneysTab();
		app.search("Borová", "Mlýnek", 6);
		// The last search's shortcut shows its journeys without prices
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("fromShortcut", true).putExtra("lastHistoryItem", true)).setup().get();
		app.controller = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup();
		app.main = app.controller.get();
		JourneyDetailTest.waitFor("the journeys", () -> app.main.navigator.getCurrentFragment() instanceof FjResultFragment
				&& ((FjResultFragment) app.main.navigator.getCurrentFragment()).viewModelState.getJourneys() != null);
		FjResultFragment result = (FjResultFragment) app.main.navigator.getCurrentFragment();
		FjDetailFragment detail = app.openDetail(result, result.viewModelState.getJourneys().get(0));
		CustomViewPager pager = (CustomViewPager) detail.trainsRoot.getChildAt(0);
		pager.beginFakeDrag();
		JourneyDetailTest.waitFor("the other trains", () -> !detail.connection.getTrains().get(0).getNextTrains().isEmpty());
		pager.endFakeDrag();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		// Buy asks for the price, and the leg is swiped to the next train before it comes
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		detail.buyButton.performClick();
		((CustomViewPager) detail.trainsRoot.getChildAt(0)).setCurrentItem(8, false);
		JourneyDetailTest.waitFor("the price", () -> detail.priceOffer != null);
		// The price arriving does not turn buying back on while the leg shows another train.
		assertFalse(detail.buyButton.isEnabled() || detail.buyMoreButton.isEnabled());
		// Every screen started is checked; none may be the passengers screen, because the answer
		// was for a train no longer shown.
		for (Intent next; (next = Shadows.shadowOf(app.main).getNextStartedActivity()) != null; )
			assertFalse(next.getComponent() != null && next.getComponent().getClassName().equals(PassengersActivity.class.getName()));
	}

	/** A detail opened after its journey has left is not for sale, before the minute tick. */
	@Test
	public void aDetailOpenedAfterItsJourneyLeftCantBeBought() throws Exception
	{
		app.openJourneysTab();
		FjResultFragment result = app.search("Borová", "Mlýnek", 6);
		CrwsConnectionInfo journey = result.viewModelState.getJourneys().get(0);
		JourneyDetailTest.waitFor("the journey's price", () -> result.priceOffers.containsKey(journey.getId()));
		// Shifts Joda's clock by the difference, so now reads one minute after departure: for a
		// 6:00 train, 6:01 tomorrow; the minute tick is not sent, so the detail must decide when
		// it opens.
		DateTimeUtils.setCurrentMillisOffset(journey.getDepDateTime().plusMinutes(1).getMillis() - System.currentTimeMillis());
		try
		{
			FjDetailFragment detail = app.openDetail(result, journey);
			assertFalse(detail.buyButton.isEnabled() || detail.buyMoreButton.isEnabled());
		}
		finally
		{
			// Restores Joda's system clock even when the assertion fails, so later tests see real
			// time.
			DateTimeUtils.setCurrentMillisSystem();
		}
	}

	/**
	 * The priced first journey of Borová → Mlýnek at 6 (the 6:00 train, then the 6:35 bus): a leg
	 * of its row dragged (which opens its detail, as a tap does) until its other trains come, then
	 * back on the results.
	 */
	CustomViewPager dragLeg(FjResultFragment result, int leg) throws Exception
	{
		CrwsConnectionInfo journey = result.viewModelState.getJourneys().get(0);
		JourneyDetailTest.waitFor("the journey's price", () -> result.priceOffers.containsKey(journey.getId()));
		ShadowLooper.idleMainLooper();
		FjResultJourney row = JourneyDetailTest.rowOf(result, journey);
		CustomViewPager pager = null;
		// Counts only the row's trip views, whose tag is a ViewHolderTrip; k reaches leg at the
		// wanted trip, so leg 0 is the train and leg 1 the bus.
		for (int i = 0, k = 0; i < row.getChildCount(); i++)
			if (row.getChildAt(i).getTag() instanceof FjResultJourney.ViewHolderTrip && k++ == leg)
				pager = FjResultJourney.ViewHolderTrip.getViewPager((FjResultJourney.ViewHolderTrip) row.getChildAt(i).getTag());
		pager.beginFakeDrag();
		// Reads the journey from the view model again, since the drag can replace the journey
		// object held in the list.
		JourneyDetailTest.waitFor("the leg's other trains", () -> !result.viewModelState.getJourneys().get(0).getTrains().get(leg).getNextTrains().isEmpty());
		pager.endFakeDrag();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The drag opened the leg's detail, so the test returns to the results before using the
		// row.
		backTo(result);
		// A second idle after the return lets the results redraw their row.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		return pager;
	}

	/** Back from the details that the drags opened. */
	void backTo(FjResultFragment result)
	{
		while (app.main.navigator.getCurrentFragment() != result)
			app.main.onBackPressed();
	}

	@Test
	public void aRowsLegDraggedShowsItsOtherTrains() throws Exception
	{
		app.openJourneysTab();
		FjResultFragment result = app.search("Borová", "Mlýnek", 6);
		CustomViewPager pager = dragLeg(result, 0);
		// The next trains load into the row's own pager as well as the detail's.
		JourneyDetailTest.waitFor("the 8:00 train in the leg's pager", () -> JourneyDetailTest.shows(pager, "8:00"));
	}

	@Test
	public void aRowSwipedToAnotherTrainPricesAndBuysTheJourneyItShows() throws Exception
	{
		app.openJourneysTab();
		FjResultFragment result = app.search("Borová", "Mlýnek", 6);
		CustomViewPager pager = dragLeg(result, 1);
		// A moment later (the pager takes a new page half a second after the last, the row's own included), swiped a page on, to the 8:35 bus
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		Thread.sleep(600);
		pager.beginFakeDrag();
		// A drag of 70% of the width to the left is past the halfway point, so ending it snaps to
		// the next page, the 8:35 bus.
		pager.fakeDragBy(-pager.getWidth() * 0.7f);
		pager.endFakeDrag();
		// The pager settles frame by frame (none is drawn under the detail that the drag opened)
		JourneyDetailTest.waitFor("the journey of the 8:35 bus", () ->
		{
			// No frames are drawn while the detail covers the results, so the scroll is stepped by
			// hand until the journey updates.
			pager.computeScroll();
			// The journey with the 8:35 bus arrives at 8:48, which tells the swipe has reached the
			// view model.
			return result.viewModelState.getJourneys().get(0).getArrDateTime().toString("H:mm").equals("8:48");
		});
		backTo(result);
		ShadowLooper.idleMainLooper();
		// The swipe replaced the first journey with the one now shown; the test buys that one.
		CrwsConnectionInfo shown = result.viewModelState.getJourneys().get(0);

		// Its price comes, and its Buy goes on with it
		JourneyDetailTest.waitFor("its price", () -> result.priceOffers.containsKey(shown.getId()));
		JourneyDetailTest.rowOf(result, shown).btnBuyTicket.performClick();
		PassengersActivity passengers = Robolectric.buildActivity(PassengersActivity.class, JourneyDetailTest.started(app.main, PassengersActivity.class)).setup().get();
		// The passengers screen gets the swiped journey, identified by its aux description and its
		// 8:48 arrival.
		assertEquals(shown.getAuxDesc(), passengers.ticket.getOutboundConnection().getAuxDesc());
		assertEquals("8:48", passengers.ticket.getOutboundConnection().getArrDateTime().toString("H:mm"));
	}
}
