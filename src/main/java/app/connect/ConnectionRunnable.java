/*
 * Runs one of several small UI actions on a stored target object, chosen by the int kind fixed at
 * construction, so one Runnable class can be posted for many screens. The target is cast to the
 * type each kind expects, so a mismatched pair fails with a ClassCastException when run. Kinds 18
 * and 19 loop: their finally blocks repost the activity's stored runnable whatever the try block
 * did. Any kind without its own case, including 0 to 3 and 5 to 15, runs the trip-detail branch
 * under default.
 */
package app.connect;

import android.location.Location;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.AcActivity;
import cz.aldetor.cpsk.activity.AcMapActivity;
import cz.aldetor.cpsk.activity.GlobalLayoutHandler;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.activity.PassengersActivity;
import cz.aldetor.cpsk.activity.PlacesBgActivity;
import cz.aldetor.cpsk.activity.TicketAutoCompleteFocusListener;
import cz.aldetor.cpsk.activity.TicketPaymentActivity;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.crws.CrwsPlaces;
import cz.aldetor.cpsk.fragment.FjDetailFragment;
import cz.aldetor.cpsk.fragment.FjDetailPagerAdapter;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.fragment.FragmentCallbacks;
import cz.aldetor.cpsk.lib.dialog.DialogsFragment;
import cz.aldetor.cpsk.lib.location.LocPoint;
import cz.aldetor.cpsk.lib.location.LocPointEx;
import cz.aldetor.cpsk.lib.view.PaddedFrameLayout;
import cz.aldetor.cpsk.lib.view.PaddedLinearLayout;
import cz.aldetor.cpsk.lib.view.PaddedListView;
import cz.aldetor.cpsk.lib.view.PaddedRelativeLayout;
import cz.aldetor.cpsk.view.FjDetailTrip;

import java.util.ArrayList;
import java.util.HashSet;

public final class ConnectionRunnable implements Runnable
{
    /**
     * Selects the branch in run; only 4 and 16 through 28 have their own cases.
     */
    public final int kind;
    public final Object target;

    public ConnectionRunnable(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 4:
                ((DialogsFragment) this.target).dismissDialog();
                return;
            case 16:
                AcActivity acActivity = (AcActivity) this.target;
                // The keyboard is shown only if the search field actually took focus; otherwise
                // nothing happens.
                if (acActivity.searchEdit.requestFocus()) {
                    ((InputMethodManager) acActivity.getSystemService("input_method")).showSoftInput(acActivity.searchEdit, 0);
                    return;
                }
                return;
            case 17:
                ((AcActivity) ((com.google.android.material.datepicker.ViewClickListener) this.target).b).finish();
                return;
            case 18:
                AcMapActivity acMapActivity = (AcMapActivity) this.target;
                // Both intervals and the next runnable are read before the try so the finally
                // block can use them after any of the early returns.
                int activeInterval = acMapActivity.maxIntervalMs;
                int idleInterval = acMapActivity.minIntervalMs;
                Runnable nextUpdate = acMapActivity.deferredUpdate;
                try {
                    // Nothing is updated until the map exists and location permission is granted.
                    if (acMapActivity.map != null && acMapActivity.getPlayServicesFragment().checkLocationPermission(acMapActivity, false)) {
                        Location location = acMapActivity.getLastLocation();
                        // Accuracy is shown only when a fix exists, the card is visible (0 is
                        // View.VISIBLE) and the stop text begins with the localized my-location
                        // string.
                        boolean showAccuracy = location != null && acMapActivity.rootCard.getVisibility() == 0 && acMapActivity.stopText.getText().toString().startsWith(acMapActivity.getResources().getString(R.string.fj_param_my_location));
                        if (showAccuracy) {
                            // The float accuracy in metres is truncated, so 23.9 is stored as 23
                            // before the card is redrawn.
                            acMapActivity.myLocationAccuracy = (int) location.getAccuracy();
                            acMapActivity.updateCard(true);
                            return;
                        }
                        return;
                    }
                    return;
                } finally {
                    // Reschedules itself, less often while the map is not ready
                    if (acMapActivity.map == null) {
                        // As a finally block this reschedules after every return above and even if
                        // the try block throws; the delay is minIntervalMs while map is null and
                        // maxIntervalMs once it exists.
                        acMapActivity.handler.postDelayed(nextUpdate, idleInterval);
                    } else {
                        acMapActivity.handler.postDelayed(nextUpdate, activeInterval);
                    }
                }
            case 19:
                MainActivity mainActivity = (MainActivity) this.target;
                // Read before the try so the finally block can always repost the loop.
                ConnectionRunnable nextRefresh = mainActivity.resumeRunnable;
                try {
                    LocPointEx current = mainActivity.getPlayServicesFragment().getLastLocation(mainActivity);
                    // isRecent decides below whether the waiting dialog is skipped automatically;
                    // the thresholds are the fixed arguments given to isFresh.
                    boolean isRecent = mainActivity.getPlayServicesFragment().isFresh(current, 5000L, 60.0f);
                    LocPoint point = current.point;
                    // A valid fix updates the dialog, stored coordinates and labels; an invalid
                    // one is handled after this block.
                    if (point.isValid()) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(mainActivity.getResources().getString(R.string.fj_param_my_location));
                        builder.append(" (±");
                        // Accuracy is cast to int, so 12.7 m gives the label "<my location text>
                        // (±12 m)".
                        builder.append((int) current.accuracy);
                        builder.append(" m)");
                        String label = builder.toString();
                        if (mainActivity.currentFragment instanceof FjParamFragment) {
                            // The dialog's views are updated only while the dialog is added to its
                            // fragment.
                            if (((FjParamFragment) mainActivity.currentFragment).locationDialog != null && ((FjParamFragment) mainActivity.currentFragment).locationDialog.isAdded()) {
                                ((FjParamFragment) mainActivity.currentFragment).locationDialog.skipView.setEnabled(true);
                                ((FjParamFragment) mainActivity.currentFragment).locationDialog.skipView.setTextColor(mainActivity.getResources().getColor(CustomApplication.getDialogButtonColor()));
                                ((FjParamFragment) mainActivity.currentFragment).locationDialog.messageView.setText(mainActivity.getResources().getString(R.string.waiting_for_location));
                                // A recent fix ends the wait at once by simulating a tap on the
                                // now enabled skip button; an older fix only enables the button.
                                if (isRecent) {
                                    ((FjParamFragment) mainActivity.currentFragment).locationDialog.skipView.performClick();
                                }
                            }
                            current.toString();
                            ((FjParamFragment) mainActivity.currentFragment).currentLat = point.latitude;
                            ((FjParamFragment) mainActivity.currentFragment).currentLng = point.longitude;
                            // The from field is replaced only when it already shows the
                            // my-location text, so other places in the field are left as they are.
                            if (((FjParamFragment) mainActivity.currentFragment).getFromText().startsWith(mainActivity.getResources().getString(R.string.fj_param_my_location))) {
                                ((FjParamFragment) mainActivity.currentFragment).setFromName(((FjParamFragment) mainActivity.currentFragment).fromIsLocation, new CrwsPlaces.CrwsObjectName(label, false), false);
                            }
                            // A null toView is read as an empty string instead of failing.
                            if ((((FjParamFragment) mainActivity.currentFragment).toView != null ? ((FjParamFragment) mainActivity.currentFragment).toView.getText().toString() : "").startsWith(mainActivity.getResources().getString(R.string.fj_param_my_location))) {
                                ((FjParamFragment) mainActivity.currentFragment).setToName(((FjParamFragment) mainActivity.currentFragment).fromIsLocation, new CrwsPlaces.CrwsObjectName(label, false));
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    // Without a valid fix, any my-location field falls back to the plain label,
                    // dropping the accuracy suffix shown earlier.
                    if (mainActivity.currentFragment instanceof FjParamFragment) {
                        String myLocation = mainActivity.getResources().getString(R.string.fj_param_my_location);
                        if (((FjParamFragment) mainActivity.currentFragment).getFromText().startsWith(mainActivity.getResources().getString(R.string.fj_param_my_location))) {
                            ((FjParamFragment) mainActivity.currentFragment).setFromName(((FjParamFragment) mainActivity.currentFragment).fromIsLocation, new CrwsPlaces.CrwsObjectName(myLocation, false), false);
                        }
                        if ((((FjParamFragment) mainActivity.currentFragment).toView != null ? ((FjParamFragment) mainActivity.currentFragment).toView.getText().toString() : "").startsWith(mainActivity.getResources().getString(R.string.fj_param_my_location))) {
                            ((FjParamFragment) mainActivity.currentFragment).setToName(false, new CrwsPlaces.CrwsObjectName(myLocation, false));
                            return;
                        }
                        return;
                    }
                    return;
                } finally {
                    // Reposts resumeRunnable after 3.5 seconds whichever return was taken and even
                    // if an exception escaped.
                    mainActivity.handler.postDelayed(nextRefresh, 3500L);
                }
            case 20:
                // The target is a GlobalLayoutHandler; the activity is its own target field.
                PassengersActivity passengersActivity = (PassengersActivity) ((GlobalLayoutHandler) this.target).target;
                // The summary layout is shown again only when the screen is used for a ticket.
                if (!passengersActivity.notForTicket) {
                    passengersActivity.gotoSummaryLayout.setVisibility(0);
                }
                passengersActivity.updateAddButtonVisibility();
                passengersActivity.addPassengerButton.setTranslationY(0.0f);
                passengersActivity.scrollOffset = 0;
                // Bottom padding comes from dimensionPx while the other sides copy scrollView's
                // padding, matching the offset and translation reset to 0 above.
                passengersActivity.passengersContainer.setPadding(passengersActivity.scrollView.getPaddingLeft(), passengersActivity.scrollView.getPaddingTop(), passengersActivity.scrollView.getPaddingRight(), passengersActivity.dimensionPx);
                return;
            case 21:
                MenuItem menuItem = ((PlacesBgActivity) this.target).useMenuItem;
                // A null menu item is skipped.
                if (menuItem != null) {
                    menuItem.setEnabled(false);
                    return;
                }
                return;
            case 22:
                ((TicketPaymentActivity) this.target).etUserSurname.showDropDown();
                return;
            // Kinds 23 and 24 reach the activity through a TicketAutoCompleteFocusListener rather
            // than taking it directly as kind 22 does.
            case 23:
                ((TicketAutoCompleteFocusListener) this.target).activity.etUserEmail.showDropDown();
                return;
            case 24:
                ((TicketAutoCompleteFocusListener) this.target).activity.etUserPhone.showDropDown();
                return;
            case 25:
                ((PaddedFrameLayout) this.target).requestLayout();
                return;
            case 26:
                ((PaddedLinearLayout) this.target).requestLayout();
                return;
            case 27:
                ((PaddedListView) this.target).requestLayout();
                return;
            case 28:
                ((PaddedRelativeLayout) this.target).requestLayout();
                return;
            default:
                // The fragment is reached from the trip through its tripState callback's adapter.
                FjDetailFragment fjDetailFragment = ((cz.aldetor.cpsk.fragment.FjDetailTripCallback) ((FjDetailTrip) this.target).tripState).adapter.fragment;
                // Nothing happens once the fragment is detached, since getResources below needs an
                // attached fragment.
                if (fjDetailFragment.isAdded()) {
                    if (!fjDetailFragment.trainPagers.isEmpty()) {
                        // legendColors is rebuilt from scratch only when there are trips; with
                        // none, the previous set is kept. As a HashSet it collapses duplicate
                        // descriptions across trips to one entry.
                        fjDetailFragment.legendColors = new HashSet();
                        for (FjDetailTrip trip : (ArrayList<FjDetailTrip>) fjDetailFragment.trainPagers) {
                            // Only trips with intermediate stops and a non-null auxiliary
                            // description add an entry.
                            if (trip.hasIntermediateStops(false) && trip.getTrip().getTrainData().getAuxDesc() != null) {
                                fjDetailFragment.legendColors.add(trip.getTrip().getTrainData().getAuxDesc());
                            }
                        }
                    }
                    // The hint dialog is shown whether or not any legend entries were found.
                    fjDetailFragment.showMessageDialog(2, fjDetailFragment.getResources().getString(R.string.intermediate_stops_hint), false, false);
                    return;
                }
                return;
        }
    }
}
