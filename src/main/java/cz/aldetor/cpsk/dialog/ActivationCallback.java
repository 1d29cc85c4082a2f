/*
 * Callback that receives the ID of a ticket the user chose to activate.
 */
package cz.aldetor.cpsk.dialog;

public interface ActivationCallback {

		void onTicketActivated(String ticketId);
	}
