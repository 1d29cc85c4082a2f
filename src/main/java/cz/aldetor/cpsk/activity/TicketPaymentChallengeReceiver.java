/*
 * Receives the outcome of a 3-D Secure challenge and passes each outcome to
 * TicketPaymentActivity.finishPaymentAfter3ds with an error flag, a status label and two detail
 * strings; the two error callbacks report the event to the error log first.
 */
package cz.aldetor.cpsk.activity;

import com.albedor.threeds.sdk.api.transaction.challenge.ChallengeStatusReceiver;
import com.albedor.threeds.sdk.api.transaction.challenge.events.CompletionEvent;
import com.albedor.threeds.sdk.api.transaction.challenge.events.ProtocolErrorEvent;
import com.albedor.threeds.sdk.api.transaction.challenge.events.RuntimeErrorEvent;

import app.log.CommonUtils;

public final class TicketPaymentChallengeReceiver implements ChallengeStatusReceiver {
    public final TicketPaymentActivity activity;

    public TicketPaymentChallengeReceiver(TicketPaymentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void completed(CompletionEvent completionEvent) {
        // Completion passes no error flag and empty strings; the completion event itself is not
        // inspected.
        TicketPaymentActivity.finishPaymentAfter3ds(activity, false,"","","");
    }

    @Override
    public void cancelled() {
        // Cancellation and timeout differ only in their label.
        TicketPaymentActivity.finishPaymentAfter3ds(activity, true, "Cancelled", "", "");
    }

    @Override
    public void timedout() {
        TicketPaymentActivity.finishPaymentAfter3ds(activity, true, "TimedOut", "", "");
    }

    @Override
    public void protocolError(ProtocolErrorEvent protocolErrorEvent) {
        CommonUtils.reportError("TicketPaymentActivity_esws_3ds", "protocolError: " + protocolErrorEvent);
        // Details come from the event's error message: its error details and its full text.
        TicketPaymentActivity.finishPaymentAfter3ds(activity, true, "ProtocolError", protocolErrorEvent.getErrorMessage().getErrorDetails(), protocolErrorEvent.getErrorMessage().toString());
    }

    @Override
    public void runtimeError(RuntimeErrorEvent runtimeErrorEvent) {
        CommonUtils.reportError("TicketPaymentActivity_esws_3ds", "runtimeError: " + runtimeErrorEvent);
        // Here the error message is already a string, with the whole event text as the second
        // detail.
        TicketPaymentActivity.finishPaymentAfter3ds(activity, true, "RuntimeError", runtimeErrorEvent.getErrorMessage(), runtimeErrorEvent.toString());
    }
}
