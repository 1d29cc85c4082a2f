/*
 * Lets the user pick a reservation type for one part of a journey on the ticket summary screen,
 * then applies the choice to the basket. build reads the current type, the offered types, the part
 * index, the train info and the direction from the arguments. It adds one radio button per offered
 * type, using the list index as the button id. onReservationTypeSelected maps the checked id back
 * into that list and picks the travel class for the part. It then either requests a train schema
 * for type 3 or starts a set-train-places task. onResume scrolls the checked button into view.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.circlegate.roboto.RobotoRadioButton;
import com.circlegate.roboto.RobotoTextView;

import app.container.BaseTaskHost;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.view.FjResultJourney;
import eu.inmite.android.lib.dialogs.a_2;
import eu.inmite.android.lib.dialogs.b;
import text.StringUtils;

public class ReservationTypeDialog extends b {

    public static final String TAG_RESERVATION_TYPE_DIALOG = ReservationTypeDialog.class.getName() + ".RESERVATION_TYPE_DIALOG";
    /**
     * The type selected when the dialog opened; choosing it again changes nothing.
     */
    public int reservationType;
    public int partIndex;
    /**
     * Compared with 1 and 2 below; 2 makes the code read the return parts and pass true as the
     * direction flag.
     */
    public int directionType;
    public ScrollView scrollView;
    public RadioGroup reservationTypeGroup;
    public EswsBasket.EswsPriceOfferReservationsInfo priceOfferReservations;
    public EswsBasket.EswsBasketOffersTrainsInfo trainsInfo;

    /**
     * Static, so the dialog is passed in explicitly; every path ends by dismissing it. Nothing is
     * sent when no button is checked or when the checked type equals the one the dialog opened
     * with.
     */
    public static void onReservationTypeSelected(ReservationTypeDialog dialog) {
        if (dialog.reservationTypeGroup.getCheckedRadioButtonId() == -1) {
            dialog.dismiss();
            return;
        }
        // Radio button ids equal list indexes (set in build), so the checked id is used directly
        // as the index.
        final EswsBasket.EswsReservationType reservationType = dialog.priceOfferReservations.getReservationTypes().get(dialog.reservationTypeGroup.getCheckedRadioButtonId());
        if (reservationType.getType() == dialog.reservationType) {
            dialog.dismiss();
            return;
        }

        // The host must be a TicketSummaryActivity that also implements PartRouteHost.
        PartRouteHost host = ((PartRouteHost) dialog.getActivity());
        int reservationEswsType = reservationType.getType();
        int partIndex = dialog.partIndex;
        EswsBasket.EswsBasketOffersTrainsInfo trainsInfo = dialog.trainsInfo;
        int directionType = dialog.directionType;
        TicketSummaryActivity activity = (TicketSummaryActivity) host;

        String currentClass;
        // For direction 1 with the matching provider and an empty outbound class, the class of the
        // linked return part (getBackPart) is used if that one is set. Direction 2 reads the
        // return part at partIndex, and any other case uses the outbound part's own class.
        // Example: direction 1, an empty outbound class and a return class of "2" gives "2".
        if (directionType == 1
                && "ZSSK".equals(activity.offer.getParts().get(partIndex).getProvider())
                && activity.offer.getParts().get(partIndex).getCurrentClass().isEmpty()
                && !activity.offer.getPartsBack().get(activity.offer.getParts().get(partIndex).getBackPart())
                        .getCurrentClass().isEmpty()) {
            // A ZSSK outbound part without its own class takes the class of its return part
            currentClass = activity.offer.getPartsBack().get(activity.offer.getParts().get(partIndex).getBackPart())
                    .getCurrentClass();
        } else if (directionType == 2) {
            currentClass = activity.offer.getPartsBack().get(partIndex).getCurrentClass();
        } else {
            currentClass = activity.offer.getParts().get(partIndex).getCurrentClass();
        }

        // Type 3 goes through the train schema request with the min and max counts; every other
        // type is sent straight to the basket.
        if (reservationEswsType == 3) {
            activity.requestTrainSchema(trainsInfo.getConnectionTrain(), directionType == 2, currentClass,
                    trainsInfo.getReservationsInfo().getMinCount(), trainsInfo.getReservationsInfo().getMaxCount());
        } else {
            // Pending basket tasks are cancelled and payment is disabled before the new task
            // starts, with the refresh spinner shown meanwhile.
            activity.cancelBasketTasks();
            activity.swipeRefresh.setRefreshing(true);
            EswsBasket.EswsSetTrainPlacesParam param = new EswsBasket.EswsSetTrainPlacesParam(
                    activity.activityParam.getBasketId(), activity.activityParam.getOffer().getPriceHandle(),
                    trainsInfo.getConnectionTrain(), directionType == 2, currentClass, trainsInfo.getVehicleNum(),
                    null, null, reservationEswsType);
            activity.setPaymentEnabled(false);
            activity.getTaskFragment().executeTask("TASK_SET_TRAIN_PLACES", param, null, true, null);
        }

        dialog.dismiss();
    }

    @Override
    public final a_2 build(a_2 builder, Bundle savedInstance) {
        builder.t = CustomApplication.getTextPrimaryColor();
        builder.r = CustomApplication.getDialogBackgroundColor();
        builder.s = CustomApplication.getDialogButtonColor();
        final View v = getActivity().getLayoutInflater().inflate(R.layout.reservation_type_dialog, null);
        // The layout's root view is cast to ScrollView, so the root of that layout must be one.
        scrollView = (ScrollView) v;
        reservationTypeGroup = v.findViewById(R.id.root_radio_group);
        RobotoTextView title = v.findViewById(R.id.tv_title);
        title.setTextColor(ContextCompat.getColor(getActivity(), CustomApplication.getTextPrimaryColor()));

        // Unboxed from the bundle, so the reservation type entry must be present.
        reservationType = (int) getArguments().get(FjResultJourney.reservationTypeKey);
        priceOfferReservations = (EswsBasket.EswsPriceOfferReservationsInfo) getArguments().get(FjResultJourney.bundleReservationsInfoKey);
        partIndex = getArguments().getInt("partIndex");
        trainsInfo = getArguments().getParcelable("trainsInfo");
        directionType = getArguments().getInt("ticketSummaryDirectionType");


        BaseTaskHost.instance.analyticsTracker.logScreenView(getActivity(), "ReservationType");


        for (int i = 0; i < priceOfferReservations.getReservationTypes().size(); i++) {
            EswsBasket.EswsReservationType item = priceOfferReservations.getReservationTypes().get(i);
            RobotoRadioButton radioButton = (RobotoRadioButton) getActivity().getLayoutInflater().inflate(R.layout.radio_button_item, null);
            // The id equals index i. onReservationTypeSelected relies on this to map the id back
            // to the list, and onResume relies on it to find the child position, as long as the
            // group holds no other children.
            radioButton.setId(i);
            radioButton.setText(StringUtils.capitalizeFirstLetter(priceOfferReservations.getReservationTypes().get(i).getName()));
            if (item.getType() == reservationType) {
                radioButton.setChecked(true);
            }
            reservationTypeGroup.addView(radioButton);
        }

        builder.d(v);
        builder.b(R.string.passengers_dialog_ok, new DialogButtonListener(this, 0));
        builder.a(R.string.passengers_dialog_cancel, new DialogButtonListener(this, 1));
        return builder;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Requires a checked button: with nothing checked the id is -1 and getChildAt finds no
        // child.
        final View checkedView = reservationTypeGroup.getChildAt(reservationTypeGroup.getCheckedRadioButtonId());
        // Waits for a layout pass, because the button has no position to scroll to before the
        // dialog is laid out.
        checkedView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ScrollToViewLayoutListener(ReservationTypeDialog.this, checkedView, 1));
    }
}
