/*
 * Callbacks the host activity implements to receive the refund direction choice.
 */
package cz.aldetor.cpsk.dialog;

public interface RefundDialogListener {
    void onBothDirectionsChosen();
    
    void onCancelled();
}
