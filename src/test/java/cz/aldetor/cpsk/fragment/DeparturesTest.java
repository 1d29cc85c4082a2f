package cz.aldetor.cpsk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.container.BaseTaskHost;
import app.log.ParcelableResult;
import app.log.ServerTimeSync;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.AcActivity;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.SplashActivity;
import cz.aldetor.cpsk.cpp.CppAcAlgClasses;
import cz.aldetor.cpsk.crws.CrwsDepartures.CrwsDepartureTrain;
import cz.aldetor.cpsk.crws.CrwsPlaces.CrwsObjectName;
import cz.aldetor.cpsk.db.FdParamsDb;
import cz.aldetor.cpsk.view.FdResultTrip;
import cz.aldetor.cpsk.view.ParamsDbLine;
import cz.aldetor.cpsk.view.ParamsDbLineClickListener;
import cz.aldetor.cpsk.view.ParamsDbMenuListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the app's start against the CRWS stand-in: the departure board of a stop in
 * time order, arrivals, the line filter and the favourite star; the next departures on a starred
 * stop's row; favourites and history managed from the rows' menus and the clear dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class DeparturesTest
{
	private MainActivity main;
	private FdParamFragment form;

	@After
	public void forgetSession()
	{
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/** Starts the app (splash, main screen), with the timetable chosen, and opens the Departures tab. */
	private void openDeparturesTab() throws Exception
	{
		TestServers.pointAppAtServers();
		BaseTaskHost.instance.getSettings().setPlayServicesCheckDisabled(true);
		// What the timetable selector does when the user picks the timetable.
		BaseTaskHost.instance.getSettings().setCombinationId(4, "vlaky");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
		nav.setSelectedItemId(nav.getMenu().getItem(1).getItemId());
		ShadowLooper.idleMainLooper();
		form = (FdParamFragment) main.navigator.getCurrentFragment();
	}

	/** The answers come on the task threads: runs the main looper until the condition holds. */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Waits while the minute is in its last twenty seconds (the last of a day among them). */
	private static void waitForAMinutesStart() throws InterruptedException
	{
		while (new DateTime().getSecondOfMinute() >= 40)
		{
			Thread.sleep(100);
		}
	}

	/** Picks the stop as the stop search screen returns it, then taps Search. */
	private FdResultFragment searchFrom(String stop) throws Exception
	{
		AcActivity.AcActivityParam acParam = new AcActivity.AcActivityParam(new CppAcAlgClasses.CppAcAlgId("vlaky"), true, true, "", "", "",
				new FdParamFragment.AcActivityData(0), false, "");
		form.onActivityResult(1000, Activity.RESULT_OK,
				new Intent().putExtra(ParcelableResult.RESULT_PARCELABLE_KEY, new AcActivity.AcActivityResult(acParam, new CrwsObjectName(stop, false), 0, 0, false)));
		form.searchButton.performClick();
		waitFor("the departures", () -> main.navigator.getCurrentFragment() instanceof FdResultFragment);
		return (FdResultFragment) main.navigator.getCurrentFragment();
	}

	private static void assertInTimeOrder(List<CrwsDepartureTrain> records)
	{
		assertFalse(records.isEmpty());
		for (int i = 1; i < records.size(); i++)
		{
			assertFalse(records.get(i).getDateTime().isBefore(records.get(i - 1).getDateTime()));
		}
	}

	private static Button findButton(View view, CharSequence text)
	{
		if (view instanceof Button && text.toString().contentEquals(((Button) view).getText()))
		{
			return (Button) view;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				Button found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void searchingAStopShowsItsDeparturesInTimeOrderAndKeepsTheSearch() throws Exception
	{
		openDeparturesTab();
		FdResultFragment result = searchFrom("Hradiště");

		assertTrue(result.result.getParam().getIsDep());
		assertInTimeOrder(result.result.getInfo().getRecords());
		assertEquals("Hradiště", result.stopNameText.getText().toString());
		FdParamsDb.FdParam kept = (FdParamsDb.FdParam) BaseTaskHost.instance.getDbHelper().getHistory().get(0);
		assertEquals("Hradiště", kept.getDisplayName(main));
		assertEquals(result.result.getInfo().getFromObjects().getTimetableObject().getType(), kept.getFrom().getType());
	}

	@Test
	public void searchingWithNoStopShowsTheFormsMessage() throws Exception
	{
		openDeparturesTab();
		form.searchButton.performClick();
		ShadowLooper.idleMainLooper();

		DialogFragment dialog = form.errorDialog.dialog;
		assertNotNull(dialog);
		assertEquals(main.getString(R.string.fj_param_empty_from), dialog.requireArguments().getCharSequence("msg").toString());
		assertTrue(main.navigator.getCurrentFragment() instanceof FdParamFragment);
	}

	@Test
	public void withThePhoneByAStopAndFromEmptyFromIsThatStopAndSearchGivesItsBoard() throws Exception
	{
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		openDeparturesTab();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(49.8335);
		here.setLongitude(15.2541);
		here.setAccuracy(10);
		here.setTime(System.currentTimeMillis());
		Shadows.shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// The form's location lookup times out and takes the phone's last known position
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		waitFor("From by the phone", () -> "Kamenice".contentEquals(form.fromButton.getText()));
		form.searchButton.performClick();
		waitFor("the departures", () -> main.navigator.getCurrentFragment() instanceof FdResultFragment);
		assertEquals("Kamenice", ((FdResultFragment) main.navigator.getCurrentFragment()).stopNameText.getText().toString());
	}

	@Test
	public void arrivalsInTimeOrderThenOneLineOnlyAndTheStarKeepsTheStop() throws Exception
	{
		openDeparturesTab();
		FdResultFragment result = searchFrom("Hradiště");

		// Arrivals from the toolbar spinner.
		result.directionSpinner.setSelection(1);
		result.directionSpinner.getOnItemSelectedListener().onItemSelected(result.directionSpinner, null, 1, 1);
		FdResultFragment board = result;
		waitFor("the arrivals", () -> !board.result.getParam().getIsDep() && !board.swipeRefreshLayout.isRefreshing());
		assertInTimeOrder(result.result.getInfo().getRecords());
		assertTrue(result.currentParam.arrival);

		// "This line only" from the menu of a bus row.
		int row = 0;
		List<CrwsDepartureTrain> records = result.result.getInfo().getRecords();
		while (!"310".equals(records.get(row).getInfo().getNum1()))
		{
			row++;
		}
		FdResultTrip trip = (FdResultTrip) result.adapter.getView(row, null, result.listView);
		trip.onMenuItemClick(new RoboMenuItem(R.id.line));
		waitFor("the line's arrivals", () -> "310".equals(board.result.getParam().getLine()) && !board.swipeRefreshLayout.isRefreshing());
		assertFalse(result.result.getInfo().getRecords().isEmpty());
		for (CrwsDepartureTrain t : result.result.getInfo().getRecords())
		{
			assertEquals("310", t.getInfo().getNum1());
		}

		// The star keeps the stop among the favourites.
		result.onOptionsItemSelected(new RoboMenuItem(R.id.favorites));
		assertEquals(1, BaseTaskHost.instance.getDbHelper().getFavorites().size());
		assertEquals("Hradiště", ((FdParamsDb.FdParam) BaseTaskHost.instance.getDbHelper().getFavorites().get(0)).getDisplayName(main));
	}

	@Test
	public void aStarredStopShowsItsNextDeparturesOnTheForm() throws Exception
	{
		openDeparturesTab();
		// Both boards and the favourite's row are searched from now: taken in one minute, no departure leaves between them
		waitForAMinutesStart();
		FdResultFragment result = searchFrom("Kamenice");
		result.onOptionsItemSelected(new RoboMenuItem(R.id.favorites));
		// Back to the form with the toolbar's up button.
		ArrayList<View> up = new ArrayList<>();
		main.actionBar.findViewsWithText(up, main.getString(R.string.main_activity_navigate_up), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		up.get(0).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.navigator.getCurrentFragment() instanceof FdParamFragment);

		waitFor("the favourite's departures", () -> ((FdParamsDb.FdParam) BaseTaskHost.instance.getDbHelper().getFavorites().get(0)).getResult() != null);
		// The favourite's row, as the form's list binds it.
		RecyclerView.ViewHolder holder = form.favoritesAdapter.onCreateViewHolder(form.favoritesRecycler, 0);
		form.favoritesAdapter.onBindViewHolder(holder, 0);
		View slot = holder.itemView.findViewById(R.id.ll_result1);
		assertEquals(View.VISIBLE, slot.getVisibility());
		assertFalse(((TextView) slot.findViewById(R.id.tv_dep_time1)).getText().toString().isEmpty());

		// Its tap opens the whole board, not the few rows the favourite's own search asked for.
		int plain = result.result.getInfo().getRecords().size();
		holder.itemView.performClick();
		waitFor("the favourite's board", () -> main.navigator.getCurrentFragment() instanceof FdResultFragment && main.navigator.getCurrentFragment() != result);
		assertEquals(plain, ((FdResultFragment) main.navigator.getCurrentFragment()).result.getInfo().getRecords().size());
	}

	@Test
	public void historyRowMenuAddsAFavouriteAndTheClearDialogEmptiesTheHistory() throws Exception
	{
		openDeparturesTab();
		searchFrom("Borová");
		main.onBackPressed();
		ShadowLooper.idleMainLooper();

		// The history row's menu: add to favourites.
		ParamsDbLine row = (ParamsDbLine) form.favHistRoot.getChildAt(form.favHistRoot.indexOfChild(form.histItemsText) + 1);
		row.actionButton.performClick();
		// The row's popup is appcompat's, which Robolectric doesn't track: its item goes to the
		// listener the popup is given.
		ParamsDbLineClickListener rowMenu = (ParamsDbLineClickListener) Shadows.shadowOf(row.actionButton).getOnClickListener();
		new ParamsDbMenuListener(rowMenu).onMenuItemClick(new RoboMenuItem(R.id.add_to_fav));
		assertEquals(1, BaseTaskHost.instance.getDbHelper().getFavorites().size());

		// Options menu, clear history, confirm.
		form.onOptionsItemSelected(new RoboMenuItem(R.id.clear_hist));
		ShadowLooper.idleMainLooper();
		DialogFragment clear = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ClearSavedItemsDialog");
		Dialog dialog = clear.getDialog();
		findButton(dialog.getWindow().getDecorView(), main.getString(R.string.clear)).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(BaseTaskHost.instance.getDbHelper().getHistory().isEmpty());
		assertEquals(1, BaseTaskHost.instance.getDbHelper().getFavorites().size());
	}
}
