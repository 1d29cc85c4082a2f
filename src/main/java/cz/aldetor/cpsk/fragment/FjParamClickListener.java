/*
 * Sends taps on the journey search form to FjParamFragment. The action code given at construction
 * chooses the handler, and any code outside 0 to 8 opens the date and time picker. Handlers act
 * directly on the fragment's fields, such as from, to, dateTime, lastTimeStamp and extParams, so
 * each result depends on the fragment's current state. The private handlers log analytics actions
 * under the fragment's event category when they act, while the other codes call fragment methods
 * such as openAcActivity and openAcMapActivity.
 */
package cz.aldetor.cpsk.fragment;

import android.os.SystemClock;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import app.log.TimeConstants;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.dialog.DateTimePickerDialog;

public final class FjParamClickListener
implements View.OnClickListener {

   public final int action;
   public final FjParamFragment fragment;

   public FjParamClickListener(final FjParamFragment fragment, final int action) {
      this.action = action;
      this.fragment = fragment;
   }

   @Override
   public final void onClick(final View view) {
      switch (action) {
      case 0:
         // Code 0 reuses the fragment's options menu handler with its stored menu item.
         fragment.onOptionsItemSelected(fragment.optionsMenuItem); break;
      case 1:
         onClearDateTimeClick(fragment); break;
      case 2:
         onSearchClick(fragment); break;
      case 3:
         onExtParamsClick(fragment); break;
      case 4:
         fragment.openAcActivity("", "", true, 0, false); break;
      case 5:
         fragment.extParams.setupDefaultState(fragment.combId, true); break;
      case 6:
         fragment.openAcActivity("", "", false, 0, false); break;
      case 7:
         // When a position is known and the origin still shows the my-location label, the origin
         // is replaced by a coordinate place rounded to six decimals before the map opens. For
         // example, 50.0876543 times 1000000 is 50087654.3, which rounds to 50087654 and divides
         // back to 50.087654. A latitude or longitude of exactly 0 counts as no position.
         if (fragment.currentLat != 0 &&
               fragment.currentLng != 0 &&
               fragment.from.getCompoundName().toString().
               startsWith(fragment.getResources().getString(R.string.fj_param_my_location))) {
            fragment.from = FjParamFragment.placeName("#loc: " + (double) Math.round(fragment.currentLat*1000000) / 1000000 +
                  " " + (double) Math.round(fragment.currentLng*1000000) / 1000000);
         }
         fragment.openAcMapActivity(fragment.getString(R.string.fj_param_from),
               fragment.from.getCompoundName(), true); break;
      case 8:
         // Same coordinate replacement as for the origin, applied to the destination.
         if (fragment.currentLat != 0 &&
               fragment.currentLng != 0 &&
               fragment.to.getCompoundName().toString().
               startsWith(fragment.getResources().getString(R.string.fj_param_my_location))) {
            fragment.to = FjParamFragment.placeName("#loc: " + (double) Math.round(fragment.currentLat*1000000) / 1000000 +
                  " " + (double) Math.round(fragment.currentLng*1000000) / 1000000);
         }
         fragment.openAcMapActivity(fragment.getString(R.string.fj_param_to),
               fragment.to.getCompoundName(), false); break;
      default:
         onDateTimeClick(fragment); break;
      }
   }

   private static void onDateTimeClick(final FjParamFragment fragment) {
      // A dateTime equal to TimeConstants.EPOCH marks that no time was chosen, so the picker gets
      // null instead of a preset value.
      final DateTimePickerDialog dialog = DateTimePickerDialog.newInstance(
            fragment.getString(R.string.date_and_time),
            (TimeConstants.EPOCH.equals(fragment.dateTime) ? null : fragment.dateTime),
            fragment.departure);
      // The result listener is registered on the activity's fragment manager before the dialog is
      // added, so the picked value reaches this fragment under that key.
      fragment.requireActivity().getSupportFragmentManager()
            .setFragmentResultListener("KEY_DATETIME_PICKER_DIALOG", fragment.activity, fragment);
      final FragmentTransaction transaction = fragment.requireActivity().getSupportFragmentManager()
            .beginTransaction();
      transaction.add(dialog, "cz.aldetor.cpsk.dialog.j0");
      // commitAllowingStateLoss lets the dialog be added even after the activity state was saved,
      // where a plain commit would throw.
      transaction.commitAllowingStateLoss();
      fragment.appContext.analyticsTracker.logAction(fragment.getEventCategory(), fragment.getEventCategory(), "OnTap:DateTime", "DepartureTime");
   }

   private static void onClearDateTimeClick(final FjParamFragment fragment) {
      // EPOCH is the no-time value that onDateTimeClick recognises.
      fragment.setDateTime(true, TimeConstants.EPOCH, false);
      fragment.appContext.analyticsTracker.logAction(fragment.getEventCategory(), fragment.getEventCategory(), "OnTap:DateTime", "DepartureTimeClear");
   }

   private static void onSearchClick(final FjParamFragment fragment) {
      // Ignore repeated taps within one second
      if (SystemClock.elapsedRealtime() - fragment.lastTimeStamp >= 1000L) {
         // The stamp changes only for accepted taps. With a last accepted tap at 5000 ms, a tap at
         // 5600 is dropped and one at 6000 goes through.
         fragment.lastTimeStamp = SystemClock.elapsedRealtime();
         if (fragment.backTicketMode) {
            // In back ticket mode, the search runs and is logged only when the chosen time passes
            // validateDeparture.
            if(fragment.validateDeparture(fragment.dateTime)) {
               fragment.appContext.analyticsTracker.logAction(fragment.getEventCategory(), fragment.getEventCategory(), "OnTap:Action", "SearchForBackTicket");
               fragment.performSearch(null, null, null);
            }
         }
         else {
            fragment.appContext.analyticsTracker.logAction(fragment.getEventCategory(), fragment.getEventCategory(), "OnTap:Action", "ConnectionSearch");
            fragment.performSearch(null, null, null);
         }
      }
   }

   private static void onExtParamsClick(final FjParamFragment fragment) {
      fragment.showHint(4, fragment.getActivity().getString(R.string.ext_params_first_time_hint), false, false);
      final boolean open = fragment.extParams.getOpen();
      // The analytics label reflects the state before toggling, so a panel that was open logs
      // AdvancedSearchClose.
      fragment.extParams.setOpen(!open, true);
      fragment.appContext.analyticsTracker.logAction(fragment.getEventCategory(), fragment.getEventCategory(), "OnTap:Advanced", (open ? "AdvancedSearchClose" : "AdvancedSearchOpen"));
   }

}
