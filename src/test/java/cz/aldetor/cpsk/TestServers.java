package cz.aldetor.cpsk;

import android.os.Bundle;

import app.container.BaseTaskHost;
import app.favorites.SessionPrefs;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import stubs.crws.CrwsStubServer;
import stubs.esws.EswsStubServer;

/**
 * Starts the CRWS and ESWS stand-in servers on this machine (once per test JVM) and points the
 * app's server settings at them, as ServiceMenuActivity and ChangeServerUrlActivity would.
 */
public final class TestServers
{
	private static CrwsStubServer crws;
	private static EswsStubServer esws;
	private static String crwsBase;
	private static String eswsBase;

	/** Runs a web-service request on the test's thread, as the task threads do: never cancelled. */
	public static final TaskRequest.TaskRequestContext REQUEST = new TaskRequest.TaskRequestContext()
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

	private TestServers()
	{
	}

	/** Starts both servers if they are not running yet. */
	public static synchronized void start() throws Exception
	{
		if (crws == null)
		{
			crws = new CrwsStubServer();
			crwsBase = crws.start(0);
			crws.setErrorKeys(a.a.a.a_2.a(0), a.a.a.a_2.a(1));
			esws = new EswsStubServer();
			eswsBase = esws.start(0);
			esws.setErrorKeys(a.a.a.a_2.a(32), a.a.a.a_2.a(33));
		}
	}

	/** Starts the servers and points the running app's settings at them. */
	public static void pointAppAtServers() throws Exception
	{
		start();
		forgetOldLocalReceivers();
		SessionPrefs settings = BaseTaskHost.instance.getSettings();
		settings.serverUrl = crwsBase + "crws/";
		settings.serverUrlResources = crwsBase + "res/";
		settings.eswsServerUrl = eswsBase;
		settings.applyServerUrls();
	}

	/**
	 * LocalBroadcastManager keeps one static instance, bound to the first test's application; the
	 * fragments of earlier tests stay registered there and would take this test's broadcasts.
	 */
	private static void forgetOldLocalReceivers() throws Exception
	{
		java.lang.reflect.Field instance = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
		java.lang.reflect.Field appContext = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mAppContext");
		instance.setAccessible(true);
		appContext.setAccessible(true);
		Object current = instance.get(null);
		if (current != null && appContext.get(current) != org.robolectric.RuntimeEnvironment.getApplication())
			instance.set(null, null);
	}

	public static String crwsBase()
	{
		return crwsBase;
	}

	public static String eswsBase()
	{
		return eswsBase;
	}
}
