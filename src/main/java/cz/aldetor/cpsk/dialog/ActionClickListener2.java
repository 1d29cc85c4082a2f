/*
 * Dispatches one click to one of four behaviours chosen by the action code fixed at construction:
 * it opens a web page of vehicle class descriptions from a dialog fragment, flips the
 * include-delay setting and refreshes journey rows, deletes a saved passenger name and refreshes
 * the name suggestions, or starts an Intent. The two-argument constructor always selects code 3,
 * which takes the default branch. All three fields are final, so one listener instance always
 * performs the same action.
 */
package cz.aldetor.cpsk.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.PassengerNameAdapter;
import cz.aldetor.cpsk.activity.WebActivity;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.fragment.FjResultFragment;
import cz.aldetor.cpsk.fragment.FjResultJourneyCallbacks;
import cz.aldetor.cpsk.view.FjResultJourney;
import cz.aldetor.cpsk.view.ParamsPassengerLine;

import com.google.common.collect.ImmutableList;
import app.favorites.SessionPrefs;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Shared click handler whose target and data are cast according to action. 0: VehicleClassDialog
 * and a String. 1: FjResultJourney and FjResultJourneyCallbacks. 2: PassengerNameAdapter and
 * CommonDb.PassengerName. Any other action: an Intent and a Context.
 */
public final class ActionClickListener2 implements View.OnClickListener {
	public final int action;
	public final Object target;
	public final Object data;

	/**
	 * Nothing checks that target and data match the action, so a wrong pairing fails with a
	 * ClassCastException only when the view is clicked.
	 */
	public ActionClickListener2(int action, Object target, Object data) {
		this.action = action;
		this.target = target;
		this.data = data;
	}

	@Override
	public final void onClick(View view) {
		switch (action) {
			case 0: {
				VehicleClassDialog fragment = ((VehicleClassDialog) target);
				// The page title comes from a string resource, and data supplies the String passed
				// as the fifth argument.
				Intent intent = WebActivity.createIntent(fragment.getContext(), "",
						fragment.getContext().getString(R.string.tickets_summary_class_descriptions),
						false, (String) data, "ClassesDescription");
				fragment.startActivity(intent);

				break;
			}

			case 1: {
				FjResultJourney fjv = ((FjResultJourney) target);
				// The toast text is chosen from the setting before it is flipped: if enabled is
				// currently true, the off hint is shown, which describes the state the toggle is
				// about to produce.
				FjResultJourney.showToast(fjv, fjv.getContext(),
						fjv.appConfig.getSettings().enabled ? R.string.hint_include_delay_off :
								R.string.hint_include_delay_on);

				SessionPrefs settings = fjv.appConfig.getSettings();

				// The flip and save must come after the toast, because the toast reads the old
				// value.
				settings.enabled = !fjv.appConfig.getSettings().enabled;
				settings.save();


				FjResultFragment fragment = ((FjResultJourneyCallbacks) data).fragment;

				// Only child views that exist now are updated directly; notifyDataSetChanged then
				// rebinds the rows the adapter supplies later.
				for (int i = 0; i < fragment.journeyList.getChildCount(); i++) {
					if (fragment.journeyList.getChildAt(i) instanceof FjResultJourney) {
						((FjResultJourney) fragment.journeyList.getChildAt(i)).updateDelayViews();
					}
				}
				fragment.journeyAdapter.notifyDataSetChanged();

				break;
			}

			case 2: {
				final PassengerNameAdapter holder = ((PassengerNameAdapter) target);

				SessionPrefs settings = ((ParamsPassengerLine) holder.secondary).appConfig.getSettings();
				CommonDb.PassengerNameGroup nameGroup = ((ParamsPassengerLine) holder.secondary).appConfig.getSettings().getPassengerNames();
				CommonDb.PassengerName removedName = (CommonDb.PassengerName) data;

				// drop every stored name matching the removed one
				ArrayList names = new ArrayList<>(nameGroup.names);
				// A mutable copy is needed because names is replaced by an ImmutableList below, so
				// removing through its own iterator would throw on any later call.
				ListIterator iterator = names.listIterator();
				while (iterator.hasNext()) {
					if (((CommonDb.PassengerName) iterator.next()).isDuplicateOf(removedName)) {
						iterator.remove();
					}
				}
				nameGroup.names = ImmutableList.copyOf(names);

				// The filtered group is written back to settings so that the suggestion list
				// rebuilt below reads it.
				settings.setPassengerNameGroup(nameGroup);

				((ParamsPassengerLine) holder.secondary).suggestionInput.dismissDropDown();
				((ParamsPassengerLine) holder.secondary).setNameAdapters(((ParamsPassengerLine) holder.secondary).appConfig.getSettings().getPassengerNames().names);
				((ParamsPassengerLine) holder.secondary).suggestionInput.showDropDown();

				break;
			}

			default: {
				try {
					((Context) data).startActivity((Intent) target);
				} catch (ActivityNotFoundException e) {
					// The exception is logged and swallowed, so a missing handler activity leaves
					// the click with no effect instead of crashing.
					Log.e("DeferredLifecycleHelper", "Failed to start resolution intent", e);
				}

				break;
			}
		}

	}

	/**
	 * This constructor takes the Context first and the Intent second, unlike the generic (action,
	 * target, data) order, and always selects the default branch.
	 */
	public ActionClickListener2(Context data, Intent target) {
		this.action = 3;
		this.data = data;
		this.target = target;
	}
}
