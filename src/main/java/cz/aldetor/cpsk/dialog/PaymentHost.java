package cz.aldetor.cpsk.dialog;

/**
 * Implemented by the activity that shows PaymentFailureDialog
 * (TicketPaymentActivity)
 */

public interface PaymentHost {

}
