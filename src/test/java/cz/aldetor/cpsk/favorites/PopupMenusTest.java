/*
 * Checks that the row popups on the journeys and departures forms offer the expected actions and
 * that each chosen action has its effect. setUp points the app at the servers and picks the
 * timetable before any screen is built, and start then opens the splash and main screens on a
 * bottom-navigation tab. openPopup taps a row's menu button and reads the item titles from the
 * latest popup window's list. choose clicks the item whose title matches a string resource.
 * Searches return to their form through waitForJourneys or searchDepartures, so callers fetch the
 * form fragment again rather than reuse an old reference. waitFor sleeps and pumps the main looper
 * until a condition holds or 15 seconds pass.
 */
package cz.aldetor.cpsk.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.container.BaseTaskHost;
import app.log.ParcelableResult;
import app.log.ServerTimeSync;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.AcActivity;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectName;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.db.WatchedJourneysDb;
import cz.aldetor.cpsk.fragment.FdParamFragment;
import cz.aldetor.cpsk.fragment.FdResultFragment;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.fragment.FjResultFragment;
import cz.aldetor.cpsk.view.FjParamWatchedJourneyLine;
import cz.aldetor.cpsk.view.ParamsDbLine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The popups of the saved searches' and watched journeys' rows hold the actions their
 * listeners handle, and each action does what its title says.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupMenusTest
{
	/**
	 * Set by start; null until a test calls it.
	 */
	private MainActivity main;
	/**
	 * Set in setUp before each test and used by the tests to read history, favourites and watched
	 * journeys.
	 */
	private AppSession session;

	@Before
	public void setUp() throws Exception
	{
		TestServers.pointAppAtServers();
		session = (AppSession) BaseTaskHost.instance;
		session.getSettings().setPlayServicesCheckDisabled(true);
		session.getSettings().setCombinationId(4, "vlaky");
	}

	@After
	public void forgetSession()
	{
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// The sleep comes before the pump here, so background work gets time to post its
			// answer before the looper runs it.
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** The launcher's start: the splash screen, then the main screen on the given tab. */
	private void start(int tab)
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash).getNextStartedActivity()).setup().get();
		BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		// The tab is the bottom menu's item at that position: the tests cast the current fragment
		// to the journeys form after start(0) and to the departures form after start(1).
		nav.setSelectedItemId(nav.getMenu().getItem(tab).getItemId());
		ShadowLooper.idleMainLooper();
	}

	private static ListView findList(View view)
	{
		// A depth-first search that returns the first ListView found, or null when the subtree
		// holds none.
		if (view instanceof ListView)
			return (ListView) view;
		// The instanceof test in the loop's condition skips the loop for views that are not
		// groups.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			ListView found = findList(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	/** Taps the row's menu button and returns the titles of the popup's shown items. */
	private static List<String> openPopup(View actionButton)
	{
		actionButton.performClick();
		ShadowLooper.idleMainLooper();
		// The application's latest popup window is the one the click just opened, and its list's
		// adapter holds the MenuItems shown.
		ListView list = findList(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
		return titles;
	}

	/** Chooses the item of the open popup that carries the title of the string resource. */
	private void choose(int titleRes)
	{
		ListView list = findList(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
		String title = main.getString(titleRes);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString()))
			{
				// The click goes through the list's item listener with a null view and that row's
				// position and id, and the looper is then pumped so the action's effect is visible
				// to the caller.
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		// Reached only when no shown item has the title.
		fail("no item " + title);
	}

	private FjParamFragment journeysForm()
	{
		// Only valid while the journeys form is on top of the navigator.
		return (FjParamFragment) main.navigator.getCurrentFragment();
	}

	/** The form's first journey-history row. */
	private View firstHistoryButton(ViewGroup group, View header)
	{
		// The first history row is the child right after the header, so the same helper serves
		// both forms when given each form's group and header view.
		return ((ParamsDbLine) group.getChildAt(group.indexOfChild(header) + 1)).actionButton;
	}

	private void waitForJourneys(String from) throws InterruptedException
	{
		// The from-name check on the newest history entry makes sure the board belongs to this
		// search, so a reversed search from Kamenice isn't mistaken for the board of the earlier
		// Borová search.
		waitFor("the journeys from " + from, () -> main.navigator.getCurrentFragment() instanceof FjResultFragment
				&& ((FjResultFragment) main.navigator.getCurrentFragment()).viewModelState.getJourneys() != null
				&& from.equals(((FjParamsDb.FjParam) session.getSyncManager().getHistory().get(0)).getFrom3().getItem().getName()));
		// Back to the form.
		main.popFragment();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void journeyHistoryPopupFillsInSearchesReversesAndStars() throws Exception
	{
		start(0);
		FjParamFragment form = journeysForm();
		form.setFromName(false, new CrwsObjectName("Borová", false), false);
		form.setToName(false, new CrwsObjectName("Kamenice", false));
		form.searchButton.performClick();
		waitForJourneys("Borová");
		form = journeysForm();
		// One search made, so exactly one history entry.
		assertEquals(1, session.getSyncManager().getHistory().size());

		// Fill in: the cleared form gets the saved places, and no search starts.
		form.resetFormWithNames(null, null, null);
		List<String> items = openPopup(firstHistoryButton(form.favHistGroup, form.histItemsHeader));
		// Four items on an unstarred history row: the four actions this test chooses below.
		assertEquals(4, items.size());
		choose(R.string.menu_fill_in_only);
		assertEquals("Borová", form.fromView.getText().toString());
		assertEquals("Kamenice", form.toView.getText().toString());
		// Still on the form, so fill-in started no search.
		assertTrue(main.navigator.getCurrentFragment() instanceof FjParamFragment);

		// The saved search itself, then reversed.
		openPopup(firstHistoryButton(form.favHistGroup, form.histItemsHeader));
		choose(R.string.fj_param_search);
		waitForJourneys("Borová");
		form = journeysForm();
		openPopup(firstHistoryButton(form.favHistGroup, form.histItemsHeader));
		choose(R.string.menu_search_reversed);
		// A reversed search puts Kamenice as From at the front of the history.
		waitForJourneys("Kamenice");

		// Star: the search is a favourite, and its row's popup then opens without the star.
		form = journeysForm();
		openPopup(firstHistoryButton(form.favHistGroup, form.histItemsHeader));
		choose(R.string.menu_add_to_fav);
		assertEquals(1, session.getSyncManager().getFavorites().size());
		items = openPopup(firstHistoryButton(form.favHistGroup, form.histItemsHeader));
		// A starred row's popup drops the star item and keeps the others.
		assertFalse(items.contains(main.getString(R.string.menu_add_to_fav)));
		assertTrue(items.contains(main.getString(R.string.menu_fill_in_only)));
	}

	@Test
	public void oneWatchedJourneyIsSwitchedOffFromItsPopup() throws Exception
	{
		// Two journeys of a search, watched as the watch screen saves them.
		FjParamsDb.FjParam param = new FjParamsDb.FjParam(session.getSettings().getCombId(), 0, new CrwsPlaces.CrwsTimetableObjectInfo("Borová"),
				new CrwsPlaces.CrwsTimetableObjectInfo("Nová Hora"), FjParamsDb.FjExtParam.createDefault(), DateTime.now().plusDays(1).withTime(7, 0, 0, 0),
				false, null, null, 0);
		// The journeys are fetched with a direct uncached search, and the loop below needs at
		// least two of them in the answer.
		CrwsConnections.CrwsSearchConnectionsResult result = (CrwsConnections.CrwsSearchConnectionsResult) new CrwsConnections.CrwsSearchConnectionsParam(
				param.getCombId(), new CrwsObjectName("Borová", false), new CrwsObjectName("Nová Hora", false), null,
				param.searchTime, false, -1, 3, false).createResultUncached(session, TestServers.REQUEST);
		for (int i = 0; i < 2; i++)
		{
			CrwsConnections.CrwsConnectionInfo journey = result.getInfo().getConnections().get(i);
			session.getJourneyStore().addItem(new WatchedJourneysDb.WatchedJourney(journey, journey.getAuxDesc(), param, false,
					journey.getDepDateTime(), 20, 10, false, false, -1, 0L, true, 0, 0L, false, ImmutableList.of(), true), true);
		}
		// The screens are built only after the store holds both journeys, so the form builds a row
		// for each.
		start(0);
		FjParamFragment form = journeysForm();
		FjParamWatchedJourneyLine row = null;
		for (int i = 0; row == null; i++)
			if (form.favHistGroup.getChildAt(i) instanceof FjParamWatchedJourneyLine)
				row = (FjParamWatchedJourneyLine) form.favHistGroup.getChildAt(i);
		// The aux description identifies the removed journey for the store lookup below.
		String removed = row.journey.getAuxDesc();

		openPopup(row.actionButton);
		choose(R.string.menu_remove_watched_journey);
		// Only the chosen journey leaves the store, and the other is kept.
		assertEquals(1, session.getJourneyStore().getItems().size());
		assertTrue(session.getJourneyStore().findByAuxDesc(removed) == null);
		// Counting the watched-journey rows checks that the form's list was updated as well as the
		// store.
		int rows = 0;
		for (int i = 0; i < form.favHistGroup.getChildCount(); i++)
			if (form.favHistGroup.getChildAt(i) instanceof FjParamWatchedJourneyLine)
				rows++;
		assertEquals(1, rows);
	}

	/** Puts the stop in From as the stop search screen returns it. */
	private static void pick(FdParamFragment form, String stop)
	{
		// The result is built as the stop search screen returns it and handed straight to
		// onActivityResult with RESULT_OK.
		AcActivity.AcActivityParam acParam = new AcActivity.AcActivityParam(new CppAcAlgClasses.CppAcAlgId("vlaky"), true, true, "", "", "",
				new FdParamFragment.AcActivityData(0), false, "");
		form.onActivityResult(1000, Activity.RESULT_OK,
				new Intent().putExtra(ParcelableResult.RESULT_PARCELABLE_KEY, new AcActivity.AcActivityResult(acParam, new CrwsObjectName(stop, false), 0, 0, false)));
	}

	/** Searches the stop's departures (or arrivals) on the departures form and goes back to it. */
	private FdParamFragment searchDepartures(String stop, boolean departures) throws Exception
	{
		FdParamFragment form = (FdParamFragment) main.navigator.getCurrentFragment();
		pick(form, stop);
		// What the date and time dialog sets for arrivals.
		form.updateDateTimeLabel(departures, form.dateTime, true);
		form.searchButton.performClick();
		// Waits only for the board to be shown, and onBackPressed then returns to the form, which
		// is fetched again.
		waitFor("the board", () -> main.navigator.getCurrentFragment() instanceof FdResultFragment);
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		return (FdParamFragment) main.navigator.getCurrentFragment();
	}

	@Test
	public void departuresFillInOnlyFillsTheForm() throws Exception
	{
		start(1);
		FdParamFragment form = searchDepartures("Hradiště", true);
		// A different stop is put in From first, so the check after fill-in shows the history
		// row's stop replacing it.
		pick(form, "Borová");
		ShadowLooper.idleMainLooper();
		assertEquals("Borová", form.fromButton.getText().toString());

		openPopup(firstHistoryButton(form.favHistRoot, form.histItemsText));
		choose(R.string.menu_fill_in_only);
		assertEquals("Hradiště", form.fromButton.getText().toString());
		ShadowLooper.idleMainLooper();
		assertTrue(main.navigator.getCurrentFragment() instanceof FdParamFragment);
		// No departures task for the form's session id means fill-in started no search.
		assertFalse(form.taskFragment.containsTask("TASK_FIND_DEPARTURES", form.sessionId));
	}

	/** Waits for the board that the search opened and tells whether it lists departures. */
	private boolean boardIsDepartures() throws InterruptedException
	{
		// The board fragment can be shown before its answer arrives, so the wait also needs a
		// non-null result.
		waitFor("the board", () -> main.navigator.getCurrentFragment() instanceof FdResultFragment
				&& ((FdResultFragment) main.navigator.getCurrentFragment()).result != null);
		return ((FdResultFragment) main.navigator.getCurrentFragment()).result.getParam().getIsDep();
	}

	@Test
	public void savedArrivalsSearchKeepsItsDirectionAndReversedTurnsIt() throws Exception
	{
		start(1);
		// An arrivals search, so the history row saves the arrivals direction.
		FdParamFragment form = searchDepartures("Hradiště", false);

		openPopup(firstHistoryButton(form.favHistRoot, form.histItemsText));
		choose(R.string.fj_param_search);
		// The saved search keeps arrivals.
		assertFalse(boardIsDepartures());
		main.onBackPressed();
		ShadowLooper.idleMainLooper();

		openPopup(firstHistoryButton(form.favHistRoot, form.histItemsText));
		choose(R.string.menu_search_reversed);
		// The reversed saved search gives departures.
		assertTrue(boardIsDepartures());
	}
}
