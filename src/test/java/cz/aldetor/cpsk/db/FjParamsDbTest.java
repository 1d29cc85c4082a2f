package cz.aldetor.cpsk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.container.BaseTaskHost;
import app.favorites.FjParamsStore;
import app.log.ServerTimeSync;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.ids.duk.db.ProductsDatabase;
import cz.aldetor.cpsk.ids.duk.models.AllowedSuperZones;
import cz.aldetor.cpsk.ids.duk.models.CustomerProfileTranslation;
import cz.aldetor.cpsk.ids.duk.models.TariffProfile;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A done journey search goes to the history of the app's search store (AppSession.getSyncManager,
 * written to FjParamsDb.obj in the background) with the search settings of its timetable; a store
 * made afresh, as at the next app start, reads both back from the file.
 */
@RunWith(RobolectricTestRunner.class)
public class FjParamsDbTest
{
	/** The application (CustomApplication) sets the static session; each test starts a new one. */
	@After
	public void forgetSession()
	{
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	@Test
	public void savedSearchIsReadBackAfterReopening() throws Exception
	{
		AppSession session = BaseTaskHost.instance;
		FjParamsDb.FjExtParam extParam = new FjParamsDb.FjExtParam(new CrwsPlaces.CrwsTimetableObjectInfo("Hradiště"), false, 2, 0, -1,
				ImmutableList.<FjParamsDb.Vehicle>of(), new FjParamsDb.Agencies(false, ImmutableList.<String>of()), "", true);
		DateTime searchTime = new DateTime(2025, 3, 1, 8, 0);
		FjParamsDb.FjParam param = new FjParamsDb.FjParam("vlaky", 1, new CrwsPlaces.CrwsTimetableObjectInfo("Borová"),
				new CrwsPlaces.CrwsTimetableObjectInfo("Kamenice"), extParam, searchTime, true, null, new int[]{0, 0}, 7);
		session.getSyncManager().addRecent(param);
		session.getSyncManager().putExtParam("vlaky", extParam);

		long end = System.currentTimeMillis() + 10000;
		FjParamsStore reopened = new FjParamsStore(session);
		while (reopened.getHistory().isEmpty() || !reopened.getNames().contains("vlaky"))
		{
			if (System.currentTimeMillis() > end)
				fail("the search was not written to the store's file");
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
			reopened = new FjParamsStore(session);
		}
		assertEquals(1, reopened.getHistory().size());
		FjParamsDb.FjParam read = (FjParamsDb.FjParam) reopened.getHistory().get(0);
		assertTrue(read.isSameAs(param));
		assertEquals(searchTime.getMillis(), read.getDateTime().getMillis());
		assertTrue(read.isValid());
		assertEquals(7, read.getGuid());
		assertEquals("Hradiště", read.getExtParam().getVia().getItem().getName());
		assertEquals("Hradiště", reopened.getExtParam("vlaky").getVia().getItem().getName());
	}

	/**
	 * The app's start copied the prepackaged DÚK products database out of the assets; the
	 * database built on it answers its DAOs with the asset's rows (Room refuses the main thread).
	 */
	@Test
	public void productsDatabaseOpensWithRows() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		assertTrue(app.getDatabasePath("Products.prepacked.sqlite").exists());
		final ProductsDatabase db = ProductsDatabase.getInstance(app);
		final Object[] read = Executors.newSingleThreadExecutor().submit(() -> new Object[] {
				db.getProfileDao().getTariffProfile(3),
				db.getAuxDao().queryAllowedSuperZones(1, 2),
				db.getTariffDao().getTranslation("en", 2),
				db.getTariffDao().getTranslation("de", 1),
				db.getProfileDao().getTariffProfile(99) }).get(10, TimeUnit.SECONDS);
		final TariffProfile period = (TariffProfile) read[0];
		assertEquals(Integer.valueOf(30), period.getDays());
		assertEquals("PERIOD", period.getType());
		assertEquals("1,2", ((AllowedSuperZones) read[1]).getSuperZones());
		assertEquals("Child 6–15", ((CustomerProfileTranslation) read[2]).name);
		// No row in the asked language: the Czech one stands in.
		assertEquals("Dospělý", ((CustomerProfileTranslation) read[3]).name);
		assertNull(read[4]);
	}
}
