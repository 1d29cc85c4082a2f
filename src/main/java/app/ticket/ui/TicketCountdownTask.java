/*
 * Refreshes a ticket detail view from the server-synchronised clock on each run, then queues the
 * next run. Each run shows the current Prague time and then picks one of three states. After
 * validFrom and not yet a full second past deadlineMillis, it shows a green or orange countdown
 * with a filling bar. Once past that deadline, it shows the expiry time with the bar hidden. Up to
 * validFrom, it shows a red section with an activation or start countdown. The loop reposts
 * view.updateTask rather than this instance, and the QR code is refreshed at seconds 0 and 30.
 */
package app.ticket.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.ids.idzk.models.IdzkTicket;
import cz.aldetor.cpsk.ids.idzk.view.IdzkTicketDetailView;
import cz.aldetor.cpsk.style.TrainTextFormatter;

import app.log.ServerTimeSync;
import app.ui.TimeFormats;
import tickets.TicketUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Runnable that updates the countdown timer display of a ticket and reschedules itself every second.
 */
public final class TicketCountdownTask implements Runnable {

    public final IdzkTicketDetailView view;
    public final Date validFrom;
    /**
     * Absolute epoch-millisecond deadline that drives the active-state colours and bar; validTo
     * only feeds the remaining text and the expiry date.
     */
    public final long deadlineMillis;
    public final Date validTo;
    /**
     * maxSeconds is the bar's full range in the active state; warningSeconds is the remaining-time
     * limit at or below which orange styling applies.
     */
    public final int maxSeconds;
    public final int warningSeconds;
    /**
     * When darkMode is false, the resources with the _dark suffix are picked; when it is true, the
     * ones without it are used.
     */
    public final boolean darkMode;
    /**
     * durationSeconds sizes the bar in the not-yet-valid state and, together with endMillis (epoch
     * milliseconds), decides when the minute-and-second countdown starts.
     */
    public final int durationSeconds;
    public final long endMillis;
    public final IdzkTicket ticket;

    public TicketCountdownTask(IdzkTicketDetailView view, Date validFrom, long deadlineMillis, Date validTo, int maxSeconds, int warningSeconds, boolean darkMode, int durationSeconds, long endMillis, IdzkTicket ticket) {
        this.view = view;
        this.validFrom = validFrom;
        this.deadlineMillis = deadlineMillis;
        this.validTo = validTo;
        this.maxSeconds = maxSeconds;
        this.warningSeconds = warningSeconds;
        this.darkMode = darkMode;
        this.durationSeconds = durationSeconds;
        this.endMillis = endMillis;
        this.ticket = ticket;
    }

    @Override
    public final void run() {
        View the_time_section_layout = this.view.timeSection;
        // 0 is View.VISIBLE, so the section shows whatever state it was left in.
        the_time_section_layout.setVisibility(0);
        // A single server-time read feeds every comparison below, so state, colours and text agree
        // within one tick.
        Date serverTime = ServerTimeSync.instance.getServerTime();
        LocalDateTime currentTime = new LocalDateTime(serverTime.getTime(), DateTimeZone.forID("Europe/Prague"));
        long nowMillis = serverTime.getTime();
        // Second of the minute in Prague time, kept for the QR refresh check at the end.
        long secondsValue = currentTime.getSecondOfMinute();
        this.view.animatedTimeView.setText(currentTime.toString("HH:mm:ss"));
        long remainingMillis = deadlineMillis - nowMillis;
        if (serverTime.after(validFrom)) {
            // toSeconds truncates toward zero, so -500 ms gives 0 and still counts as active; only
            // -1000 ms or less yields a negative value and the expired branch.
            int own_deadline_seconds = (int) TimeUnit.MILLISECONDS.toSeconds(remainingMillis);
            if (own_deadline_seconds >= 0) {
                // The text counts down to validTo, while colours and the bar use deadlineMillis.
                String remainingString = TicketUtils.formatRemaining(this.view.getContext(), serverTime, validTo, false);
                if (own_deadline_seconds >= 3600 && own_deadline_seconds < 3660) {// 1h 0m to 1h 1m
                    remainingString = this.view.getContext().getString(R.string.tickets_hours_remaining, 1);
                }
                // The bar fills with elapsed time: with maxSeconds 3600 and 1000 s left, progress
                // is 2600.
                int elapsedSeconds = maxSeconds - own_deadline_seconds;
                int warningThreshold = maxSeconds - warningSeconds;
                // Equivalent to own_deadline_seconds <= warningSeconds: with maxSeconds 3600 and
                // warningSeconds 300, 299 s left gives 3301 >= 3300 (orange), and 301 s gives 3299
                // (green).
                if (elapsedSeconds >= warningThreshold) {
                    TextView textView = this.view.validToValue;
                    Context context = this.view.getContext();
                    int textColor = R.color.idzk_time_orange_text;
                    if (!darkMode) {
                        textColor = R.color.idzk_time_orange_text_dark;
                    }
                    textView.setTextColor(ContextCompat.getColor(context, textColor));
                    IdzkTicketDetailView detailView = this.view;
                    Context sectionContext = detailView.getContext();
                    int backgroundColor = R.color.idzk_time_orange_bg;
                    if (!darkMode) {
                        backgroundColor = R.color.idzk_time_orange_bg_dark;
                    }
                    detailView.timeSection.setSectionBackgroundColor(ContextCompat.getColor(sectionContext, backgroundColor));
                    ProgressBar progressBar = this.view.progressBar;
                    Context barContext = this.view.getContext();
                    int drawable = R.drawable.progressbar_ticket_active_percentage_idzk;
                    if (!darkMode) {
                        drawable = R.drawable.progressbar_ticket_active_percentage_idzk_dark;
                    }
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(barContext, drawable));
                } else {
                    TextView textView = this.view.validToValue;
                    Context context = this.view.getContext();
                    int textColor = R.color.idzk_time_green_text;
                    if (!darkMode) {
                        textColor = R.color.idzk_time_green_text_dark;
                    }
                    textView.setTextColor(ContextCompat.getColor(context, textColor));
                    IdzkTicketDetailView detailView = this.view;
                    Context sectionContext = detailView.getContext();
                    int backgroundColor = R.color.idzk_time_green_bg;
                    if (!darkMode) {
                        backgroundColor = R.color.idzk_time_green_bg_dark;
                    }
                    detailView.timeSection.setSectionBackgroundColor(ContextCompat.getColor(sectionContext, backgroundColor));
                    ProgressBar progressBar = this.view.progressBar;
                    Context barContext = this.view.getContext();
                    int drawable = R.drawable.progressbar_ticket_active_idzk;
                    if (!darkMode) {
                        drawable = R.drawable.progressbar_ticket_active_idzk_dark;
                    }
                    progressBar.setProgressDrawable(ContextCompat.getDrawable(barContext, drawable));
                }
                // ProgressBar clamps progress to max, so max is set first to keep a larger elapsed
                // value from being cut to an old max.
                this.view.progressBar.setMax(maxSeconds);
                this.view.progressBar.setProgress(elapsedSeconds);
                this.view.progressBar.setVisibility(0);
                TextView remainingView = this.view.validToValue;
                SpannableStringBuilder builder = new SpannableStringBuilder(remainingString);
                // bold from the first digit up to the trailing "remaining" word
                Matcher matcher = Pattern.compile("\\d").matcher(remainingString);
                // Text with no digit gets no bold span.
                if (matcher.find()) {
                    int start = matcher.start();
                    int end = remainingString.length();
                    // The localized word resource is inserted into the pattern as is; (?i) makes
                    // it case-insensitive, and the match must end the string after optional
                    // whitespace.
                    Matcher matcher2 = Pattern.compile("\\s+(?i)(" + this.view.getContext().getString(R.string.tickets_history_time_remaining_word) + ")\\s*$").matcher(remainingString);
                    if (matcher2.find()) end = matcher2.start();
                    // Example: for "Valid 2 h 15 min W", with W the resource word, start is 6 and
                    // end is 16, so "2 h 15 min" is bolded; without W the span runs to the end.
                    if (start < end) {
                        // 1 is Typeface.BOLD, and 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text
                        // inserted at either edge is not bolded.
                        builder.setSpan(new StyleSpan(1), start, end, 33);
                    }
                }
                remainingView.setText(builder);
            } else {
                // 8 is View.GONE, so the bar takes no space after the deadline, and the section
                // returns to the card background.
                this.view.progressBar.setVisibility(8);
                this.view.timeSection.setSectionBackgroundColor(ContextCompat.getColor(this.view.getContext(), R.color.idzk_card_bg));
                // Shows only the time when validTo is today, and the full date and time otherwise.
                String format = TimeFormats.formatDateWithPattern(validTo,
                        TimeFormats.isToday(validTo) ? "HH:mm" : "dd.MM.yyyy HH:mm");
                this.view.validToValue.setTextColor(ContextCompat.getColor(this.view.getContext(), R.color.idzk_text_primary));
                this.view.validToValue.setText(TrainTextFormatter.htmlToSpanned(this.view.getContext(), this.view.getContext().getString(R.string.tickets_expired_at, format)));
            }
        } else {
            // Reached when server time is at or before validFrom, since after() is strict.
            TextView textView = this.view.validToValue;
            Context context = this.view.getContext();
            int textColor = R.color.idzk_time_red_text;
            if (!darkMode) {
                textColor = R.color.idzk_time_red_text_dark;
            }
            textView.setTextColor(ContextCompat.getColor(context, textColor));
            IdzkTicketDetailView detailView = this.view;
            Context sectionContext = detailView.getContext();
            int backgroundColor = R.color.idzk_time_red_bg;
            if (!darkMode) {
                backgroundColor = R.color.idzk_time_red_bg_dark;
            }
            detailView.timeSection.setSectionBackgroundColor(ContextCompat.getColor(sectionContext, backgroundColor));
            ProgressBar progressBar = this.view.progressBar;
            Context barContext = this.view.getContext();
            int drawable = R.drawable.progressbar_ticket_inactive_idzk;
            if (!darkMode) {
                drawable = R.drawable.progressbar_ticket_inactive_idzk_dark;
            }
            progressBar.setProgressDrawable(ContextCompat.getDrawable(barContext, drawable));
            this.view.progressBar.setMax(this.durationSeconds);
            this.view.progressBar.setVisibility(0);
            // True once endMillis is at most durationSeconds + 2 seconds away: with
            // durationSeconds 120, the countdown starts 122 s before endMillis.
            if (this.endMillis - (((long) (this.durationSeconds + 2)) * 1000) <= serverTime.getTime()) {
                long timeLeft = this.endMillis - serverTime.getTime();
                int timeLeftSec = (int) TimeUnit.MILLISECONDS.toSeconds(timeLeft);
                int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(timeLeft);
                // Seconds within the current minute: 100500 ms left gives timeLeftSec 100, minutes
                // 1 and seconds 40, and progress is durationSeconds - 100.
                int seconds = (int) (TimeUnit.MILLISECONDS.toSeconds(timeLeft) - TimeUnit.MINUTES.toSeconds((long) minutes));
                this.view.progressBar.setProgress(this.durationSeconds - timeLeftSec);
                // exactly one minute left is shown as 0 minutes and 60 seconds
                int displayMinutes = 0;
                // Other values pass through: 59999 ms gives 0 min 59 s, and 61000 ms gives 1 min 1
                // s.
                if (minutes == 1 && seconds == 0) seconds = 60;
                else displayMinutes = minutes;
                this.view.validToValue.setText(TrainTextFormatter.htmlToSpanned(this.view.getContext(), TicketUtils.formatMinutesSeconds(displayMinutes, this.view.getContext(), seconds)));
            } else {
                this.view.progressBar.setProgress(0);
                // A null result falls back to the generic validity-start warning for validFrom.
                SpannedString checkInCountdownText = TicketUtils.checkInCountdown(this.view.getContext(), ticket.getValidFrom(), ticket.getActivationProtection());
                if (checkInCountdownText != null) {
                    this.view.validToValue.setText(checkInCountdownText);
                } else {
                    this.view.validToValue.setText(TicketUtils.validityBeginsWarning(this.view.getContext(), validFrom));
                }
            }
        }
        // Setting view.updateTask to null ends the loop after this tick; otherwise the view's
        // handler runs that task again about a second later.
        TicketCountdownTask task = this.view.updateTask;
        if (task != null) {
            this.view.handler.postDelayed(task, 1000);
        }
        // A tick that drifts past second 0 or 30 without landing on it skips that QR refresh.
        if (secondsValue % 30 == 0) {
            this.view.updateQrCode(ticket);
        }
    }
}
