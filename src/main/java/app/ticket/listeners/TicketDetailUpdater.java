/*
 * Rebuilds a ticket detail screen from the server clock on each run. It then reposts itself
 * through the view's handler every second, for as long as the view keeps a refresh task. Each run
 * writes the Prague wall-clock time and recolors the time texts when the clock's sync state
 * changes. It fills the progress bar and bottom text for either a running ticket or one whose
 * validity has not yet begun. It finishes by regenerating the QR code when the 30-second period of
 * the current time differs from the view's last stored one.
 */
package app.ticket.listeners;

import android.text.SpannedString;

import androidx.core.content.ContextCompat;

import app.log.ServerTimeSync;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.ids.duk.models.DukTicket;
import cz.aldetor.cpsk.ids.duk.view.DukTicketDetailView;
import cz.aldetor.cpsk.style.TrainTextFormatter;

import tickets.TicketUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Refreshes the clock, the progress bar and the bottom text of a ticket detail view every second.
 */
public final class TicketDetailUpdater implements Runnable {
  public final Date startDate;
  public final Date endDate;
  public final long endMillis;
  public final DukTicket ticket;
  public final int totalSeconds;
  public final int warningSeconds;
  public final int lengthMinutes;
  public final long expiryMillis;
  public final DukTicketDetailView view;
  public final int activeColor;
  public final int inactiveColor;

  public TicketDetailUpdater(DukTicketDetailView view, int activeColor, int inactiveColor, Date startDate, Date endDate,
                             long endMillis, int totalSeconds, int warningSeconds, int lengthMinutes, long expiryMillis, DukTicket ticket) {
    this.view = view;
    this.activeColor = activeColor;
    this.inactiveColor = inactiveColor;
    this.startDate = startDate;
    this.endDate = endDate;
    this.endMillis = endMillis;
    this.totalSeconds = totalSeconds;
    this.warningSeconds = warningSeconds;
    this.lengthMinutes = lengthMinutes;
    this.expiryMillis = expiryMillis;
    this.ticket = ticket;
  }

  @Override
  public final void run() {
    // Returning here, before the repost, ends the one-second loop once the view has lost its
    // context.
    if (view.context == null)
      return;

    Date date = ServerTimeSync.instance.getServerTime();
    LocalDateTime czechTime = new LocalDateTime(date.getTime(), DateTimeZone.forID("Europe/Prague"));
    long dateMillis = date.getTime();
    long seconds = TimeUnit.MILLISECONDS.toSeconds(dateMillis);
    // Update time
    view.timeText.setText(czechTime.toString("HH:mm:ss"));

    int newColor = ServerTimeSync.instance.synced ? activeColor : inactiveColor;
    // Recoloring and the setValidity call happen only when the sync state changes the color, not
    // on every tick.
    if (view.timeText.getCurrentTextColor() != newColor) {
      view.timeText.setTextColor(newColor);
      view.validSinceText.setTextColor(newColor);
      view.validUntilText.setTextColor(newColor);
      view.setValidity(startDate, endDate);
    }

    // Update large ticket-remaining textView
    if (date.after(startDate)) {
      long millis = endMillis - dateMillis;
      int remaining = (int) TimeUnit.MILLISECONDS.toSeconds(millis);
      // A ticket past its end time gets no update here, so its texts keep their last values.
      if (remaining >= 0) {
        String text = TicketUtils.formatRemaining(view.context, date, endDate, true);
        // expired and toDraw cancel out, so toDraw equals the seconds remaining; for example, 300
        // s left with a 600 s warning threshold picks the warning colors and progress drawable.
        int expired = totalSeconds - remaining;
        int toDraw = totalSeconds - expired;
        if (toDraw <= warningSeconds) {
          // Ticket has warningSeconds or less of validity left
          view.bottomTicketText.setTextColor(ContextCompat.getColor(view.context, R.color.ticket_active_percentage_bottom_text_color));
          view.bottomTicketText.setBackground(ContextCompat.getDrawable(view.context, R.color.ticket_active_percentage_bottom_bg_color));
          int drawable = R.drawable.progressbar_ticket_active_percentage;
          view.ticketProgress.setProgressDrawable(ContextCompat.getDrawable(view.context, drawable));
        } else {
          // Ticket has more than warningSeconds left
          view.bottomTicketText.setTextColor(ContextCompat.getColor(view.context, R.color.ticket_active_bottom_text_color));
          view.bottomTicketText.setBackground(ContextCompat.getDrawable(view.context, R.color.ticket_active_bottom_bg_color));
          int drawable = R.drawable.progressbar_ticket_active;
          view.ticketProgress.setProgressDrawable(ContextCompat.getDrawable(view.context, drawable));
        }
        view.ticketProgress.setMax(totalSeconds);
        view.ticketProgress.setProgress(toDraw);
        view.bottomTicketText.setText(
            TrainTextFormatter.htmlToSpanned(view.context, text))
        ;
      }
    } else {
      // Ticket is not valid yet
      view.bottomTicketText.setTextColor(
          ContextCompat.getColor(view.context, R.color.ticket_inactive_bottom_text_color))
      ;
      view.bottomTicketText.setBackground(
          ContextCompat.getDrawable(view.context, R.color.ticket_inactive_bottom_bg_color))
      ;
      int drawable = R.drawable.progressbar_ticket_inactive;
      view.ticketProgress.setProgressDrawable(ContextCompat.getDrawable(view.context, drawable));

      view.ticketProgress.setMax(lengthMinutes);
      // Inside that window before expiryMillis, the bar and text show a countdown. Before the
      // window, the bar stays at zero and the text shows either a check-in countdown or a warning
      // about when validity starts.
      if (expiryMillis - lengthMinutes * 1000 <= dateMillis) {
        // Count down to the start of validity
        long toStart = expiryMillis - dateMillis;
        int secondsToStart = (int) TimeUnit.MILLISECONDS.toSeconds(toStart);
        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(toStart);
        // Splits the time to start into whole minutes and leftover seconds; for example, 95000 ms
        // gives 1 minute and 35 seconds.
        int remainderSeconds = (int) (TimeUnit.MILLISECONDS.toSeconds(toStart) - TimeUnit.MINUTES.toSeconds(minutes));
        view.ticketProgress.setProgress(lengthMinutes - secondsToStart);
        view.bottomTicketText.setText(TrainTextFormatter.htmlToSpanned(view.context, TicketUtils.formatMinutesSeconds(
            minutes, view.context, remainderSeconds)));
      } else {
        view.ticketProgress.setProgress(0);
        SpannedString checkInCountdown = TicketUtils.checkInCountdown(view.context,
            ticket.getValidSince(), ticket.getActivationProtection())
        ;
        // A null check-in countdown falls back to the warning about when validity begins.
        if (checkInCountdown != null)
          view.bottomTicketText.setText(checkInCountdown);
        else
          view.bottomTicketText.setText(TicketUtils.validityBeginsWarning(
              view.context, startDate))
          ;
      }
    }
    // Keep running every second
    if (view.refreshTask != null)
      view.handler.postDelayed(view.refreshTask, 1000);
    // Regenerate the QR code once per 30-second period
    boolean toRegenerate = false;
    long mod = 30;
    // Integer division numbers each 30-second period; for example, 59 s and 60 s fall in periods 1
    // and 2, so crossing a boundary triggers a new code.
    if (view.lastTimeSeconds / mod != seconds / mod) {
      toRegenerate = true;
    }

    if (toRegenerate) {
      view.createQrCode(ticket, seconds);
    }
  }
}
