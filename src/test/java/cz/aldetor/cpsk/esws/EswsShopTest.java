/*
 * Runs the e-shop client's requests against a stub e-shop server started before each test. The
 * timetable servers are set up too, because the offer added to the basket uses
 * EshopFollowsRequestTest.priceHandle(). The main test takes one customer through registration, a
 * refused and an accepted login, and creating a basket and adding an offer. It continues with
 * choosing a card payment, following the payment page's redirect, finishing the payment and
 * reading the ticket history. Each step passes an id from the previous result on to the next.
 */
package cz.aldetor.cpsk.esws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.R;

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
 * A new customer registers, logs in, buys a ticket and finds it in the ticket history, through the
 * app's e-shop requests against the stand-in e-shop service; a wrong password is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class EswsShopTest
{
	private final EswsStubServer server = new EswsStubServer();

	/**
	 * Mutable, so a test can change the language the context reports between requests.
	 */
	private String lang = "cs";

	/**
	 * Reports a fixed version and country and the current value of lang on every call.
	 */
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
			return lang;
		}

		@Override
		public String getAppVersion()
		{
			return "1.0";
		}

		@Override
		public String getCountryCode()
		{
			return "CZ";
		}
	};


	@Before
	public void setUp() throws Exception
	{
		// The timetable stand-in prices the offers put into baskets.
		TestServers.pointAppAtServers();
		// What SessionPrefs.applyServerUrls does with the eswsServerUrl setting.
		EswsBase.BaseRequest.setServerUrl(server.start(0));
		// The error fields are named by the client's own (hidden) constants.
		server.setErrorKeys(a.a.a.a_2.a(32), a.a.a.a_2.a(33));
	}

	@After
	public void tearDown()
	{
		server.stop();
		app.container.BaseTaskHost.instance = null;
		app.log.ServerTimeSync.instance = null;
	}

	/**
	 * Runs any request uncached and casts the result to the type the caller's variable expects. A
	 * wrong type surfaces as a ClassCastException at the caller's assignment.
	 */
	private <T> T run(EswsBase.BaseRequest param)
	{
		@SuppressWarnings("unchecked")
		final T result = (T) param.createResultUncached(context, TestServers.REQUEST);
		return result;
	}

	@Test
	public void newCustomerRegistersLogsInBuysATicketAndSeesItInTheHistory() throws Exception
	{
		final EswsCustomer.EswsRegisterCustomerResult registered = run(
				new EswsCustomer.EswsRegisterCustomerParam("0", "jana@example.cz", "heslo123", "Jana", "Nová"));
		assertTrue(registered.isValidResult());

		// The wrong password comes before the right one; the refusal must be an e-shop error, not
		// a valid result.
		final EswsCustomer.EswsLoginResult refused = run(new EswsCustomer.EswsLoginParam("jana@example.cz", "spatne"));
		assertFalse(refused.isValidResult());
		assertTrue(EswsBase.EswsError.isEswsError(refused.getError()));

		final EswsCustomer.EswsLoginResult login = run(new EswsCustomer.EswsLoginParam("jana@example.cz", "heslo123"));
		assertTrue(login.isValidResult());
		final String customerId = login.getInfo().getId();
		// Login must return the customer id that registration created; that id then owns the
		// basket.
		assertEquals(registered.getInfo().getId(), customerId);
		assertEquals("Jana", login.getInfo().getName());

		final EswsBasket.EswsCreateBasketResult created = run(new EswsBasket.EswsCreateBasketParam(customerId));
		// The basket id is the created result's data string, and it keys every later step.
		final String basketId = created.getInfo().getData();
		final EswsBasket.EswsAddToBasketResult added = run(new EswsBasket.EswsAddToBasketParam(basketId, cz.aldetor.cpsk.tickets.EshopFollowsRequestTest.priceHandle(), 1, 7, -1, 0));
		assertTrue(added.isValidResult());
		assertEquals(1, added.getInfo().getOffers().size());

		final EswsPayment.EswsGetPaymentTypes2Result types = run(new EswsPayment.EswsGetPaymentTypes2Param(basketId, "test"));
		// Takes the first payment type offered and requires it to be a card payment.
		final EswsPayment.EswsPaymentTypeInfo card = types.getInfo().getPaymentTypes().get(0);
		assertTrue(card.isPaymentByCard());
		// The app's payment scheme plus "://" is the prefix the stub's redirect must start with.
		final String returnUrl = RuntimeEnvironment.getApplication().getString(R.string.app_payment_return_scheme) + "://";
		final EswsPayment.EswsPaymentStart2Result started = run(new EswsPayment.EswsPaymentStart2Param(basketId, "uuid",
				card.getPaymentType(), card.getPaymentTypeDetail(), "Jana", "Nová", "jana@example.cz", "", returnUrl, true, true, 0));
		assertTrue(started.getInfo().getPaymentUrl().length() > 0);

		// The card page's pay button ends on the app's return link.
		final HttpURLConnection pay = (HttpURLConnection) new URL(started.getInfo().getPaymentUrl() + "/pay").openConnection();
		pay.setRequestMethod("POST");
		// Redirects are not followed, so the Location header of the pay answer can be read. It
		// must carry errCode=0, a ticket id and the basket id.
		pay.setInstanceFollowRedirects(false);
		final String back = pay.getHeaderField("Location");
		pay.disconnect();
		assertTrue(back, back.startsWith(returnUrl + "?errCode=0&ticketId="));
		assertTrue(back, back.endsWith("&basket=" + basketId));

		final EswsPayment.EswsPaymentFinished2Result finished = run(new EswsPayment.EswsPaymentFinished2Param(basketId, ""));
		assertTrue(finished.isValidResult());
		// The id of the first ticket from the finished payment must be the only ticket in the
		// history.
		final String ticketId = finished.getInfo().getTickets().get(0).getId();

		final EswsCustomer.EswsGetTicketsResult history = run(
				new EswsCustomer.EswsGetTicketsParam("jana@example.cz", "test", "", false, true));
		assertTrue(history.isValidResult());
		assertEquals(1, history.getInfo().getTickets().size());
		assertEquals(ticketId, history.getInfo().getTickets().get(0).getId());
	}

	@Test
	public void errorWithOnlyAMessageIsReportedAsAnError() throws Exception
	{
		// The e-shop answers the refused login with its message and no error id.
		server.setErrorKeys("none", a.a.a.a_2.a(33));
		run(new EswsCustomer.EswsRegisterCustomerParam("0", "jana@example.cz", "heslo123", "Jana", "Nová"));

		final EswsCustomer.EswsLoginResult refused = run(new EswsCustomer.EswsLoginParam("jana@example.cz", "spatne"));
		assertFalse(refused.isValidResult());
		assertTrue(EswsBase.EswsError.isEswsError(refused.getError()));
		// Even without an id, the error must carry the stub's non-empty message.
		assertTrue(((EswsBase.EswsError) refused.getError()).getMsg().length() > 0);
	}

	@Test
	public void descriptionNamesTheLanguageChosenLater() throws Exception
	{
		// The first call is made with "cs". The second must contain "en", so the description is
		// not fixed by the first call.
		EswsBase.BaseRequest.getUserDesc(context);
		lang = "en";
		assertTrue(EswsBase.BaseRequest.getUserDesc(context).contains(a.a.a.a_2.a(46) + "en"));
	}
}
