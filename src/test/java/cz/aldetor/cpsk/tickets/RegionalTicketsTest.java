package cz.aldetor.cpsk.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.ShowPlacesBgActivity;
import cz.aldetor.cpsk.activity.TicketPaymentActivity;
import cz.aldetor.cpsk.dialog.ActivationTypeDialog;
import cz.aldetor.cpsk.esws.EswsBase;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsCustomer;
import cz.aldetor.cpsk.esws.EswsPayment;
import cz.aldetor.cpsk.esws.EswsRequestContext;
import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.fragment.FjDetailFragment;
import cz.aldetor.cpsk.fragment.TicketDetailFragment;
import cz.aldetor.cpsk.fragment.TicketHistoryFragment;
import cz.aldetor.cpsk.fragment.TicketsFragment;
import cz.aldetor.cpsk.ids.duk.view.DukTicketDetailView;
import cz.aldetor.cpsk.ids.duk.view.DukTicketInactiveView;
import cz.aldetor.cpsk.ids.ideska.view.IdeskaTicketDetailView;
import cz.aldetor.cpsk.ids.idpk.view.IdpkTicketDetailView;
import cz.aldetor.cpsk.ids.idsjmk.models.IdsJmkTicket;
import cz.aldetor.cpsk.ids.idsjmk.view.IdsJmkTicketDetailView;
import cz.aldetor.cpsk.ids.idzk.view.IdzkTicketDetailView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import stubs.esws.EswsStubServer;

/**
 * The tickets tab lists a ticket bought on the device; a row opens the
 * seat map of the ticket's reserved seat and the journey of the ticket; the card
 * page's return link reaches the payment screen, which shows the success once; tickets bought
 * from the e-shop stand-in carry the regional data of their ticket system in their attachment,
 * and the ticket's detail page shows it in that system's own view.
 */
@RunWith(RobolectricTestRunner.class)
public class RegionalTicketsTest
{
	/** The main screen that the test opened on its tickets, ended after the test. */
	private ActivityController<MainActivity> controller;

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


	@Before
	public void setUp() throws Exception
	{
		EswsBase.BaseRequest.setServerUrl(server.start(0));
		server.setErrorKeys(a.a.a.a_2.a(32), a.a.a.a_2.a(33));
	}

	@After
	public void tearDown()
	{
		// As Android ends a finishing screen: a ticket load of its own still under way goes with it,
		// so its answer does not reach the next test's start
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop();
		// The application refuses a second session in one process: the next test starts a new one.
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	@SuppressWarnings("unchecked")
	private <T> T run(EswsBase.BaseRequest param)
	{
		return (T) param.createResultUncached(context, TestServers.REQUEST);
	}

	/** The link that the stand-in card page sent the buyer back to the app with. */
	private String returnLink;

	/** The index of the journey Borová → Kamenice that the next ticket bought is for, and its day from today. */
	private int journey;
	private int day = 1;

	/**
	 * Fills a basket with one ticket for the journey with the given connection id and pays it at the
	 * stand-in card page; returns the basket id.
	 */
	private String payAtGateway(int connId, int activationType) throws Exception
	{
		// The journey is priced at the shared timetable stand-in, whoever ran before this test.
		TestServers.start();
		cz.aldetor.cpsk.crws.CrwsBase.CrwsRequest.setServerUrl(TestServers.crwsBase() + "crws/");
		final EswsBasket.EswsCreateBasketResult created = run(new EswsBasket.EswsCreateBasketParam(""));
		final String basketId = created.getInfo().getData();
		final String priceHandle = EshopFollowsRequestTest.priced("Borová", "Kamenice", new org.joda.time.DateTime().plusDays(day).withTime(5, 0, 0, 0), journey, "").priceHandle();
		final EswsBasket.EswsAddToBasketResult added = run(new EswsBasket.EswsAddToBasketParam(basketId, priceHandle, 1, connId, -1, 0));
		assertTrue(added.isValidResult());
		if (activationType != 0)
			assertTrue(((EswsBase.BaseResult) run(new EswsBasket.EswsSetActivationTypeParam(activationType, false, 0, basketId, priceHandle))).isValidResult());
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
	public void ticketsTabListsTheTicketsBoughtOnThisDevice() throws Exception
	{
		// The app's settings point at the shared stand-ins, as the service menu would set them.
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);

		MainActivity main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
		BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		nav.setSelectedItemId(nav.getMenu().getItem(2).getItemId());
		ShadowLooper.idleMainLooper();
		TicketHistoryFragment history = (TicketHistoryFragment) main.navigator.getCurrentFragment();
		// With no tickets yet, the list shows the code's empty state.
		waitFor(() -> history.getNoHistoryText().getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.tickets_history_no_actual), history.getNoHistoryText().getText().toString());

		journey = 4;
		final String bought = buy(7, 0).getId();
		Shadows.shadowOf(main).clickMenuItem(R.id.actualize);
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

		// Tickets for the journey of earlier days, two on one train: the first load holds those from a
		// day back on; each pull adds the 3 before them (with any of the last one's train), each once,
		// oldest at the top, and after the last the list says there are no older ones.
		for (int days : new int[] {2, 3, 4, 4, 5})
		{
			day = -days;
			buy(7, 0);
		}
		Shadows.shadowOf(main).clickMenuItem(R.id.actualize);
		waitFor(() -> !history.refreshLayout.isRefreshing());
		assertEquals(1, history.tickets.size());
		for (int listed : new int[] {5, 6, 6})
		{
			new cz.aldetor.cpsk.fragment.PlaceDescList(history).onRefresh();
			waitFor(() -> !history.refreshLayout.isRefreshing());
			assertEquals(listed, history.tickets.size());
		}
		assertTrue(history.adapter.loadMoreFinished);
		final java.util.Set<String> shown = new java.util.HashSet<>();
		for (int i = 0; i < history.tickets.size(); i++)
		{
			assertTrue("shown twice: " + history.tickets.get(i).getId(), shown.add(history.tickets.get(i).getId()));
			assertFalse(i > 0 && history.tickets.get(i).getRefTime().isBefore(history.tickets.get(i - 1).getRefTime()));
		}
		assertEquals(main.getString(R.string.tickets_history_no_prev_tickets),
				((TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_message)).getText().toString());

		// Actualize turns the pull on again, and it pages the older tickets as before, each once.
		Shadows.shadowOf(main).clickMenuItem(R.id.actualize);
		waitFor(() -> !history.refreshLayout.isRefreshing());
		for (int listed : new int[] {5, 6})
		{
			assertTrue(history.refreshLayout.isEnabled());
			new cz.aldetor.cpsk.fragment.PlaceDescList(history).onRefresh();
			waitFor(() -> !history.refreshLayout.isRefreshing());
			assertEquals(listed, history.tickets.size());
		}
		assertEquals(6, history.tickets.stream().map(t -> t.getId()).distinct().count());
	}

	@Test
	public void aTicketBoughtAfterAPullForOlderOnesIsHighlightedOnItsOwnRow() throws Exception
	{
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		journey = 4;
		day = -2;
		buy(7, 0);
		day = 1;
		final String first = buy(7, 0).getId();
		MainActivity main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
		TicketHistoryFragment history = ticketsTabWith(main, first);
		// The pull adds the ticket of two days back at the top.
		new cz.aldetor.cpsk.fragment.PlaceDescList(history).onRefresh();
		waitFor(() -> !history.refreshLayout.isRefreshing());
		assertEquals(2, history.tickets.size());

		// A ticket then bought from the search tab for the day after comes back from the payment
		// highlighted on its own row, the second of the reloaded list.
		BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		nav.setSelectedItemId(nav.getMenu().getItem(0).getItemId());
		ShadowLooper.idleMainLooper();
		day = 2;
		final String bought = buy(7, 0).getId();
		controller.newIntent(MainActivity.paymentResultIntent(main, bought));
		waitFor(() -> history.tickets.stream().anyMatch(t -> t.getId().equals(bought)));
		assertEquals(bought, history.getItems().get(1).ticket.getId());
		assertEquals(1, history.highlightPosition);
	}

	/** The main screen on the tickets tab, once the history lists the ticket bought on this device. */
	private TicketHistoryFragment ticketsTabWith(MainActivity main, String bought) throws Exception
	{
		BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		nav.setSelectedItemId(nav.getMenu().getItem(2).getItemId());
		ShadowLooper.idleMainLooper();
		TicketHistoryFragment history = (TicketHistoryFragment) main.navigator.getCurrentFragment();
		waitFor(() -> !history.tickets.isEmpty() && history.listView.getChildCount() > 0);
		assertEquals(bought, history.tickets.get(0).getId());
		return history;
	}

	/**
	 * Buys a ticket of the given journey (with the given activation type) on this device, opens it
	 * from the tickets tab and returns the regional view that its detail page shows.
	 */
	@SuppressWarnings("unchecked")
	private <V extends View> V regionalViewOf(int connId, int activationType) throws Exception
	{
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		final String bought = buy(connId, activationType).getId();
		final MainActivity main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).visible().get();
		shown(ticketsTabWith(main, bought).listView, R.id.root_layout).performClick();
		ShadowLooper.idleMainLooper();
		final TicketDetailFragment page = ((TicketsFragment) main.navigator.getCurrentFragment()).pagerAdapter.getFragment(0);
		final ViewGroup frame = page.getView().findViewById(R.id.fl_regional_ticket);
		waitFor(() -> frame.getChildCount() > 0);
		assertEquals(View.GONE, page.qrCodeView.getVisibility());
		return (V) frame.getChildAt(0);
	}

	@Test
	public void idsJmkTicketShowsItsQrPassengerAndRunningCountdown() throws Exception
	{
		final IdsJmkTicketDetailView view = regionalViewOf(2, 0);
		// The QR of the attachment, the passenger's name and a row for the ticket.
		assertNotNull(((android.graphics.drawable.BitmapDrawable) view.qrCodeView.getDrawable()).getBitmap());
		assertEquals(view.ticket.getPassengerName(), view.nameView.getText().toString());
		assertFalse(view.nameView.getText().toString().isEmpty());
		assertNotNull(shown(view, R.id.root_layout));
		// The validity countdown runs.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(view.bottomView.getText().toString().isEmpty());
		assertTrue(view.progressBar.getProgress() > 0);
	}

	@Test
	public void idsJmkTicketCountdownStopsWhileItsViewIsOffTheWindow() throws Exception
	{
		final IdsJmkTicketDetailView view = regionalViewOf(2, 0);
		final ViewGroup frame = (ViewGroup) view.getParent();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		frame.removeView(view);
		assertFalse(view.handler.hasCallbacks(view.refreshTask));
		frame.addView(view);
		assertTrue(view.handler.hasCallbacks(view.refreshTask));
	}

	@Test
	public void idsJmkTicketWithBothTimesAndNoIdsInfoIsNotActive() throws Exception
	{
		ServerTimeSync.instance = new ServerTimeSync((cz.aldetor.cpsk.common.CustomApplication) RuntimeEnvironment.getApplication());
		final org.joda.time.DateTime now = new org.joda.time.DateTime();
		final org.json.JSONObject json = new org.json.JSONObject()
				.put("validFrom", cz.aldetor.cpsk.crws.CrwsFormats.ISO_DATE_TIME_FORMAT.print(now.minusMinutes(10)))
				.put("validTo", cz.aldetor.cpsk.crws.CrwsFormats.ISO_DATE_TIME_FORMAT.print(now.plusHours(1)));
		assertFalse(new IdsJmkTicket(json).isActive());
	}

	@Test
	public void idsJmkTicketKeepsItsTimesAndPassengerThroughAParcel() throws Exception
	{
		final org.joda.time.DateTime now = new org.joda.time.DateTime();
		final IdsJmkTicket ticket = new IdsJmkTicket(new org.json.JSONObject()
				.put("validFrom", cz.aldetor.cpsk.crws.CrwsFormats.ISO_DATE_TIME_FORMAT.print(now.minusMinutes(10)))
				.put("validTo", cz.aldetor.cpsk.crws.CrwsFormats.ISO_DATE_TIME_FORMAT.print(now.plusHours(1)))
				.put("zones", new org.json.JSONArray().put(100).put(101)));
		ticket.setIdsInfo(new EswsTicket.EswsIdsInfo(new org.json.JSONObject()));
		ticket.setPassengerName("Jana Nová");
		final android.os.Parcel parcel = android.os.Parcel.obtain();
		ticket.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		final IdsJmkTicket read = (IdsJmkTicket) IdsJmkTicket.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals(ticket.getValidFrom().getMillis(), read.getValidFrom().getMillis());
		assertEquals(ticket.getValidTo().getMillis(), read.getValidTo().getMillis());
		assertEquals("Jana Nová", read.getPassengerName());
	}

	@Test
	public void theServerTimeStaysSyncedAfterARestartInTheSameBoot() throws Exception
	{
		final cz.aldetor.cpsk.common.CustomApplication app = (cz.aldetor.cpsk.common.CustomApplication) RuntimeEnvironment.getApplication();
		android.provider.Settings.Global.putInt(app.getContentResolver(), android.provider.Settings.Global.BOOT_COUNT, 1);
		final ServerTimeSync sync = new ServerTimeSync(app);
		final java.text.SimpleDateFormat http = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US);
		http.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		sync.updateFromServer(0, http.format(new java.util.Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1))));
		// The app starts again: it reads the server's time, a day ahead, from what it stored.
		final long ahead = new ServerTimeSync(app).getServerTime().getTime() - System.currentTimeMillis();
		assertTrue(String.valueOf(ahead), ahead > TimeUnit.HOURS.toMillis(23));
	}

	@Test
	public void dukTicketShowsItsQrZonesAndTariffAndRedrawsTheQrInLandscape() throws Exception
	{
		final DukTicketDetailView view = regionalViewOf(1, 0);
		// The ETD's QR, keyed by the time key of the server-time slot, drawn at the view's size.
		waitFor(() -> view.qrCodeImage.getDrawable() != null);
		assertFalse(view.ticket.getKeyForTimestamp(view.lastTimeSeconds).isEmpty());
		assertEquals(view.visualizationSize, ((android.graphics.drawable.BitmapDrawable) view.qrCodeImage.getDrawable()).getBitmap().getWidth());
		assertEquals(View.GONE, view.errorLayout.getVisibility());
		// The ticket's zones come from the products database: Ústí nad Labem to Děčín; its number and tariff are shown.
		waitFor(() -> view.fromToLayout.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view.typeText.getVisibility());
		assertEquals("Ústí nad Labem", view.fromStationText.getText().toString());
		assertEquals("Děčín", view.toStationText.getText().toString());
		assertEquals(view.ticket.getTid(), Integer.parseInt(view.tidText.getText().toString().replaceAll("\\D", "")));
		assertEquals("Dospělý", view.tariffTypeView.getText().toString());
		// A tap on the inspection images shows the next one, and the page keeps its number.
		view.imageFlipper.performClick();
		assertEquals(1, view.imageFlipper.getDisplayedChild());
		assertEquals(1, ((cz.aldetor.cpsk.fragment.TicketDetailCallbacks) view.clickListener).fragment.flipperPage);
		// Turned to landscape, the view builds its QR code again at the new size.
		final int portrait = view.visualizationSize;
		RuntimeEnvironment.setQualifiers("+land");
		// The system hands the new configuration to the page's resources, and the view is resized.
		final android.content.res.Resources turned = RuntimeEnvironment.getApplication().getResources();
		view.getResources().updateConfiguration(turned.getConfiguration(), turned.getDisplayMetrics());
		view.layout(0, 0, view.getHeight(), view.getWidth());
		waitFor(() -> ((android.graphics.drawable.BitmapDrawable) view.qrCodeImage.getDrawable()).getBitmap().getWidth() != portrait);
		assertTrue(view.visualizationSize != portrait);
		assertEquals(view.visualizationSize, view.qrCodeImage.getLayoutParams().width);
		assertEquals(view.visualizationSize, ((android.graphics.drawable.BitmapDrawable) view.qrCodeImage.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void idsOkTicketShowsItsZonesPriceAndAQrOnlyForASlotItHasAKeyFor() throws Exception
	{
		final cz.aldetor.cpsk.ids.idsok.view.IdsOkTicketDetailView view = regionalViewOf(3, 0);
		// The zones (of the journey's first and last stops), tariff, validity and price of the ticket, and the QR drawn with the key of the
		// current five-minute slot of the server time.
		assertEquals(view.getResources().getString(R.string.tickets_idsok_zones, "101, 104"), view.ticketTypeView.getText().toString());
		assertEquals(view.ticket.getTariffName(), view.customerProfileView.getText().toString());
		assertEquals(view.ticket.getValidity(), view.durationView.getText().toString());
		// The shop lists no prices on the ticket: the ticket's own price in cents is shown.
		final int price = view.ticket.getPriceInCents();
		assertTrue(view.priceView.getText().toString(), view.priceView.getText().toString().matches(price / 100 + "(,\\d\\d)? CZK"));
		// The ticket and its zones carry no tariff warning: the description stays hidden.
		assertEquals(View.GONE, view.descriptionView.getVisibility());
		assertNotNull(shown(view, R.id.root_layout));
		waitFor(() -> view.qrImage.getDrawable() != null);
		assertNotNull(((android.graphics.drawable.BitmapDrawable) view.qrImage.getDrawable()).getBitmap());
		assertEquals(View.GONE, view.qrMissingView.getVisibility());
		// A server time a day later falls in a slot the ticket has no key for: the placeholder shows.
		final long now = ServerTimeSync.instance.getServerTime().getTime();
		final java.text.SimpleDateFormat http = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US);
		http.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		ServerTimeSync.instance.updateFromServer(0, http.format(new java.util.Date(now + TimeUnit.DAYS.toMillis(1))));
		assertEquals(View.VISIBLE, view.qrMissingView.getVisibility());
		assertEquals(View.INVISIBLE, view.qrImage.getVisibility());
		// Back in the ticket's validity, the key of that slot draws the QR again.
		ServerTimeSync.instance.updateFromServer(0, http.format(new java.util.Date(now)));
		waitFor(() -> view.qrImage.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view.qrMissingView.getVisibility());
	}

	@Test
	public void idsOkTicketCountdownStopsWhileItsViewIsOffTheWindow() throws Exception
	{
		final cz.aldetor.cpsk.ids.idsok.view.IdsOkTicketDetailView view = regionalViewOf(3, 0);
		final ViewGroup frame = (ViewGroup) view.getParent();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		frame.removeView(view);
		assertFalse(view.handler.hasCallbacks(view.countdown));
		frame.addView(view);
		assertTrue(view.handler.hasCallbacks(view.countdown));
	}

	@Test
	public void idpkTicketShowsItsHeaderQrCountdownAndSlidingAppTime() throws Exception
	{
		final IdpkTicketDetailView view = regionalViewOf(5, 0);
		// The header fields of the ticket; its empty connection info hides the whole row.
		assertEquals(view.mTicket.getStationFrom(), view.mFromStation.getText().toString());
		assertEquals(view.mTicket.getStationTo(), view.mToStation.getText().toString());
		final java.text.SimpleDateFormat dateTime = new java.text.SimpleDateFormat("d. M. yyyy, HH:mm");
		dateTime.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Prague"));
		assertEquals(dateTime.format(view.mTicket.getValidFrom().toDate()), view.mValidFrom.getText().toString());
		assertEquals(dateTime.format(view.mTicket.getValidTo().toDate()), view.mValidTo.getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.row_connection_info).getVisibility());
		assertEquals(view.mTicket.getZoneDisplayText(), view.mZoneInfo.getText().toString());
		assertEquals(View.VISIBLE, view.mZoneInfoLabel.getVisibility());
		assertNotNull(shown(view, R.id.root_layout));
		waitFor(() -> view.mQrView.getDrawable() != null);
		assertNotNull(((android.graphics.drawable.BitmapDrawable) view.mQrView.getDrawable()).getBitmap());
		// The validity countdown runs.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(view.timerView.getText().toString(), view.timerView.getText().toString().matches("(?s).*\\d.*"));
		assertTrue(view.progressBar.getProgress() > 0);
		// The app time line ticks with the server time and slides between -22.5 % and +22.5 % of its
		// row's width (Robolectric plays the endless slide through once, back to its start).
		final String time = view.animatedTimeView.getText().toString();
		// Without a server clock synced within the looper's clock the app reads the device's, so a
		// real second passes too.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(time.isEmpty() || time.equals(view.animatedTimeView.getText().toString()));
		final float offset = ((View) view.animatedTimeView.getParent()).getWidth() * 0.225f;
		assertTrue(offset > 0f);
		assertEquals(view.animatedTimeView, view.mQrAnimation.getTarget());
		assertEquals(-offset, view.animatedTimeView.getTranslationX(), 0.01f);
	}

	@Test
	public void idpkTicketCountdownStopsWhileItsViewIsOffTheWindow() throws Exception
	{
		final IdpkTicketDetailView view = regionalViewOf(5, 0);
		final ViewGroup frame = (ViewGroup) view.getParent();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		frame.removeView(view);
		assertFalse(view.handler.hasCallbacks(view.countdownTask));
		frame.addView(view);
		assertTrue(view.handler.hasCallbacks(view.countdownTask));
	}

	@Test
	public void idzkTicketShowsItsFieldsAndAQrOnlyForASlotItHasAKeyFor() throws Exception
	{
		final IdzkTicketDetailView view = regionalViewOf(4, 0);
		// No tariff warning: its card is hidden and the title and content cards join by their waves.
		assertEquals(View.GONE, view.warningSection.getVisibility());
		assertTrue(view.titleSection.waveBottom && view.contentSection.waveTop);
		assertEquals(view.ticket.getTariffName(), view.tariffView.getText().toString());
		assertEquals(view.ticket.getStationFrom(), view.fromValue.getText().toString());
		assertEquals(view.ticket.getStationTo(), view.toValue.getText().toString());
		assertTrue(view.validFromValue.getText().toString().endsWith(view.ticket.getValidFrom().withZone(org.joda.time.DateTimeZone.forID("Europe/Prague")).toString("HH:mm")));
		assertEquals(view.ticket.getTicketCode(), view.ticketNumberView.getText().toString());
		waitFor(() -> view.qrCodeView.getDrawable() != null);
		// The countdown shows the time card, and the app time line slides.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, view.timeSection.getVisibility());
		assertFalse(view.validToValue.getText().toString().isEmpty());
		assertTrue(view.animatedTimeView.getTranslationX() != 0f);
		// refresh() draws the QR with the key of the server time: a day later there is none.
		final java.text.SimpleDateFormat http = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US);
		http.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		ServerTimeSync.instance.updateFromServer(0, http.format(new java.util.Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1))));
		assertEquals(View.VISIBLE, view.qrMissingView.getVisibility());
		assertEquals(View.INVISIBLE, view.qrCodeView.getVisibility());
		ServerTimeSync.instance.updateFromServer(0, http.format(new java.util.Date()));
		waitFor(() -> view.qrCodeView.getVisibility() == View.VISIBLE);
		assertNotNull(view.qrCodeView.getDrawable());
		assertEquals(View.GONE, view.qrMissingView.getVisibility());
	}

	@Test
	public void idzkTicketCountdownStopsWhileItsViewIsOffTheWindow() throws Exception
	{
		final IdzkTicketDetailView view = regionalViewOf(4, 0);
		final ViewGroup frame = (ViewGroup) view.getParent();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		frame.removeView(view);
		assertFalse(view.handler.hasCallbacks(view.updateTask));
		frame.addView(view);
		assertTrue(view.handler.hasCallbacks(view.updateTask));
	}

	@Test
	public void ideskaTicketShowsItsZoneDescriptionTariffAndRunningAppTime() throws Exception
	{
		final IdeskaTicketDetailView view = regionalViewOf(6, 0);
		waitFor(() -> view.qrCode.getDrawable() != null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(view.getContext().getString(R.string.tickets_ideska_title), view.ideskaTitle.getText().toString());
		assertEquals(view.getContext().getString(R.string.tickets_ideska_status_before_validity), view.ticketStatus.getText().toString());
		// The zone description stands in for the from and to zones; the tariff profile and the validity show.
		assertEquals(view.ticket.getZoneDescription(), view.ticketType.getText().toString());
		assertEquals(View.GONE, view.ticketTypeRoute.getVisibility());
		assertTrue(showsText(view.customerProfiles, view.ticket.getTariffNames().get(0)));
		assertTrue(view.duration.getText().toString().startsWith("od"));
		assertFalse(view.validToValue.getText().toString().isEmpty());
		assertEquals(View.VISIBLE, view.qrCode.getVisibility());
		// The app time runs and slides.
		assertFalse(view.appTime.getText().toString().isEmpty());
		assertTrue(view.appTime.getTranslationX() != 0f);
		// The passenger row's tap shows the ticket's information through the page.
		shown(view, R.id.root_layout).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(((TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_message)).getText().toString().isEmpty());
	}

	@Test
	public void ideskaTicketCountdownStopsWhileItsViewIsOffTheWindow() throws Exception
	{
		final IdeskaTicketDetailView view = regionalViewOf(6, 0);
		final ViewGroup frame = (ViewGroup) view.getParent();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		frame.removeView(view);
		assertFalse(view.handler.hasCallbacks(view.updateRunnable));
		frame.addView(view);
		assertTrue(view.handler.hasCallbacks(view.updateRunnable));
	}

	@Test
	public void dukTicketActivatedFromItsDetail() throws Exception
	{
		// A DÚK ticket bought for manual activation waits in its detail page with the activate button.
		final DukTicketInactiveView waiting = regionalViewOf(1, 1);
		final ViewGroup frame = (ViewGroup) waiting.getParent();
		assertEquals(View.VISIBLE, waiting.activateText.getVisibility());
		assertEquals(waiting.getContext().getString(R.string.tickets_activate_btn), waiting.activateText.getText().toString());
		// A tap on it asks to confirm the activation; confirmed, the e-shop activates the ticket.
		waiting.bottomLayout.performClick();
		final androidx.fragment.app.FragmentManager fragments = ((MainActivity) waiting.getContext()).getSupportFragmentManager();
		waitFor(() -> fragments.findFragmentByTag(ActivationTypeDialog.TAG) != null);
		final java.util.ArrayList<View> buttons = new java.util.ArrayList<>();
		((androidx.fragment.app.DialogFragment) fragments.findFragmentByTag(ActivationTypeDialog.TAG)).getDialog().getWindow().getDecorView()
				.findViewsWithText(buttons, waiting.getContext().getText(R.string.activate_ticket_dialog_btn_positive), View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		// The page then shows the active ticket in its own view, with its QR code drawn.
		waitFor(() -> frame.getChildAt(0) instanceof DukTicketDetailView && ((DukTicketDetailView) frame.getChildAt(0)).qrCodeImage.getDrawable() != null);
		final DukTicketDetailView active = (DukTicketDetailView) frame.getChildAt(0);
		assertTrue(active.ticket.isActive());
		assertNotNull(((android.graphics.drawable.BitmapDrawable) active.qrCodeImage.getDrawable()).getBitmap());
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		final long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	/** The first shown view with the given id under root. */
	private static View shown(View root, int id)
	{
		if (root.getId() == id && root.getVisibility() == View.VISIBLE)
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				View found = shown(((ViewGroup) root).getChildAt(i), id);
				if (found != null)
					return found;
			}
		return null;
	}

	private static boolean showsText(View root, String text)
	{
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text))
			return true;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				if (showsText(((ViewGroup) root).getChildAt(i), text))
					return true;
		return false;
	}

	@Test
	@Config(shadows = ShadowDeviceWithoutGl.class)
	public void aTicketsReservedSeatShowsSelectedOnItsCoachInTheSeatMap() throws Exception
	{
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		// The railway's ticket (journey 7) keeps the seat its offer held: seat 201 in coach 2.
		final String bought = buy(7, 0).getId();
		MainActivity main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
		TicketHistoryFragment history = ticketsTabWith(main, bought);

		// The history row shows the seat with its button to the seat map.
		assertTrue(showsText(history.listView, "2/201"));
		View seatsButton = shown(history.listView, R.id.txt_place_button);
		assertNotNull("no seat-map button on the row", seatsButton);
		seatsButton.performClick();
		final Intent[] started = new Intent[1];
		waitFor(() -> {
			for (Intent next = Shadows.shadowOf(main).getNextStartedActivity(); next != null && started[0] == null; next = Shadows.shadowOf(main).getNextStartedActivity())
			{
				if (next.getComponent() != null && ShowPlacesBgActivity.class.getName().equals(next.getComponent().getClassName()))
					started[0] = next;
			}
			return started[0] != null;
		});
		Intent seats = started[0];
		assertNotNull("the seat map did not open", seats);

		ShowPlacesBgActivity map = Robolectric.buildActivity(ShowPlacesBgActivity.class, seats).setup().visible().get();
		ShadowLooper.idleMainLooper();
		// Two coaches in the tab strip, the pager on coach 2 and the ticket's seat selected in it.
		assertEquals(2, map.adapter.getItemCount());
		assertEquals(View.VISIBLE, map.recyclerView.getVisibility());
		assertEquals(1, map.viewPager.getCurrentItem());
		assertEquals("2", map.vehicleSchemas.get(map.viewPager.getCurrentItem()).getNum());
		assertEquals(1, map.uiState.getSelectedPlaces().size());
		EswsTicket.EswsTicketPlacesDescInfo seat = (EswsTicket.EswsTicketPlacesDescInfo) map.uiState.getSelectedPlaces().get(0);
		assertEquals(201, seat.getNum());
		assertEquals("2", seat.getVehicleNum());
		// The refresh menu asks for the same ticket's seats again.
		assertEquals(bought, map.uiState.getRefreshRequest().getTicketId());

		// The coach's seats are drawn over its background, the ticket's seat from its own layer. The
		// image loader hands its results over in batches after a delay: the clock moves on meanwhile.
		final long end = System.currentTimeMillis() + 10000;
		while (map.pagerAdapter.holders[1].imageViews == null && System.currentTimeMillis() < end)
		{
			ShadowLooper.idleMainLooper(250, java.util.concurrent.TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
		cz.aldetor.cpsk.activity.PlacesBgViews coach = map.pagerAdapter.holders[1];
		assertNotNull("the seat map's images did not load", coach.imageViews);
		assertEquals(20, coach.secondFrame.getChildCount());
		int ticketSeats = 0;
		for (android.widget.ImageView seatView : coach.imageViews)
		{
			cz.aldetor.cpsk.activity.PlacesBgBitmaps layers = (cz.aldetor.cpsk.activity.PlacesBgBitmaps) seatView.getTag();
			assertNotNull(seatView.getDrawable());
			if (layers.freeSeatsBitmap != null)
			{
				assertEquals(201, layers.ticketPlacesInfo.getDesc());
				ticketSeats++;
			}
		}
		assertEquals(1, ticketSeats);
	}

	@Test
	public void theTrainOnATicketRowOpensTheTicketsJourney() throws Exception
	{
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		final EswsBasket.EswsBasketTicketsInfo bought = buy(7, 0);
		MainActivity main = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
		TicketHistoryFragment history = ticketsTabWith(main, bought.getId());

		// Tapping the train of the row opens the journey of the ticket.
		View train = shown(history.listView, R.id.rl_root_overlay);
		assertNotNull("no train on the row", train);
		train.performClick();
		waitFor(() -> main.navigator.getCurrentFragment() instanceof FjDetailFragment);
		FjDetailFragment detail = (FjDetailFragment) main.navigator.getCurrentFragment();
		assertTrue(detail.activityParam.fromTicketsHistory);
		assertEquals(bought.getThere().getConn().getAuxDesc(), detail.connection.getAuxDesc());
		assertEquals(1, detail.trainPagers.size());
		assertTrue(showsText(detail.getView(), bought.getThere().getConn().getTrains().get(0).getTrainData().getName()));
	}
}
