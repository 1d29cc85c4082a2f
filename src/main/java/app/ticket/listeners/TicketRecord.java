package app.ticket.listeners;

/**
 * A time in milliseconds with a title and a subtitle.
 */
public final class TicketRecord {
  public final long timeMillis;
  public final String title;
  public final String subtitle;

  /**
   * Stores the values as given, with no checks.
   */
  public TicketRecord(long timeMillis, String title, String subtitle) {
    this.timeMillis = timeMillis;
    this.title = title;
    this.subtitle = subtitle;
  }
}
