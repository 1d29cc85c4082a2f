/*
 * Declares no methods, so implementing it adds no obligations.
 */
package cz.aldetor.cpsk.dialog;

public interface TicketPaymentHost {
}
