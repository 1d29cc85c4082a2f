package cz.aldetor.cpsk.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.common.collect.ImmutableList;

import codes.DisplayMode;
import display.DisplayUtils;
import app.ui.TimeFormats;
import app.ui.ViewHelpers;
import app.util3.AppUtils;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.cpp.CppClassDescriptions$CppClassDescription;
import cz.aldetor.cpsk.cpp.CppUtils$CppStringUtils;
import cz.aldetor.cpsk.crws.CrwsConnections$CrwsConnectionTrainInfo;
import cz.aldetor.cpsk.crws.CrwsFormats;
import cz.aldetor.cpsk.crws.CrwsTrains$CrwsTrainDataInfo;
import cz.aldetor.cpsk.crws.CrwsTrains$CrwsTrainInfo;
import cz.aldetor.cpsk.crws.CrwsTrains$CrwsTrainRouteInfo;
import cz.aldetor.cpsk.dialog.ActionClickListener;
import cz.aldetor.cpsk.esws.EswsBasket$BasketOffersPartsInfoClass;
import cz.aldetor.cpsk.esws.EswsBasket$EswsBasketOffersPlacesDescInfo;
import cz.aldetor.cpsk.esws.EswsBasket$EswsBasketOffersTrainsInfo;
import cz.aldetor.cpsk.esws.EswsBasket$EswsReservationType;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import cz.aldetor.cpsk.wrp.WrpFileDef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Row view for one journey in the ticket summary. The public views and the nested trip holder are
 * filled by callers from basket and connection data.
 */
public class FjResultJourney extends LinearLayout
{

    /**
     * Bundle key scoped by the TicketSummaryActivity class name, so it cannot clash with keys from
     * other classes in the same bundle.
     */
    public static final String reservationTypeKey = TicketSummaryActivity.class.getName() + ".BUNDLE_CURRENT_RESERVATION_TYPE";

    public final View bottomDivider;
    public final TextView buyLabel;
    public final TextView txtPrice;
    public final TextView durationText;
    public final View bottomDivider2;
    public final ImageButton actionButton;
    public final ImageView statusIcon;
    public final ImageView buyIcon;
    public final ImageView btnBuyWarningIcon;

    public String auxDesc;

    /**
     * Shared by every instance. -1 means "not resolved yet". The first section that needs a text
     * size resolves it from its own context, and all later rows reuse that value.
     */
    public static int cachedDimension = -1;

    /**
     * Shared by every instance and read through its resourceId when the place flags message is
     * coloured. It must be assigned before a row with place descriptions is set up.
     */
    public static TypedValue textPrimaryValue;

    public static class ViewHolderTrip extends BaseViewHolder
    {
        private final View view;
        private final TextView txtDelay;
        private final TextView txtVehIcon;
        private final TextView txtVehName;
        private final TextView txtDepTime;
        private final TextView txtDepStop;
        private final TextView txtArrTime;
        private final TextView txtArrStop;
        private final DotLineView dotLineView;
        private final Context context;
        private TextView txtClassValue;
        private TextView txtClassButton;
        private TextView txtVehicleTitle;
        private TextView txtVehicleValue;
        private TableRow trClass;
        private TableRow trPlace;
        private TableRow trVehicle;
        private TextView txtPlaceValue;
        private TextView txtClassTitle;
        private TextView txtPlaceButton;
        private TextView txtPlaceFlagsMessage;
        private RelativeLayout rlReservation;
        private TextView txtReservationValue;
        private TextView txtReservationButton;
        private TableLayout tableLayout;
        private TextView txtClassButtonCD;
        private TextView txtClassValueCD;
        private LinearLayout llClassCD;
        private LinearLayout llPlaceDetail;
        private TextView tvPlaceDetail;
        private AppSession gct;
        /**
         * This method only ever sets it to true, in either place loop. It then gates the vehicle
         * row.
         */
        private boolean isPlaceSet = false;

        /**
         * Fills one train leg of the ticket summary. Each optional section (class, reservation,
         * place, vehicle) records the height it applied, and the dot line's bottom overdraw is
         * built from their sum, so those heights must be computed before the dot line step at the
         * end.
         */
        public void setupForTicketSummary(CrwsConnections$CrwsConnectionTrainInfo connectionTrainInfo, EswsBasket$EswsBasketOffersTrainsInfo trainInfo,
                                          final TicketSummaryData ticketSummaryData, final boolean isLastComponent, final boolean isSimpleTrip,
                                          final ClassSelection classSelection, final int tripNumber, final String basketAuthId,
                                          final String authId, final boolean cddisabled, final boolean couponUsed, int reservationIndex)
        {

            final CrwsTrains$CrwsTrainDataInfo trainDataInfo = connectionTrainInfo.getTrainData();
            // getFrom and getTo index into the train's route list, which gives the boarding and
            // alighting stops of this leg.
            final CrwsTrains$CrwsTrainRouteInfo fromRouteInfo = trainDataInfo.getRoute().get(connectionTrainInfo.getFrom());
            final CrwsTrains$CrwsTrainRouteInfo toRouteInfo = trainDataInfo.getRoute().get(connectionTrainInfo.getTo());

            txtVehIcon.setText(TrainTextFormatter.htmlToSpanned(context, TrainTextFormatter.ttSymbol(CrwsTrains$CrwsTrainInfo.getTrTypeFromTrTypeId(trainDataInfo.getInfo().getId()))));
            txtVehIcon.setTextColor(trainDataInfo.getInfo().getColor(gct.isDaytime()));

            txtVehName.setText(TrainTextFormatter.appendFixedCodesColored(context, trainDataInfo.getName(), trainDataInfo.getInfo().getFixedCodes(), DisplayMode.NONE));
            txtVehName.setTextColor(trainDataInfo.getInfo().getColor(gct.isDaytime()));


            txtDepTime.setText(TimeFormats.formatTime(connectionTrainInfo.getDateTime1(), false, true));
            txtDepStop.setText(TrainTextFormatter.appendFixedCodes(context, fromRouteInfo.getStation().getName(), fromRouteInfo.getStation().getFixedCodes(), fromRouteInfo.getFixedCodes(), DisplayMode.NONE));


            txtArrTime.setText(TimeFormats.formatTime(connectionTrainInfo.getDateTime2(), true, true));
            txtArrStop.setText(TrainTextFormatter.appendFixedCodes(context, toRouteInfo.getStation().getName(), toRouteInfo.getStation().getFixedCodes(), toRouteInfo.getFixedCodes(), DisplayMode.NONE));

            ViewHelpers.setDrtTextColor(context, trainDataInfo.getInfo(), txtDepTime);
            ViewHelpers.setDrtTextColor(context, trainDataInfo.getInfo(), txtArrTime);

            // get class description in current language
            long plugin = gct.getCppManager().getPluginFile().getPointer();

            final ImmutableList<CppClassDescriptions$CppClassDescription> cppClassDescriptions;
            ImmutableList.Builder<CppClassDescriptions$CppClassDescription> descriptions = ImmutableList.builder();


            // Copies every class description out of the native plugin into an immutable list, so
            // the three passes below read Java objects only.
            int count = WrpFileDef.WrpClassDescriptions.getCount(plugin);
            for (int i = 0; i < count; i++)
            {
                descriptions.add(new CppClassDescriptions$CppClassDescription(
                        CppUtils$CppStringUtils.getFromCpp(WrpFileDef.WrpClassDescriptions.getIdS(plugin, i), true),
                        CppUtils$CppStringUtils.getFromCpp(WrpFileDef.WrpClassDescriptions.getTextS(plugin, i), true),
                        CppUtils$CppStringUtils.getFromCpp(WrpFileDef.WrpClassDescriptions.getPluginS(plugin, i), true),
                        WrpFileDef.WrpClassDescriptions.getLang(plugin, i)));
            }

            cppClassDescriptions = descriptions.build();


            StringBuilder descBuilder = new StringBuilder();

            for (CppClassDescriptions$CppClassDescription description : cppClassDescriptions)
            {

                // The text is assembled as header, then one description per offered class, then
                // footer. Only the first header and the first footer entry found are used.
                if (description.getId().equals("***HEADER***")) //$NON-NLS-1$
                {
                    // At night, dynamic colours are applied to header and footer only. Class
                    // description texts at the per-class step are appended unchanged.
                    descBuilder.append(!gct.isDaytime() ? ViewHelpers.applyDynamicColors(description.getText()) : description.getText());
                    break;
                }
            }

            final ArrayList<EswsBasket$BasketOffersPartsInfoClass> classes = classSelection.items;
            final String selectedClassId = classSelection.title;

            for (EswsBasket$BasketOffersPartsInfoClass aClass : classes)
            {
                for (CppClassDescriptions$CppClassDescription description : cppClassDescriptions)
                {
                    // For each class, only the first matching description is appended. A class
                    // with no match adds nothing.
                    if (aClass.equalsWithOfflineClassDescription(authId,
                            CrwsFormats.languageIndex(gct.getLanguageCode()), description))
                    {
                        descBuilder.append(description.getText());
                        break;
                    }
                }
            }

            for (CppClassDescriptions$CppClassDescription description : cppClassDescriptions)
            {
                if (description.getId().equals("***FOOTER***")) //$NON-NLS-1$
                {
                    descBuilder.append(!gct.isDaytime() ? ViewHelpers.applyDynamicColors(description.getText()) : description.getText());
                    break;
                }
            }


            int trClassHeight = 0, trVehicleHeight = 0, reservationHeight = 0, trPlaceHeight = 0;

            // With no selected class, the class row is hidden. Its top padding is added to the
            // vehicle row so the vertical spacing is kept. For example, 4 px of vehicle padding
            // plus 8 px of class padding gives 12 px.
            if (selectedClassId == null || selectedClassId.length() == 0)
            {
                trClass.setVisibility(View.GONE);
                txtVehicleTitle.setPadding(
                        txtVehicleTitle.getPaddingLeft(),
                        txtVehicleTitle.getPaddingTop() + txtClassTitle.getPaddingTop(),
                        txtVehicleTitle.getPaddingRight(),
                        txtVehicleTitle.getPaddingBottom());
                txtVehicleValue.setPadding(
                        txtVehicleValue.getPaddingLeft(),
                        txtVehicleValue.getPaddingTop() + txtClassValue.getPaddingTop(),
                        txtVehicleValue.getPaddingRight(),
                        txtVehicleValue.getPaddingBottom());
            }
            else if ("ZSSK".equals(authId) && !cddisabled)
            {
                trClass.setVisibility(View.GONE);
                if (classes != null && classes.size() > 0 && !couponUsed)
                {
                    llClassCD.setVisibility(View.VISIBLE);
                    String classDescriptionText = EswsBasket$BasketOffersPartsInfoClass.getClassNameForId(selectedClassId, classes);
                    txtClassValueCD.setText(classDescriptionText);
                    if (classes.size() > 0 && !couponUsed)
                    {
                        txtClassButtonCD.setVisibility(View.VISIBLE);
                        txtClassButtonCD.setText(AppUtils.underlineText(getView().getContext().getString(R.string.tickets_summary_journey_change)));
                        txtClassButtonCD.setOnClickListener(new TripChangeClassClickListener(this, classSelection, trainInfo, tripNumber, descBuilder, basketAuthId));
                    }
                    else
                    {
                        txtClassButtonCD.setVisibility(View.GONE);
                    }
                }
                else
                {
                    llClassCD.setVisibility(View.GONE);
                }
            }
            else if (!"ZSSK".equals(authId))
            {
                llClassCD.setVisibility(View.GONE);
                trClass.setVisibility(View.VISIBLE);
                String classDescriptionText = EswsBasket$BasketOffersPartsInfoClass.getClassNameForId(selectedClassId, classes);
                txtClassValue.setText(classDescriptionText);
                if (classes != null && classes.size() > 0)
                {
                    txtClassButton.setVisibility(View.VISIBLE);
                    txtClassButton.setText(AppUtils.underlineText(getView().getContext().getString(R.string.tickets_summary_journey_change)));
                    txtClassButton.setOnClickListener(new ChangeClassClickListener(this, classSelection, trainInfo, tripNumber, descBuilder, basketAuthId));
                }
                else
                {
                    txtClassButton.setVisibility(View.GONE);
                }

                // applyTextSize returns the height of the row. That height is included in the dot
                // line overdraw.
                int textSize = cachedDimension;
                if (textSize == -1)
                {
                    textSize = DisplayUtils.resolveDefaultTextSize(getView().getContext());
                    cachedDimension = textSize;
                }
                trClassHeight = DisplayUtils.applyTextSize(txtClassValue, textSize);
            }

            if (!trainInfo.getReservationsInfo().reservationNotPossible(authId))
            {
                // Bottom padding is 12 dp on the last leg and 4 dp otherwise.
                view.findViewById(R.id.rl_root_overlay).setPadding(0, 0, 0, isLastComponent ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics()) :
                        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics()));
                rlReservation.setVisibility(View.VISIBLE);
                // If no reservation type matches the train's current type, the value text is left
                // unchanged.
                for (EswsBasket$EswsReservationType resType : trainInfo.getReservationsInfo().getReservationTypes())
                {
                    if (resType.getType() == (trainInfo.getReservationType()))
                    {
                        txtReservationValue.setText(resType.getName());
                        break;
                    }
                }

                txtReservationButton.setText(AppUtils.underlineText(getView().getContext().getString(R.string.tickets_summary_journey_change)));

                txtReservationButton.setOnClickListener(
                        new ReservationTypeClickListener(this, trainInfo, reservationIndex, tripNumber, basketAuthId));

                int textSize = cachedDimension;
                if (textSize == -1)
                {
                    textSize = DisplayUtils.resolveDefaultTextSize(getView().getContext());
                    cachedDimension = textSize;
                }
                reservationHeight = DisplayUtils.applyTextSize(txtReservationValue, textSize);
            }
            else
                rlReservation.setVisibility(View.GONE);

            String veicleContent = getVehicleString(trainInfo);

            boolean hasPlcDesc = trainInfo.getPlacesDescription() != null && !trainInfo.getPlacesDescription().isEmpty();
            boolean hasPlcInfo = trainInfo.getPlaces() != null && !trainInfo.getPlaces().isEmpty();

            // A reservation type of 2 suppresses the place row, and it suppresses the vehicle row
            // further below as well.
            if ((hasPlcDesc || hasPlcInfo) && trainInfo.getReservationType() != 2)
            {
                trPlace.setVisibility(View.VISIBLE);

                String placeLabelText = "";

                // Place descriptions take precedence over the plain list of place numbers.
                if (trainInfo.getPlacesDescription() != null && !trainInfo.getPlacesDescription().isEmpty())
                {
                    HashSet<String> flagsSet = new HashSet<>();
                    boolean isRed = false;

                    for (EswsBasket$EswsBasketOffersPlacesDescInfo placeDesc : trainInfo.getPlacesDescription())
                    {
                        // The ticket name is used when it is present, otherwise the place name.
                        // Entries are joined with ", ", and the trailing separator is cut off
                        // below, so "A, B, " becomes "A, B".
                        placeLabelText = placeLabelText + ((placeDesc.getTicketName() != null && !placeDesc.getTicketName().isEmpty()) ?
                                placeDesc.getTicketName() :
                                placeDesc.getName()) + ", ";
                        isPlaceSet = true;
                        // The HashSet removes duplicate info texts. Their order in the message
                        // follows set iteration, not the order of the descriptions.
                        if (!placeDesc.getInfo().isEmpty())
                            flagsSet.add(placeDesc.getInfo());

                        // If any description has the flag bit with value 2 set, the message turns
                        // red.
                        if ((placeDesc.getPlaceFlags() & 2) != 0)
                            isRed = true;
                    }

                    if (placeLabelText.length() > 2)
                        placeLabelText = placeLabelText.substring(0, placeLabelText.length() - 2);

                    Iterator<String> iterator = flagsSet.iterator();
                    StringBuilder builder = new StringBuilder();
                    while (iterator.hasNext())
                    {
                        builder.append(iterator.next());
                        if (iterator.hasNext())
                        {
                            builder.append("; "); //$NON-NLS-1$
                        }
                    }

                    // The message uses the primary text colour only when no place is flagged red
                    // and there are no place details. Otherwise it is red.
                    txtPlaceFlagsMessage.setTextColor(ContextCompat.getColor(context, (!isRed && (trainInfo.getPlaceDetails() == null || trainInfo.getPlaceDetails().isEmpty())) ?
                            textPrimaryValue.resourceId : R.color.red_3));

                    txtPlaceFlagsMessage.setVisibility(!builder.toString().isEmpty() ? View.VISIBLE : View.GONE);
                    txtPlaceFlagsMessage.setText(builder.toString());

                }
                else
                {
                    for (Integer placeNumber : trainInfo.getPlaces())
                    {
                        placeLabelText += placeNumber + ", "; //$NON-NLS-1$
                        isPlaceSet = true;
                    }
                    if (placeLabelText.length() > 2)
                        placeLabelText = placeLabelText.substring(0, placeLabelText.length() - 2);
                }
                txtPlaceValue.setText(placeLabelText);

                txtPlaceButton.setText(AppUtils.underlineText(getView().getContext().getString(R.string.tickets_summary_journey_change)));

                txtPlaceButton.setOnClickListener(
                        new ChangePlaceClickListener(this, ticketSummaryData, trainInfo, tripNumber, classSelection, basketAuthId));

                int textSize = cachedDimension;
                if (textSize == -1)
                {
                    textSize = DisplayUtils.resolveDefaultTextSize(getView().getContext());
                    cachedDimension = textSize;
                }
                trPlaceHeight = DisplayUtils.applyTextSize(txtPlaceValue, textSize);
            }
            else
                trPlace.setVisibility(View.GONE);


            // The vehicle row appears only when a place was listed, the vehicle text is non-empty,
            // and the reservation type is not 2.
            if (isPlaceSet && !veicleContent.isEmpty() && trainInfo.getReservationType() != 2)
            {
                trVehicle.setVisibility(View.VISIBLE);

                txtVehicleValue.setText(veicleContent);

                int textSize = cachedDimension;
                if (textSize == -1)
                {
                    textSize = DisplayUtils.resolveDefaultTextSize(getView().getContext());
                    cachedDimension = textSize;
                }
                trVehicleHeight = DisplayUtils.applyTextSize(txtVehicleValue, textSize);
            }
            else
                trVehicle.setVisibility(View.GONE);

            if (trainInfo.getPlaceDetails() != null && !trainInfo.getPlaceDetails().isEmpty())
            {
                llPlaceDetail.setOnClickListener(new ActionClickListener(9, this, trainInfo));
                llPlaceDetail.setVisibility(VISIBLE);
                tvPlaceDetail.setText(AppUtils.underlineText(context.getString(R.string.tickets_summary_place_detail)));
            }
            else
                llPlaceDetail.setVisibility(View.GONE);


            // The delay label is always hidden in the ticket summary.
            txtDelay.setVisibility(View.GONE);

            if (isLastComponent)
            {
                dotLineView.setVisibility(View.GONE);
            }
            else
            {
                dotLineView.setVisibility(View.VISIBLE);

                // Hidden sections contribute 0, because their heights are only assigned when they
                // are shown.
                int totalHeight = trClassHeight + trVehicleHeight + reservationHeight + trPlaceHeight;

                int spaceBlock = tableLayout.getPaddingTop() + tableLayout.getPaddingBottom();

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dotLineView.getLayoutParams();

                // The rule is added only if it is missing, which avoids asking for a layout pass
                // on every rebind.
                if (params.getRules()[RelativeLayout.ALIGN_BOTTOM] != R.id.txt_arr_stop)
                {
                    params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.txt_arr_stop);
                    dotLineView.requestLayout();
                }
                // The overdraw is 10 dp for a simple trip or 24 dp otherwise, plus the row heights
                // and the table padding. For example, 10 dp at density 2 is 20 px. Adding 96 px of
                // rows and 16 px of padding gives 132 px.
                dotLineView.setBottomOverdraw(DisplayUtils.dpToPx(context, isSimpleTrip ? 10 : 24) + totalHeight + spaceBlock);
            }

        }

    }

    /**
     * A list capped at maxSize. Only add(K) enforces the cap: addAll and add(index, k) bypass it.
     * For example, with maxSize 3, adding 1, 2, 3, 4 leaves [2, 3, 4].
     */
    public static class LimitedSizeQueue<K> extends ArrayList<K>
    {
        private int maxSize;

        public LimitedSizeQueue(int maxSize)
        {
            this.maxSize = maxSize;
        }

        @Override
        public boolean add(K k)
        {
            boolean r = super.add(k);
            // Removing index 0 shifts every remaining element. With maxSize 0, each added element
            // is removed at once, yet add still returns true.
            if (size() > maxSize)
            {
                remove(0);
            }
            return r;
        }

        /**
         * Throws IndexOutOfBoundsException when the list is empty.
         */
        public K getOldest()
        {
            return get(0);
        }

        /**
         * Returns the most recently added element. It throws IndexOutOfBoundsException when the
         * list is empty.
         */
        public K getYongest()
        {
            return get(size() - 1);
        }
    }
}
