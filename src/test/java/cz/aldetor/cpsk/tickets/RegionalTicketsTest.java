package cz.aldetor.cpsk.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.TicketPaymentActivity;
import cz.aldetor.cpsk.esws.EswsBase;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsCustomer;
import cz.aldetor.cpsk.esws.EswsPayment;
import cz.aldetor.cpsk.esws.EswsRequestContext;
import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.fragment.TicketHistoryFragment;
import cz.aldetor.cpsk.ids.duk.models.DukTicket;
import cz.aldetor.cpsk.ids.ideska.models.IdeskaTicket;
import cz.aldetor.cpsk.ids.idpk.models.IdpkTicket;
import cz.aldetor.cpsk.ids.idsjmk.models.IdsJmkTicket;
import cz.aldetor.cpsk.ids.idsok.models.IdsOkTicket;
import cz.aldetor.cpsk.ids.idzk.models.IdzkTicket;
import cz.aldetor.cpsk.lib.task.TaskRequest;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.esws.EswsStubServer;

/**
 * Jobs 25, 28, 31 to 36 and 67: the tickets tab lists a ticket bought on the device; the card
 * page's return link reaches the payment screen, which shows the success once; tickets bought
 * from the e-shop stand-in carry the regional data of their ticket system in their attachment;
 * each regional model reads it, and activation starts the validity of a ticket bought for manual
 * activation.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionalTicketsTest
{
	private final EswsStubServer server = new EswsStubServer();

	private final EswsRequestContext context = new EswsRequestContext()
	{
		@Override
		public Context getContext()
		{
			return RuntimeEnvironment.getApplication();
		}

		@Override
		public String getLang()
		{
			return "sk";
		}

		@Override
		public String getAppVersion()
		{
			return "1.0";
		}

		@Override
		public String getCountryCode()
		{
			return "SK";
		}
	};

	private final TaskRequest.TaskRequestContext requestContext = new TaskRequest.TaskRequestContext()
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

	@Before
	public void setUp() throws Exception
	{
		EswsBase.BaseRequest.setServerUrl(server.start(0));
		server.setErrorKeys(a.a.a.a_2.a(32), a.a.a.a_2.a(33));
	}

	@After
	public void tearDown()
	{
		server.stop();
		// The application refuses a second session in one process: the next test starts a new one.
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	@SuppressWarnings("unchecked")
	private <T> T run(EswsBase.BaseRequest param)
	{
		return (T) param.createResultUncached(context, requestContext);
	}

	/** The link that the stand-in card page sent the buyer back to the app with. */
	private String returnLink;

	/**
	 * Fills a basket with one ticket for the journey with the given connection id and pays it at the
	 * stand-in card page; returns the basket id.
	 */
	private String payAtGateway(int connId, int activationType) throws Exception
	{
		final EswsBasket.EswsCreateBasketResult created = run(new EswsBasket.EswsCreateBasketParam(""));
		final String basketId = created.getInfo().getData();
		final EswsBasket.EswsAddToBasketResult added = run(new EswsBasket.EswsAddToBasketParam(basketId, "PH-" + connId, 1, connId, -1, 0));
		assertTrue(added.isValidResult());
		if (activationType != 0)
			assertTrue(((EswsBase.BaseResult) run(new EswsBasket.EswsSetActivationTypeParam(activationType, false, 0, basketId, "PH-" + connId))).isValidResult());
		final EswsPayment.EswsGetPaymentTypes2Result types = run(new EswsPayment.EswsGetPaymentTypes2Param(basketId, "test"));
		final EswsPayment.EswsPaymentTypeInfo card = types.getInfo().getPaymentTypes().get(0);
		final String returnUrl = RuntimeEnvironment.getApplication().getString(R.string.app_payment_return_scheme) + "://";
		final EswsPayment.EswsPaymentStart2Result started = run(new EswsPayment.EswsPaymentStart2Param(basketId, BaseTaskHost.instance.getUserId(),
				card.getPaymentType(), card.getPaymentTypeDetail(), "Jana", "Nová", "jana@example.sk", "", returnUrl, true, true, 0));
		final HttpURLConnection pay = (HttpURLConnection) new URL(started.getInfo().getPaymentUrl() + "/pay").openConnection();
		pay.setRequestMethod("POST");
		pay.setInstanceFollowRedirects(false);
		pay.getResponseCode();
		returnLink = pay.getHeaderField("Location");
		pay.disconnect();
		return basketId;
	}

	/** Buys one ticket for the journey with the given connection id and returns it as the shop lists it. */
	private EswsBasket.EswsBasketTicketsInfo buy(int connId, int activationType) throws Exception
	{
		final String basketId = payAtGateway(connId, activationType);
		final EswsPayment.EswsPaymentFinished2Result finished = run(new EswsPayment.EswsPaymentFinished2Param(basketId, ""));
		assertTrue(finished.isValidResult());
		final String id = finished.getInfo().getTickets().get(0).getId();
		final EswsCustomer.EswsGetTicketsResult history = run(new EswsCustomer.EswsGetTicketsParam("jana@example.sk", "test", "", false, true));
		for (EswsBasket.EswsBasketTicketsInfo t : history.getInfo().getTickets())
			if (t.getId().equals(id))
				return t;
		throw new AssertionError("bought ticket " + id + " is not in the history");
	}

	@Test
	public void paymentGatewayReturnShowsTheSuccessAndARepeatedReturnAsAlreadyPaid() throws Exception
	{
		payAtGateway(7, 0);
		final Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(returnLink)).addCategory(Intent.CATEGORY_BROWSABLE);
		// The browser hands the link to the payment screen by the manifest's filter.
		assertEquals(TicketPaymentActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0).activityInfo.name);

		final ActivityController<TicketPaymentActivity> controller = Robolectric.buildActivity(TicketPaymentActivity.class, back).setup();
		ShadowLooper.idleMainLooper();
		final Fragment success = controller.get().getSupportFragmentManager().findFragmentByTag("PaymentSuccessDialog");
		assertNotNull("no success dialog", success);
		assertEquals(Uri.parse(returnLink).getQueryParameter("ticketId"), success.getArguments().getString("ticketId"));
		assertEquals("jana@example.sk", success.getArguments().getString("email"));

		// The same basket returning again is told apart as already paid.
		controller.newIntent(back);
		ShadowLooper.idleMainLooper();
		assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("PaymentAlreadySuccessfulDialog"));
	}

	@Test
	public void eachRegionalTicketIsReadByItsOwnView() throws Exception
	{
		final EswsBasket.EswsBasketTicketsInfo duk = buy(1, 0);
		assertTrue(duk.isDuk() && duk.isActivated());
		final DukTicket dukTicket = DukTicket.fromEsws(duk);
		assertNotNull(dukTicket);
		assertFalse(dukTicket.getKeyForTimestamp(dukTicket.getValidSince().getMillis() / 1000).isEmpty());

		final EswsBasket.EswsBasketTicketsInfo jmk = buy(2, 0);
		assertTrue(jmk.isIdsJmk());
		final IdsJmkTicket jmkTicket = IdsJmkTicket.fromEsws(jmk);
		assertFalse(jmkTicket.getQrCode().isEmpty());
		assertEquals(3600f, jmkTicket.getDuration(), 0f);

		final EswsBasket.EswsBasketTicketsInfo ok = buy(3, 0);
		assertTrue(ok.isIdsOk());
		final IdsOkTicket okTicket = IdsOkTicket.fromEsws(ok);
		assertNotNull(okTicket.getQrBinaryData());
		assertFalse(okTicket.getKeyForTimestamp(okTicket.getValidFrom().getMillis() / 1000 / 300 * 300).isEmpty());

		final EswsBasket.EswsBasketTicketsInfo zk = buy(4, 0);
		assertTrue(zk.isIdzk());
		assertTrue(IdzkTicket.fromEsws(zk).hasDynamicKeys());

		final EswsBasket.EswsBasketTicketsInfo pk = buy(5, 0);
		assertTrue(pk.isIdpk());
		assertNotNull(IdpkTicket.fromEsws(pk).getQrBinaryData());

		final EswsBasket.EswsBasketTicketsInfo eska = buy(6, 0);
		assertTrue(eska.isIdeska());
		assertNotNull(IdeskaTicket.fromEsws(eska).getQrBinaryData());

		// The railway's own tickets are of no regional system.
		final EswsBasket.EswsBasketTicketsInfo rail = buy(7, 0);
		assertFalse(rail.isDuk() || rail.isIdsJmk() || rail.isIdsOk() || rail.isIdzk() || rail.isIdpk() || rail.isIdeska());
	}

	@Test
	public void activationStartsTheValidityOfAManuallyActivatedTicket() throws Exception
	{
		final EswsBasket.EswsBasketTicketsInfo waiting = buy(2, 1);
		assertFalse(waiting.isActivated());
		assertTrue(waiting.getAttachments().isEmpty());

		final EswsTicket.EswsActivateTicketResult activated = run(new EswsTicket.EswsActivateTicketParam(waiting.getId()));
		assertTrue(activated.isValidResult());
		assertTrue(activated.getInfo().isActivated());
		final IdsJmkTicket ticket = IdsJmkTicket.fromEsws(activated.getInfo());
		assertTrue(ticket.isActive());
		assertEquals(60, ticket.getActivationProtection());
	}

	@Test
	public void ticketsTabListsTheTicketsBoughtOnThisDevice() throws Exception
	{
		// The app's settings point at the shared stand-ins, as the service menu would set them.
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		final String bought = buy(7, 0).getId();

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		nav.setSelectedItemId(nav.getMenu().getItem(2).getItemId());
		ShadowLooper.idleMainLooper();
		TicketHistoryFragment history = (TicketHistoryFragment) main.navigator.getCurrentFragment();
		final long end = System.currentTimeMillis() + 10000;
		while (history.tickets.isEmpty() && System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// Bought without an account: the device's user id finds the ticket.
		assertEquals(1, history.tickets.size());
		assertEquals(bought, history.tickets.get(0).getId());
		assertEquals(View.GONE, history.getNoHistoryText().getVisibility());
	}
}
