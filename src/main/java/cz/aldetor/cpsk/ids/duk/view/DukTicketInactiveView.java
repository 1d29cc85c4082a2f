/*
 * Binds a DUK ticket model to a card layout and keeps the bottom strip of active tickets current
 * through a repeating countdown task. After inflation the child views are looked up once. setData
 * then fills the price, zone and product texts and picks one bottom-strip presentation: a validity
 * progress bar, a countdown to the start of validity, a refund, cancellation or expiry note, or an
 * activate button. The countdown runs on the view's handler. setData and detaching remove it, and
 * attaching reposts it only if the last setData started it.
 */
package cz.aldetor.cpsk.ids.duk.view;

import android.content.Context;
import android.os.Handler;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.callback.CallbackDispatcher;
import listeners.TicketActionCallback;
import app.ticket.listeners.InactiveClickListener;
import app.ticket.listeners.InactiveLayoutListener;
import app.ui.TimeFormats;
import app.log.ServerTimeSync;
import display.DisplayUtils;
import tickets.TicketUtils;
import ticket.ui.CountdownTicker;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.ids.duk.models.DukTicket;
import cz.aldetor.cpsk.ids.duk.models.Zone;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import cz.aldetor.cpsk.view.ArrowView;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * View showing a DUK ticket together with its validity or history state.
 */
public class DukTicketInactiveView extends RelativeLayout {

    public static final int zero = 0;
    public final Context context;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the view. Every post and removal of the countdown goes through it.
     */
    public final Handler handler;
    public RelativeLayout rootLayout;
    public ImageView typeIcon;
    public TextView priceText;
    public TextView fromZoneText;
    public ArrowView arrowView;
    public TextView toZoneText;
    public TextView fromDateText;
    public TextView toDateText;
    public TextView typeTimeText;
    public LinearLayout bottomLayout;
    public TextView activateText;
    public TextView bottomText;
    public View dividerView;
    public ProgressBar progressBar;
    /**
     * Replaced on every non-null setData call. It receives progressBar and bottomText when it is
     * built.
     */
    public CountdownTicker progressTask;
    public ImageView optionsIcon;
    /**
     * Set only once setData has configured and posted progressTask. onAttachedToWindow reads it to
     * decide whether to restart the countdown after the view returns to a window.
     */
    private boolean tickerActive;

    public DukTicketInactiveView(Context context) {
        super(context);
        this.context = context;
        this.handler = new Handler();
    }

    public DukTicketInactiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.handler = new Handler();
    }

    public DukTicketInactiveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.handler = new Handler();
    }

    /**
     * Caches the child views once inflation is done. setData uses these fields without null
     * checks, so it must only be called on an inflated instance.
     */
    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        rootLayout = findViewById(R.id.rl_top);
        typeIcon = findViewById(R.id.iv_ticket_type);
        priceText = findViewById(R.id.tv_ticket_price);
        optionsIcon = findViewById(R.id.iv_ticket_options);
        fromZoneText = findViewById(R.id.tv_ticket_from);
        arrowView = findViewById(R.id.v_arrow);
        toZoneText = findViewById(R.id.tv_ticket_to);
        fromDateText = findViewById(R.id.tv_from_date);
        toDateText = findViewById(R.id.tv_to_date);
        typeTimeText = findViewById(R.id.tv_type_time);
        bottomLayout = findViewById(R.id.ll_bottom);
        activateText = findViewById(R.id.tv_ticket_activate);
        bottomText = findViewById(R.id.tv_ticket_bottom);
        dividerView = findViewById(R.id.v_ticket_divider);
        progressBar = findViewById(R.id.pb_ticket);
    }

    /**
     * Reposts the countdown when the view is attached again. Removing it first keeps a pending
     * post from being queued twice.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (tickerActive) {
            handler.removeCallbacks(progressTask);
            handler.post(progressTask);
        }
    }

    /**
     * Stops pending countdown ticks while the view is off-screen. tickerActive is left as it is,
     * so a later attach can resume the countdown.
     */
    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(progressTask);
        super.onDetachedFromWindow();
    }

    /**
     * Does nothing for null data. Each call first cancels the previous countdown, so rebinding a
     * recycled view never leaves the old ticket's task running. appLog is only used by the
     * activate button in the inactive branch.
     */
    public void setData(final DukTicket data, final TicketActionCallback appLog) {
        if (data != null) {
            handler.removeCallbacks(progressTask);
            tickerActive = false;
            // The ticker is built before the state branches, so an inactive ticket also gets a
            // fresh one. It is only posted in the active branch, and only when the duration is
            // positive.
            progressTask = new CountdownTicker(getContext(), handler, progressBar, bottomText);
            typeIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_duk_ticket));
            final Zone from = data.getZoneFrom();
            final Zone to = data.getZoneTo();
            // Set to mode 0 here. The inactive branch replaces it with mode 1.
            setOnClickListener(new InactiveClickListener(this, 0));
            priceText.setText(context.getString(R.string.tickets_purchase_price_hint, TicketUtils.formatFloat(data.getPrice())));
            fromDateText.setVisibility(View.GONE);
            toDateText.setVisibility(View.GONE);
            // The from-arrow-to display needs both zones. If either is missing, the card falls
            // back to the network-wide label and hides the arrow and the second zone.
            if (from != null && to != null) {
                arrowView.setVisibility(View.VISIBLE);
                toZoneText.setVisibility(View.VISIBLE);
                fromZoneText.setText(TrainTextFormatter.htmlToSpanned(context, context.getString(R.string.tickets_purchase_zones_selection_zone_hint, String.valueOf(from.getId()), from.getName())));
                toZoneText.setText(TrainTextFormatter.htmlToSpanned(context, context.getString(R.string.tickets_purchase_zones_selection_zone_hint, String.valueOf(to.getId()), to.getName())));
            } else {
                // No zones: the ticket is valid in the whole network.
                arrowView.setVisibility(View.GONE);
                toZoneText.setVisibility(View.GONE);
                fromZoneText.setText(context.getString(R.string.tickets_network_wide_type));
            }
            DisplayUtils.runOnGlobalLayout(rootLayout, new InactiveLayoutListener(this, 0));
            String type = data.getProduct().getType();
            String durationStr;
            // Single tickets are described by their validity in minutes and other products by a
            // day count. formatDuration receives exactly one of the two, with null for the other.
            if ("single".equals(type)) {
                durationStr = TicketUtils.formatDuration(getContext(), data.getProduct().getValidDurationMinutes(), null);
            } else {
                durationStr = TicketUtils.formatDuration(getContext(), null, data.getProduct().getDays());
            }
            typeTimeText.setText(data.getProduct().getCpName() + " / " + durationStr);
            // Set up values based on the state of ticket.
            if (data.isActive()) {
                // The protection window and the duration are in seconds, and every time comparison
                // below uses the server clock from ServerTimeSync rather than the device clock.
                Integer activationProtectionSeconds = data.getActivationProtection();
                float durationSeconds = data.getDuration();
                Date validSinceDate = data.getValidSinceDate();
                Date validUntilDate = data.getValidUntilDate();
                Date currentDate = ServerTimeSync.instance.getServerTime();
                // Taps on the bottom strip do nothing while the ticket is active.
                bottomLayout.setOnClickListener(null);
                // With a zero or negative duration, the bottom strip and progress bar keep
                // whatever state the layout or an earlier bind left, and no countdown is started.
                if (durationSeconds > 0) {
                    progressBar.setVisibility(View.VISIBLE);
                    dividerView.setVisibility(View.GONE);
                    activateText.setVisibility(View.GONE);
                    bottomText.setVisibility(View.VISIBLE);
                    if (currentDate.after(validSinceDate)) { // Validity has started: colours depend on the remaining time.
                        long timeRemainingInMillis = validUntilDate.getTime() - currentDate.getTime();
                        int min = (int) durationSeconds;
                        int secondsRemaining = (int) TimeUnit.MILLISECONDS.toSeconds(timeRemainingInMillis);
                        int percentage = TicketUtils.convertHundredsToTens((int) durationSeconds);
                        // Because min is the truncated duration, this reduces to secondsRemaining.
                        // For a 3600 s ticket with 600 s left it is 3600 - (3600 - 600) = 600, so
                        // the threshold test and the bar below work on remaining seconds.
                        int secondsElapsed = (int) ((int) durationSeconds - (min - secondsRemaining));

                        // Once that value falls to the threshold derived from the duration, the
                        // strip switches to the percentage colours. Above the threshold the normal
                        // active colours apply.
                        if (secondsElapsed <= percentage) {
                            bottomText.setTextColor(ContextCompat.getColor(context, R.color.ticket_active_percentage_bottom_text_color));
                            bottomText.setBackgroundColor(ContextCompat.getColor(context, R.color.ticket_active_percentage_bottom_bg_color));
                            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progressbar_ticket_active_percentage));
                        } else {
                            bottomText.setTextColor(ContextCompat.getColor(context, R.color.ticket_active_bottom_text_color));
                            bottomText.setBackgroundColor(ContextCompat.getColor(context, R.color.ticket_active_bottom_bg_color));
                            progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progressbar_ticket_active));
                        }

                        String remainingTime = TicketUtils.formatRemaining(context, currentDate, validUntilDate, true);
                        bottomText.setText(TrainTextFormatter.htmlToSpanned(context, remainingTime));
                        // The bar's maximum is the whole duration in seconds, so the progress set
                        // next is read against the full validity length.
                        progressBar.setMax((int) durationSeconds);
                        progressBar.setProgress(secondsElapsed);
                    } else {
                        // Validity has not started yet, so the strip uses the inactive colours.
                        // The bar measures the activation protection window instead of the ticket
                        // duration.
                        bottomText.setTextColor(ContextCompat.getColor(context, R.color.ticket_inactive_bottom_text_color));
                        bottomText.setBackgroundColor(ContextCompat.getColor(context, R.color.ticket_inactive_bottom_bg_color));
                        progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progressbar_ticket_inactive));
                        progressBar.setMax(activationProtectionSeconds);
                        if ((validSinceDate.getTime() - (activationProtectionSeconds * 1000)) <= currentDate.getTime()) {  // Within the activation protection window: show a countdown.
                            // Example: validity from 12:10:00 with 600 s of protection and a
                            // server time of 12:05:30 gives a 270000 ms difference. The text shows
                            // 4 minutes and 30 seconds, and the bar stands at 600 - 270 = 330.
                            long timeDiffLong = validSinceDate.getTime() - currentDate.getTime();
                            int minutesLeft = (int) TimeUnit.MILLISECONDS.toMinutes(timeDiffLong);
                            int secondsLeft = (int) (TimeUnit.MILLISECONDS.toSeconds(timeDiffLong) - TimeUnit.MINUTES.toSeconds(minutesLeft));
                            int secondsElapsed = ((int) activationProtectionSeconds) - (int) TimeUnit.MILLISECONDS.toSeconds(timeDiffLong);
                            progressBar.setProgress(secondsElapsed);
                            String formatted = TicketUtils.formatMinutesSeconds(minutesLeft, context, secondsLeft);
                            bottomText.setText(TrainTextFormatter.htmlToSpanned(context, formatted));
                        } else {
                            // Before the window opens the bar stays empty. The text comes from
                            // checkInCountdown, and when that returns null a warning with the
                            // validity start time is shown instead.
                            progressBar.setProgress(0);
                            SpannedString spanned = TicketUtils.checkInCountdown(context, data.getValidSince(), data.getActivationProtection());
                            if (spanned != null) {
                                bottomText.setText(spanned);
                            } else {
                                bottomText.setText(TicketUtils.validityBeginsWarning(context, validSinceDate));
                            }
                        }
                    }
                    // The ticker gets the same duration, protection window and threshold that were
                    // used for the first frame above. It is then posted at once so it can keep
                    // updating the bar and the text.
                    progressTask.totalSeconds = (int) durationSeconds;
                    progressTask.inactiveTicketWindow = activationProtectionSeconds;
                    progressTask.ticketValidTo = validSinceDate;
                    progressTask.ticketValidFrom = validUntilDate;
                    progressTask.shouldTicketNotifyWhenDone = false;
                    progressTask.state = R.color.ticket_active_bottom_text_color;
                    progressTask.thresholdForDanger = TicketUtils.convertHundredsToTens((int) durationSeconds);
                    progressTask.owner = new CallbackDispatcher(this, 28);
                    tickerActive = true;
                    handler.post(progressTask);
                }

            } else { // Ticket is inactive
                // From here the inactive card repeats the price, zone and type setup done above
                // and switches the click listener to mode 1. Changes to that setup have to be made
                // in both places.
                setOnClickListener(new InactiveClickListener(this, 1));
                priceText.setText(context.getString(R.string.tickets_purchase_price_hint, TicketUtils.formatFloat(data.getPrice())));
                if (from != null && to != null) {
                    arrowView.setVisibility(View.VISIBLE);
                    toZoneText.setVisibility(View.VISIBLE);
                    fromZoneText.setText(TrainTextFormatter.htmlToSpanned(context, context.getString(R.string.tickets_purchase_zones_selection_zone_hint, String.valueOf(from.getId()), from.getName())));
                    toZoneText.setText(TrainTextFormatter.htmlToSpanned(context, context.getString(R.string.tickets_purchase_zones_selection_zone_hint, String.valueOf(to.getId()), to.getName())));
                } else {
                    // No zones: the ticket is valid in the whole network.
                    arrowView.setVisibility(View.GONE);
                    toZoneText.setVisibility(View.GONE);
                    fromZoneText.setText(context.getString(R.string.tickets_network_wide_type));
                }
                DisplayUtils.runOnGlobalLayout(rootLayout, new InactiveLayoutListener(this, 1));
                String innerType = data.getProduct().getType();
                String evenInnerTime;
                if ("single".equals(innerType)) {
                    evenInnerTime = TicketUtils.formatDuration(getContext(), data.getProduct().getValidDurationMinutes(), null);
                } else {
                    evenInnerTime = TicketUtils.formatDuration(getContext(), null, data.getProduct().getDays());
                }
                typeTimeText.setText(data.getProduct().getCpName() + " / " + evenInnerTime);
                progressBar.setVisibility(View.GONE);
                dividerView.setVisibility(View.GONE);
                activateText.setVisibility(View.GONE);
                bottomText.setVisibility(View.VISIBLE);
                // History cards default to the history background with black text. The refund and
                // activate cases below override this.
                bottomText.setBackgroundColor(ContextCompat.getColor(context, R.color.ticket_history_bottom_bg_color));
                bottomText.setTextColor(ContextCompat.getColor(context, R.color.black));
                bottomLayout.setOnClickListener(null);
                // A refund takes precedence over cancellation and expiry: a refunded ticket shows
                // only the refund note.
                if (data.isRefunded()) {
                    bottomText.setBackgroundColor(ContextCompat.getColor(context, R.color.ticket_inactive_bottom_bg_color));
                    bottomText.setTextColor(ContextCompat.getColor(context, R.color.duk_red));
                    bottomText.setText(TrainTextFormatter.htmlToSpanned(context, context.getString(R.string.tickets_duk_refunded)));
                } else {
                    if (data.getCancelledAt() != null) {
                        // The cancellation is shown with hours and minutes only, without a date.
                        String time = TimeFormats.formatTimeWithPattern(data.getCancelledAt(), "HH:mm");
                        String reason = data.getCancelReason();
                        String transferredTo = data.getTransferredTo();
                        // Starts as the plain cancellation message with the time. The reasons rma,
                        // userBan and other, any unlisted reason and a null reason all keep it.
                        int message = R.string.tickets_cancelled_at;
                        boolean isFormat = false;
                        boolean isSwitch = false;
                        if (reason != null) {
                            switch (reason) {
                                case "rma":
                                case "userBan":
                                case "other":
                                    break;
                                case "tariffChange":
                                    isSwitch = true;
                                    message = R.string.tickets_cancelled_tariff_change;
                                    break;
                                case "transfer":
                                    if (TextUtils.isEmpty(transferredTo)) {
                                        message = R.string.tickets_transferred_at;
                                    } else {
                                        message = R.string.tickets_transferred_to_at;
                                        isFormat = true;
                                    }
                                    break;
                            }
                        }
                        // The chosen message decides the arguments. The tariff-change text takes
                        // none, the transfer-to text takes the recipient and the time, and every
                        // other message takes only the time.
                        if (isSwitch) {
                            bottomText.setText(TrainTextFormatter.htmlToSpanned(context, context.getString(message)));
                        } else if (isFormat) {
                            bottomText.setText(TrainTextFormatter.htmlToSpanned(context, context.getString(message, transferredTo, time)));
                        } else {
                            bottomText.setText(TrainTextFormatter.htmlToSpanned(context, context.getString(message, time)));
                        }
                    } else if (data.isUsed()) {
                        // An expiry today shows only the time. Any other day also shows the date.
                        String dateFormat = "HH:mm";
                        if (!TimeFormats.isToday(data.getValidUntilDate())) {
                            dateFormat = "dd.MM.yyyy HH:mm";
                        }
                        String expiredDate = TimeFormats.formatDateWithPattern(data.getValidUntilDate(), dateFormat);
                        bottomText.setText(TrainTextFormatter.htmlToSpanned(context, context.getString(R.string.tickets_expired_at, expiredDate)));
                    } else {
                        // A ticket that is neither refunded, cancelled nor used gets the activate
                        // button in place of the bottom text. Taps on the bottom strip then go to
                        // a listener built from appLog.
                        progressBar.setVisibility(View.GONE);
                        dividerView.setVisibility(View.VISIBLE);
                        activateText.setVisibility(View.VISIBLE);
                        bottomText.setVisibility(View.GONE);
                        activateText.setText(context.getString(R.string.tickets_activate_btn));
                        bottomLayout.setOnClickListener(new com.google.android.material.textfield.TargetClickListener(appLog, 28));
                    }
                }
                optionsIcon.setOnClickListener(null);
            }
            // The options icon is hidden for every ticket this view binds.
            optionsIcon.setVisibility(View.GONE);
        }
    }
}
