package cz.aldetor.cpsk.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.esws.EswsBase;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsCustomer;
import cz.aldetor.cpsk.esws.EswsPayment;
import cz.aldetor.cpsk.esws.EswsRequestContext;
import cz.aldetor.cpsk.esws.EswsTicket;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.esws.EswsStubServer;

/**
 * Jobs 28 and 31 to 36: tickets bought from the e-shop stand-in carry the regional data of their
 * ticket system in their attachment; each regional model reads it, and activation starts the
 * validity of a ticket bought for manual activation.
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
	}

	@SuppressWarnings("unchecked")
	private <T> T run(EswsBase.BaseRequest param)
	{
		return (T) param.createResultUncached(context, requestContext);
	}

	/** Buys one ticket for the journey with the given connection id and returns it as the shop lists it. */
	private EswsBasket.EswsBasketTicketsInfo buy(int connId, int activationType) throws Exception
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
		final EswsPayment.EswsPaymentStart2Result started = run(new EswsPayment.EswsPaymentStart2Param(basketId, "uuid",
				card.getPaymentType(), card.getPaymentTypeDetail(), "Jana", "Nová", "jana@example.sk", "", returnUrl, true, true, 0));
		final HttpURLConnection pay = (HttpURLConnection) new URL(started.getInfo().getPaymentUrl() + "/pay").openConnection();
		pay.setRequestMethod("POST");
		pay.setInstanceFollowRedirects(false);
		pay.getResponseCode();
		pay.disconnect();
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
}
