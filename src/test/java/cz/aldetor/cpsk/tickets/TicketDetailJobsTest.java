/*
 * Each test buys its tickets by sending the e-shop requests directly through buy, then drives
 * MainActivity under Robolectric: it opens the tickets tab, taps history rows, menu items and
 * dialog buttons, and checks the fragments, views and intents that result. setUp points the shared
 * BaseTaskHost at the test servers before each test, and tearDown ends the activity and clears the
 * host and time-sync singletons. Ticket loads answer asynchronously, so waitFor repeatedly drains
 * the main looper until a condition holds or ten seconds pass, and the assertions follow it.
 */
package cz.aldetor.cpsk.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.ShareDialogActivity;
import cz.aldetor.cpsk.dialog.RefundTicketFinishDialog;
import cz.aldetor.cpsk.dialog.RefundTicketStartDialog;
import cz.aldetor.cpsk.esws.EswsBase;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsPayment;
import cz.aldetor.cpsk.fragment.TicketDetailFragment;
import cz.aldetor.cpsk.ids.idsjmk.models.IdsJmkTicket;
import cz.aldetor.cpsk.dialog.ActivationTypeDialog;
import cz.aldetor.cpsk.fragment.TicketHistoryFragment;
import cz.aldetor.cpsk.fragment.TicketsFragment;
import cz.aldetor.cpsk.view.FjResultJourney;
import cz.aldetor.cpsk.view.TicketHistoryPassengerLine;

import java.util.function.BooleanSupplier;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * A row of the tickets tab opens the ticket pager with the ticket's detail and QR
 * code, which pages to the next ticket; the detail's refund button refunds the ticket at the
 * e-shop stand-in, and the list shows it refunded.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketDetailJobsTest
{
	/**
	 * Set only by openTicketsTab, so it stays null in a test that never opens the tab, and
	 * tearDown checks for that before ending the activity.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() throws Exception
	{
		// Runs before every test, so each test's requests and its activity reach the servers
		// configured by TestServers; the settings call turns off the Play Services check before
		// any activity is built.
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
		// Dropping both singletons keeps this test's host and server-time state out of the next
		// test.
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}


	/**
	 * Sends the request uncached through the shared host with TestServers.REQUEST and casts the
	 * result to the type of the variable it is assigned to; the cast is unchecked, so a wrong
	 * target type fails with a ClassCastException there.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T run(EswsBase.BaseRequest param)
	{
		return (T) param.createResultUncached(BaseTaskHost.instance, TestServers.REQUEST);
	}

	/** Buys and pays one ticket for the journey with the given connection id on this device. */
	private static String buy(int connId, int activationType)
	{
		// The basket id comes from the created basket's info data, and every later step of the
		// purchase refers to it.
		final EswsBasket.EswsCreateBasketResult created = run(new EswsBasket.EswsCreateBasketParam(""));
		final String basketId = created.getInfo().getData();
		final String priceHandle = EshopFollowsRequestTest.priceHandle();
		// Adds one item at the borrowed price handle for the given connection; the remaining
		// arguments are passed as they stand.
		assertTrue(((EswsBase.BaseResult) run(new EswsBasket.EswsAddToBasketParam(basketId, priceHandle, 1, connId, -1, 0))).isValidResult());
		// With 0 the basket keeps its default activation; any other value is set explicitly, as
		// the IDS JMK test does with 1.
		if (activationType != 0)
			assertTrue(((EswsBase.BaseResult) run(new EswsBasket.EswsSetActivationTypeParam(activationType, false, 0, basketId, priceHandle))).isValidResult());
		final EswsPayment.EswsGetPaymentTypes2Result types = run(new EswsPayment.EswsGetPaymentTypes2Param(basketId, "test"));
		// The first offered payment type is taken as the card, and its type and detail are passed
		// on to the payment start.
		final EswsPayment.EswsPaymentTypeInfo card = types.getInfo().getPaymentTypes().get(0);
		// The return URL is the app's payment return scheme followed by "://", read from the app's
		// own strings.
		final EswsPayment.EswsPaymentStart2Result started = run(new EswsPayment.EswsPaymentStart2Param(basketId, BaseTaskHost.instance.getUserId(), card.getPaymentType(),
				card.getPaymentTypeDetail(), "Jana", "Nová", "jana@example.sk", "",
				BaseTaskHost.instance.getContext().getString(R.string.app_payment_return_scheme) + "://", true, true, 0));
		assertTrue(started.isValidResult());
		// The card page approves the payment.
		try
		{
			// Posting to the payment URL plus "/pay" with redirects off completes the card step,
			// and only the response code is read. An IOException becomes an AssertionError, so the
			// helper needs no checked exception.
			final java.net.HttpURLConnection pay = (java.net.HttpURLConnection) new java.net.URL(started.getInfo().getPaymentUrl() + "/pay").openConnection();
			pay.setRequestMethod("POST");
			pay.setInstanceFollowRedirects(false);
			pay.getResponseCode();
			pay.disconnect();
		}
		catch (java.io.IOException e)
		{
			throw new AssertionError(e);
		}
		// Only one item was added, so the first ticket of the finished payment is the one bought.
		final EswsPayment.EswsPaymentFinished2Result finished = run(new EswsPayment.EswsPaymentFinished2Param(basketId, ""));
		return finished.getInfo().getTickets().get(0).getId();
	}

	/**
	 * The limit is ten seconds and a timeout returns quietly, so callers assert the condition
	 * themselves afterwards. Sleeping 10 ms between idles lets work on other threads post its
	 * results to the main looper.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// A last idle runs callbacks posted after the condition first held.
		ShadowLooper.idleMainLooper();
	}

	/** Opens the tickets tab and waits until it lists the given number of tickets. */
	private TicketHistoryFragment openTicketsTab(int count) throws InterruptedException
	{
		// setup() takes the activity through create, start and resume. Item 2 of the bottom
		// navigation is the tickets tab, and the idle commits its fragment before
		// getCurrentFragment reads it.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		final BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		nav.setSelectedItemId(nav.getMenu().getItem(2).getItemId());
		ShadowLooper.idleMainLooper();
		final TicketHistoryFragment history = (TicketHistoryFragment) main.navigator.getCurrentFragment();
		// The count must match exactly: a list of any other size keeps the wait going until the
		// timeout, and then the assertion fails.
		waitFor(() -> history.tickets.size() == count);
		assertEquals(count, history.tickets.size());
		return history;
	}

	/**
	 * Depth-first search of the view tree; it returns the first row whose ticket id matches, or
	 * null when none does.
	 */
	private static TicketHistoryPassengerLine findLine(View view, String ticketId)
	{
		if (view instanceof TicketHistoryPassengerLine && ((TicketHistoryPassengerLine) view).ticketInfo.getId().equals(ticketId))
			return (TicketHistoryPassengerLine) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				final TicketHistoryPassengerLine line = findLine(((ViewGroup) view).getChildAt(i), ticketId);
				if (line != null)
					return line;
			}
		return null;
	}

	/**
	 * Compares the text ignoring case, so a button showing its label in capitals still matches;
	 * like findLine, it returns the first match in depth-first order, or null.
	 */
	private static View findButton(View view, CharSequence text)
	{
		if (view instanceof Button && text.toString().equalsIgnoreCase(((Button) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				final View button = findButton(((ViewGroup) view).getChildAt(i), text);
				if (button != null)
					return button;
			}
		return null;
	}

	/** Taps the button with the given text in the dialog shown under the tag. */
	private void clickDialogButton(TicketDetailFragment page, String tag, int textId) throws InterruptedException
	{
		// The dialog is looked up in the page's parent fragment manager. Waiting first covers a
		// dialog that is shown after an asynchronous step.
		waitFor(() -> page.getParentFragmentManager().findFragmentByTag(tag) != null);
		final DialogFragment dialog = (DialogFragment) page.getParentFragmentManager().findFragmentByTag(tag);
		assertNotNull("no " + tag, dialog);
		// The button is searched for in the dialog window's decor view, because the dialog's
		// buttons live in that window.
		final View button = findButton(dialog.getDialog().getWindow().getDecorView(), main.getText(textId));
		assertNotNull("no button in " + tag, button);
		button.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the history row of the ticket and returns the ticket pager it pushes. */
	private TicketsFragment openDetail(TicketHistoryFragment history, String ticketId)
	{
		final TicketHistoryPassengerLine line = findLine(history.listView, ticketId);
		assertNotNull("no history row for " + ticketId, line);
		// Clicking the row's root layout pushes the ticket pager, and the idle commits it before
		// the current fragment is read.
		line.findViewById(R.id.root_layout).performClick();
		ShadowLooper.idleMainLooper();
		return (TicketsFragment) main.navigator.getCurrentFragment();
	}

	@Test
	public void ticketDetailShowsItsQrPagesToTheNextTicketAndCopiesAndShares() throws Exception
	{
		// Two tickets on connections 7 and 14 give the pager a next page to turn to.
		buy(7, 0);
		buy(14, 0);
		final TicketHistoryFragment history = openTicketsTab(2);
		final String first = history.tickets.get(0).getId();
		final String second = history.tickets.get(1).getId();

		final TicketsFragment pager = openDetail(history, first);
		assertEquals(0, pager.viewPager.getCurrentItem());
		final TicketDetailFragment page = pager.pagerAdapter.getFragment(0);
		assertEquals(first, page.ticketIdText.getText().toString());
		assertEquals(View.VISIBLE, page.qrCodeView.getVisibility());
		assertNotNull(((BitmapDrawable) page.qrCodeView.getDrawable()).getBitmap());

		// The toolbar's next arrow pages to the next ticket of the list.
		assertTrue(Shadows.shadowOf(main).clickMenuItem(R.id.next));
		ShadowLooper.idleMainLooper();
		assertEquals(1, pager.viewPager.getCurrentItem());
		assertEquals(second, pager.pagerAdapter.getFragment(1).ticketIdText.getText().toString());

		// The menu copies the shown ticket's check-in code and shares the ticket.
		assertTrue(Shadows.shadowOf(main).clickMenuItem(R.id.copy_check_in_code));
		final ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		// The pager is now on page 1, so the clipboard must hold the second ticket's code, not the
		// first's.
		assertEquals(history.tickets.get(1).getTicketCode(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(Shadows.shadowOf(main).clickMenuItem(R.id.share));
		// Sharing starts ShareDialogActivity, and its parcelable parameter, under the key
		// "ShareDialogActivity", carries text that names the shown ticket's id.
		final Intent share = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(ShareDialogActivity.class.getName(), share.getComponent().getClassName());
		final ShareDialogActivity.ShareDialogActivityParam param = share.getParcelableExtra("ShareDialogActivity");
		assertTrue(param.text.contains(main.getString(R.string.tickets_share_ticket_id, second)));
	}

	@Test
	public void ticketDetailCountdownMovesOnWithTheMinuteTick() throws Exception
	{
		final String bought = buy(7, 0);
		final TicketHistoryFragment history = openTicketsTab(1);
		// Half an hour before the train leaves
		final long departure = history.tickets.get(0).getRefTime().getMillis();
		// Fixing the Joda clock makes the countdown read exactly 30 minutes; the finally block
		// restores the system clock, so later tests do not run on the fixed time.
		DateTimeUtils.setCurrentMillisFixed(departure - 30 * 60000L);
		try
		{
			final TicketDetailFragment page = openDetail(history, bought).pagerAdapter.getFragment(0);
			// The expected label is built from the same string resources as the app, with %d for
			// the minutes.
			final String in = main.getString(R.string.in_time) + " %d " + main.getString(R.string.minute_abbrev);
			assertEquals(String.format(in, 30), ((FjResultJourney) page.ticketList.getChildAt(0)).delayLabel.getText().toString());

			DateTimeUtils.setCurrentMillisFixed(departure - 29 * 60000L);
			// Only the minute-tick broadcast makes the label update: the clock moves to 29 minutes
			// first, then the tick arrives.
			main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			ShadowLooper.idleMainLooper();
			assertEquals(String.format(in, 29), ((FjResultJourney) page.ticketList.getChildAt(0)).delayLabel.getText().toString());

			// Back from the background, it goes on
			controller.pause().resume();
			ShadowLooper.idleMainLooper();
			DateTimeUtils.setCurrentMillisFixed(departure - 28 * 60000L);
			main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			ShadowLooper.idleMainLooper();
			assertEquals(String.format(in, 28), ((FjResultJourney) page.ticketList.getChildAt(0)).delayLabel.getText().toString());
		}
		finally
		{
			DateTimeUtils.setCurrentMillisSystem();
		}
	}

	@Test
	public void theDetailsRefundButtonRefundsTheTicketAndTheListShowsItRefunded() throws Exception
	{
		final String bought = buy(7, 0);
		final TicketHistoryFragment history = openTicketsTab(1);
		final TicketDetailFragment page = openDetail(history, bought).pagerAdapter.getFragment(0);

		// The e-shop allows the refund of a ticket whose train has not left: the button shows.
		waitFor(() -> page.refundButton.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, page.refundButton.getVisibility());
		page.refundButton.performClick();
		// Refunding takes two dialogs in turn: the start dialog is confirmed with yes, then the
		// finish dialog is closed with OK.
		clickDialogButton(page, RefundTicketStartDialog.class.getSimpleName(), R.string.yes);
		clickDialogButton(page, RefundTicketFinishDialog.class.getSimpleName(), R.string.passengers_dialog_ok);

		// The finish dialog returns to the tickets tab, which lists the ticket refunded.
		final Intent result = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(bought, result.getStringExtra("EXTRA_TICKET_ID"));
		controller.newIntent(result);
		ShadowLooper.idleMainLooper();
		final TicketHistoryFragment shown = (TicketHistoryFragment) main.navigator.getCurrentFragment();
		// The tab reloads its list, so the test waits until the single ticket comes back flagged
		// as refunded.
		waitFor(() -> shown.tickets.size() == 1 && shown.tickets.get(0).isRefunded());
		assertTrue(shown.tickets.get(0).isRefunded());
		// The row's need-to-print label is the one that shows the refunded state.
		final TextView state = findLine(shown.listView, bought).findViewById(R.id.tv_need_to_print);
		assertEquals(View.VISIBLE, state.getVisibility());
		assertEquals(main.getString(R.string.tickets_history_refunded), state.getText().toString());
	}

	@Test
	public void aTicketActivatedFromItsHistoryRowIsActiveWithItsProtection() throws Exception
	{
		// An IDS JMK ticket bought for manual activation waits on its history row with the activate button.
		final String bought = buy(2, 1);
		final TicketHistoryFragment history = openTicketsTab(1);
		assertFalse(history.tickets.get(0).isActivated());
		findLine(history.listView, bought).findViewById(R.id.btn_activate_ticket).performClick();
		// The activation dialog is shown in the activity's own fragment manager, not in a page's.
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ActivationTypeDialog.TAG) != null);
		final DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(ActivationTypeDialog.TAG);
		findButton(dialog.getDialog().getWindow().getDecorView(), main.getText(R.string.activate_ticket_dialog_btn_positive)).performClick();

		// The e-shop activates it: the row now holds the regional ticket, valid from now for its
		// duration, with the protection of a manual activation.
		waitFor(() -> history.tickets.get(0).isActivated());
		// The activated ticket is read as an IdsJmkTicket; the test expects it to be active and
		// its activation protection to be 60.
		final IdsJmkTicket ticket = IdsJmkTicket.fromEsws(history.tickets.get(0));
		assertTrue(ticket.isActive());
		assertEquals(60, ticket.getActivationProtection());
	}

	@Test
	public void aTicketsCopyForItsListKeepsTheClassOfItsPrices() throws Exception
	{
		// A ticket built from JSON with a single price of class "1"; cloning it with its own ref
		// time must keep that class on the copied price.
		final EswsBasket.EswsBasketTicketsInfo ticket = new EswsBasket.EswsBasketTicketsInfo(new JSONObject()
				.put("prices", new JSONArray().put(new JSONObject().put("price", 120).put("class", "1"))));
		assertEquals("1", ticket.cloneWithRefTime(ticket.getRefTime()).getPrices().get(0).getClassPrices());
	}
}
