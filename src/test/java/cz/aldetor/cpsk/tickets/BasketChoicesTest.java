/*
 * Drives the app under Robolectric from the splash screen through journey search, journey detail
 * and the passengers screen to the basket summary, then checks both what the screens show and the
 * basket as the e-shop returns it. buy() writes the settings, fills the search form and taps the
 * buy button. dialog(), started() and summary() then wait for what that tap produces, each polling
 * through waitFor so that background requests and main-looper work both move on. stored() reads
 * the basket anew, so assertions see the server's state rather than the screen's. The main field
 * links these helpers within one test, and forgetSession clears the static host and time sync
 * after each test.
 */
package cz.aldetor.cpsk.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.activity.PlacesActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.crws.CrwsConnections.CrwsConnectionInfo;
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectName;
import cz.aldetor.cpsk.dialog.BuyTicketPartRouteDialog;
import cz.aldetor.cpsk.dialog.CannotBuyTicketDialog;
import cz.aldetor.cpsk.dialog.ReservationTypeDialog;
import cz.aldetor.cpsk.dialog.VehicleClassDialog;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsPayment;
import cz.aldetor.cpsk.fragment.FjDetailFragment;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.fragment.FjResultFragment;
import cz.aldetor.cpsk.view.FjResultJourney;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * From the app's start against the stand-ins: a train's class and
 * reservation type are chosen in the basket summary and stored by the e-shop; a journey whose bus
 * the e-shop doesn't sell offers its part of the route and its summary removes a part; a journey
 * with nothing sold can't be bought.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceWithoutGl.class)
public class BasketChoicesTest
{
	/**
	 * The main screen that buy() builds; dialog() looks up fragments in its manager, so buy() has
	 * to run first in each test.
	 */
	MainActivity main;

	@After
	public void forgetSession()
	{
		// Nulling the static singletons keeps this test's session from lingering on them when the
		// next test starts.
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/**
	 * Checks the condition before any wait, so one that already holds returns at once. Otherwise
	 * each round sleeps 20 ms of real time so background threads can answer, then runs 20 ms of
	 * main-looper tasks so their results get posted. The test fails once 15 seconds have passed.
	 */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		// The deadline uses the wall clock, because Robolectric's clock only moves when it is
		// idled or advanced.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
			// Idling for a duration also moves the Robolectric clock on by 20 ms, so delayed posts
			// eventually come due.
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	/** Starts the app, searches from → to tomorrow from the hour, opens the first journey with the number of trains and buys it. */
	void buy(String from, String to, int hour, int trains) throws Exception
	{
		// The settings are written before the splash screen is built, so the app starts with them
		// already in place.
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		BaseTaskHost.instance.getSettings().setCombinationId(4, "vlaky");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// MainActivity is built from the intent the splash screen started, so it gets the same
		// extras the app's own start would give it.
		main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		FjParamFragment form = (FjParamFragment) main.navigator.getCurrentFragment();
		// Midnight tonight plus one day plus the hour: for example, hour 9 gives tomorrow at
		// 09:00.
		form.setDateTime(true, new DateTime().withTimeAtStartOfDay().plusDays(1).plusHours(hour), false);
		form.setFromName(false, new CrwsObjectName(from, false), false);
		form.setToName(false, new CrwsObjectName(to, false));
		form.searchButton.performClick();
		// Waits for both the switch to the result fragment and its journeys list, because the
		// fragment can be current before its journeys arrive.
		waitFor("the journeys", () -> main.navigator.getCurrentFragment() instanceof FjResultFragment
				&& ((FjResultFragment) main.navigator.getCurrentFragment()).viewModelState.getJourneys() != null);
		FjResultFragment result = (FjResultFragment) main.navigator.getCurrentFragment();
		// Takes the first journey with exactly that many trains. get() throws if there is none, so
		// for example buy(..., 2) needs a listed journey made of two trains or buses.
		CrwsConnectionInfo journey = result.viewModelState.getJourneys().stream().filter(j -> j.getTrains().size() == trains).findFirst().get();
		result.openDetail(journey);
		waitFor("the detail", () -> main.navigator.getCurrentFragment() instanceof FjDetailFragment);
		// Lets the detail finish its pending main-thread work before its buy button is used.
		ShadowLooper.idleMainLooper();
		FjDetailFragment detail = (FjDetailFragment) main.navigator.getCurrentFragment();
		// The button ignores taps within a second of the last (Robolectric's clock starts near zero)
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		detail.buyButton.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The dialog that the buy button shows once the journey is priced. */
	DialogFragment dialog(String tag) throws Exception
	{
		// The dialog is only added after the journey has been priced, which is why this waits for
		// the tag instead of looking it up once.
		waitFor(tag, () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The next screen of the class that the activity starts. */
	static Intent started(Activity activity, Class<?> screen) throws Exception
	{
		// A one-element array, so the lambda can hand the intent out; a lambda cannot assign a
		// local variable.
		Intent[] next = new Intent[1];
		waitFor(screen.getSimpleName(), () ->
		{
			// Each poll takes the next intent off the shadow's queue. Intents for other screens
			// are dropped, and the first one for the wanted class is kept.
			Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName()))
				next[0] = intent;
			return next[0] != null;
		});
		return next[0];
	}

	/** The passengers that the buy button opened, on to the basket summary. */
	TicketSummaryActivity summary() throws Exception
	{
		// The passengers screen is built from the intent that the main screen started after the
		// buy tap.
		PassengersActivity passengers = Robolectric.buildActivity(PassengersActivity.class, started(main, PassengersActivity.class)).setup().get();
		// As before the buy button, the clock is moved on two seconds ahead of the tap.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		// The listener is called directly, with the layout as the clicked view.
		passengers.summaryClickListener.onClick(passengers.gotoSummaryLayout);
		TicketSummaryActivity summary = Robolectric.buildActivity(TicketSummaryActivity.class, started(passengers, TicketSummaryActivity.class)).setup().get();
		// The basket counts as loaded once refreshing has stopped and rootLayout2 has at least one
		// child.
		waitFor("the basket", () -> !summary.swipeRefresh.isRefreshing() && summary.rootLayout2.getChildCount() > 0);
		return summary;
	}

	/** The summary's offer as the e-shop keeps it. */
	static EswsBasket.EswsBasketOffersInfo stored(TicketSummaryActivity summary)
	{
		// An uncached request with the summary's basket id, so the result reflects what the app's
		// own requests left on the server. Only the first offer is returned.
		EswsBasket.EswsGetBasketInfoResult basket = (EswsBasket.EswsGetBasketInfoResult) new EswsBasket.EswsGetBasketInfoParam(
				summary.activityParam.getBasketId(), true).createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
		return (EswsBasket.EswsBasketOffersInfo) basket.getInfo().getOffers().get(0);
	}

	/**
	 * Clicks the dialog button whose label matches the string resource, then runs the resulting
	 * main-looper work. If no such button is found, the test ends with an exception.
	 */
	public static void ok(DialogFragment dialog, int textId)
	{
		assertNotNull("no dialog", dialog);
		button(dialog.getDialog().getWindow().getDecorView(), dialog.getText(textId)).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Searches depth-first in child order and returns the first Button whose label equals the
	 * text, ignoring case. Returns null when nothing matches.
	 */
	static View button(View view, CharSequence text)
	{
		if (view instanceof Button && text.toString().equalsIgnoreCase(((Button) view).getText().toString()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = button(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * The id has to name a TextView in the activity's current layout.
	 */
	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aTrainsClassAndReservationTypeAreChosenAndStored() throws Exception
	{
		buy("Borová", "Kamenice", 9, 1);
		TicketSummaryActivity summary = summary();
		assertEquals("2. třída", text(summary, R.id.txt_class_value));
		assertEquals(summary.getString(R.string.ticket_detail_class), text(summary, R.id.txt_class_title));

		summary.findViewById(R.id.txt_class_button).performClick();
		ShadowLooper.idleMainLooper();
		VehicleClassDialog classes = (VehicleClassDialog) summary.getSupportFragmentManager().findFragmentByTag(VehicleClassDialog.CLASS_DIALOG_TAG);
		// The radio with id 0 leads to first class, as the wait below shows.
		classes.root.check(0);
		ok(classes, R.string.passengers_dialog_ok);
		waitFor("the first class", () -> "1. třída".equals(text(summary, R.id.txt_class_value)));
		// The e-shop keeps the class and seats the passenger in its coach.
		assertEquals("1", stored(summary).getParts().get(0).getCurrentClass());
		assertEquals("1", stored(summary).getParts().get(0).getTrains().get(0).getVehicleNum());

		summary.findViewById(R.id.txt_reservation_button).performClick();
		ShadowLooper.idleMainLooper();
		ReservationTypeDialog types = (ReservationTypeDialog) summary.getSupportFragmentManager().findFragmentByTag(ReservationTypeDialog.TAG_RESERVATION_TYPE_DIALOG);
		// Radio id 1 ends up as reservation type 2 on the stored train, with its places list
		// empty.
		types.reservationTypeGroup.check(1);
		ok(types, R.string.passengers_dialog_ok);
		waitFor("no reservation", () -> "Bez rezervácie".equals(text(summary, R.id.txt_reservation_value)));
		EswsBasket.EswsBasketOffersTrainsInfo train = stored(summary).getParts().get(0).getTrains().get(0);
		assertEquals(2, train.getReservationType());
		assertTrue(train.getPlaces().isEmpty());

		// A seat chosen on the plan starts from the seat the shop picks, though none is held now.
		summary.findViewById(R.id.txt_reservation_button).performClick();
		ShadowLooper.idleMainLooper();
		types = (ReservationTypeDialog) summary.getSupportFragmentManager().findFragmentByTag(ReservationTypeDialog.TAG_RESERVATION_TYPE_DIALOG);
		// Radio id 2 leads to the seat plan, which starts in PlacesActivity.
		types.reservationTypeGroup.check(2);
		ok(types, R.string.passengers_dialog_ok);
		PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class, started(summary, PlacesActivity.class)).setup().get();
		assertEquals(1, places.selectedPlaces.size());
	}

	@Test
	public void aBusTheShopDoesntSellLeavesPartOfTheRouteWhoseSummaryRemovesAPart() throws Exception
	{
		// The last bus back to Lesná is run by a carrier the e-shop doesn't sell.
		buy("Kamenice", "Lesná", 14, 2);
		BuyTicketPartRouteDialog route = (BuyTicketPartRouteDialog) dialog("BuyTicketPartRouteDialog");
		// The sections text shows the part of the route the e-shop sells, which ends at Hradiště.
		assertEquals("Kamenice - \nHradiště", ((TextView) route.getDialog().findViewById(R.id.tvSections)).getText().toString());
		ok(route, android.R.string.ok);

		TicketSummaryActivity summary = summary();
		// The train's class is changed while the bus's unsold part is in the basket.
		summary.findViewById(R.id.txt_class_button).performClick();
		ShadowLooper.idleMainLooper();
		VehicleClassDialog classes = (VehicleClassDialog) summary.getSupportFragmentManager().findFragmentByTag(VehicleClassDialog.CLASS_DIALOG_TAG);
		classes.root.check(0);
		ok(classes, R.string.passengers_dialog_ok);
		waitFor("the first class", () -> "1. třída".equals(text(summary, R.id.txt_class_value)));
		EswsBasket.EswsBasketOffersInfo offer = stored(summary);
		// The second part's lowest flag bit is clear, and the offer costs exactly its first part,
		// so the unsold part adds nothing to the price.
		assertEquals(2, offer.getParts().size());
		assertEquals(0, offer.getParts().get(1).getFlags() & 1);
		assertEquals(offer.getParts().get(0).getPrice(), offer.getPrice());
		// The bus's part is taken out of the basket.
		FjResultJourney bus = null;
		// Keeps the last FjResultJourney child of the summary and takes it as the bus's part.
		for (int i = 0; i < summary.rootLayout2.getChildCount(); i++)
			if (summary.rootLayout2.getChildAt(i) instanceof FjResultJourney)
				bus = (FjResultJourney) summary.rootLayout2.getChildAt(i);
		bus.actionButton.performClick();
		ShadowLooper.idleMainLooper();
		// Confirms removal in the dialog that the part's action button opened.
		ok((DialogFragment) summary.getSupportFragmentManager().findFragmentByTag("RemovePartOfferDialog"), R.string.tickets_summary_remove_part_confirm);
		waitFor("the part's removal", () -> !summary.swipeRefresh.isRefreshing());
		assertEquals(1, stored(summary).getParts().size());
		// Compared with the offer read before the removal: taking out the part leaves the price
		// unchanged.
		assertEquals(offer.getPrice(), stored(summary).getPrice());

		// The ticket bought carries the train alone.
		new EswsPayment.EswsPaymentStart2Param(summary.activityParam.getBasketId(), "", 0, 0, "Eva", "Malá", "eva@example.sk", "", "", true, true, 0)
				.createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
		// Payment is started and finished straight through the e-shop requests, and the first
		// ticket's outbound journey is checked.
		EswsBasket.EswsBasketTicketsInfo ticket = ((EswsPayment.EswsPaymentFinished2Result) new EswsPayment.EswsPaymentFinished2Param(summary.activityParam.getBasketId(), "")
				.createResultUncached(BaseTaskHost.instance, TestServers.REQUEST)).getInfo().getTickets().get(0);
		assertEquals(1, ticket.getThere().getTrains().size());
		// The ticket ends where the sold part of the route ends.
		assertEquals("Hradiště", ticket.getThere().getTo());
	}

	/** The shop's reason is in the phone's language (English here; DetailBuyTest sees it in Slovak). */
	@Test
	public void aJourneyWithNothingSoldCantBeBought() throws Exception
	{
		buy("Nová Hora", "Lesná", 17, 1);
		// The dialog is looked up by its tag, shown once the journey has been priced.
		CannotBuyTicketDialog cannot = (CannotBuyTicketDialog) dialog("CannotBuyTicketWithRetry");
		assertEquals("The e-shop doesn't sell tickets of the carrier Autodoprava Horák.", ((TextView) cannot.getDialog().findViewById(R.id.tv_cannot_buy_yet)).getText().toString());
	}
}
