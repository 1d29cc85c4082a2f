package cz.aldetor.cpsk.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;

import androidx.test.core.app.ApplicationProvider;

import app.container.BaseTaskHost;
import app.favorites.FjParamsStore;
import app.log.ServerTimeSync;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.common.TaggedDelegate;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.service.StartAtBootReceiver;

import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 37-40, 62 and 65: a favourite search survives a restart of its store, a watched journey
 * posts its notification and re-posts it when its alarm fires, a boot re-arms the alarm, and a
 * launcher shortcut opens its search on the form.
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
		app = ApplicationProvider.getApplicationContext();
		session.getSettings().setPlayServicesCheckDisabled(true);
		ShadowAlarmManager.setCanScheduleExactAlarms(true);
	}

	@After
	public void forgetSession()
	{
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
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

	@Test
	public void watchedJourneyNotifiesAndRenotifiesWhenItsAlarmFiresAndABootReArmsIt() throws Exception
	{
		TaskRequest.TaskRequestContext request = new TaskRequest.TaskRequestContext()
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
		FjParamsDb.FjParam param = search("Borová", "Nová Hora");
		CrwsConnections.CrwsSearchConnectionsResult result = (CrwsConnections.CrwsSearchConnectionsResult) new CrwsConnections.CrwsSearchConnectionsParam(
				param.getCombId(), new CrwsPlaces.CrwsObjectName("Borová", false), new CrwsPlaces.CrwsObjectName("Nová Hora", false), null,
				param.searchTime, false, -1, 3, false).createResultUncached(session, request);
		assertTrue(result.isValidResult());
		CrwsConnections.CrwsConnectionInfo journey = result.getInfo().getConnections().get(0);

		WatchedJourneysDb.WatchedJourney watched = new WatchedJourneysDb.WatchedJourney(journey, journey.getAuxDesc(), param, false,
				journey.getDepDateTime(), 20, 10, false, false, -1, 0L, true, 0, 0L, false, ImmutableList.of(), true);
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
	public void launcherShortcutOpensItsSearchOnTheForm() throws Exception
	{
		FjParamsDb.FjParam favourite = search("Borová", "Nová Hora");
		session.getSyncManager().addFavorite(favourite);
		session.getSettings().syncKey = "s";
		TaggedDelegate.getInstance().updateShortcuts(app, true);
		ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
		assertEquals(1, shortcuts.getDynamicShortcuts().size());
		ShortcutInfo shortcut = shortcuts.getDynamicShortcuts().get(0);
		Intent launch = shortcut.getIntents()[0];

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(main.fjParamFragment);
		assertEquals("Borová", main.fjParamFragment.getFromText());
	}
}
