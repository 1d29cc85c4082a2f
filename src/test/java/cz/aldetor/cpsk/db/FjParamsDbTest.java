package cz.aldetor.cpsk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.crws.CrwsPlaces;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A journey search saved through FjParamsDb is read back from its file by a new FjParamsDb, as
 * after an app restart.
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
	public void savedSearchIsReadBackAfterReopening()
	{
		FjParamsDb db = new FjParamsDb(BaseTaskHost.instance);
		FjParamsDb.FjExtParam extParam = new FjParamsDb.FjExtParam(new CrwsPlaces.CrwsTimetableObjectInfo("Beroun"), false, 2, 0, -1,
				ImmutableList.<FjParamsDb.Vehicle>of(), new FjParamsDb.Agencies(false, ImmutableList.<String>of()), "", true);
		DateTime searchTime = new DateTime(2025, 3, 1, 8, 0);
		FjParamsDb.FjParam param = new FjParamsDb.FjParam("vlaky", 1, new CrwsPlaces.CrwsTimetableObjectInfo("Praha hl.n."),
				new CrwsPlaces.CrwsTimetableObjectInfo("Plzeň hl.n."), extParam, searchTime, true, null, new int[]{0, 0}, 7);
		db.addRecent(param);

		FjParamsDb reopened = new FjParamsDb(BaseTaskHost.instance);
		assertEquals(1, reopened.getRecentParams().size());
		FjParamsDb.FjParam read = reopened.getRecentParams().get(0);
		assertTrue(read.isSameAs(param));
		assertEquals(searchTime.getMillis(), read.getDateTime().getMillis());
		assertTrue(read.isValid());
		assertEquals(7, read.getGuid());
		assertEquals("Beroun", read.getExtParam().getVia().getItem().getName());
	}
}
