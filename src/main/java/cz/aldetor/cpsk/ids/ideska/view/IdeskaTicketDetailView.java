/*
 * Shows the detail of one ticket: its QR code, zone or route, tariff names, validity period, a
 * live status badge with progress bar and countdown, and one passenger line per basket entry.
 * onFinishInflate must run before setData, because setData colours and fills the views it looks
 * up. setData reads the day or night flag, paints every part in that palette, fills the fixed
 * fields, starts a QR load and restarts a tick on a Handler. updateCountdown redraws the clock,
 * status and bar from server time, reposts updateRunnable a second later and reloads the QR code
 * twice a minute. Attaching and detaching the view resumes and pauses that loop.
 */
package cz.aldetor.cpsk.ids.ideska.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import app.callback.ListUtils;
import app.ui.TimeFormats;

import app.container.BaseTaskHost;

import com.circlegate.roboto.RobotoTextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.MultiCallback;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.ids.ideska.models.IdeskaTicket;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import cz.aldetor.cpsk.view.TicketHistoryPassengerLine;
import cz.aldetor.cpsk.view.JourneyPartMode;

import app.log.Refreshable;
import app.log.ServerTimeSync;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import detail.CountdownRunnable;
import app.adapter.DelegatingAdapter;

import tickets.TicketUtils;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * refresh only asks for a new QR image; the countdown keeps itself current.
 */
public class IdeskaTicketDetailView extends LinearLayout implements Refreshable {

    public LinearLayout rootLayout;
    public View headerCenter;
    public RelativeLayout backgroundSpace;

    public TextView ideskaTitle;
    public View appTimeFrame;
    public TextView appTime;
    public ImageView qrCode;
    public TextView qrMissing;

    public CardView qrCodeCard;
    public CardView ticketTypeCard;
    public CardView ticketParamsCard;
    public View qrTypeSeparator;
    public View typeParamsSeparator;

    public TextView ticketStatus;
    public TextView ticketType;
    public LinearLayout ticketTypeRoute;
    public TextView zoneFrom;
    public TextView zoneTo;
    public LinearLayout customerProfiles;
    public TextView duration;
    public TextView validityTitle;
    public TextView validityValue;
    public TextView description;

    public RelativeLayout timeLayout;
    public TextView validToValue;
    public ProgressBar ticketProgress;

    /**
     * Taken from the constructor's argument in initContext; every colour, drawable and string
     * lookup goes through it, and updateCountdown returns without reposting while it is null.
     */
    public Context context;
    public DelegatingAdapter callback;
    public CountdownRunnable updateRunnable;

    /**
     * Computed once in initContext from the screen size, or from a dimension resource when no
     * display metrics are available.
     */
    public int visualizationSize;
    /**
     * true selects the day palette. It is read from BaseTaskHost at construction and again on each
     * setData, and every countdown tick reads it to colour the status and bar.
     */
    public boolean lightTheme = true;

    public IdeskaTicket ticket;
    public List<EswsBasket.EswsBasketTicketsInfo> passengerInfos;
    /**
     * Stays false until the first setData that has a ticket, so the default title is written only
     * once and later binds keep whatever text the title holds.
     */
    public boolean titleSet = false;

    public ObjectAnimator blinkAnimator;
    /**
     * Created on the first setData with a ticket, bound to the calling thread's Looper; all
     * countdown posts and removals go through this one instance.
     */
    public Handler handler;

    public IdeskaTicketDetailView(Context context) {
        super(context);
        initContext(context);
    }

    public IdeskaTicketDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context);
    }

    public IdeskaTicketDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initContext(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the countdown that a detach stopped.
        if (updateRunnable != null) {
            handler.removeCallbacks(updateRunnable);
            handler.post(updateRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the countdown, so it holds neither the view nor the ticket while detached.
        if (updateRunnable != null) {
            handler.removeCallbacks(updateRunnable);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();

        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerCenter = (View) findViewById(R.id.rl_header_center);
        backgroundSpace = (RelativeLayout) findViewById(R.id.rl_background_space);

        ideskaTitle = (TextView) findViewById(R.id.tv_ideska_title);
        appTimeFrame = (View) findViewById(R.id.fl_app_time);
        appTime = (TextView) findViewById(R.id.tv_app_time);
        qrCode = (ImageView) findViewById(R.id.iv_qr_code);
        qrMissing = (TextView) findViewById(R.id.tv_qr_missing);

        qrCodeCard = (CardView) findViewById(R.id.cw_qr_code);
        ticketTypeCard = (CardView) findViewById(R.id.cw_ticket_type);
        ticketParamsCard = (CardView) findViewById(R.id.cw_ticket_params);
        qrTypeSeparator = (View) findViewById(R.id.v_separator_qr_type);
        typeParamsSeparator = (View) findViewById(R.id.v_separator_type_params);

        ticketStatus = (TextView) findViewById(R.id.tv_ticket_status);
        ticketType = (TextView) findViewById(R.id.tv_ticket_type);
        ticketTypeRoute = (LinearLayout) findViewById(R.id.ll_ticket_type_route);
        zoneFrom = (TextView) findViewById(R.id.tv_ticket_type_zone_from);
        zoneTo = (TextView) findViewById(R.id.tv_ticket_type_zone_to);
        customerProfiles = (LinearLayout) findViewById(R.id.ll_customer_profiles);
        duration = (TextView) findViewById(R.id.tv_duration);
        validityTitle = (TextView) findViewById(R.id.tv_validity_title);
        validityValue = (TextView) findViewById(R.id.tv_validity_value);
        description = (TextView) findViewById(R.id.tv_description);

        timeLayout = (RelativeLayout) findViewById(R.id.rl_time);
        validToValue = (TextView) findViewById(R.id.tv_valid_to_value);
        ticketProgress = (ProgressBar) findViewById(R.id.pb_ticket);
    }

    public final void initContext(Context context) {
        this.context = context;

        // Takes 78% of the shorter screen side, so landscape uses the height: 1080x2400 gives 1080
        // * 0.78 = 842.4, stored as 842, and 2400x1080 gives the same. A zero height falls back to
        // the width.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics != null) {
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            int usableWidth = (screenHeight > 0 && screenWidth > screenHeight)
                    ? screenHeight
                    : screenWidth;
            visualizationSize = (int) (usableWidth * 0.78f);
        } else {
            visualizationSize = context.getResources()
                    .getDimensionPixelSize(R.dimen.active_ticket_visualization_size);
        }

        lightTheme = BaseTaskHost.instance.isDaytime();
    }

    /**
     * A null ticket still replaces the stored ticket and passenger list, but leaves the views, the
     * callback and any running countdown as they were; refresh then does nothing.
     */
    public void setData(final IdeskaTicket ticket,
                        List<EswsBasket.EswsBasketTicketsInfo> passengerInfos,
                        DelegatingAdapter callback) {
        this.ticket = ticket;
        this.passengerInfos = passengerInfos;

        if (this.ticket != null) {
            // Re-reading the flag here lets a later bind switch between day and night palettes.
            // The colours below are fetched after it so they match.
            lightTheme = BaseTaskHost.instance.isDaytime();

            int backgroundColor = getBackgroundColor();
            int cardColor = getCardColor();
            int primaryText = getPrimaryTextColor();
            int secondaryText = getSecondaryTextColor();

            rootLayout.setBackgroundColor(backgroundColor);
            headerCenter.setBackgroundColor(backgroundColor);
            backgroundSpace.setBackgroundColor(backgroundColor);
            timeLayout.setBackgroundColor(backgroundColor);

            qrCodeCard.setCardBackgroundColor(cardColor);
            ticketTypeCard.setCardBackgroundColor(cardColor);
            ticketParamsCard.setCardBackgroundColor(cardColor);

            qrTypeSeparator.setBackground(ContextCompat.getDrawable(context,
                    lightTheme ? R.drawable.bg_ideska_paper_separator : R.drawable.bg_ideska_paper_separator_dark));
            typeParamsSeparator.setBackground(ContextCompat.getDrawable(context,
                    lightTheme ? R.drawable.bg_ideska_paper_separator : R.drawable.bg_ideska_paper_separator_dark));
            ideskaTitle.setTextColor(primaryText);
            ticketType.setTextColor(primaryText);
            zoneFrom.setTextColor(primaryText);
            zoneTo.setTextColor(primaryText);
            duration.setTextColor(secondaryText);
            qrMissing.setTextColor(secondaryText);

            // Placed before titleSet becomes true further down, so only the first bind writes the
            // default title.
            if (!titleSet) ideskaTitle.setText(context.getString(R.string.tickets_ideska_title));
            setupTicketParams(this.ticket);
            // Clears a missing-QR state left from an earlier ticket; loadQrCode shows it again if
            // this ticket has no QR data or no key for the current hour.
            qrMissing.setVisibility(View.GONE);
            qrCodeCard.setOnClickListener(null);
            loadQrCode(this.ticket);

            Date ticketFrom = this.ticket.getValidFrom().toDate();
            Date ticketTo = this.ticket.getValidTo().toDate();
            long ticketFromMillis = ticketFrom.getTime();
            long ticketToMillis = ticketTo.getTime();
            int ticketActivationProtectionSeconds = this.ticket.getActivationProtection();
            int totalDurationInSeconds = (int) this.ticket.getDuration();

            // The old runnable must be removed before updateRunnable is replaced, otherwise its
            // pending post would keep a second tick loop running for the previous ticket.
            if (handler == null) {
                handler = new Handler();
            }
            if (updateRunnable != null) {
                handler.removeCallbacks(updateRunnable);
            }

            // Receives exactly the values updateCountdown takes, computed once per bind, so the
            // validity bounds are fixed until the next setData.
            updateRunnable = new CountdownRunnable(this,
                    ticketFrom,
                    ticketToMillis,
                    ticketTo,
                    totalDurationInSeconds,
                    ticketActivationProtectionSeconds,
                    ticketFromMillis, this.ticket);

            handler.removeCallbacks(updateRunnable);
            // Posting instead of waiting a second draws the status and countdown at once.
            handler.post(updateRunnable);

            this.titleSet = true;
            this.callback = callback;

            // Called last, after the callback is stored, so the passenger lines are rebuilt for
            // the new list.
            setupTickets();
        }
    }

    /**
     * A null passenger list leaves any existing passenger lines in place; an empty list removes
     * them all and adds none.
     */
    public void setupTickets() {
        if (passengerInfos != null) {
            // Walks backwards so that removing a child does not shift the indexes still to be
            // visited; the removal also keeps a rebind from adding lines twice.
            for (int i = rootLayout.getChildCount() - 1; i >= 0; i--) {
                if (rootLayout.getChildAt(i) instanceof TicketHistoryPassengerLine) {
                    rootLayout.removeViewAt(i);
                }
            }

            for (int i = 0; i < passengerInfos.size(); i++) {
                final MultiCallback callback = new MultiCallback(this, 19);

                TicketHistoryPassengerLine line =
                        (TicketHistoryPassengerLine) LayoutInflater
                                .from(rootLayout.getContext())
                                .inflate(R.layout.ticket_history_passenger_item,
                                        rootLayout, false);

                // The first line is always JUST_ONE, the last of several is LAST_FROM_MORE, and
                // any line between is NEXT_FROM_MORE. Two entries give JUST_ONE then
                // LAST_FROM_MORE; one entry gives only JUST_ONE.
                final JourneyPartMode mode = (i == 0)
                        ? JourneyPartMode.JUST_ONE
                        : (i == passengerInfos.size() - 1
                        ? JourneyPartMode.LAST_FROM_MORE
                        : JourneyPartMode.NEXT_FROM_MORE);

                TypedValue typedValueBc = new TypedValue();
                Resources.Theme theme = getContext().getTheme();
                // The line background comes from the view's theme attribute, not from the day or
                // night palette used for the cards above.
                theme.resolveAttribute(R.attr.background_color, typedValueBc, true);
                line.setBackgroundColor(ContextCompat.getColor(context, typedValueBc.resourceId));
                line.setParam(callback, passengerInfos.get(i), mode, true);

                // Inflated with attachToRoot false so the layout parameters come from rootLayout
                // while the view is added here, after the rest of the content.
                rootLayout.addView(line);
            }
        }
    }

    @Override
    public final void refresh() {
        if (ticket != null) {
            loadQrCode(ticket);
        }
    }

    private int getBackgroundColor() {
        return ContextCompat.getColor(context,
                lightTheme ? R.color.ideska_detail_background : R.color.ideska_detail_background_dark);
    }

    private int getCardColor() {
        return ContextCompat.getColor(context,
                lightTheme ? R.color.white : R.color.ideska_card_background_dark);
    }

    private int getPrimaryTextColor() {
        return ContextCompat.getColor(context,
                lightTheme ? R.color.black : R.color.ideska_text_primary_dark);
    }

    private int getSecondaryTextColor() {
        return ContextCompat.getColor(context,
                lightTheme ? R.color.ideska_text_secondary : R.color.ideska_text_secondary_dark);
    }

    /**
     * Repaints the time row background along with the bar, so the row follows lightTheme as of the
     * current tick.
     */
    private void setIdeskaProgressStyle(int progressDrawableRes) {
        timeLayout.setBackgroundColor(getBackgroundColor());
        ticketProgress.setProgressDrawable(ContextCompat.getDrawable(context, progressDrawableRes));
    }

    public static void updateCountdown(IdeskaTicketDetailView ideskaTicketDetailView,
                                       Date ticketFrom,
                                       long ticketToMillis,
                                       Date ticketTo,
                                       int totalDurationInSeconds,
                                       int ticketActivationProtectionSeconds,
                                       long ticketFromMillis,
                                       IdeskaTicket ticket) {
        // Returning here also skips the repost below, which ends the tick loop.
        if (ideskaTicketDetailView.context == null) return;

        Date utcSystemNow = ServerTimeSync.instance.getServerTime();
        // The clock and the 30-second QR check use Prague wall time, but validity comparisons use
        // the raw server milliseconds.
        LocalDateTime zone = new LocalDateTime(utcSystemNow.getTime(), DateTimeZone.forID("Europe/Prague"));
        long nowMillis = utcSystemNow.getTime();
        long nowSeconds = zone.getSecondOfMinute();

        // Reset and re-post the clock's action only when no blink animation is running, so a
        // running one is never cut short by the one-second tick.
        ideskaTicketDetailView.appTime.setText(zone.toString("HH:mm"));

        if (ideskaTicketDetailView.blinkAnimator == null || !ideskaTicketDetailView.blinkAnimator.isStarted()) {
            if (ideskaTicketDetailView.blinkAnimator != null) {
                ideskaTicketDetailView.blinkAnimator.cancel();
            }
            ideskaTicketDetailView.appTime.setTranslationX(0f);
            ideskaTicketDetailView.appTime.post(
                    new androidx.constraintlayout.helper.widget.DeferredViewAction(ideskaTicketDetailView, 20));
        }

        // A now exactly equal to ticketFrom still counts as before validity; only a strictly later
        // time shows the active state.
        if (utcSystemNow.after(ticketFrom)) {
            // Truncates toward zero: 899,600 ms left gives 899 seconds.
            int remainingSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(ticketToMillis - nowMillis);
            String validToText = TicketUtils.formatRemaining(
                    ideskaTicketDetailView.context, utcSystemNow, ticketTo, true);

            // Works out to remainingSeconds, so the bar drains as validity runs out. With 3600 s
            // in total and 900 s left, progress is 900 of 3600, a quarter full.
            int progress = totalDurationInSeconds - (totalDurationInSeconds - remainingSeconds);
            ideskaTicketDetailView.ticketStatus.setText(R.string.tickets_ideska_status_active);
            ideskaTicketDetailView.ticketStatus.setTextColor(ContextCompat.getColor(ideskaTicketDetailView.context,
                    ideskaTicketDetailView.lightTheme ? R.color.ideska_primary : R.color.ideska_status_text_active_dark));
            ideskaTicketDetailView.ticketStatus.setBackground(ContextCompat.getDrawable(ideskaTicketDetailView.context,
                    ideskaTicketDetailView.lightTheme ? R.drawable.bg_ideska_status_active_light : R.drawable.bg_ideska_status_active_dark));

            ideskaTicketDetailView.ticketProgress.setMax(totalDurationInSeconds);
            ideskaTicketDetailView.ticketProgress.setProgress(progress);
            ideskaTicketDetailView.ticketProgress.setVisibility(View.VISIBLE);
            ideskaTicketDetailView.setIdeskaProgressStyle(
                    ideskaTicketDetailView.lightTheme ? R.drawable.progressbar_ticket_ideska_active_light : R.drawable.progressbar_ticket_ideska_active_dark);

            ideskaTicketDetailView.validToValue.setText(TrainTextFormatter.htmlToSpanned(ideskaTicketDetailView.context, validToText));
            ideskaTicketDetailView.validToValue.setTextColor(ContextCompat.getColor(ideskaTicketDetailView.context,
                    ideskaTicketDetailView.lightTheme ? R.color.ideska_primary : R.color.ideska_accent));
        } else {
            ideskaTicketDetailView.ticketStatus.setText(R.string.tickets_ideska_status_before_validity);
            ideskaTicketDetailView.ticketStatus.setTextColor(ContextCompat.getColor(ideskaTicketDetailView.context,
                    ideskaTicketDetailView.lightTheme ? R.color.ideska_status_text_preactive : R.color.ideska_status_text_preactive_dark));
            ideskaTicketDetailView.ticketStatus.setBackground(ContextCompat.getDrawable(ideskaTicketDetailView.context,
                    ideskaTicketDetailView.lightTheme ? R.drawable.bg_ideska_status_preactive_light : R.drawable.bg_ideska_status_preactive_dark));
            // The bar here spans the activation protection time, not the whole validity. Its
            // progress is set below only inside that window and is 0 otherwise.
            ideskaTicketDetailView.ticketProgress.setMax(ticketActivationProtectionSeconds);
            ideskaTicketDetailView.ticketProgress.setVisibility(View.VISIBLE);
            ideskaTicketDetailView.setIdeskaProgressStyle(
                    ideskaTicketDetailView.lightTheme ? R.drawable.progressbar_ticket_ideska_preactive_light : R.drawable.progressbar_ticket_ideska_preactive_dark);

            // Within the activation protection window: show the countdown until validity starts
            if (ticketFromMillis - (ticketActivationProtectionSeconds + 2) * 1000L <= utcSystemNow.getTime()) {
                // Worked example with 120 s protection and 65,400 ms left: 65 seconds, 1 minute, 5
                // seconds after it, and progress 120 - 65 = 55. The window opens 122 s before
                // validity, so its first two seconds can give a progress just below zero, such as
                // 121 left giving -1, which the ProgressBar pins to its minimum.
                long checkinDensityMillis = ticketFromMillis - utcSystemNow.getTime();
                int remainingSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(checkinDensityMillis);
                int remainingMinutes = (int) TimeUnit.MILLISECONDS.toMinutes(checkinDensityMillis);
                int remainingSecondsAfterMinutes = (int) (TimeUnit.MILLISECONDS.toSeconds(checkinDensityMillis) - TimeUnit.MINUTES.toSeconds(remainingMinutes));

                int progress = ticketActivationProtectionSeconds - remainingSeconds;
                ideskaTicketDetailView.ticketProgress.setProgress(progress);

                // A value between 60,000 and 60,999 ms would read 1 min 0 s. It is shown as 0 min
                // 60 s instead, so the display counts from 60 seconds.
                if (remainingMinutes == 1 && remainingSecondsAfterMinutes == 0) {
                    remainingMinutes = 0;
                    remainingSecondsAfterMinutes = 60;
                }

                ideskaTicketDetailView.validToValue.setText(TrainTextFormatter.htmlToSpanned(ideskaTicketDetailView.context,
                        TicketUtils.formatMinutesSeconds(remainingMinutes, ideskaTicketDetailView.context, remainingSecondsAfterMinutes)));
            } else {
                // Outside the window the bar is empty. The text is the check-in countdown when
                // TicketUtils returns one, and otherwise a warning built from the validity start.
                ideskaTicketDetailView.ticketProgress.setProgress(0);

                SpannedString countdown = TicketUtils.checkInCountdown(
                        ideskaTicketDetailView.context,
                        ticket.getValidFrom(),
                        ticket.getActivationProtection()
                );

                if (countdown != null){
                    ideskaTicketDetailView.validToValue.setText(countdown);
                } else {
                    ideskaTicketDetailView.validToValue.setText(
                            TicketUtils.validityBeginsWarning(ideskaTicketDetailView.context, ticketFrom));
                }
            }

            ideskaTicketDetailView.validToValue.setTextColor(ContextCompat.getColor(ideskaTicketDetailView.context,
                    ideskaTicketDetailView.lightTheme ? R.color.ideska_status_text_preactive : R.color.ideska_progress_preactive_dark));
        }

        // Reposting after a fixed 1000 ms keeps the loop going only while updateRunnable is set;
        // the detach hook removes this pending post.
        if (ideskaTicketDetailView.updateRunnable != null) {
            ideskaTicketDetailView.handler.postDelayed(ideskaTicketDetailView.updateRunnable, 1000);
        }

        // Reloads at seconds 0 and 30 of the Prague minute. A tick that lands on neither second
        // skips that reload.
        if (nowSeconds % 30 == 0) {
            ideskaTicketDetailView.loadQrCode(ticket);
        }
    }

    private void setupTicketParams(IdeskaTicket ticket) {
        setupZoneValidity(ticket);
        setupCustomerProfiles(ticket);
        // Two lines, the first built from validFrom and the second from validTo, both formatted
        // with the tickets_active_date_format pattern and each led by a fixed prefix.
        duration.setText("od " + TimeFormats.formatDateWithPattern(ticket.getValidFrom().toDate(), context.getString(R.string.tickets_active_date_format))
                + "\ndo " + TimeFormats.formatDateWithPattern(ticket.getValidTo().toDate(), context.getString(R.string.tickets_active_date_format)));

        // Always hidden for this ticket kind, whatever an earlier bind showed.
        validityTitle.setVisibility(View.GONE);
        validityValue.setVisibility(View.GONE);
        description.setVisibility(View.GONE);
    }

    private void setupZoneValidity(IdeskaTicket ticket) {
        String zoneDescription = ticket.getZoneDescription();
        // getZoneDescription, getZoneFrom and getZoneTo must not return null, since isEmpty is
        // called on each of them.
        if (!zoneDescription.isEmpty()) {
            ticketType.setVisibility(View.VISIBLE);
            ticketTypeRoute.setVisibility(View.GONE);
            ticketType.setText(zoneDescription);
        } else {
            ticketType.setVisibility(View.GONE);
            ticketTypeRoute.setVisibility(View.VISIBLE);
            zoneFrom.setText(buildLabelSpan(R.string.tickets_ideska_zone_from, ticket.getZoneFrom()));
            zoneFrom.setVisibility(ticket.getZoneFrom().isEmpty() ? View.GONE : View.VISIBLE);
            zoneTo.setText(buildLabelSpan(R.string.tickets_ideska_zone_to, ticket.getZoneTo()));
            zoneTo.setVisibility(ticket.getZoneTo().isEmpty() ? View.GONE : View.VISIBLE);

            // When both ends are empty the route row would be blank, so the single text view is
            // shown instead with empty text.
            if (ticket.getZoneFrom().isEmpty() && ticket.getZoneTo().isEmpty()) {
                ticketTypeRoute.setVisibility(View.GONE);
                ticketType.setVisibility(View.VISIBLE);
                ticketType.setText("");
            }
        }
    }

    private void setupCustomerProfiles(IdeskaTicket ticket) {
        // Cleared first so a rebind shows only the current ticket's tariff names.
        customerProfiles.removeAllViews();
        List<String> tariffNames = ticket.getTariffNames();

        for (String tariffName : tariffNames) {
            // Null or empty names add no row.
            if (tariffName != null && !tariffName.isEmpty()) {
                LinearLayout profileRow = new LinearLayout(context);
                profileRow.setGravity(Gravity.CENTER_VERTICAL);
                profileRow.setOrientation(HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                // The gap is based on rows already added, so skipped names never leave a margin
                // above the first row.
                if (customerProfiles.getChildCount() > 0) {
                    rowParams.topMargin = dpToPx(4);
                }
                profileRow.setLayoutParams(rowParams);

                ImageView userIcon = new ImageView(context);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                        dpToPx(18),
                        dpToPx(18)
                );
                userIcon.setLayoutParams(iconParams);
                userIcon.setImageResource(R.drawable.ic_user);
                userIcon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                // The tint uses the palette chosen at bind time, so the icon matches the text
                // colour of its row.
                ImageViewCompat.setImageTintList(userIcon, ColorStateList.valueOf(getSecondaryTextColor()));
                profileRow.addView(userIcon);

                RobotoTextView textView = new RobotoTextView(context);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                textParams.leftMargin = dpToPx(6);  // Space between icon and text
                textView.setLayoutParams(textParams);
                textView.setText(tariffName);
                textView.setTextColor(getSecondaryTextColor());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                profileRow.addView(textView);
                customerProfiles.addView(profileRow);
            }
        }
    }

    public final SpannableString buildLabelSpan(@androidx.annotation.StringRes int labelRes, String value) {
        String label = context.getString(labelRes);
        // The span offsets assume the result begins with the label followed by one separator
        // character. A label of length 4 gives the label colour on 0..4 and the value styling on 5
        // to the end.
        String full = ListUtils.concat(label, " ", value);
        SpannableString span = new SpannableString(full);
        // Exclusive on both ends, so text typed at a span's edge would not take on its style.
        span.setSpan(new ForegroundColorSpan(getSecondaryTextColor()), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), label.length() + 1, full.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(getPrimaryTextColor()), label.length() + 1, full.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(1.05f), label.length() + 1, full.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    public final int dpToPx(int dp) {
        // Truncates toward zero: at density 2.75, 6 dp is 16.5 and gives 16 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public final void loadQrCode(IdeskaTicket ticket) {
        // Without QR data the image is hidden but keeps its space (INVISIBLE), so the card does
        // not change size while the missing-QR text is shown.
        if (ticket.getQrBinaryData() == null) {
            qrMissing.setVisibility(View.VISIBLE);
            qrCode.setImageDrawable(null);
            qrCode.setVisibility(View.INVISIBLE);
            return;
        }

        // Left as initialised when the ticket has no dynamic keys; the task receives it either way
        // as its second parameter.
        String secretKey = "";
        if (ticket.hasDynamicKeys()) {
            // Keys rotate hourly: look up the key for the start of the current hour
            secretKey = ticket.getKeyForTimestamp(ServerTimeSync.instance.getServerTime().getTime() / 1000 / 3600 * 3600);
            // With no key for this hour the QR code cannot be built, so the view shows the same
            // missing-QR state as for absent data.
            if (secretKey.isEmpty()) {
                qrMissing.setVisibility(View.VISIBLE);
                qrCode.setImageDrawable(null);
                qrCode.setVisibility(View.INVISIBLE);
                return;
            }
        }

        com.google.android.gms.ads.internal.TicketQrCodeTask qrTask = new com.google.android.gms.ads.internal.TicketQrCodeTask(this, 3);
        // Each call starts a new task on the shared pool, so a refresh and the 30-second reload
        // can overlap and run in parallel with other AsyncTasks.
        qrTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ticket.getQrBinaryData(), secretKey);
    }
}
