/*
 * Robolectric tests that check the user-facing words on the watch screen reached from a journey's
 * detail, and on the Settings warnings row. The watch test drives JourneyDetailTest's helpers to
 * search and open a journey with a change. It then builds the watch activity from the intent the
 * menu started and checks what the OK button stored. The warnings test reopens the dialog twice,
 * once per state of its first box. After each test the shared singletons are cleared.
 */
package cz.aldetor.cpsk.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.AddWatchedJourneyActivity;
import cz.aldetor.cpsk.activity.SettingsActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.db.WatchedJourneysDb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * In the words the user reads: the watch screen's check boxes and pickers, and the
 * Settings warnings row after its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchAndWarningsWordsTest
{
	@After
	public void forgetSession()
	{
		// Clearing both static instances keeps this test's session and server-time state out of
		// the next test, which sets up its own.
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	@Test
	public void watchScreenSaysWhatItsBoxesAndPickersDo() throws Exception
	{
		// JourneyDetailTest serves here as a plain helper object holding its own main activity, so
		// its methods run outside JUnit.
		JourneyDetailTest app = new JourneyDetailTest();
		app.openJourneysTab();
		FjResultFragment result = app.search("Kamenice", "Lesná", 11);
		app.openDetail(result, JourneyDetailTest.withChange(result));
		// Notifications allowed: the menu opens the watch screen
		Shadows.shadowOf(app.main.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
		Shadows.shadowOf(app.main).clickMenuItem(R.id.watch);
		ShadowLooper.idleMainLooper();
		// Robolectric only records the started intent; the watch activity must be built from it by
		// hand.
		AddWatchedJourneyActivity watch = Robolectric.buildActivity(AddWatchedJourneyActivity.class,
				Shadows.shadowOf(app.main).getNextStartedActivity()).setup().get();

		assertEquals("Show the notification now", watch.showNowCheckBox.getText().toString());
		assertEquals("Notify before every departure, changes too", watch.forAllDepCheckBox.getText().toString());
		// setValue takes the picker's position rather than minutes: position 6 reads as an hour,
		// position 1 as a minute.
		watch.departurePicker.setValue(6);
		assertEquals("1 h before", watch.departurePicker.d.getText().toString());
		watch.arrivalPicker.setValue(1);
		assertEquals("1 min before", watch.arrivalPicker.d.getText().toString());

		// Ticked, the journey is shown at once and alerts before each of its two departures and its arrival.
		watch.showNowCheckBox.setChecked(true);
		watch.forAllDepCheckBox.setChecked(true);
		watch.okButton.performClick();
		WatchedJourneysDb.WatchedJourney saved = (WatchedJourneysDb.WatchedJourney) ((AppSession) BaseTaskHost.instance)
				.getJourneyStore().findByAuxDesc(watch.watchedJourney.getAuxDesc());
		assertTrue(saved.isShowNow());
		assertEquals(3, saved.getInfo().getListOfNotifTimes(saved.getMinutesBeforeDepToAlert(),
				saved.getMinutesBeforeArrToAlert(), saved.isForAllDepartures(), false).size());
	}

	@Test
	public void warningsRowReadsAsTheDialogWasLeft() throws Exception
	{
		TestServers.pointAppAtServers();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Each pass taps the row to reopen the dialog, sets the first box, confirms, and expects
		// "No warnings" and then "All warnings".
		for (boolean ticked : new boolean[] {false, true})
		{
			settings.rootWarnings.performClick();
			ShadowLooper.idleMainLooper();
			SettingsActivity.WarningsSettingsDialog dialog = (SettingsActivity.WarningsSettingsDialog) settings
					.getSupportFragmentManager().findFragmentByTag("cz.aldetor.cpsk.activity.SettingsActivity$m");
			dialog.checkBoxes.get(0).setChecked(ticked);
			// The OK button lives in the dialog's own window, so it is searched under that decor
			// view by the platform's ok label.
			button(dialog.getDialog().getWindow().getDecorView(), settings.getString(android.R.string.ok)).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(ticked ? "All warnings" : "No warnings", settings.txtWarnings.getText().toString());
		}
	}

	/**
	 * Depth-first search for the first Button whose text equals the label; it returns null when
	 * none matches, and non-group views skip the loop.
	 */
	private static View button(View view, String text)
	{
		if (view instanceof Button && text.equals(((Button) view).getText().toString()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = button(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}
}
