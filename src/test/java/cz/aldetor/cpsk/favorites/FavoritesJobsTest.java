package cz.aldetor.cpsk.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Parcelable;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import app.container.BaseTaskHost;
import app.favorites.FjParamsStore;
import app.favorites.SessionPrefs;
import app.log.ServerTimeSync;
import app.log.TimeConstants;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.AddWatchedJourneyActivity;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.common.AppForegroundObserver;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.TaggedDelegate;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.db.FdParamsDb;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import cz.aldetor.cpsk.esws.EswsCustomer;
import cz.aldetor.cpsk.esws.EswsPrefs;
import cz.aldetor.cpsk.fragment.FdResultFragment;
import cz.aldetor.cpsk.fragment.FjDetailFragment;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.service.PrefsManagerService;
import cz.aldetor.cpsk.service.StartAtBootReceiver;
import cz.aldetor.cpsk.view.FjParamWatchedJourneyLine;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * A favourite search survives a restart of its store and is
 * uploaded to the account, the watch screen
 * saves a journey with its lead times, a watched journey
 * posts its notification and re-posts it when its alarm fires, a boot re-arms the alarm, its tap
 * opens the journey link, and a launcher shortcut opens its search on the form.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesJobsTest
{
	private AppSession session;
	private Application app;

	@Before
	public void setUp() throws Exception
	{
		TestServers.pointAppAtServers();
		session = BaseTaskHost.instance;
		// The shortcut builder keeps the session it was first asked with, maybe in an earlier class
		TaggedDelegate.instance = null;
		app = ApplicationProvider.getApplicationContext();
		session.getSettings().setPlayServicesCheckDisabled(true);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
	}

	@After
	public void forgetSession()
	{
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
		// The shortcut builder keeps the session it was first asked with.
		TaggedDelegate.instance = null;
		AppForegroundObserver.Companion.setInForeground(false);
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}


	private static FjParamsDb.FjParam search(String from, String to)
	{
		return new FjParamsDb.FjParam(BaseTaskHost.instance.getSettings().getCombId(), 0, new CrwsPlaces.CrwsTimetableObjectInfo(from),
				new CrwsPlaces.CrwsTimetableObjectInfo(to), FjParamsDb.FjExtParam.createDefault(), DateTime.now().plusDays(1).withTime(7, 30, 0, 0),
				false, null, null, 0);
	}

	private static boolean holds(ImmutableList list, FjParamsDb.FjParam param)
	{
		for (Object o : list)
			if (((FjParamsDb.FjParam) o).isSameRoute(param))
				return true;
		return false;
	}

	@Test
	public void favouriteSearchIsFoundAfterARestart() throws Exception
	{
		FjParamsDb.FjParam favourite = search("Borová", "Nová Hora");
		session.getSyncManager().addFavorite(favourite);
		assertTrue(holds(session.getSyncManager().getFavorites(), favourite));
		// A store made afresh reads the file, as the next start does.
		waitFor("the saved favourite", () -> holds(new FjParamsStore(session).getFavorites(), favourite));
	}

	/**
	 * A journey that the CRWS stand-in finds for a saved search, to be watched with alerts 20
	 * minutes before departure and 10 before arrival.
	 */
	private WatchedJourneysDb.WatchedJourney findJourneyToWatch()
	{
		FjParamsDb.FjParam param = search("Borová", "Nová Hora");
		CrwsConnections.CrwsSearchConnectionsResult result = (CrwsConnections.CrwsSearchConnectionsResult) new CrwsConnections.CrwsSearchConnectionsParam(
				param.getCombId(), new CrwsPlaces.CrwsObjectName("Borová", false), new CrwsPlaces.CrwsObjectName("Nová Hora", false), null,
				param.searchTime, false, -1, 3, false).createResultUncached(session, TestServers.REQUEST);
		assertTrue(result.isValidResult());
		CrwsConnections.CrwsConnectionInfo journey = result.getInfo().getConnections().get(0);
		return new WatchedJourneysDb.WatchedJourney(journey, journey.getAuxDesc(), param, false,
				journey.getDepDateTime(), 20, 10, false, false, -1, 0L, true, 0, 0L, false, ImmutableList.of(), true);
	}

	/**
	 * A customer of the e-shop stand-in, logged in as the login screen does it, whose profile is
	 * active (the merge dialog's "yes"); returns the customer id.
	 */
	private String logInNewCustomer()
	{
		String email = "oblubene." + System.nanoTime() + "@example.sk";
		assertTrue(((TaskResult) new EswsCustomer.EswsRegisterCustomerParam("0", email, "heslo123", "Jana", "Nová")
				.createResultUncached(session, TestServers.REQUEST)).isValidResult());
		EswsCustomer.EswsLoginResult login = (EswsCustomer.EswsLoginResult) new EswsCustomer.EswsLoginParam(email, "heslo123")
				.createResultUncached(session, TestServers.REQUEST);
		assertTrue(login.isValidResult());
		session.getSettings().setUserProfile(login.getInfo().getId(), login.getInfo().getType(), login.getInfo().getMail(), login.getInfo().getName(),
				login.getInfo().getSurname(), login.getInfo().getPhone(), login.getInfo().getLastLogin(), TimeConstants.EPOCH, login.getInfo().isRememberedCard());
		session.getSettings().setActive(true);
		return login.getInfo().getId();
	}

	/** The account's favourite searches on the e-shop stand-in. */
	private ArrayList<FjParamsDb.FjParam> accountFavorites(String customerId)
	{
		EswsPrefs.EswsGetPrefsFormInfoResult form = (EswsPrefs.EswsGetPrefsFormInfoResult) new EswsPrefs.EswsGetPrefsFormInfoParam(app, customerId, 0, 50)
				.createResultUncached(session, TestServers.REQUEST);
		assertTrue(form.isValidResult());
		ArrayList<FjParamsDb.FjParam> list = new ArrayList<>();
		for (EswsPrefs.EswsPrefsSearchItemInfo item : form.getInfo().getFavorites())
			list.add(FjParamsDb.FjParam.fromSearchItemInfo(item, session, null));
		return list;
	}

	@Test
	public void onStartTheAccountsFavouriteReachesTheFormAndALocalOneTheAccount() throws Exception
	{
		String customerId = logInNewCustomer();
		// The searches are of the chosen timetable (the one of the engine's data file).
		session.getSettings().setCombinationId(4, "vlaky");
		// The account holds a favourite saved on another device; this one has a favourite of its own.
		FjParamsDb.FjParam remote = search("Lesná", "Mlýnek");
		assertTrue(((TaskResult) new EswsPrefs.EswsAddPrefsFavoriteWithPutParam(customerId, remote.toSearchItemInfo(app))
				.createResultUncached(session, TestServers.REQUEST)).isValidResult());
		FjParamsDb.FjParam local = search("Borová", "Nová Hora").withGuid(-1);
		session.getSyncManager().addFavorite(local);

		// Robolectric runs no androidx.startup provider, so the process lifecycle does not mark the
		// app as shown when the main screen starts; the prefs service starts only in the foreground.
		AppForegroundObserver.Companion.setInForeground(true);
		MainActivity main = startMain().get();
		FjParamFragment form = main.fjParamFragment;
		// The account's favourite is merged into the form's favourites.
		waitFor("the account's favourite on the form", () -> form.listAdapter != null && holds(ImmutableList.copyOf(form.listAdapter.items), remote));
		assertTrue(holds(session.getSyncManager().getFavorites(), local));

		// The local-only favourite goes to the account through the prefs service.
		Intent upload = Shadows.shadowOf(app).getNextStartedService();
		while (upload != null && !PrefsManagerService.class.getName().equals(upload.getComponent().getClassName()))
			upload = Shadows.shadowOf(app).getNextStartedService();
		assertNotNull("the prefs service was not started", upload);
		PrefsManagerService service = Robolectric.buildService(PrefsManagerService.class, upload).create().get();
		service.onHandleIntent(upload);
		waitFor("the local favourite on the account", () -> holds(ImmutableList.copyOf(accountFavorites(customerId)), local));
	}

	@Test
	public void aFavouriteFromMyLocationComesBackFromTheAccountAsMyLocation() throws Exception
	{
		String customerId = logInNewCustomer();
		session.getSettings().setCombinationId(4, "vlaky");
		// Saved from "My location" on another device: the account keeps the place as "loc: …", marked as the user's position
		FjParamsDb.FjParam remote = search("#loc: 49.801 15.101", "Kamenice");
		assertTrue(((TaskResult) new EswsPrefs.EswsAddPrefsFavoriteWithPutParam(customerId, remote.toSearchItemInfo(app))
				.createResultUncached(session, TestServers.REQUEST)).isValidResult());
		AppForegroundObserver.Companion.setInForeground(true);
		MainActivity main = startMain().get();
		waitFor("the account's favourite", () -> !session.getSyncManager().getFavorites().isEmpty());
		assertEquals(main.getString(R.string.fj_param_my_location) + "\nKamenice", ((FjParamsDb.FjParam) session.getSyncManager().getFavorites().get(0)).getDisplayName(main));
	}

	@Test
	public void localFavouriteIsUploadedToTheAccountAndTakesItsServerId() throws Exception
	{
		logInNewCustomer();

		// A favourite saved before the login has no server id; the main screen's sync hands it to the
		// service as a local-only item.
		FjParamsDb.FjParam favourite = search("Borová", "Nová Hora").withGuid(-1);
		session.getSyncManager().addFavorite(favourite);
		assertEquals(-1, ((FjParamsDb.FjParam) session.getSyncManager().getFavorites().get(0)).getGuid());
		ArrayList<Parcelable> favourites = new ArrayList<>();
		favourites.add((Parcelable) session.getSyncManager().getFavorites().get(0));
		Intent upload = new Intent(app, PrefsManagerService.class)
				.putParcelableArrayListExtra("paramsDbHistItems", new ArrayList<Parcelable>())
				.putParcelableArrayListExtra("paramsDbFavItems", favourites);
		PrefsManagerService service = Robolectric.buildService(PrefsManagerService.class, upload).create().get();
		service.onHandleIntent(upload);
		waitFor("the favourite's server id", () -> ((FjParamsDb.FjParam) session.getSyncManager().getFavorites().get(0)).getGuid() != -1);
		assertEquals(1, session.getSyncManager().getFavorites().size());
		assertTrue(((FjParamsDb.FjParam) session.getSyncManager().getFavorites().get(0)).isSameRoute(favourite));
	}

	@Test
	public void favouritesTheAccountKnowsAreAllAddedToItsFavourites() throws Exception
	{
		String customerId = logInNewCustomer();
		session.getSettings().setCombinationId(4, "vlaky");
		// Two searches already in the account's history carry their server ids; the service adds them by id.
		ArrayList<Parcelable> favourites = new ArrayList<>();
		for (FjParamsDb.FjParam item : new FjParamsDb.FjParam[] {search("Lesná", "Mlýnek"), search("Borová", "Nová Hora")})
		{
			EswsPrefs.EswsPutPrefsSearchItemResult put = (EswsPrefs.EswsPutPrefsSearchItemResult) new EswsPrefs.EswsPutPrefsSearchItemParam(customerId,
					item.toSearchItemInfo(app)).createResultUncached(session, TestServers.REQUEST);
			assertTrue(put.isValidResult());
			favourites.add(item.withGuid(put.getGuid()));
		}
		Intent upload = new Intent(app, PrefsManagerService.class).putParcelableArrayListExtra("paramsDbFavItems", favourites);
		PrefsManagerService service = Robolectric.buildService(PrefsManagerService.class, upload).create().get();
		service.onHandleIntent(upload);
		waitFor("both favourites on the account", () -> accountFavorites(customerId).size() == 2);
	}

	@Test
	public void watchScreenSavesTheChosenLeadTimes() throws Exception
	{
		WatchedJourneysDb.WatchedJourney journey = findJourneyToWatch();
		Intent intent = new Intent(app, AddWatchedJourneyActivity.class).putExtra(AddWatchedJourneyActivity.class.getName(), journey);
		AddWatchedJourneyActivity screen = Robolectric.buildActivity(AddWatchedJourneyActivity.class, intent).setup().get();
		// The second choice of the departure picker is 10 minutes before departure.
		screen.departurePicker.setValue(1);
		screen.findViewById(R.id.btn_ok).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
		WatchedJourneysDb.WatchedJourney saved = (WatchedJourneysDb.WatchedJourney) session.getJourneyStore().findByAuxDesc(journey.getAuxDesc());
		assertNotNull("the journey is not watched", saved);
		assertEquals(10, saved.getMinutesBeforeDepToAlert());
		// The choice is the default of the next journey to watch.
		assertEquals(1, session.getSettings().notifyDepartureIndex);
	}

	@Test
	public void watchedJourneyNotifiesAndRenotifiesWhenItsAlarmFiresAndABootReArmsIt() throws Exception
	{
		WatchedJourneysDb.WatchedJourney watched = findJourneyToWatch();
		session.getJourneyStore().addItem(watched, true);
		ShadowLooper.idleMainLooper();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull("no notification for the watched journey", Shadows.shadowOf(notifications).getNotification(2000));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(alarms).getNextScheduledAlarm();
		assertNotNull("no alarm for the watched journey", alarm);

		// The alarm fires: the receiver refreshes the delays from CRWS and notifies again.
		notifications.cancelAll();
		Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
		new WatchedJourneysDb.WatchedJourneysReceiver().onReceive(app, fired);
		waitFor("the renewed notification", () -> Shadows.shadowOf(notifications).getNotification(2000) != null);

		// Alarms are lost on a reboot; the boot receiver sets the next one again.
		alarms.cancel(alarm.operation);
		assertNull(Shadows.shadowOf(alarms).getNextScheduledAlarm());
		new StartAtBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNotNull("the boot did not re-arm the alarm", Shadows.shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void notificationTapOpensTheJourneyDetailThroughTheJourneyLink() throws Exception
	{
		WatchedJourneysDb.WatchedJourney watched = findJourneyToWatch();
		session.getJourneyStore().addItem(watched, true);
		ShadowLooper.idleMainLooper();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = Shadows.shadowOf(notifications).getNotification(2000);
		assertNotNull("no notification for the watched journey", shown);
		// The tap opens the journey link on the splash screen, with the main screen below it.
		Intent[] tap = Shadows.shadowOf(shown.contentIntent).getSavedIntents();
		Intent link = tap[tap.length - 1];
		assertEquals("journey", link.getData().getHost());
		assertEquals(watched.getAuxDesc(), link.getData().getQueryParameter("desc"));

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("EXTRA_OPEN_FJ_DETAIL", false));
		assertEquals(watched.getAuxDesc(), next.getStringExtra("EXTRA_DETAIL_AUXDESC"));
		assertTrue(next.getBooleanExtra("EXTRA_DETAIL_FROM_NOTIFICATION", false));
	}

	@Test
	public void launcherShortcutOpensItsSearchOnTheForm() throws Exception
	{
		FjParamsDb.FjParam favourite = search("Borová", "Nová Hora");
		session.getSyncManager().addFavorite(favourite);
		session.getSettings().syncKey = "s";
		TaggedDelegate.getInstance().updateShortcuts(app, true);
		ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
		// The saved search is one of the dynamic shortcuts, beside the fixed ones of the order setting.
		Intent launch = null;
		for (ShortcutInfo shortcut : shortcuts.getDynamicShortcuts())
			if (shortcut.getIntents()[0].hasExtra("fjParamShortcut"))
				launch = shortcut.getIntents()[0];
		assertNotNull("no shortcut of the saved search", launch);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(main.fjParamFragment);
		assertEquals("Borová", main.fjParamFragment.getFromText());
		// The shortcut's search runs and ends on its results
		waitFor("the shortcut's journeys", () -> main.navigator.getCurrentFragment() instanceof cz.aldetor.cpsk.fragment.FjResultFragment);
	}

	@Test
	public void aShortcutLabelKeepsTheInitialOfANamesLastWord() throws Exception
	{
		FjParamsDb.FjParam favourite = new FjParamsDb.FjParam(session.getSettings().getCombId(), 0, new CrwsPlaces.CrwsTimetableObjectInfo("Borová"), new CrwsPlaces.CrwsTimetableObjectInfo("Praha hl. n."),
				FjParamsDb.FjExtParam.createDefault(), DateTime.now().plusDays(1).withTime(7, 30, 0, 0), false, null, null, 0);
		session.getSyncManager().addFavorite(favourite);
		session.getSettings().syncKey = "s";
		TaggedDelegate.getInstance().updateShortcuts(app, true);
		String label = null;
		for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getDynamicShortcuts())
			if (shortcut.getIntents()[0].hasExtra("fjParamShortcut"))
				label = shortcut.getShortLabel().toString();
		assertEquals("Borová - P h. n.", label);
	}

	@Test
	public void aShortcutSearchSendsItsOwnViaAndDirectJourneysOnly() throws Exception
	{
		FjParamsDb.FjParam favourite = new FjParamsDb.FjParam(session.getSettings().getCombId(), 0, new CrwsPlaces.CrwsTimetableObjectInfo("Borová"), new CrwsPlaces.CrwsTimetableObjectInfo("Kamenice"),
				new FjParamsDb.FjExtParam(new CrwsPlaces.CrwsTimetableObjectInfo("Hradiště"), true, 4, 0, -1, ImmutableList.of(), new FjParamsDb.Agencies(false, ImmutableList.of()), "", session.getSettings().flagNotSet()),
				DateTime.now().plusDays(1).withTime(7, 30, 0, 0), false, null, null, 0);
		session.getSyncManager().addFavorite(favourite);
		session.getSettings().syncKey = "s";
		TaggedDelegate.getInstance().updateShortcuts(app, true);
		Intent launch = null;
		for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getDynamicShortcuts())
			if (shortcut.getIntents()[0].hasExtra("fjParamShortcut"))
				launch = shortcut.getIntents()[0];
		MainActivity main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(Robolectric.buildActivity(SplashActivity.class, launch).setup().get()).getNextStartedActivity()).setup().get();
		waitFor("the shortcut's journeys", () -> main.navigator.getCurrentFragment() instanceof cz.aldetor.cpsk.fragment.FjResultFragment);
		CrwsConnections.CrwsSearchConnectionsResult found = ((cz.aldetor.cpsk.fragment.FjResultFragment) main.navigator.getCurrentFragment()).activityParam.fjParam.getConnectionResults();
		// The stand-in found its journeys through the via, asked with no change allowed
		assertEquals("Hradiště", found.getInfo().getViaObjects().getTimetableObject().getItem().getName());
		assertEquals(0, found.getParam().getMaxChanges());
	}

	@Test
	public void aDeparturesShortcutUsedAgainWithinTheMinuteOpensItsBoard() throws Exception
	{
		session.getDbHelper().addFavorite(new FdParamsDb.FdParam("vlaky", 0, new CrwsPlaces.CrwsTimetableObjectInfo("Hradiště"), -1, Long.MIN_VALUE, "", DateTime.now(), false, null, null, -1));
		session.getSettings().syncKey = "o";
		TaggedDelegate.getInstance().updateShortcuts(app, true);
		Intent launch = app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getIntents()[0];
		// The second use finds the board's answer cached; it is handed over as the main screen resumes.
		for (int use = 0; use < 2; use++)
		{
			MainActivity main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(Robolectric.buildActivity(SplashActivity.class, launch).setup().get()).getNextStartedActivity()).setup().get();
			waitFor("the shortcut's board", () -> main.navigator.getCurrentFragment() instanceof FdResultFragment);
		}
	}

	/** The app started from its launcher: the splash screen, then the main screen it opens. */
	private ActivityController<MainActivity> startMain()
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
		ShadowLooper.idleMainLooper();
		return main;
	}

	@Test
	public void theFormListsAWatchedJourneyAndItsTapOpensItsDetail() throws Exception
	{
		WatchedJourneysDb.WatchedJourney watched = findJourneyToWatch();
		session.getJourneyStore().addItem(watched, true);
		ActivityController<MainActivity> controller = startMain();
		MainActivity main = controller.get();
		FjParamFragment form = main.fjParamFragment;

		// The journey form lists the watched journey under its header.
		FjParamWatchedJourneyLine row = null;
		for (int i = 0; i < form.favHistGroup.getChildCount(); i++)
			if (form.favHistGroup.getChildAt(i) instanceof FjParamWatchedJourneyLine)
				row = (FjParamWatchedJourneyLine) form.favHistGroup.getChildAt(i);
		assertNotNull("no row of the watched journey on the form", row);
		assertEquals(View.VISIBLE, form.watchedItemsView.getVisibility());
		assertEquals(watched.getInfo().getDepStop().getStation().getName(), row.stop1Text.getText().toString());
		assertEquals(watched.getInfo().getArrStop().getStation().getName(), row.stop2Text.getText().toString());

		// A tap opens the journey's detail, as from its notification.
		row.performClick();
		Intent detail = Shadows.shadowOf(main).getNextStartedActivity();
		while (detail != null && !detail.getBooleanExtra("EXTRA_OPEN_FJ_DETAIL", false))
			detail = Shadows.shadowOf(main).getNextStartedActivity();
		assertNotNull("the tap opened no journey detail", detail);
		assertEquals(watched.getAuxDesc(), detail.getStringExtra("EXTRA_DETAIL_AUXDESC"));
		assertTrue(detail.getBooleanExtra("EXTRA_DETAIL_FROM_NOTIFICATION", false));
		// The main screen is single-top: Android hands the intent to it.
		controller.newIntent(detail);
		ShadowLooper.idleMainLooper();
		assertTrue(main.navigator.getCurrentFragment() instanceof FjDetailFragment);
	}

	private static android.widget.Button findButton(View view, String text)
	{
		if (view instanceof android.widget.Button && text.contentEquals(((android.widget.Button) view).getText()))
			return (android.widget.Button) view;
		android.widget.Button found = null;
		for (int i = 0; found == null && view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++)
			found = findButton(((android.view.ViewGroup) view).getChildAt(i), text);
		return found;
	}

	@Test
	public void theFormsMenuSwitchesOffAllWatchedJourneys() throws Exception
	{
		session.getJourneyStore().addItem(findJourneyToWatch(), true);
		MainActivity main = startMain().get();
		FjParamFragment form = main.fjParamFragment;
		assertEquals(View.VISIBLE, form.watchedItemsView.getVisibility());

		// The form's menu in the toolbar: switch off all watched journeys, and confirm.
		assertTrue(main.actionBar.getMenu().findItem(R.id.clear_watched).isVisible());
		assertTrue(Shadows.shadowOf(main).clickMenuItem(R.id.clear_watched));
		ShadowLooper.idleMainLooper();
		androidx.fragment.app.DialogFragment clear = (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ClearSavedItemsDialog");
		android.app.Dialog dialog = clear.getDialog();
		assertEquals(main.getString(R.string.fj_param_remove_all_watched_journeys_question), ((android.widget.TextView) dialog.findViewById(R.id.tv_text)).getText().toString());
		findButton(dialog.getWindow().getDecorView(), main.getString(R.string.off)).performClick();
		ShadowLooper.idleMainLooper();

		assertTrue(session.getJourneyStore().getItems().isEmpty());
		assertEquals(View.GONE, form.watchedItemsView.getVisibility());
		for (int i = 0; i < form.favHistGroup.getChildCount(); i++)
			assertTrue(!(form.favHistGroup.getChildAt(i) instanceof FjParamWatchedJourneyLine));
	}

	@Test
	public void mainScreenStartSeedsThePassengerTypesFromTheBundledList() throws Exception
	{
		// A first start has no passenger types yet; the main screen fills them from its assets.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue("no passenger types after the start", !SessionPrefs.getPassengerTypes().isEmpty());
	}
}
