package cz.aldetor.cpsk.tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import cz.aldetor.cpsk.esws.EswsBase;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsCustomer;
import cz.aldetor.cpsk.esws.EswsPayment;
import cz.aldetor.cpsk.esws.EswsRequestContext;
import cz.aldetor.cpsk.esws.EswsTicket;
import cz.aldetor.cpsk.fragment.FjDetailFragment;
import cz.aldetor.cpsk.fragment.TicketHistoryFragment;
import cz.aldetor.cpsk.ids.duk.models.DukTicket;
import cz.aldetor.cpsk.ids.duk.view.DukTicketDetailView;
import cz.aldetor.cpsk.ids.ideska.view.IdeskaTicketDetailView;
import cz.aldetor.cpsk.ids.idpk.view.IdpkTicketDetailView;
import cz.aldetor.cpsk.ids.idzk.view.IdzkTicketDetailView;
import cz.aldetor.cpsk.ids.ideska.models.IdeskaTicket;
import cz.aldetor.cpsk.ids.idpk.models.IdpkTicket;
import cz.aldetor.cpsk.ids.idsjmk.models.IdsJmkTicket;
import cz.aldetor.cpsk.ids.idsok.models.IdsOkTicket;
import cz.aldetor.cpsk.ids.idzk.models.IdzkTicket;
import cz.aldetor.cpsk.view.ViewFlipperIndicator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
 * Jobs 25, 28 to 36 and 67: the tickets tab lists a ticket bought on the device; a row opens the
 * seat map of the ticket's reserved seat and the journey of the ticket; the card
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
		return (T) param.createResultUncached(context, TestServers.REQUEST);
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

		// The IDZK, IDPK and ID-ESKA views slide their app time line, so that a still picture of the
		// ticket is told apart.
		final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		final IdzkTicketDetailView zkView = hosted(host, new IdzkTicketDetailView(host));
		zkView.setData(IdzkTicket.fromEsws(zk), null, null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(zkView.animatedTimeView.getTranslationX() != 0f);
		final IdpkTicketDetailView pkView = hosted(host, new IdpkTicketDetailView(host), R.id.row_connection_info, R.id.rl_time);
		pkView.setData(IdpkTicket.fromEsws(pk), null, null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(pkView.animatedTimeView.getTranslationX() != 0f);
		final IdeskaTicketDetailView eskaView = hosted(host, new IdeskaTicketDetailView(host));
		eskaView.setData(IdeskaTicket.fromEsws(eska), null, null);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(eskaView.appTime.getTranslationX() != 0f);

		// The DUK view turned to landscape builds its QR code again, at the new size.
		final Context app = RuntimeEnvironment.getApplication();
		final DukTicketDetailView dukView = new DukTicketDetailView(app);
		final LinearLayout trains = new LinearLayout(app);
		dukView.addView(dukView.timeScrollView = new HorizontalScrollView(app));
		dukView.timeScrollView.addView(trains);
		trains.addView(dukView.timeText = new TextView(app));
		trains.addView(dukView.firstTrainsImage = new ImageView(app));
		dukView.addView(dukView.bottomLayout = new LinearLayout(app));
		dukView.bottomLayout.addView(dukView.bottomTicketText = new TextView(app));
		dukView.addView(dukView.imageFlipper = new ViewFlipperIndicator(app, null));
		dukView.imageFlipper.addView(dukView.qrCodeImage = new ImageView(app));
		dukView.imageFlipper.addView(dukView.rviImage = new ImageView(app));
		dukView.imageFlipper.addView(dukView.tidLayout = new LinearLayout(app));
		hosted(host, dukView).setData(dukTicket, 0, null);
		ShadowLooper.idleMainLooper();
		final int portrait = dukView.visualizationSize;
		assertEquals(portrait, dukView.qrCodeImage.getLayoutParams().width);
		RuntimeEnvironment.setQualifiers("+land");
		dukView.layout(0, 0, dukView.getHeight(), dukView.getWidth());
		ShadowLooper.idleMainLooper();
		assertTrue(dukView.visualizationSize != portrait);
		assertEquals(dukView.visualizationSize, dukView.qrCodeImage.getLayoutParams().width);
	}

	/**
	 * Shows a regional view, whose layout this part of the app lacks, in the host: each view field
	 * that its layout would bind gets a child of the field's type, and each id an empty child.
	 */
	private static <V extends ViewGroup> V hosted(Activity host, V view, int... ids) throws Exception
	{
		for (Field field : view.getClass().getFields())
			if (View.class.isAssignableFrom(field.getType()) && !Modifier.isStatic(field.getModifiers()) && field.get(view) == null)
			{
				View child;
				try
				{
					child = (View) field.getType().getConstructor(Context.class).newInstance(view.getContext());
				}
				catch (NoSuchMethodException e)
				{
					child = (View) field.getType().getConstructor(Context.class, AttributeSet.class).newInstance(view.getContext(), null);
				}
				field.set(view, child);
				view.addView(child);
			}
		for (int id : ids)
		{
			final View child = new FrameLayout(view.getContext());
			child.setId(id);
			view.addView(child);
		}
		host.setContentView(view);
		ShadowLooper.idleMainLooper();
		return view;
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

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		nav.setSelectedItemId(nav.getMenu().getItem(2).getItemId());
		ShadowLooper.idleMainLooper();
		TicketHistoryFragment history = (TicketHistoryFragment) main.navigator.getCurrentFragment();
		// With no tickets yet, the list shows the code's empty state.
		waitFor(() -> history.getNoHistoryText().getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.tickets_history_no_actual), history.getNoHistoryText().getText().toString());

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
	public void reservedSeatsJob29() throws Exception
	{
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		// The railway's ticket (journey 7) keeps the seat its offer held: seat 201 in coach 2.
		final String bought = buy(7, 0).getId();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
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
	public void ticketJourneyJob30() throws Exception
	{
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		final EswsBasket.EswsBasketTicketsInfo bought = buy(7, 0);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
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
		assertTrue(showsText(detail.getView(), "R " + bought.getId()));
	}
}
