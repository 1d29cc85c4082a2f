/*
 * Runs ticket checkout as a chain of three background tasks. startCheckout checks the passenger
 * fields that the price offer flags require, builds a price-request JSON and starts the price
 * task. onTaskResult then works per tag: it reads the price handle and starts basket creation,
 * reads the basket id and starts add-to-basket, and finally hands the first offer to the view. The
 * public fields carry state between these steps, so startCheckout must run before any result
 * arrives. Failures and missing data go back through the CheckoutCallbacks view, whose task
 * fragment, context and session id every step uses.
 */
package app.ui;

import android.content.Context;

import app.favorites.SessionPrefs;
import app.log.CommonUtils;
import app.log.DeviceInfo;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppDataFile;
import cz.aldetor.cpsk.cpp.CppDataFileClasses.CppTtInfo;
import cz.aldetor.cpsk.crws.CrwsConnections;
import cz.aldetor.cpsk.crws.CrwsFormats;
import cz.aldetor.cpsk.db.CommonDb;
import cz.aldetor.cpsk.esws.EswsBase;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBase.BaseRequest;
import cz.aldetor.cpsk.esws.EswsBasket.EswsAddToBasketParam;
import cz.aldetor.cpsk.esws.EswsBasket.EswsAddToBasketResult;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsCreateBasketParam;
import cz.aldetor.cpsk.esws.EswsBasket.EswsCreateBasketResult;
import cz.aldetor.cpsk.lib.task.TaskFragment;
import cz.aldetor.cpsk.lib.task.TaskResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableListIterator;
import org.joda.time.DateTime;

/** Drives ticket checkout: price request, create basket, add to basket. */
public final class CheckoutController {
    public final CheckoutCallbacks view;
    /**
     * Supplies the settings profile, retryCount, the CPP data manager and the comb id used while
     * building the requests.
     */
    public final AppSession settings;

    // Checkout session state
    public CommonDb.Ticket ticket;
    /**
     * Taken from startCheckout's isSpánek argument. It selects the return connection's offer and
     * the two-connection add-to-basket parameters.
     */
    public boolean hasReturn;
    public int handle;
    public int currency;
    /**
     * Raw list whose items are cast to CommonDb.Passenger. It is handed unchanged to onOfferReady
     * at the end.
     */
    public ArrayList passengers;
    /**
     * Price handle from the price task result. It is null until that task succeeds and is reset on
     * each startCheckout.
     */
    public String priceHandle;
    public String basketId;

    public CheckoutController(CheckoutCallbacks view, AppSession settings) {
        this.view = view;
        this.settings = settings;
    }

    /**
     * True only for a non-null string with something left after trim(), so a string of blanks
     * counts as empty.
     */
    public static boolean isFilled(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /**
     * Cancels all three checkout tags under the current session id. It does nothing when the host
     * has no task fragment yet.
     */
    public void cancelTasks() {
        TaskFragment taskFragment = view.getTaskFragment2();
        if (taskFragment == null) return;
        String sessionId = view.getSessionId();
        taskFragment.cancelTask("TASK_TC_GET_CONNECTION_WITH_PRICE_REQUEST", sessionId);
        taskFragment.cancelTask("TASK_TC_CREATE_BASKET", sessionId);
        taskFragment.cancelTask("TASK_TC_ADD_TO_BASKET", sessionId);
    }

    /**
     * ORs the outbound offer's flags with the return offer's flags, using the return offer only
     * when hasReturn. A missing connection or offer counts as 0. Example: outbound 0x4 and return
     * 0x80 give 0x84. ticket must already be set.
     */
    public int computeFlags() {
        int flags = 0;
        if (ticket.getOutboundConnection() != null && ticket.getOutboundConnection().getPriceOffer() != null) {
            flags = ticket.getOutboundConnection().getPriceOffer().getFlags();
        }
        if (hasReturn && ticket.getReturnConnection() != null && ticket.getReturnConnection().getPriceOffer() != null) {
            flags |= ticket.getReturnConnection().getPriceOffer().getFlags();
        }
        return flags;
    }

    /**
     * Hides progress first. Error ids 22 and 1003 go to onSessionExpired; any other id, including
     * 0 for a result with no error object, goes to onTaskFailed.
     */
    public void handleTaskError(TaskResult result) {
        view.hideProgress();
        final int errorId = result.getError() != null ? result.getError().getId() : 0;
        if (errorId == 22 || errorId == 1003) {
            view.onSessionExpired();
        } else {
            view.onTaskFailed(result);
        }
    }

    /**
     * Dispatches a finished task by its tag. Returns true when the tag is one of this controller's
     * three and false otherwise, so the caller can handle it. Each branch either reports a failure
     * and stops, or starts the task that the next branch handles.
     */
    public boolean onTaskResult(String tag, TaskResult result) {
        // Task callbacks
        if ("TASK_TC_GET_CONNECTION_WITH_PRICE_REQUEST".equals(tag)) {
            if (!result.isValidResult()) {
                handleTaskError(result);
                return true;
            }
            final CrwsConnections.CrwsGetConnectionWithPriceRequestResult trRes =
                    (CrwsConnections.CrwsGetConnectionWithPriceRequestResult) result;
            // A missing offer or an empty price handle means the connection cannot be sold. The
            // message is built from the offer's outbound and back parts, or from empty lists when
            // there is no offer at all.
            final EswsBasket.EswsBasketOffersInfo offer = trRes.getInfo().getPriceOffer();
            priceHandle = offer != null ? offer.getPriceHandle() : null;
            if (priceHandle == null || priceHandle.isEmpty()) {
                final Context context = view.getContext2();
                String errorMsg = CommonUtils.getSellErrorMessage(context,
                        offer != null ? offer.getParts() : ImmutableList.of(),
                        offer != null ? offer.getPartsBack() : ImmutableList.of());
                view.hideProgress();
                showPriceError(handle, ticket, errorMsg, hasReturn);
                return true;
            }
            // The basket is created for the current user profile's id, or for the empty string
            // when no profile is set.
            final EswsBasket.EswsCreateBasketParam createBasketParam =
                    new EswsBasket.EswsCreateBasketParam(
                            settings.getSettings().userProfile != null ? settings.getSettings().userProfile.getId() : "");
            // Progress stays visible across the next two tasks. It is hidden only when
            // add-to-basket returns or a task fails.
            view.getTaskFragment2().executeTask("TASK_TC_CREATE_BASKET", createBasketParam, null, true, view.getSessionId());
            return true;
        }
        else if ("TASK_TC_CREATE_BASKET".equals(tag)) {
            if (!result.isValidResult()) {
                handleTaskError(result);
                return true;
            }
            // Kept in the field for the add-to-basket call and for onOfferReady at the end of the
            // chain.
            basketId = ((EswsBasket.EswsCreateBasketResult) result).getInfo().getData();
            EswsBasket.EswsAddToBasketParam addToBasketParam;
            // A return trip sends both connection ids: the outbound one with settings.retryCount
            // and the return one with handle. A one-way trip sends handle with the outbound id and
            // -1 for the second pair.
            if (hasReturn) {
                addToBasketParam = new EswsBasket.EswsAddToBasketParam(
                    basketId, priceHandle,
                    settings.retryCount, ticket.getOutboundConnection().getId(),
                    handle, ticket.getReturnConnection().getId()
                );
            } else {
                addToBasketParam = new EswsBasket.EswsAddToBasketParam(
                    basketId, priceHandle,
                    handle, ticket.getOutboundConnection().getId(),
                    -1, -1
                );
            }
            view.getTaskFragment2().executeTask("TASK_TC_ADD_TO_BASKET", addToBasketParam, null, true, view.getSessionId());
            return true;
        }
        else if ("TASK_TC_ADD_TO_BASKET".equals(tag)) {
            // Hidden before the validity check because this is the last task of the chain,
            // whatever its outcome.
            view.hideProgress();
            if (!result.isValidResult()) {
                handleTaskError(result);
                return true;
            }
            final EswsBasket.EswsAddToBasketResult addToBasketResult = (EswsBasket.EswsAddToBasketResult) result;
            // An empty offer list or a null first entry is reported as a plain task failure, not
            // as a sell error.
            if (addToBasketResult.getInfo().getOffers().isEmpty() ||
                    addToBasketResult.getInfo().getOffers().get(0) == null) {
                view.onTaskFailed(result);
                return true;
            }
            final EswsBasket.EswsBasketOffersInfo offer = (EswsBasket.EswsBasketOffersInfo) addToBasketResult.getInfo().getOffers().get(0);
            // getCanBuyTicketEsws judges the offer for the trip type. A refusal becomes a ticket
            // error built from the offer's parts, and onOfferReady is not called.
            if (!offer.getCanBuyTicketEsws(hasReturn)) {
                final String bookErrorMessage = CommonUtils.getSellErrorMessage(view.getContext2(),
                        offer.getParts(), offer.getPartsBack());
                showTicketError(bookErrorMessage, ticket, hasReturn);
                return true;
            }
            view.onOfferReady(offer, basketId, ticket, passengers, currency);
            return true;
        }
        return false;
    }

    /** Step 1 of checkout: validate passenger data, build price-request JSON, start task. */
    public void startCheckout(CommonDb.Ticket ticket, boolean isSpánek, int handle,
                              ArrayList passengers, int currencyId) {
        // A handle of 0 is rejected before any field changes, so the fields keep the previous
        // checkout's values.
        if (handle == 0) {
            CommonUtils.reportError("j", "Cannot start checkout flow with handle == 0");
            return;
        }

        // All session fields are overwritten here, including priceHandle and basketId, so the
        // later task branches read only this checkout's values.
        this.ticket = ticket;
        this.hasReturn = isSpánek;
        this.handle = handle;
        this.currency = currencyId;
        this.passengers = passengers;
        this.priceHandle = null;
        this.basketId = null;

        // check passenger name/surname and birthdate
        String passengersError = null;
        // Bits 0x4, 0x200 and 0x80 of the combined offer flags switch on the full-name check, the
        // first-passenger-name check and the birthdate check.
        int flags = computeFlags();
        boolean needName = (flags & 0x4) != 0;
        boolean needFirstName = (flags & 0x200) != 0;
        boolean birthdayNeeded = (flags & 0x80) != 0;

        if (needName || needFirstName || birthdayNeeded) {
            final Context context = view.getContext2();
            settings.getSettings();
            // Only the first passengersLen passengers are checked, and a non-positive maximum
            // means no cap. Example: a maximum of 2 with 3 passengers checks 2; a maximum of 0
            // with 3 passengers checks all 3.
            final int typesCount = SessionPrefs.getPassengerTypes().getMaxPassengers();
            final int passengersLimit = typesCount > 0 ? typesCount : Integer.MAX_VALUE;
            final int passengersLen = Math.min(passengers.size(), passengersLimit);

            // With no passengers, the first-passenger message takes priority, then the full-name
            // message, then the birthdate message.
            if (passengersLen == 0) {
                if (needFirstName) {
                    passengersError = context.getString(R.string.passengers_name_surname_for_first_passenger_not_filled);
                } else if (needName) {
                    passengersError = context.getString(R.string.passengers_name_surname_not_filled);
                } else if (birthdayNeeded) {
                    passengersError = context.getString(R.string.passengers_birthdate_not_filled);
                }
            }

            // needName checks every counted passenger, which already covers the first one. The
            // first-passenger-only check therefore runs only when needName is off.
            if (passengersError == null && needName) {
                for (int i = 0; i < passengersLen; i++) {
                    CommonDb.UserProfile profile = ((CommonDb.Passenger) passengers.get(i)).getProfile();
                    if (!isFilled(profile.getName()) || !isFilled(profile.getSurname())) {
                        passengersError = context.getString(R.string.passengers_name_surname_not_filled);
                        break;
                    }
                }
            } else if (passengersError == null && needFirstName && passengersLen > 0) {
                CommonDb.UserProfile profile = ((CommonDb.Passenger) passengers.get(0)).getProfile();
                if (!isFilled(profile.getName()) || !isFilled(profile.getSurname())) {
                    passengersError = context.getString(R.string.passengers_name_surname_for_first_passenger_not_filled);
                }
            }

            // The birthdate check runs only if no name error was found, so at most one message is
            // shown.
            if (passengersError == null && birthdayNeeded) {
                for (int i = 0; i < passengersLen; i++) {
                    if (((CommonDb.Passenger) passengers.get(i)).getProfile().getBirthdate() == null) {
                        passengersError = context.getString(R.string.passengers_birthdate_not_filled);
                        break;
                    }
                }
            }
        }
        // Validation errors reach the view as a price error, and checkout stops before any task
        // starts or progress shows.
        if (passengersError != null) {
            showPriceError(handle, ticket, passengersError, isSpánek);
            return;
        }

        // alternativeOfferId comes from the return connection's offer when isSpánek, otherwise
        // from the outbound one.
        EswsBasket.EswsBasketOffersInfo offersInfo = null;
        final Context context = view.getContext2();
        if (isSpánek) {
            if (ticket.getReturnConnection() != null) {
                offersInfo = ticket.getReturnConnection().getPriceOffer();
            }
        } else if (ticket.getOutboundConnection() != null) {
            offersInfo = ticket.getOutboundConnection().getPriceOffer();
        }
        JSONObject priceRequestInfo = new JSONObject();
        CrwsConnections.CrwsGetConnectionWithPriceRequestParam tcPriceParam = null;
        try {
            // For a return trip the outbound connection is described by the There keys, with
            // settings.retryCount as its handle.
            if (isSpánek) {
                priceRequestInfo.put("connHandleThere", settings.retryCount);
                priceRequestInfo.put("connIdThere", ticket.getOutboundConnection().getId());
                priceRequestInfo.put("connMaskThere", -1);
            }
            priceRequestInfo.put("connMask", -1);
            priceRequestInfo.put("priceDetails", 60);
            if (offersInfo != null && offersInfo.getPriceOfferRequest() != null)
                priceRequestInfo.put("alternativeOfferId",
                        offersInfo.getPriceOfferRequest().getOfferID());
            priceRequestInfo.put("currency", currency);
            // The schema width and max height come from elements 0 and 1 of the device's GL
            // texture limits.
            final int[] textureLimits = DeviceInfo.getGlTextureLimits(context);
            JSONObject schemaParam = new JSONObject();
            schemaParam.put("width", textureLimits[0]);
            schemaParam.put("maxHeight", textureLimits[1]);
            priceRequestInfo.put("schemaParam", schemaParam);

            settings.getSettings();
            final int typesCount = SessionPrefs.getPassengerTypes().getMaxPassengers();
            final int passengersLimit = typesCount > 0 ? typesCount : Integer.MAX_VALUE;
            // Recomputed from the same ticket, so these flags match the ones used during
            // validation above.
            flags = computeFlags();
            needName = (flags & 0x4) != 0;
            needFirstName = (flags & 0x200) != 0;
            birthdayNeeded = (flags & 0x80) != 0;
            boolean cardNumberNeeded = (flags & 0x10) != 0;
            boolean reductionNeeded = (flags & 0x20) != 0;
            JSONArray passengersArray = new JSONArray();
            // The same passenger cap as in validation applies, so only checked passengers are
            // sent.
            for (int i = 0; i < passengers.size() && i < passengersLimit; i++) {
                CommonDb.Passenger passenger = (CommonDb.Passenger) passengers.get(i);
                JSONObject passengerObj = new JSONObject();

                passengerObj.put("passengerId", passenger.getPassengerType().getTypeId());

                JSONArray arr = new JSONArray();
                // Every reduction id of the passenger is collected. reductionId is left out when
                // the list is empty.
                final UnmodifiableListIterator listIterator9 = passenger.getReductions().listIterator(0);
                while(listIterator9.hasNext()){
                    arr.put(((CommonDb.PassengerReduction)listIterator9.next()).getReductionId());
                }
                if (arr.length() > 0) {
                    passengerObj.put("reductionId", arr);
                }

                // Names are sent for every passenger under needName, and for the first passenger
                // only under needFirstName.
                if ((needFirstName && i == 0) || needName) {
                    passengerObj.put("name", passenger.getProfile().getName());
                    passengerObj.put("surname", passenger.getProfile().getSurname());
                }
                // Validation has already rejected a null birthdate for every passenger counted
                // here.
                if (birthdayNeeded) {
                    DateTime birthdate = passenger.getProfile().getBirthdate();
                    passengerObj.put("birthdate", CrwsFormats.DATE_TIME_FORMAT.print(birthdate));
                }

                // Bit 1 is set when cards are needed, the passenger type's flag 1 is set and
                // isFlagOne holds. Bit 0x2 is set when reductions are needed, isFlagTwo holds and
                // some reduction has its 0x2 flag. When both hold, the flags value is 3.
                int passengerFlags = 0;
                if (cardNumberNeeded && (passenger.getPassengerType().getFlags() & 1) != 0 && passenger.isFlagOne()) {
                    passengerFlags |= 1;
                }
                if (reductionNeeded && passenger.isFlagTwo()) {
                    final UnmodifiableListIterator it = passenger.getReductions().listIterator(0);
                    boolean hasDis = false;
                    while (it.hasNext()) {
                        if ((((CommonDb.PassengerReduction)it.next()).getFlags() & 0x2) != 0) {
                            hasDis = true;
                            break;
                        }
                    }
                    if (hasDis) passengerFlags |= 0x2;
                }
                passengerObj.put("flags", passengerFlags);

                passengersArray.put(passengerObj);
            }
            priceRequestInfo.put("passengers", passengersArray);
            priceRequestInfo.put("clientInfo",
                    new CrwsConnections.CrwsClientInfo(EswsBase.BaseRequest.USER_ID).createJSON());
        } catch (JSONException e) {
            // A JSON failure is reported and checkout stops without showing progress or starting a
            // task.
            CommonUtils.reportErrorWithCause("j", "Failed to build priceRequestInfo for ticket checkout", e);
            return;
        }
        // The task receives the request as a string that wraps priceRequestInfo under a single
        // key.
        final JSONObject priceRequestInfoParam = new JSONObject();
        try {
            priceRequestInfoParam.put("priceRequestInfo", priceRequestInfo);
        } catch (JSONException e) {
            CommonUtils.reportErrorWithCause("j", "Failed to wrap priceRequestInfo for ticket checkout", e);
            return;
        }
        // debugMode is on only when timetable info exists for the current comb id and has flag 256
        // set. A missing data file or id leaves it off.
        final CppDataFile cppFile = settings.getCppManager().getDataFile();
        final String cppId = settings.getSettings().getCombId();
        final CppTtInfo ttInfo = cppFile != null && cppId != null ? cppFile.getTtInfo(cppId) : null;
        final boolean debugMode = ttInfo != null && (ttInfo.getFlags() & 256) != 0;
        // The connection id sent is the return connection's when isSpánek and the outbound one
        // otherwise, paired with this.handle.
        tcPriceParam = new CrwsConnections.CrwsGetConnectionWithPriceRequestParam(
            cppId, this.handle, (isSpánek ? this.ticket.getReturnConnection() : this.ticket.getOutboundConnection()).getId(),
            false, false, priceRequestInfoParam.toString(), debugMode
        );

        // Start the actual flow: get connection with price request
        cancelTasks();
        // onTaskResult writes the shared fields, so earlier tasks under the same tags are
        // cancelled just above before this chain starts.
        view.showProgress();
        final TaskFragment taskFragment = view.getTaskFragment2();
        taskFragment.executeTask("TASK_TC_GET_CONNECTION_WITH_PRICE_REQUEST", tcPriceParam, null, true, view.getSessionId());
    }

    /**
     * Forwards the arguments unchanged to the view.
     */
    private void showPriceError(int handle, CommonDb.Ticket ticket, String errorMessage, boolean isSpánek) {
        view.showPriceError(handle, ticket, errorMessage, isSpánek);
    }

    private void showTicketError(String errorMessage, CommonDb.Ticket ticket, boolean isSpánek) {
        view.showTicketError(errorMessage, ticket, isSpánek);
    }
}
