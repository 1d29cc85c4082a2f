/*
 * Drives the settings screen under Robolectric. setUp points the app at the local test servers,
 * takes the shared SessionPrefs and builds the activity. Each test then taps a row, finds the
 * dialog fragment that row opened by its tag, and works the dialog's views. It checks both the
 * preference field that was stored and the row's new label. The helpers flush the main looper
 * after every click, so fragment transactions and click handlers have finished before anything is
 * asserted.
 */
package cz.aldetor.cpsk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.container.BaseTaskHost;
import app.favorites.SessionPrefs;
import app.log.ServerTimeSync;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.TestServers;
import cz.aldetor.cpsk.activity.SettingsActivity;
import cz.aldetor.cpsk.service.UpdateService;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Each settings dialog stores its choice where the rest of the app reads it and relabels
 * its row; "check updates now" asks the CRWS stand-in and offers the download.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest
{
	private SettingsActivity activity;
	/**
	 * Assertions read this object's fields (state, flags, level, consentState) to see what the
	 * dialogs stored.
	 */
	private SessionPrefs settings;

	@Before
	public void setUp() throws Exception
	{
		// Done before the activity is built, so the server addresses are already in place when the
		// activity starts.
		TestServers.pointAppAtServers();
		settings = BaseTaskHost.instance.getSettings();
		activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@After
	public void forgetSession()
	{
		// Clearing both static singletons keeps one test's session from carrying over into the
		// next test.
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	/**
	 * Polls the condition for up to 10000 ms. Between checks it drains the main looper and sleeps
	 * 10 ms, so asynchronous work can post its results. On timeout it fails the test, naming what
	 * it waited for.
	 */
	private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// Runs tasks posted to the main thread, which is where asynchronous jobs deliver their
			// results.
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	/** Taps a settings row and returns the dialog it opened under the tag. */
	private Dialog open(View row, String tag)
	{
		row.performClick();
		// The click's fragment transaction commits only when the looper runs; without this,
		// findFragmentByTag below would find nothing.
		ShadowLooper.idleMainLooper();
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull("no dialog " + tag, fragment);
		return fragment.getDialog();
	}

	/**
	 * Depth-first search for the first Button whose text equals the given text exactly
	 * (case-sensitive). Returns null when no button in the tree matches.
	 */
	private static View findButton(View view, CharSequence text)
	{
		if (view instanceof Button && text.toString().equals(((Button) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = findButton(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Returns the first CheckBox found depth-first, so callers get whichever checkbox comes first
	 * in the dialog's view tree.
	 */
	private static CheckBox findCheckBox(View view)
	{
		if (view instanceof CheckBox)
			return (CheckBox) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				CheckBox found = findCheckBox(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private void press(Dialog dialog, CharSequence text)
	{
		// Searches the dialog window's decor view, which contains the whole dialog, buttons
		// included. The button must exist; after the click the looper is flushed so dismissal and
		// listeners run.
		View button = findButton(dialog.getWindow().getDecorView(), text);
		assertNotNull("no button " + text, button);
		button.performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The CO₂ emissions row is for English alone: a Slovak phone shows neither it nor its value. */
	@Test
	@Config(qualifiers = "sk")
	public void aSlovakPhoneShowsNoEmissionsRow()
	{
		assertFalse(activity.txtGymEmissions.isShown());
	}

	@Test
	public void automaticUpdatesChoiceIsStoredAndShown()
	{
		Dialog dialog = open(activity.rootAutoUpdates, "cz.aldetor.cpsk.activity.SettingsActivity$b");
		dialog.findViewById(R.id.btn_auto_updates_off).performClick();
		press(dialog, activity.getString(android.R.string.ok));
		assertEquals(1, settings.state);
		assertEquals(activity.getString(R.string.settings_auto_updates_off), activity.txtAutoUpdates.getText().toString());
	}

	/**
	 * The CMP row asks the consent service again; when it has no form to show, the screen
	 * says so and the failed state is stored.
	 */
	@Test
	public void cmpRowRequestsConsentAndSaysWhenNoFormLoads()
	{
		activity.rootCmp.performClick();
		ShadowLooper.idleMainLooper();
		// The toast uses a custom view, so its text is read from that view's message field rather
		// than from the toast itself.
		TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_message);
		assertEquals(activity.getString(R.string.cmp_cannot_load_cmp), message.getText().toString());
		assertEquals(-1, settings.consentState);
	}

	@Test
	public void warningsCheckBoxSwitchesTheRouteWarningOff()
	{
		// Cancel closes the dialog and keeps the warning on.
		Dialog dialog = open(activity.rootWarnings, "cz.aldetor.cpsk.activity.SettingsActivity$m");
		// Unticking on its own stores nothing; only the button pressed next decides whether the
		// change is kept.
		findCheckBox(dialog.getWindow().getDecorView()).setChecked(false);
		press(dialog, activity.getString(android.R.string.cancel));
		// A null lookup shows Cancel removed the dialog fragment.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("cz.aldetor.cpsk.activity.SettingsActivity$m"));
		// Bit value 4 is still clear, so the cancelled untick was discarded.
		assertEquals(0, settings.flags & 4);
		dialog = open(activity.rootWarnings, "cz.aldetor.cpsk.activity.SettingsActivity$m");
		findCheckBox(dialog.getWindow().getDecorView()).setChecked(false);
		press(dialog, activity.getString(android.R.string.ok));
		// An unticked box sets bit 4 (warning off); the row then shows the code's label for bit 4
		assertEquals(4, settings.flags & 4);
		assertEquals(activity.getString(R.string.settings_warnings_all_params), activity.txtWarnings.getText().toString());
	}

	/** The preset values' reset button ticks every box and applies them as OK does: the app's own values again. */
	@Test
	public void presetValuesResetTicksEveryBoxAndAppliesIt()
	{
		Dialog dialog = open(activity.rootPresetParameters, "cz.aldetor.cpsk.activity.SettingsActivity$i");
		// Unticking the first box and confirming makes the values the user's own, and the row's
		// label switches to say so.
		findCheckBox(dialog.getWindow().getDecorView()).setChecked(false);
		press(dialog, activity.getString(android.R.string.ok));
		assertEquals(activity.getString(R.string.settings_preset_by_user), activity.tvPresetParametersValue.getText().toString());
		dialog = open(activity.rootPresetParameters, "cz.aldetor.cpsk.activity.SettingsActivity$i");
		// Kept so the reset's effect can be checked on this same view after the dialog has closed.
		CheckBox walking = findCheckBox(dialog.getWindow().getDecorView());
		press(dialog, activity.getString(R.string.settings_preset_dialog_reset));
		assertEquals(true, walking.isChecked());
		// Mask 0x400000 must be clear after the reset, matching the default label the row shows
		// below.
		assertEquals(0, settings.flags & 0x400000);
		assertEquals(activity.getString(R.string.settings_preset_by_idos), activity.tvPresetParametersValue.getText().toString());
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("cz.aldetor.cpsk.activity.SettingsActivity$i"));
	}

	@Test
	public void themeChoiceIsStoredAndTheAppRestarts()
	{
		Dialog dialog = open(activity.rootTheme, "cz.aldetor.cpsk.activity.SettingsActivity$l");
		int before = settings.level;
		// Picks whichever theme differs from the current one, so the stored value changes from any
		// starting point. With level 1 the test picks light and expects 0; with any other level it
		// picks dark and expects 1.
		int choice = before == 1 ? R.id.btn_light : R.id.btn_dark;
		dialog.findViewById(choice).performClick();
		press(dialog, activity.getString(android.R.string.ok));
		assertEquals(before == 1 ? 0 : 1, settings.level);
		// The restart shows up as an activity start recorded by the Robolectric shadow.
		Intent restart = Shadows.shadowOf(activity).getNextStartedActivity();
		assertNotNull("the app did not restart", restart);
	}

	@Test
	public void checkUpdatesNowOffersTheNewerDataAndStartsTheDownload() throws Exception
	{
		// The check finishes asynchronously, so the test polls until the prompt fragment has been
		// added.
		activity.rootCheckUpdates.performClick();
		waitFor("the download prompt", () -> activity.getSupportFragmentManager().findFragmentByTag("DIALOG_PROMPT_DOWNLOAD_NOW") != null);
		DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DIALOG_PROMPT_DOWNLOAD_NOW");
		press(prompt.getDialog(), activity.getString(R.string.yes));
		// Answering yes must start UpdateService; the shadow records the intent of the started
		// service.
		Intent service = Shadows.shadowOf(activity).getNextStartedService();
		assertNotNull("no download started", service);
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
	}
}
