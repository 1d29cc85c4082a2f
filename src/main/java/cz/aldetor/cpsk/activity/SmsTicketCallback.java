/*
 * Handles a comb id delivered to the SMS ticket screen. If a profile is active, the id is first
 * stored as a preference on the server. The SMS ticket list is then always requested. Both
 * requests are queued on the activity's task fragment, so their results arrive through its task
 * callbacks.
 */
package cz.aldetor.cpsk.activity;

import cz.aldetor.cpsk.cpp.CppSMSTickets.CppGetTtSMSTicketsParam;
import cz.aldetor.cpsk.esws.EswsPrefs.EswsPutPrefsCombinationParam;

import app.favorites.CombIdIntentHandler;

public final class SmsTicketCallback extends CombIdIntentHandler {
    public final SmsTicketActivity activity;

    public SmsTicketCallback(SmsTicketActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCombIdReceived(String comb) {
        // The preference is saved only when both a profile is active and the id is non-null. Its
        // flag argument of true differs from the false passed to the ticket request below.
        if (activity.appState4.getSettings().hasActiveProfile() && comb != null) {
            EswsPutPrefsCombinationParam params3 = new EswsPutPrefsCombinationParam(activity.appState4.getSettings().userProfile.getId(), comb, 1);
            activity.getTaskFragment().executeTask("TASK_PUT_PREFS_COMBINATION", params3, null, true, null);
        }

        // The ticket query takes the comb id from settings, not the received argument, so it still
        // runs when the argument is null. The query also passes the activity's current UI language
        // code.
        String userId = activity.appState4.getSettings().getCombId();
        CppGetTtSMSTicketsParam params4 = new CppGetTtSMSTicketsParam(userId, activity.getResources().getConfiguration().locale.getLanguage());
        activity.getTaskFragment().executeTask("TASK_GET_SMS_TICKET", params4, null, false, null);
    }
}
