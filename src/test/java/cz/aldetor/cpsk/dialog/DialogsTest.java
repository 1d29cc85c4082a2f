/*
 * Builds a bare FragmentActivity host under Robolectric, shows each dialog fragment in it and
 * drives the fragment through its buttons. show and click run pending fragment transactions and
 * idle the main looper. This creates the dialog, and after a click dismisses it and delivers its
 * callbacks, all before anything is asserted. Results come back through the host's
 * IntegerSelectionListener, a fragment result listener, or activity intents recorded by the
 * Robolectric shadow.
 */
package cz.aldetor.cpsk.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.container.BaseTaskHost;
import app.log.ServerTimeSync;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;

/**
 * Dialogs that jobs show, opened in a host activity: their text, and that their buttons reach the
 * listeners the code gives.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/** Host of the error-flag dialog, which hands the error id back to its activity. */
	public static class Host extends FragmentActivity implements IntegerSelectionListener {
		/**
		 * Stays -1 until onSelected is called, so asserting the id proves the callback ran.
		 */
		int selected = -1;

		@Override
		public void onSelected(int index) {
			selected = index;
		}
	}

	/** Each test starts the application anew; the session of the previous one is dropped. */
	@After
	public void forgetSession() {
		BaseTaskHost.instance = null;
		ServerTimeSync.instance = null;
	}

	private static Host host() {
		// setup() takes the activity through create, start and resume, so it is ready to host
		// dialogs.
		return Robolectric.buildActivity(Host.class).setup().get();
	}

	/**
	 * Commits the show at once and idles the looper so getDialog() is available. Returns the
	 * window's decor view, which contains the whole dialog.
	 */
	private static View show(FragmentActivity activity, DialogFragment dialog) {
		dialog.show(activity.getSupportFragmentManager(), "dialog");
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog.getDialog().getWindow().getDecorView();
	}

	/**
	 * Depth-first search for the first view of the given type whose text matches, ignoring case.
	 * The cast to TextView holds for the types passed here, because Button extends TextView.
	 */
	private static View find(View view, CharSequence text, Class<?> type) {
		if (type.isInstance(view) && text.toString().equalsIgnoreCase(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Resolves the label from its resource id and fails, naming that label, if there is no such
	 * button. After the click it flushes transactions and the looper so dismissal and listeners
	 * run.
	 */
	private static void click(FragmentActivity activity, View root, int textId) {
		View button = find(root, activity.getText(textId), Button.class);
		assertNotNull("button " + activity.getText(textId), button);
		button.performClick();
		activity.getSupportFragmentManager().executePendingTransactions();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void errorDialogShowsMessageAndOkDismisses() {
		Host activity = host();
		DialogsFragment.ErrorMsgDialog dialog = DialogsFragment.ErrorMsgDialog.newInstance("Spojení nenalezeno", false, 0, 0, 0, 0);
		View root = show(activity, dialog);
		assertNotNull(find(root, "Spojení nenalezeno", TextView.class));

		click(activity, root, android.R.string.ok);
		// No longer added means OK dismissed the dialog, and the host activity stays open.
		assertFalse(dialog.isAdded());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void errorFlagDialogHandsItsErrorToTheHost() {
		Host activity = host();
		ErrorFlagDialog2 dialog = new ErrorFlagDialog2();
		Bundle args = new Bundle();
		// The flags value 4114 must come back unchanged through the host's onSelected.
		args.putInt(ErrorFlagDialog2.KEY_ERROR_FLAGS, 4114);
		args.putString(ErrorFlagDialog2.KEY_ERROR_MESSAGE, "Neplatný e-mail");
		dialog.setArguments(args);
		View root = show(activity, dialog);
		assertNotNull(find(root, activity.getText(R.string.error_dialog_title), TextView.class));
		assertNotNull(find(root, "Neplatný e-mail", TextView.class));

		click(activity, root, R.string.passengers_dialog_ok);
		assertEquals(4114, activity.selected);
		assertFalse(dialog.isAdded());
	}

	@Test
	public void progressDialogShowsOnlyTheWaitingText() {
		Host activity = host();
		GooglePayProcessingDialog dialog = new GooglePayProcessingDialog();
		View root = show(activity, dialog);
		assertEquals(View.VISIBLE, dialog.waitingText.getVisibility());
		assertEquals(activity.getText(R.string.payment_dialog_confirm_in_google_pay).toString(), dialog.waitingText.getText().toString());
		assertEquals(View.GONE, dialog.descriptionText.getVisibility());
		assertNull(find(root, activity.getText(android.R.string.ok), Button.class));
	}

	@Test
	public void dateTimePickerSendsThePickedTimeOrTheCancel() {
		Host activity = host();
		// The one-element array lets the lambda store the result bundle for the assertions that
		// follow.
		Bundle[] result = new Bundle[1];
		activity.getSupportFragmentManager().setFragmentResultListener("KEY_DATETIME_PICKER_DIALOG", activity, (key, bundle) -> result[0] = bundle);

		// Two days ahead at 10:37 keeps the time in the future, with minutes that are not on a
		// five-minute step.
		DateTime when = new DateTime().plusDays(2).withTime(10, 37, 0, 0);
		DateTimePickerDialog dialog = DateTimePickerDialog.newInstance("Čas odjezdu", when, false);
		View root = show(activity, dialog);
		assertNotNull(find(root, "Čas odjezdu", TextView.class));
		// Passing false opens the picker on arrival, and the result's departure flag must be false
		// as well.
		assertTrue(((RadioButton) root.findViewById(R.id.rb_arrival)).isChecked());

		// Minutes are rounded down to the five-minute step.
		click(activity, root, android.R.string.ok);
		assertNotNull(result[0]);
		assertFalse(result[0].getBoolean("RESULT_BUNDLE_CANCELLED"));
		assertFalse(result[0].getBoolean("RESULT_BUNDLE_DEPARTURE"));
		// 10:37 rounds down to 10:35, and the two are compared as epoch milliseconds.
		assertEquals(when.withMinuteOfHour(35).getMillis(), result[0].getLong("RESULT_BUNDLE_DATETIME_MILLIS"));

		// Cleared so the cancel assertion can only see the second dialog's result.
		result[0] = null;
		root = show(activity, DateTimePickerDialog.newInstance("Čas odjezdu", when, true));
		click(activity, root, android.R.string.cancel);
		assertTrue(result[0].getBoolean("RESULT_BUNDLE_CANCELLED"));
	}

	@Test
	public void transporterContactDialogDialsTheChosenContact() {
		Host activity = host();
		// Two contacts, mail first and phone second; the group shows one radio button per contact,
		// and the phone button shows the number without its scheme.
		ArrayList<Uri> contacts = new ArrayList<>();
		contacts.add(Uri.parse("mailto:info@dopravce.cz"));
		contacts.add(Uri.parse("tel:+420123456789"));
		Bundle args = new Bundle();
		args.putParcelableArrayList("matchesList", contacts);
		TransporterContactDialog dialog = new TransporterContactDialog();
		dialog.setArguments(args);
		View root = show(activity, dialog);

		RadioGroup group = root.findViewById(R.id.root_transporter_contact);
		assertEquals(2, group.getChildCount());
		assertEquals("+420123456789", ((RadioButton) group.getChildAt(1)).getText().toString());
		((RadioButton) group.getChildAt(1)).setChecked(true);

		click(activity, root, R.string.passengers_dialog_ok);
		// Confirming the phone contact starts a dial intent carrying the tel URI.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, started.getAction());
		assertEquals("tel:+420123456789", started.getDataString());
		assertFalse(dialog.isAdded());
	}
}
