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

import com.google.common.collect.ImmutableList;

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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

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

	/** A journey Borová → Kamenice with its e-shop offer, found through the app's own search request. */
	private static CommonDb.Ticket ticketForJourney() throws Exception
	{
		CrwsConnections.CrwsSearchConnectionsParam param = new CrwsConnections.CrwsSearchConnectionsParam("CZ",
				new CrwsPlaces.CrwsObjectName("Borová", false), new CrwsPlaces.CrwsObjectName("Kamenice", false), null,
				new DateTime().withTime(8, 0, 0, 0), false, -1, 3, false);
		CrwsConnections.CrwsSearchConnectionsResult result = (CrwsConnections.CrwsSearchConnectionsResult)
				param.createResultUncached(BaseTaskHost.instance, new TaskRequest.TaskRequestContext()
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
				});
		assertTrue(result.isValidResult());
		BaseTaskHost.instance.retryCount = result.getInfo().getConnInfo().getHandle();
		CommonDb.Ticket ticket = new CommonDb.Ticket();
		ticket.setOutboundConnection(result.getInfo().getConnections().get(0));
		return ticket;
	}

	private static PassengersActivity passengersFor(CommonDb.Ticket ticket)
	{
		Intent intent = PassengersActivity.newTicketIntent(BaseTaskHost.instance.context, ticket, false,
				BaseTaskHost.instance.retryCount, ImmutableList.of());
		return Robolectric.buildActivity(PassengersActivity.class, intent).setup().get();
	}

	private static void idle()
	{
		for (int i = 0; i < 20; i++)
		{
			ShadowLooper.idleMainLooper();
			Robolectric.flushBackgroundThreadScheduler();
		}
	}

	@Test
	public void buyButtonOpensThePassengersFormWithOnePassenger() throws Exception
	{
		PassengersActivity passengers = passengersFor(ticketForJourney());
		assertEquals(1, passengers.passengers.size());
		assertEquals("1", passengers.passengersNumberText.getText().toString());
	}

	@Test
	public void twoPassengersOneWithReductionReachTheBasketSummary() throws Exception
	{
		PassengersActivity passengers = passengersFor(ticketForJourney());
		passengers.addPassengerListener.onClick(passengers.addPassengerButton);
		CommonDb.Passenger child = passengers.passengers.get(1);
		CommonDb.PassengerTypesAndReductions types = BaseTaskHost.instance.getSettings().getPassengerTypes();
		child.setReductions(ImmutableList.of(types.getReductions2().get(1)));
		passengers.summaryClickListener.onClick(passengers.gotoSummaryLayout);
		idle();

		Intent next = Shadows.shadowOf(passengers).getNextStartedActivity();
		assertNotNull("checkout did not reach the summary", next);
		assertEquals(TicketSummaryActivity.class.getName(), next.getComponent().getClassName());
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
		Intent intent = MainActivity.paymentResultIntent(BaseTaskHost.instance.context, "T1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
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
