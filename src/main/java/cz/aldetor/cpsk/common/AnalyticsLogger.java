/*
 * Sends Firebase Analytics events for user actions and screen views. The FirebaseAnalytics
 * instance is created on first use from the session's context and shared by all later calls.
 * logAction delegates to logActionWithValue with no numeric or text value, and logActionWithValue
 * maps the screen name to a fixed category before building the event parameters.
 */
package cz.aldetor.cpsk.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class AnalyticsLogger {
    /**
     * Volatile so the double-checked lazy creation in getAnalytics publishes a fully built
     * instance to other threads.
     */
    public volatile FirebaseAnalytics analytics;
    public final Context context;

    public AnalyticsLogger(AppSession appSession) {
        new Handler(Looper.getMainLooper());
        this.context = appSession.context;
    }

    // lazily created with double-checked locking
    public final FirebaseAnalytics getAnalytics() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each calling getInstance.
        if (analytics == null) {
            synchronized (AnalyticsLogger.this) {
                if (analytics == null) {
                    analytics = FirebaseAnalytics.getInstance(context);
                }
            }
        }
        return this.analytics;
    }

    /**
     * @param screenName Screen name
     * @param category   Category name
     * @param action     Action name
     * @param label      Label
     */
    public final void logAction(String screenName, String category, String action, String label) {
        // Passing -1 and null makes logActionWithValue leave out the numeric and text parameters.
        logActionWithValue(screenName, category, action, label, -1, null);
    }

    /**
     * @param screenName  Screen name
     * @param category    Category name, replaced by the screen's group unless it is "Purchase"
     * @param action      Action name
     * @param label       Label
     * @param value       Numeric value, negative to ignore
     * @param stringValue String value, null to ignore
     */
    public final void logActionWithValue(String screenName, String category, String action, String label, long value, String stringValue) {
        // The caller's category is overridden by the screen's group; it is kept when screenName is
        // null, when category is "Purchase", or when the screen name is not listed. For example
        // screenName "Login" with category "Form" logs category "Account", while "Login" with
        // "Purchase" keeps "Purchase".
        if (screenName != null && !"Purchase".equals(category)) {
            switch (screenName) {
                case "CannotBuyTicketYet":
                case "VehicleClass":
                case "ActivationOptions":
                case "TicketSummary":
                case "ActivationFailure":
                case "ReservationType":
                case "CannotBuyTicketWithRetry":
                case "RefundTicketStart":
                case "TermsOfTravel":
                case "Tickets":
                case "BuyTicketPartRoute":
                case "RefundOnlyBothDirectionTicket":
                case "RefundBothDirectionTicket":
                case "RefundTicketFinish":
                case "ActivateTicket":
                case "TicketDetail":
                    category = "Ticket";
                    break;
                case "EditAccount":
                case "Registration":
                case "Login":
                case "Account":
                    category = "Account";
                    break;
                case "Splash":
                case "Main":
                case "AppState":
                    category = "AppState";
                    break;
                case "Passengers":
                case "PassengerType":
                case "CardsAndPasses":
                    category = "Passenger";
                    break;
                case "DeparturesResults":
                case "Departures":
                    category = "DepartureSearch";
                    break;
                case "ReturnConnection":
                case "Connections":
                case "ConnectionsResults":
                case "ConnectionDetail":
                case "ConnectionsForBackTicket":
                    category = "ConnectionSearch";
                    break;
                case "TimetableSelect":
                    category = "Timetable";
                    break;
                case "PaymentPossiblySuccessful":
                case "PaymentConnectionFailed":
                case "PaymentSuccess":
                case "NoPaymentTypes":
                case "Payment":
                case "PaymentFailure":
                case "PaymentAlreadySuccessful":
                    category = "Payment";
                    break;
                case "SupportAndContacts":
                    category = "Support";
                    break;
                case "ChoosePlaces":
                    category = "SeatReservation";
                    break;
                case "MeansOfTransport":
                case "Operators":
                    category = "TransportFilter";
                    break;
                case "Share":
                    category = "Share";
                    break;
                case "ConnectionMap":
                case "TrainMap":
                    category = "Map";
                    break;
                case "StopSelect":
                    category = "Autocomplete";
                    break;
                case "Settings":
                    category = "Settings";
                    break;
                default:
                    break;
            }
        }
        // Every event carries screen_name, event_category, event_action and event_label, even when
        // some are null; the two value keys are added only when set.
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("event_category", category);
        params.putString("event_action", action);
        params.putString("event_label", label);
        // Zero is still logged and only negative values are dropped, so value 0 puts
        // event_number_value 0 while -1 omits the key.
        if (value >= 0) {
            params.putLong("event_number_value", value);
        }
        if (stringValue != null) {
            params.putString("event_text_value", stringValue);
        }

        // All actions share the event name app_action and are told apart only by their parameters.
        getAnalytics().logEvent("app_action", params);
    }

    public final void logScreenView(final Activity activity, final String screenName) {
        // Nothing is logged when either argument is null; the activity is only checked, not
        // otherwise used.
        if (activity != null && screenName != null) {
            Bundle bundle = new Bundle();
            bundle.putString("screen_name", screenName);
            // Sent as a plain screen_view event carrying only the screen name.
            getAnalytics().logEvent("screen_view", bundle);
        }
    }
}
