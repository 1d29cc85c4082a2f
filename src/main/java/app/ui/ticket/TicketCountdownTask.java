/*
 * Runnable that repaints one second of a ticket detail screen and chains the next tick. The mode
 * picks one of three detail view types. Each run reads the time from ServerTimeSync once, shows a
 * Prague wall clock, and paints one of three states: not yet valid, valid, or expired. Not yet
 * valid uses the inactive palette with a pre-start countdown or a check-in message; valid shows
 * the remaining time and a progress bar; expired hides the bar and shows the expiry time. The run
 * then posts the view's stored task after 1000 ms; modes 0 and 2 also reload the QR code on
 * seconds 0 and 30.
 */
package app.ui.ticket;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.ids.idpk.models.IdpkTicket;
import cz.aldetor.cpsk.ids.idpk.view.IdpkTicketDetailView;
import cz.aldetor.cpsk.ids.idsjmk.models.IdsJmkTicket;
import cz.aldetor.cpsk.ids.idsjmk.view.IdsJmkTicketDetailView;
import cz.aldetor.cpsk.ids.idsok.models.IdsOkTicket;
import cz.aldetor.cpsk.ids.idsok.view.IdsOkTicketDetailView;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.style.TrainTextFormatter;

import app.log.ServerTimeSync;
import tickets.TicketUtils;
import app.ui.TimeFormats;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public final class TicketCountdownTask implements Runnable {

    /**
     * 0 selects the IdpkTicketDetailView path, 1 the IdsJmkTicketDetailView path and any other
     * value the IdsOkTicketDetailView path. layout and ticket are cast to the matching classes in
     * run, so a mismatched pair fails with ClassCastException there.
     */
    public final int mode;
    public final LinearLayout layout;
    /**
     * The ticket counts as started only when the server time is strictly after this instant;
     * before that the inactive branch runs.
     */
    public final Date validityStart;
    /**
     * Epoch millis of expiry, used for the remaining-seconds arithmetic, while expiryDate is the
     * value formatted for display.
     */
    public final long expiryMillis;
    public final Date expiryDate;
    /**
     * totalSeconds, progressMax and durationSeconds change roles by mode. Mode 0 uses totalSeconds
     * as the highlight threshold, progressMax as the active bar maximum and durationSeconds as the
     * pre-start window. Mode 1 fills those roles with progressMax, totalSeconds and
     * durationSeconds; mode 2 with durationSeconds, totalSeconds and progressMax.
     */
    public final int totalSeconds;
    public final int progressMax;
    public final int durationSeconds;
    /**
     * Target instant of the pre-start minute/second countdown; the countdown is shown from a
     * window length plus 2 seconds before it.
     */
    public final long validUntilMillis;
    public final ApiBase.ApiParcelable ticket;

    /**
     * Stores the values as given, with mode supplied by the caller; the IdsOk constructor below
     * takes the same values in a different order and fixes mode to 2.
     */
    public TicketCountdownTask(LinearLayout layout, Date validityStart, long expiryMillis, Date expiryDate, int totalSeconds, int progressMax, int durationSeconds, long validUntilMillis, ApiBase.ApiParcelable ticket, int mode) {
        this.mode = mode;
        this.layout = layout;
        this.validityStart = validityStart;
        this.expiryMillis = expiryMillis;
        this.expiryDate = expiryDate;
        this.totalSeconds = totalSeconds;
        this.progressMax = progressMax;
        this.durationSeconds = durationSeconds;
        this.validUntilMillis = validUntilMillis;
        this.ticket = ticket;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                IdpkTicketDetailView ticketDetailView = (IdpkTicketDetailView) layout;
                IdpkTicket ticket = (IdpkTicket) this.ticket;
                Date localTime = ServerTimeSync.instance.getServerTime();
                // The Prague wall-clock form drives the displayed clock, the colour cycle and the
                // 30-second QR check, while the raw instant in millis drives all interval
                // arithmetic.
                LocalDateTime datetimeWithZone = new LocalDateTime(localTime.getTime(), DateTimeZone.forID("Europe/Prague"));
                long millis = localTime.getTime();
                // animatedTimeView may be null; then only the clock text and its colour are
                // skipped and the rest of the tick still runs.
                if (ticketDetailView.animatedTimeView != null) {
                    ticketDetailView.animatedTimeView.setText(datetimeWithZone.toString("d. M. yyyy HH:mm:ss"));
                    int color;
                    // Cycles the clock colour every 2 seconds through three colours: second 37
                    // gives 37 / 2 = 18 and 18 % 3 = 0, so blue; second 40 gives 20 % 3 = 2, so
                    // yellow.
                    switch ((datetimeWithZone.getSecondOfMinute() / 2 % 3)) {
                        default:
                        case 0:
                            color = R.color.idpk_blue;
                            break;
                        case 1:
                            color = R.color.idpk_main;
                            break;
                        case 2:
                            color = R.color.idpk_yellow;
                            break;
                    }
                    ticketDetailView.animatedTimeView.setTextColor(ContextCompat.getColor(ticketDetailView.getContext(), color));
                }
                // Strictly after: at exactly validityStart the ticket is still shown as not
                // started.
                if (localTime.after(validityStart)) {
                    // toSeconds truncates toward zero, so 1999 ms left gives 1 and -500 ms gives
                    // 0; the expired branch is therefore reached only once expiry is at least a
                    // full second past.
                    int remainingSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(expiryMillis - millis);
                    if (remainingSeconds >= 0) {
                        String countdownTimer = TicketUtils.formatRemaining(ticketDetailView.getContext(), localTime, expiryDate, false);
                        // At totalSeconds or fewer seconds left, the percentage text colour,
                        // background and bar drawable replace the normal active ones; with
                        // totalSeconds 300, 301 s left keeps the normal look and 300 s switches.
                        if (remainingSeconds <= totalSeconds) {
                            ticketDetailView.timerView.setTextColor(ContextCompat.getColor(ticketDetailView.getContext(), R.color.ticket_active_percentage_bottom_text_color));
                            ticketDetailView.findViewById(R.id.rl_time).setBackgroundColor(ContextCompat.getColor(ticketDetailView.getContext(), R.color.ticket_active_percentage_bottom_bg_color));
                            ticketDetailView.progressBar.setProgressDrawable(ContextCompat.getDrawable(ticketDetailView.getContext(), R.drawable.progressbar_ticket_active_percentage));
                        } else {
                            ticketDetailView.timerView.setTextColor(ContextCompat.getColor(ticketDetailView.getContext(), R.color.ticket_active_bottom_text_color));
                            ticketDetailView.findViewById(R.id.rl_time).setBackgroundColor(ContextCompat.getColor(ticketDetailView.getContext(), R.color.ticket_active_bottom_bg_color));
                            ticketDetailView.progressBar.setProgressDrawable(ContextCompat.getDrawable(ticketDetailView.getContext(), R.drawable.progressbar_ticket_active));
                        }
                        ticketDetailView.progressBar.setMax(progressMax);
                        // The bar shows seconds left, so it shrinks toward expiry; ProgressBar
                        // clamps a value above progressMax to the maximum.
                        ticketDetailView.progressBar.setProgress(remainingSeconds);
                        // Made visible again because the expired branch sets it to GONE.
                        ticketDetailView.progressBar.setVisibility(View.VISIBLE);
                        Spannable timerText = new SpannableStringBuilder(countdownTimer);
                        // Bolds the numeric part of the text. The bold runs from the first digit
                        // to either the end or the whitespace before a trailing word read from
                        // tickets_history_time_remaining_word. For "x 12 min W", where W is that
                        // word, "12 min" becomes bold.
                        Pattern firstDigit = Pattern.compile("\\d");
                        Matcher m = firstDigit.matcher(countdownTimer);
                        if (m.find()) {
                            int start = m.start();
                            int end = countdownTimer.length();
                            String endText = ticketDetailView.getContext().getString(R.string.tickets_history_time_remaining_word);
                            // (?i) makes the word match case-insensitively, and \s*$ ties it to
                            // the end of the text, so only a trailing occurrence moves the bold
                            // end.
                            m = Pattern.compile("\\s+(?i)(" + endText + ")\\s*$").matcher(countdownTimer);
                            if (m.find()) {
                                end = m.start();
                            }
                            // An EXCLUSIVE_EXCLUSIVE span may not have zero length, so the span is
                            // set only when start lies before end.
                            if (start < end) {
                                timerText.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                        ticketDetailView.timerView.setText(timerText);
                    } else {
                        // Expired: the bar is hidden and the time box gets the neutral
                        // secondary_xlight background.
                        ticketDetailView.progressBar.setVisibility(View.GONE);
                        ticketDetailView.findViewById(R.id.rl_time).setBackgroundColor(ContextCompat.getColor(ticketDetailView.getContext(), R.color.secondary_xlight));
                        // When isToday is true only HH:mm is shown; any other day adds the date as
                        // dd.MM.yyyy HH:mm.
                        String formattedExpiryDate = TimeFormats.formatDateWithPattern(expiryDate, TimeFormats.isToday(expiryDate) ? "HH:mm" : "dd.MM.yyyy HH:mm");
                        ticketDetailView.timerView.setTextColor(ContextCompat.getColor(ticketDetailView.getContext(), R.color.black));
                        ticketDetailView.timerView.setText(TrainTextFormatter.htmlToSpanned(ticketDetailView.getContext(), ticketDetailView.getContext().getString(R.string.tickets_expired_at, formattedExpiryDate)));
                    }
                } else {
                    // Not started yet: inactive palette, and the bar's maximum becomes
                    // durationSeconds, the length of the pre-start countdown.
                    ticketDetailView.findViewById(R.id.rl_time).setBackgroundColor(ContextCompat.getColor(ticketDetailView.getContext(), R.color.ticket_inactive_bottom_bg_color));
                    ticketDetailView.timerView.setTextColor(ContextCompat.getColor(ticketDetailView.getContext(), R.color.ticket_inactive_bottom_text_color));
                    ticketDetailView.progressBar.setProgressDrawable(ContextCompat.getDrawable(ticketDetailView.getContext(), R.drawable.progressbar_ticket_inactive));
                    ticketDetailView.progressBar.setMax(durationSeconds);
                    ticketDetailView.progressBar.setVisibility(View.VISIBLE);
                    // Start of the countdown window: durationSeconds plus 2 seconds before
                    // this.validUntilMillis, so 60 s gives a point 62000 ms earlier.
                    long validUntilMillis = this.validUntilMillis - (durationSeconds + 2) * 1000L;
                    // Convert the Prague wall-clock time to a Date in the default time zone, correcting for DST gaps and overlaps
                    int dayOfMonth = datetimeWithZone.getDayOfMonth();
                    Date refDate = new Date(datetimeWithZone.getYear() - 1900, datetimeWithZone.getMonthOfYear() - 1, dayOfMonth,
                            datetimeWithZone.getHourOfDay(), datetimeWithZone.getMinuteOfHour(), datetimeWithZone.getSecondOfMinute());
                    refDate.setTime(refDate.getTime() + datetimeWithZone.getMillisOfSecond());
                    TimeZone tz = TimeZone.getDefault();
                    Calendar c = Calendar.getInstance(tz);
                    c.setTime(refDate);
                    LocalDateTime cTime = LocalDateTime.fromCalendarFields(c);
                    if (cTime.isBefore(datetimeWithZone)) {
                        while (cTime.isBefore(datetimeWithZone)) {
                            c.setTimeInMillis(c.getTimeInMillis() + 60000);
                            cTime = LocalDateTime.fromCalendarFields(c);
                        }
                        while (!cTime.isBefore(datetimeWithZone)) {
                            c.setTimeInMillis(c.getTimeInMillis() - 1000);
                            cTime = LocalDateTime.fromCalendarFields(c);
                        }
                        c.setTimeInMillis(c.getTimeInMillis() + 1000);
                    } else if (cTime.equals(datetimeWithZone)) {
                        Calendar c2 = Calendar.getInstance(tz);
                        c2.setTimeInMillis(c.getTimeInMillis() - tz.getDSTSavings());
                        if (LocalDateTime.fromCalendarFields(c2).equals(datetimeWithZone)) {
                            c = c2;
                        }
                    }
                    refDate = c.getTime();
                    final long timediff = refDate.getTime();
                    // As in modes 1 and 2, the window check compares against the raw server time.
                    if (validUntilMillis <= localTime.getTime()) {
                        long untilInMillis = this.validUntilMillis - localTime.getTime();
                        int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(untilInMillis);
                        ticketDetailView.progressBar.setProgress(durationSeconds - seconds);
                        int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(untilInMillis);
                        seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(untilInMillis) - TimeUnit.MINUTES.toSeconds((minutes)));
                        // Exactly 60 s left would read 1 min 0 s; it is rewritten as 0 min 60 s,
                        // so from there down the display stays in seconds.
                        if (minutes == 1 && seconds == 0) {
                            minutes = 0;
                            seconds = 60;
                        }
                        ticketDetailView.timerView.setText(TrainTextFormatter.htmlToSpanned(ticketDetailView.getContext(), TicketUtils.formatMinutesSeconds(minutes, ticketDetailView.getContext(), seconds)));
                    } else {
                        // Before the window the bar is empty and checkInCountdown is tried first;
                        // when it returns null, the validity-begins warning for validityStart is
                        // shown instead.
                        ticketDetailView.progressBar.setProgress(0);
                        SpannedString sp = TicketUtils.checkInCountdown(ticketDetailView.getContext(), ticket.getValidFrom(), ticket.getActivationProtection());
                        if (sp != null) {
                            ticketDetailView.timerView.setText(sp);
                        } else {
                            ticketDetailView.timerView.setText(TicketUtils.validityBeginsWarning(ticketDetailView.getContext(), validityStart));
                        }
                    }
                }
                // Reposts the task stored on the view, not this instance, so clearing or replacing
                // countdownTask stops or redirects the loop; each tick repaints before scheduling
                // the next.
                if (ticketDetailView.countdownTask != null) {
                    ticketDetailView.handler.postDelayed(ticketDetailView.countdownTask, 1000);
                }
                // Reloads the QR code only on ticks whose Prague second is 0 or 30; a tick landing
                // on any other second skips it.
                if (datetimeWithZone.getSecondOfMinute() % 30 == 0) {
                    ticketDetailView.loadQrCode(ticket);
                }
                break;
            case 1:
                IdsJmkTicketDetailView view = (IdsJmkTicketDetailView) layout;
                IdsJmkTicket ticket1 = (IdsJmkTicket) this.ticket;
                // With no context nothing is painted and nothing is reposted, so the refresh loop
                // for this view ends here.
                if (view.context != null) {
                    Date localTime2 = ServerTimeSync.instance.getServerTime();
                    LocalDateTime datetimeWithZone2 = new LocalDateTime(localTime2.getTime(), DateTimeZone.forID("Europe/Prague"));
                    long millis2 = localTime2.getTime();
                    int colorResp = R.color.ids_jmk_ticket_color1;
                    // nextInt(0, 5) returns 0 to 4; 0 matches no case and keeps color1, so each
                    // tick paints the subtitle in one of five colours at random.
                    switch (ThreadLocalRandom.current().nextInt(0, 4 + 1)) {
                        case 1:
                            colorResp = R.color.ids_jmk_ticket_color2;
                            break;
                        case 2:
                            colorResp = R.color.ids_jmk_ticket_color3;
                            break;
                        case 3:
                            colorResp = R.color.ids_jmk_ticket_color4;
                            break;
                        case 4:
                            colorResp = R.color.ids_jmk_ticket_color5;
                            break;
                    }
                    view.subtitleView.setTextColor(ContextCompat.getColor(view.context, colorResp));

                    // The code comes from the view's own ticket field, and the time is the Prague
                    // clock as HH:mm:ss.
                    view.subtitleView.setText(view.getResources().getString(R.string.tickets_idsjmk_subtitle, view.ticket.getTicketCode(), datetimeWithZone2.toString("HH:mm:ss")));

                    if (localTime2.after(validityStart)) {
                        int secondsUntil = (int) TimeUnit.MILLISECONDS.toSeconds(expiryMillis - millis2);
                        if (secondsUntil >= 0) {
                            String validText = TicketUtils.formatRemaining(view.context, localTime2, this.expiryDate, true);
                            secondsUntil = totalSeconds - (totalSeconds - secondsUntil);
                            // Mode 1 uses progressMax as the palette threshold and totalSeconds as
                            // the bar maximum, the reverse of mode 0's roles.
                            if (secondsUntil <= progressMax) {
                                view.bottomView.setTextColor(ContextCompat.getColor(view.context, R.color.ticket_active_percentage_bottom_text_color));
                                view.bottomView.setBackground(ContextCompat.getDrawable(view.context, R.color.ticket_active_percentage_bottom_bg_color));
                                view.progressBar.setProgressDrawable(ContextCompat.getDrawable(view.context, R.drawable.progressbar_ticket_active_percentage));
                            } else {
                                view.bottomView.setTextColor(ContextCompat.getColor(view.context, R.color.ticket_active_bottom_text_color));
                                view.bottomView.setBackground(ContextCompat.getDrawable(view.context, R.color.ticket_active_bottom_bg_color));
                                view.progressBar.setProgressDrawable(ContextCompat.getDrawable(view.context, R.drawable.progressbar_ticket_active));
                            }
                            view.progressBar.setMax(totalSeconds);
                            view.progressBar.setProgress(secondsUntil);
                            view.bottomView.setText(TrainTextFormatter.htmlToSpanned(view.context, validText));
                        } else {
                            view.progressBar.setVisibility(View.GONE);
                            view.bottomView.setBackgroundColor(ContextCompat.getColor(view.context, R.color.secondary_xlight));
                            String formattedExpiry = TimeFormats.formatDateWithPattern(this.expiryDate, TimeFormats.isToday(this.expiryDate) ? "HH:mm" : "dd.MM.yyyy HH:mm");
                            view.bottomView.setTextColor(ContextCompat.getColor(view.context, R.color.black));
                            view.bottomView.setText(TrainTextFormatter.htmlToSpanned(view.context, view.context.getString(R.string.tickets_expired_at, formattedExpiry)));
                        }
                    } else {
                        view.bottomView.setTextColor(ContextCompat.getColor(view.context, R.color.ticket_inactive_bottom_text_color));
                        view.bottomView.setBackground(ContextCompat.getDrawable(view.context, R.color.ticket_inactive_bottom_bg_color));
                        view.progressBar.setProgressDrawable(ContextCompat.getDrawable(view.context, R.drawable.progressbar_ticket_inactive));
                        view.progressBar.setMax(durationSeconds);
                        // The window opens durationSeconds plus 2 seconds before validUntilMillis,
                        // as in mode 0; the minute/second split and the 60-second rewrite below
                        // follow the same arithmetic.
                        if (this.validUntilMillis - (durationSeconds + 2) * 1000 <= localTime2.getTime()) {
                            long untilInMillis2 = this.validUntilMillis - localTime2.getTime();
                            int seconds2 = (int) TimeUnit.MILLISECONDS.toSeconds(untilInMillis2);
                            int minutes2 = (int) TimeUnit.MILLISECONDS.toMinutes(untilInMillis2);
                            int seconds3 = (int) (TimeUnit.MILLISECONDS.toSeconds(untilInMillis2) - TimeUnit.MINUTES.toSeconds((minutes2)));
                            view.progressBar.setProgress(durationSeconds - seconds2);
                            if (minutes2 == 1 && seconds3 == 0) {
                                minutes2 = 0;
                                seconds3 = 60;
                            }
                            view.bottomView.setText(TrainTextFormatter.htmlToSpanned(view.context, TicketUtils.formatMinutesSeconds(minutes2, view.context, seconds3)));
                        } else {
                            view.progressBar.setProgress(0);
                            SpannedString expiresIn = TicketUtils.checkInCountdown(view.context, ticket1.getValidFrom(), ticket1.getActivationProtection());
                            if (expiresIn != null) {
                                view.bottomView.setText(expiresIn);
                            } else {
                                view.bottomView.setText(TicketUtils.validityBeginsWarning(view.context, this.validityStart));
                            }
                        }
                    }
                    // setupTickets runs on every tick, after the bottom line is painted and before
                    // the next tick is queued.
                    view.setupTickets();
                    if (view.refreshTask != null) {
                        // As in mode 0, the loop continues only while the view holds a non-null
                        // refreshTask.
                        view.handler.postDelayed(view.refreshTask, 1000);
                    }
                }
                break;
            default:
                IdsOkTicketDetailView view2 = (IdsOkTicketDetailView) layout;
                IdsOkTicket ticket2 = (IdsOkTicket) this.ticket;
                // Same context guard as mode 1: without a context there is no update, no
                // reschedule and no QR reload.
                if (view2.context != null) {
                    Date localTime3 = ServerTimeSync.instance.getServerTime();
                    LocalDateTime datetimeWithZone3 = new LocalDateTime(localTime3.getTime(), DateTimeZone.forID("Europe/Prague"));
                    long millis3 = localTime3.getTime();
                    // Holds the Prague second of the minute, 0 to 59, used below for the 30-second
                    // QR reload.
                    long secondsSinceEpoch = datetimeWithZone3.getSecondOfMinute();
                    view2.timeView.setText(datetimeWithZone3.toString("HH:mm:ss"));
                    if (localTime3.after(this.validityStart)) {
                        int secondsUntil2 = (int) TimeUnit.MILLISECONDS.toSeconds(this.expiryMillis - millis3);
                        if (secondsUntil2 >= 0) {
                            String validText2 = TicketUtils.formatRemaining(view2.context, localTime3, this.expiryDate, true);
                            int secondsUntil3 = totalSeconds - (totalSeconds - secondsUntil2);
                            // Mode 2 switches to the percentage look at durationSeconds or fewer
                            // seconds left and uses totalSeconds as the bar maximum.
                            if (secondsUntil3 <= this.durationSeconds) {
                                view2.validToView.setTextColor(ContextCompat.getColor(view2.context, R.color.ticket_active_percentage_bottom_text_color));
                                view2.timeLayout.setBackgroundColor(ContextCompat.getColor(view2.context, R.color.ticket_active_percentage_bottom_bg_color));
                                view2.progressBar.setProgressDrawable(ContextCompat.getDrawable(view2.context, R.drawable.progressbar_ticket_active_percentage));
                            } else {
                                view2.validToView.setTextColor(ContextCompat.getColor(view2.context, R.color.ticket_active_bottom_text_color));
                                view2.timeLayout.setBackgroundColor(ContextCompat.getColor(view2.context, R.color.ticket_active_bottom_bg_color));
                                view2.progressBar.setProgressDrawable(ContextCompat.getDrawable(view2.context, R.drawable.progressbar_ticket_active));
                            }
                            view2.progressBar.setMax(totalSeconds);
                            view2.progressBar.setProgress(secondsUntil3);
                            view2.progressBar.setVisibility(View.VISIBLE);
                            view2.validToView.setText(TrainTextFormatter.htmlToSpanned(view2.context, validText2));
                        } else {
                            view2.progressBar.setVisibility(View.GONE);
                            view2.timeLayout.setBackgroundColor(ContextCompat.getColor(view2.context, R.color.secondary_xlight));
                            String formattedExpiry2 = TimeFormats.formatDateWithPattern(this.expiryDate, TimeFormats.isToday(this.expiryDate) ? "HH:mm" : "dd.MM.yyyy HH:mm");
                            view2.validToView.setTextColor(ContextCompat.getColor(view2.context, R.color.black));
                            view2.validToView.setText(TrainTextFormatter.htmlToSpanned(view2.context, view2.context.getString(R.string.tickets_expired_at, formattedExpiry2)));
                        }
                    } else {
                        view2.validToView.setTextColor(ContextCompat.getColor(view2.context, R.color.ticket_inactive_bottom_text_color));
                        view2.timeLayout.setBackgroundColor(ContextCompat.getColor(view2.context, R.color.ticket_inactive_bottom_bg_color));
                        view2.progressBar.setProgressDrawable(ContextCompat.getDrawable(view2.context, R.drawable.progressbar_ticket_inactive));
                        // Before validity, mode 2 uses progressMax as the pre-start window. It is
                        // both the bar maximum and, plus 2 seconds, the lead before
                        // validUntilMillis.
                        view2.progressBar.setMax(progressMax);
                        view2.progressBar.setVisibility(View.VISIBLE);
                        if (this.validUntilMillis - (progressMax + 2) * 1000L <= localTime3.getTime()) {
                            long untilInMillis3 = this.validUntilMillis - localTime3.getTime();
                            int seconds4 = (int) TimeUnit.MILLISECONDS.toSeconds(untilInMillis3);
                            int minutes3 = (int) TimeUnit.MILLISECONDS.toMinutes(untilInMillis3);
                            int seconds5 = (int) (TimeUnit.MILLISECONDS.toSeconds(untilInMillis3) - TimeUnit.MINUTES.toSeconds((minutes3)));
                            view2.progressBar.setProgress(progressMax - seconds4);
                            if (minutes3 == 1 && seconds5 == 0) {
                                minutes3 = 0;
                                seconds5 = 60;
                            }
                            view2.validToView.setText(TrainTextFormatter.htmlToSpanned(view2.context, TicketUtils.formatMinutesSeconds(minutes3, view2.context, seconds5)));
                        } else {
                            view2.progressBar.setProgress(0);
                            SpannedString expiresIn2 = TicketUtils.checkInCountdown(view2.context, ticket2.getValidFrom(), ticket2.getActivationProtection());
                            if (expiresIn2 != null) {
                                view2.validToView.setText(expiresIn2);
                            } else {
                                view2.validToView.setText(TicketUtils.validityBeginsWarning(view2.context, this.validityStart));
                            }
                        }
                    }
                    view2.setupTickets();
                    if (view2.countdown != null) {
                        view2.handler.postDelayed(view2.countdown, 1000);
                    }
                    // Same 30-second QR reload as mode 0, done only on ticks landing on second 0
                    // or 30.
                    if (secondsSinceEpoch % 30 == 0) {
                        view2.loadQrCode(ticket2);
                    }
                }
        }
    }

    /**
     * IdsOk constructor: fixes mode to 2 and takes totalSeconds and progressMax before the dates,
     * unlike the general constructor.
     */
    public TicketCountdownTask(IdsOkTicketDetailView layout, int totalSeconds, int progressMax, Date validityStart, long expiryMillis, Date expiryDate, int durationSeconds, long validUntilMillis, IdsOkTicket ticket) {
        this.mode = 2;
        this.layout = layout;
        this.totalSeconds = totalSeconds;
        this.progressMax = progressMax;
        this.validityStart = validityStart;
        this.expiryMillis = expiryMillis;
        this.expiryDate = expiryDate;
        this.durationSeconds = durationSeconds;
        this.validUntilMillis = validUntilMillis;
        this.ticket = ticket;
    }

}
