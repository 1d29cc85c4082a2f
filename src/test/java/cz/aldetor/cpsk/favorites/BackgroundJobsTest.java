/*
 * Robolectric tests that start the app from the splash screen and check two background jobs the
 * main screen launches: migrating saved searches from an older format with
 * OldHistoryFormatMigrator, and downloading a newer offline data file with UpdateService over
 * wifi. Each test takes the session from BaseTaskHost.instance after pointing the app at the test
 * servers, and clears it and the server time sync afterwards. Services are not run by the
 * framework: each test pulls the intent from the application's started-service queue, builds the
 * service with it and runs it by hand, then polls with waitFor until its effect shows.
 */
package cz.aldetor.cpsk.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.test.core.app.ApplicationProvider;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.service.OldHistoryFormatMigrator;
import cz.aldetor.cpsk.service.UpdateService;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The offline data update that the main screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest
{
	private AppSession session;

	@Before
	public void setUp() throws Exception
	{
		TestServers.pointAppAtServers();
		session = BaseTaskHost.instance;
		session.getSettings().setPlayServicesCheckDisabled(true);
	}

	@After
	public void forgetSession()
	{
		// Clearing both statics keeps one test's session and time sync from reaching the next
		// test.
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/**
	 * Each round runs the pending main-looper tasks, so posted callbacks and broadcast receivers
	 * get their turn, then sleeps 10 ms so background threads can progress; after 10000 ms it
	 * fails, and the AssertionError that fail throws ends the loop.
	 */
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

	/**
	 * Launching with the intent the splash screen started gives the main screen the same extras as
	 * a real launch.
	 */
	private MainActivity startMain()
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	@Test
	public void aSearchSavedByAnOlderVersionIsMigratedToTheEnginesPlacesOnce() throws Exception
	{
		// A search saved by an older version: its places are bare names, without the engine's ids.
		session.getSettings().setCombinationId(4, "vlaky");
		FjParamsDb.FjParam old = new FjParamsDb.FjParam("vlaky", 1, new CrwsPlaces.CrwsTimetableObjectInfo("Borová"),
				new CrwsPlaces.CrwsTimetableObjectInfo("Kamenice"), FjParamsDb.FjExtParam.createDefault(), DateTime.now().plusDays(1).withTime(7, 30, 0, 0),
				false, null, null, 0);
		session.getSyncManager().addRecent(old);
		// The flag starts false, so the later wait on it shows that the main screen's receiver set
		// it.
		assertFalse(session.getSettings().reloading);

		// The main screen starts the migration while the saved searches are not migrated yet.
		MainActivity main = startMain();
		Intent start = Shadows.shadowOf(main.getApplication()).getNextStartedService();
		// The main screen may start several services, so this drains the queue until the
		// migrator's intent; if the queue runs out, start is null and the next assertion fails.
		while (start != null && !OldHistoryFormatMigrator.class.getName().equals(start.getComponent().getClassName()))
			start = Shadows.shadowOf(main.getApplication()).getNextStartedService();
		assertNotNull("OldHistoryFormatMigrator was not started", start);
		OldHistoryFormatMigrator service = Robolectric.buildService(OldHistoryFormatMigrator.class, start).create().get();
		// Calling onHandleIntent directly runs the migration on the test thread, so its broadcast
		// is sent before the wait begins.
		service.onHandleIntent(start);

		// Its broadcast reaches the main screen, which marks the searches migrated.
		waitFor("the main screen's migrate receiver", () -> session.getSettings().reloading);
		FjParamsDb.FjParam migrated = (FjParamsDb.FjParam) session.getSyncManager().getHistory().get(0);
		// The places are those of the offline engine now, with its list ids.
		assertEquals("Borová", CrwsPlaces.CrwsObjectName.getNameWithoutRegion(migrated.getFrom3().getItem().getName()));
		assertEquals("Kamenice", CrwsPlaces.CrwsObjectName.getNameWithoutRegion(migrated.getTo2().getItem().getName()));
		assertEquals(1, migrated.getFrom3().getItem().getListId());
		assertEquals(1, migrated.getTo2().getItem().getListId());
		// The next start does not migrate again.
		Robolectric.buildActivity(MainActivity.class).setup();
		// After the second start, every newly queued service is checked, so the test fails if the
		// migrator is started again.
		while ((start = Shadows.shadowOf(main.getApplication()).getNextStartedService()) != null)
			assertNotEquals(OldHistoryFormatMigrator.class.getName(), start.getComponent().getClassName());
	}

	@Test
	public void theMigrationKeepsASearchWhosePlacesTheEngineCannotLookUp() throws Exception
	{
		// A search made online, once the engine had checked the stored timetable ids, in a timetable the
		// offline data does not hold: the engine's lookup of its places fails.
		session.getCppManager();
		session.getSyncManager().addRecent(new FjParamsDb.FjParam("autobusy", 1, new CrwsPlaces.CrwsTimetableObjectInfo("Borová"),
				new CrwsPlaces.CrwsTimetableObjectInfo("Kamenice"), FjParamsDb.FjExtParam.createDefault(), DateTime.now().plusDays(1).withTime(7, 30, 0, 0),
				false, null, null, 0));
		MainActivity main = startMain();
		Intent start = Shadows.shadowOf(main.getApplication()).getNextStartedService();
		while (!OldHistoryFormatMigrator.class.getName().equals(start.getComponent().getClassName()))
			start = Shadows.shadowOf(main.getApplication()).getNextStartedService();
		Robolectric.buildService(OldHistoryFormatMigrator.class, start).create().get().onHandleIntent(start);

		waitFor("the main screen's migrate receiver", () -> session.getSettings().reloading);
		// The history still holds exactly one search, and it keeps its "autobusy" combination, so
		// a failed place lookup leaves the search in place instead of dropping it.
		assertEquals(1, session.getSyncManager().getHistory().size());
		assertEquals("autobusy", ((FjParamsDb.FjParam) session.getSyncManager().getHistory().get(0)).combId);
	}

	@Test
	public void mainScreenUpdatesTheOfflineDataOnWifi() throws Exception
	{
		Context app = ApplicationProvider.getApplicationContext();
		// A connected wifi network is registered with the ConnectivityManager shadow, so the main
		// screen's update check sees a wifi connection.
		Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The hash is read before the start, so a different hash later shows that a new file
		// replaced the old one.
		String oldHash = session.getCppManager().getDataFile().getHash();

		MainActivity main = startMain();
		// The main screen starts the service 2 s after it shows.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// Idling 3 s runs the 2 s delayed start before the queue is read.
		Intent start = Shadows.shadowOf(main.getApplication()).getNextStartedService();
		while (start != null && !UpdateService.class.getName().equals(start.getComponent().getClassName()))
			start = Shadows.shadowOf(main.getApplication()).getNextStartedService();
		assertNotNull("UpdateService was not started", start);
		// startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1; the download
		// then runs off the test thread, so the following lines poll instead of checking at once.
		UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();

		waitFor("the downloaded data file", () -> !oldHash.equals(session.getCppManager().getDataFile().getHash()));
		assertNotEquals(1, session.getCppManager().getDataFile().getDataVersion());
		// The service stops itself once the file is in place.
		waitFor("the service to stop", () -> Shadows.shadowOf(service).isStoppedBySelf());
	}
}
