package app.ticket.listeners;

/**
 * The owner of a DÚK ticket view's inspection-image flipper: the view hands it to the flipper's
 * click listener, which records the page shown in the ticket detail (TicketDetailCallbacks).
 */
public interface FlipperCallback {
}
