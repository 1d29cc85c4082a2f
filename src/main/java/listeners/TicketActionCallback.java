package listeners;

/**
 * Marks the callbacks object of the ticket detail (TicketDetailCallbacks) that the ticket's
 * action dialogs report to.
 */
public interface TicketActionCallback {
}
