/*
 * Loads the offline autocomplete data file from the assets and creates the native algorithm for
 * the "vlaky" data set on it. It then runs one suggestions task for a stop-name prefix and checks
 * the single match that comes back. The algorithm and the data file are native objects, disposed
 * in nested finally blocks in reverse order of creation. This releases them even when an assertion
 * fails.
 */
package cz.aldetor.cpsk.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.adapter.EventRouter;
import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import cz.aldetor.cpsk.lib.location.LocPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Offline suggestions for a stop-name prefix, through the cpp wrappers over the engine stand-in
 * (needs -Djava.library.path pointing at the built libmidos-ac.so).
 */
@RunWith(RobolectricTestRunner.class)
public class CppSuggestionsTest
{
	/** The application (CustomApplication) sets the static session; each test starts a new one. */
	@After
	public void forgetSession()
	{
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	@Test
	public void suggestsStopsForPrefix() throws Exception
	{
		// Fails early with the recorded load error instead of failing later inside a native call.
		assertTrue("native library not loaded: " + CppEngine.loadError, CppEngine.nativeLoaded);
		// Opened first and disposed last, because the algorithm created below is built on this
		// file.
		CppDataFileClasses.CppDataFile dataFile = CppDataFileClasses.CppDataFile.create("src/main/assets/ac/cpsk.ac");
		try
		{
			CppAcAlgClasses.CppAcAlgId algId = new CppAcAlgClasses.CppAcAlgId("vlaky");
			CppTtAlg alg = algId.createAlg(null, dataFile);
			try
			{
				CppAcAlgClasses.CppAcGetSuggestionsParam param = new CppAcAlgClasses.CppAcGetSuggestionsParam(algId, "hradis",
						CppAcAlgClasses.CppAcGetSuggestionsParam.SEARCH_TYPE_JOURNEYS_FROM, new LocPoint(49.80, 15.10), 10, "", "", 0);
				CppAcAlgClasses.CppAcGetSuggestionsResult result = (CppAcAlgClasses.CppAcGetSuggestionsResult)CppNatObjects.CppDisposer
						.runThrows(new AcSuggestionsTask(new EventRouter(param, 0), alg));
				assertEquals(1, result.getSuggestions().size());
				assertEquals("Hradiště", ((CppAcAlgClasses.CppAcSuggestion)result.getSuggestions().get(0)).getName());
			} finally
			{
				alg.dispose();
			}
		} finally
		{
			dataFile.dispose();
		}
	}
}
