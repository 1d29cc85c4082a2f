package cz.aldetor.cpsk.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import com.google.common.collect.ImmutableList;

import java.time.Duration;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.activity.SmsTicketActivity;
import cz.aldetor.cpsk.activity.TicketPaymentActivity;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.fragment.TicketHistoryFragment;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;
import cz.aldetor.cpsk.lib.task.TaskRequest;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Jobs 16 to 24: buying a ticket for a journey of the timetable stand-in, from the passengers form
 * through the basket to the payment form, against the e-shop stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketPurchaseTest
{
	@Before
	public void setUp() throws Exception
	{
		TestServers.pointAppAtServers();
	}

	@After
	public void forgetSession()
	{
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	private static final TaskRequest.TaskRequestContext REQUEST = new TaskRequest.TaskRequestContext()
	{
		@Override
		public boolean isCanceled()
		{
			return false;
		}

		@Override
		public void onTaskProgress(int progress, String step)
		{
		}

		@Override
		public Bundle getProcessBundle()
		{
			return new Bundle();
		}
	};

	/**
	 * A journey Borová → Kamenice found through the app's own search request, with its e-shop offer
	 * from the price request that the results list sends before the buy button opens the passengers.
	 */
	private static CommonDb.Ticket ticketForJourney() throws Exception
	{
		CrwsConnections.CrwsSearchConnectionsParam param = new CrwsConnections.CrwsSearchConnectionsParam("CZ",
				new CrwsPlaces.CrwsObjectName("Borová", false), new CrwsPlaces.CrwsObjectName("Kamenice", false), null,
				new DateTime().withTime(8, 0, 0, 0), false, -1, 3, false);
		CrwsConnections.CrwsSearchConnectionsResult result = (CrwsConnections.CrwsSearchConnectionsResult)
				param.createResultUncached(BaseTaskHost.instance, REQUEST);
		assertTrue(result.isValidResult());
		int handle = result.getInfo().getConnInfo().getHandle();
		CrwsConnections.CrwsGetConnectionWithPriceRequestResult priced = (CrwsConnections.CrwsGetConnectionWithPriceRequestResult)
				new CrwsConnections.CrwsGetConnectionWithPriceRequestParam("CZ", handle,
						result.getInfo().getConnections().get(0).getId(), false, false, "", false)
						.createResultUncached(BaseTaskHost.instance, REQUEST);
		assertTrue(priced.isValidResult());
		assertNotNull(priced.getInfo().getPriceOffer());
		BaseTaskHost.instance.retryCount = handle;
		CommonDb.Ticket ticket = new CommonDb.Ticket();
		ticket.setOutboundConnection(priced.getInfo());
		return ticket;
	}

	/** The buy button lives in the main screen, whose start seeds the passenger types the form reads. */
	private static PassengersActivity passengersFor(CommonDb.Ticket ticket)
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		Intent intent = PassengersActivity.newTicketIntent(BaseTaskHost.instance.context, ticket, false,
				BaseTaskHost.instance.retryCount, ImmutableList.of());
		return Robolectric.buildActivity(PassengersActivity.class, intent).setup().get();
	}

	/** Checkout from the passengers form (two passengers, one with a reduction) up to the basket summary. */
	private static Intent summaryIntent() throws Exception
	{
		PassengersActivity passengers = passengersFor(ticketForJourney());
		passengers.addPassengerListener.onClick(passengers.addPassengerButton);
		CommonDb.Passenger child = passengers.passengers.get(1);
		CommonDb.PassengerTypesAndReductions types = BaseTaskHost.instance.getSettings().getPassengerTypes();
		child.setReductions(ImmutableList.of(types.getReductions2().get(1)));
		// The form ignores taps within a second of its start (Robolectric's clock starts near zero).
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		passengers.summaryClickListener.onClick(passengers.gotoSummaryLayout);
		idle();

		Intent next = Shadows.shadowOf(passengers).getNextStartedActivity();
		assertNotNull("checkout did not reach the summary", next);
		assertEquals(TicketSummaryActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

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
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void buyButtonOpensThePassengersFormWithOnePassenger() throws Exception
	{
		PassengersActivity passengers = passengersFor(ticketForJourney());
		assertEquals(1, passengers.passengers.size());
		assertEquals("1", passengers.passengersNumberText.getText().toString());
	}

	@Test
	@Config(shadows = ShadowDeviceWithoutGl.class)
	public void twoPassengersOneWithReductionReachTheBasketSummary() throws Exception
	{
		Intent next = summaryIntent();
		TicketSummaryActivity.TicketsSummaryActivityParam param = next.getParcelableExtra(TicketSummaryActivity.class.getName());
		assertEquals(2, TicketSummaryActivity.TicketsSummaryActivityParam.extractPassengers(param).size());
		assertTrue(TicketSummaryActivity.TicketsSummaryActivityParam.extractOffer(param).getCanBuyTicketEsws());
	}

	@Test
	public void paymentWithoutEmailShowsTheCodesOwnMessage() throws Exception
	{
		CommonDb.Ticket ticket = ticketForJourney();
		Intent intent = TicketPaymentActivity.createIntent(BaseTaskHost.instance.context, 40, 0, "B1", ticket, null, 1);
		TicketPaymentActivity payment = Robolectric.buildActivity(TicketPaymentActivity.class, intent).setup().get();
		idle();
		payment.etUserEmail.setText("");
		payment.chbAgreement.setChecked(true);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		payment.rlPay.performClick();
		idle();
		String expected = payment.getString(R.string.payment_email_required);
		DialogFragment dialog = (DialogFragment) payment.getSupportFragmentManager().findFragmentByTag(DialogsFragment.DIALOG_TAG);
		assertNotNull("no error dialog", dialog);
		assertTrue(shows(dialog.getDialog().getWindow().getDecorView(), expected));
	}

	@Test
	public void paidTicketOpensTheTicketsTab()
	{
		// The payment screen sends its result to the running main screen (single top).
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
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
		assertTrue(sms.smsContainer.getChildCount() > 0 || sms.noTimetableText.getVisibility() == android.view.View.VISIBLE);
	}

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
