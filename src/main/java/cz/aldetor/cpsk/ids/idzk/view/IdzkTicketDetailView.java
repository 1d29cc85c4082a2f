/*
 * Shows one IDZK ticket as a card. setData stores the ticket, colours the sections for day or
 * night, fills in the tariff, station and validity texts, and starts a QR render. When both
 * validity dates exist, it also starts a repeating countdown on a Handler. The detach and attach
 * callbacks stop and re-post that countdown through the shared handler and updateTask fields.
 * setupTickets then replaces the passenger rows in rootLayout with one inflated line per basket
 * entry. onFinishInflate must run before setData, because every later step uses the views it looks
 * up.
 */
package cz.aldetor.cpsk.ids.idzk.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.adapter.EventRouter;
import log.AppLog;
import app.log.Refreshable;
import app.log.ServerTimeSync;
import app.ui.TimeFormats;
import app.container.BaseTaskHost;
import app.ticket.ui.TicketCountdownTask;
import app.ticket.ui.TicketInfoClickListener;
import tickets.TicketUtils;
import app.ui.ticket.TicketLongClickListener;

import com.google.android.gms.ads.internal.TicketQrCodeTask;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.ids.idzk.models.IdzkTicket;
import cz.aldetor.cpsk.view.JourneyPartMode;
import cz.aldetor.cpsk.view.TicketHistoryPassengerLine;

import java.util.Date;
import java.util.List;

public class IdzkTicketDetailView extends LinearLayout implements Refreshable {
    public static final int DEFAULT_VALUE = 0;

    public LinearLayout rootLayout;
    public FrameLayout qrContainer;
    public TextView warningView;
    public IdzkTicketSectionView titleSection;
    public TextView titleView;
    public IdzkTicketSectionView warningSection;
    public IdzkTicketSectionView contentSection;
    public IdzkTicketSectionView timeSection;
    public IdzkTicketSectionView qrSection;
    public TextView tariffView;
    public TextView fromLabel;
    public TextView toLabel;
    public TextView validFromLabel;
    public TextView validToLabel;
    public TextView fromValue;
    public TextView toValue;
    public TextView validFromValue;
    public TextView validToStaticValue;
    public TextView ticketNumberView;
    public TextView animatedTimeView;
    public ImageView qrCodeView;
    public TextView qrMissingView;
    public TextView validToValue;
    public ProgressBar progressBar;

    /**
     * Set by setData, even to null; refresh reads it to redraw the QR code.
     */
    public IdzkTicket ticket;
    public EventRouter listener;
    public List<EswsBasketTicketsInfo> ticketsInfo;
    /**
     * Created on the first setData that has both validity dates, then reused. It is non-null
     * whenever updateTask is non-null, which the attach and detach callbacks rely on.
     */
    public Handler handler;
    public TicketCountdownTask updateTask;
    public ObjectAnimator animator;
    /**
     * Pixel side for the QR image, computed once at construction by initDisplaySize.
     */
    public int qrSize;

    /**
     * Every constructor calls initDisplaySize, so qrSize is set however the view is created.
     */
    public IdzkTicketDetailView(Context context) {
        super(context);
        initDisplaySize(context);
    }

    public IdzkTicketDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDisplaySize(context);
    }

    public IdzkTicketDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDisplaySize(context);
    }

    /**
     * Picks each colour from a day or dark resource according to BaseTaskHost's isDaytime, applies
     * it to the sections and texts, then fills the text fields. Missing texts fall back to "-"
     * (the ticket number to an empty string), so text from a previously shown ticket is always
     * overwritten.
     */
    private void setupTicketParams(IdzkTicket ticket) {
        int sessionMode = AppSession.OFFLINE_FEATURES_MODE;
        boolean dayMode = BaseTaskHost.instance.isDaytime();
        int backgroundColor = ContextCompat.getColor(getContext(),
                dayMode ? R.color.idzk_color_background : R.color.idzk_color_background_dark);
        int cardBgColor = ContextCompat
                .getColor(getContext(), dayMode ? R.color.idzk_card_bg : R.color.idzk_card_bg_dark);
        int textPrimaryColor = ContextCompat.getColor(getContext(),
                dayMode ? R.color.idzk_text_primary : R.color.idzk_text_primary_dark);
        int textSecondaryColor = ContextCompat.getColor(getContext(),
                dayMode ? R.color.idzk_text_secondary : R.color.idzk_text_secondary_dark);
        int warningBgColor = ContextCompat
                .getColor(getContext(), dayMode ? R.color.idzk_warning_bg : R.color.idzk_warning_bg_dark);
        int warningTextColor = ContextCompat
                .getColor(getContext(), dayMode ? R.color.idzk_warning_text : R.color.idzk_warning_text_dark);
        int qrSideTextColor = ContextCompat
                .getColor(getContext(), dayMode ? R.color.idzk_qr_side_text : R.color.idzk_qr_side_text_dark);

        qrContainer.setBackgroundColor(backgroundColor);
        titleView.setTextColor(textPrimaryColor);

        titleSection.setSectionBackgroundColor(cardBgColor);
        titleSection.setCutoutColor(backgroundColor);
        titleSection.setCutoutTopColor(backgroundColor);
        titleSection.setCutoutBottomColor(backgroundColor);

        // The warning and time sections paint their edge waves in the card colour instead of the
        // page background, while their corner circles keep the page background.
        warningSection.setSectionBackgroundColor(warningBgColor);
        warningSection.setCutoutColor(backgroundColor);
        warningSection.setCutoutTopColor(cardBgColor);
        warningSection.setCutoutBottomColor(cardBgColor);
        warningView.setTextColor(warningTextColor);

        contentSection.setSectionBackgroundColor(cardBgColor);
        contentSection.setCutoutColor(backgroundColor);
        contentSection.setCutoutTopColor(backgroundColor);
        contentSection.setCutoutBottomColor(backgroundColor);

        // timeSection gets no background colour here, so it keeps the one from its layout
        // attributes or the init default.
        timeSection.setCutoutColor(backgroundColor);
        timeSection.setCutoutTopColor(cardBgColor);
        timeSection.setCutoutBottomColor(cardBgColor);

        qrSection.setSectionBackgroundColor(cardBgColor);
        qrSection.setCutoutColor(backgroundColor);
        qrSection.setCutoutTopColor(backgroundColor);
        qrSection.setCutoutBottomColor(backgroundColor);

        tariffView.setTextColor(textPrimaryColor);
        fromLabel.setTextColor(textSecondaryColor);
        toLabel.setTextColor(textSecondaryColor);
        validFromLabel.setTextColor(textSecondaryColor);
        validToLabel.setTextColor(textSecondaryColor);
        fromValue.setTextColor(textPrimaryColor);
        toValue.setTextColor(textPrimaryColor);
        validFromValue.setTextColor(textPrimaryColor);
        validToStaticValue.setTextColor(textPrimaryColor);

        ticketNumberView.setTextColor(qrSideTextColor);
        animatedTimeView.setTextColor(qrSideTextColor);
        qrMissingView.setTextColor(
                ContextCompat.getColor(getContext(), dayMode ? R.color.idzk_main : R.color.idzk_main_dark));
        qrCodeView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));


        tariffView.setText(ticket.getTariffName().isEmpty() ? "-" : ticket.getTariffName());
        // Station texts treat null and empty alike; the tariff name is only checked for empty.
        fromValue.setText(ticket.getStationFrom() != null && !ticket.getStationFrom().isEmpty() ? ticket.getStationFrom() : "-");
        toValue.setText(ticket.getStationTo() != null && !ticket.getStationTo().isEmpty() ? ticket.getStationTo() : "-");
        validFromValue.setText(ticket.getValidFrom() != null ? TimeFormats.formatDateWithPattern(ticket.getValidFrom().toDate(), "d. M. yyyy HH:mm") : "-");
        validToStaticValue.setText(ticket.getValidTo() != null ? TimeFormats.formatDateWithPattern(ticket.getValidTo().toDate(), "d. M. yyyy HH:mm") : "-");
        ticketNumberView.setText(ticket.getTicketCode().isEmpty() ? "" : ticket.getTicketCode());


        // With a warning, the title's bottom wave and the content's top wave are switched off;
        // without one, both are switched on. The content bottom wave and the QR top wave are off
        // in either case.
        if (ticket.getTariffWarning() != null && !ticket.getTariffWarning().isEmpty()) {
            warningView.setText(ticket.getTariffWarning());
            warningSection.setVisibility(VISIBLE);
            titleSection.setWaveBottom(false);
            contentSection.setWaveTop(false);
        } else {
            warningSection.setVisibility(GONE);
            titleSection.setWaveBottom(true);
            contentSection.setWaveTop(true);
        }
        contentSection.setWaveBottom(false);
        qrSection.setWaveTop(false);
    }

    /**
     * Redraws only the QR code, from the stored ticket; before setData has stored one it does
     * nothing.
     */
    @Override
    public final void refresh() {
        if (ticket != null) {
            updateQrCode(ticket);
        }
    }

    /**
     * Has three outcomes. With no binary data, or with an empty key for the current time window,
     * it shows the missing-QR text and hides the image (INVISIBLE keeps its space). A static
     * ticket renders from the data alone. A ticket with dynamic keys renders from the data plus
     * the current key. Rendering runs on AsyncTask's thread-pool executor, off the main thread.
     */
    public final void updateQrCode(IdzkTicket ticket) {
        if (ticket.getQrBinaryData() == null) {
            qrMissingView.setVisibility(VISIBLE);
            qrCodeView.setImageDrawable(null);
            qrCodeView.setVisibility(INVISIBLE);
            return;
        }

        if (!ticket.hasDynamicKeys()) {
            new TicketQrCodeTask(this, 6).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, ticket.getQrBinaryData());
            return;
        }

        // Server time in seconds, rounded down to a 300-second boundary
        long timeSegment = ServerTimeSync.instance.getServerTime().getTime() / 1000L / 300L * 300L;
        String key = ticket.getKeyForTimestamp(timeSegment);
        // An empty key is handled exactly like missing QR data.
        if (key.isEmpty()) {
            qrMissingView.setVisibility(VISIBLE);
            qrCodeView.setImageDrawable(null);
            qrCodeView.setVisibility(INVISIBLE);
            return;
        }

        new TicketQrCodeTask(this, 6)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ticket.getQrBinaryData(), key);
    }

    /**
     * Sizes the QR at 64% of the shorter screen side; for example, 1080×2400 px gives (int)(1080 ×
     * 0.64) = 691. The dimension resource is used only when no display metrics are returned.
     */
    public final void initDisplaySize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (displayMetrics != null) {
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            qrSize = (int) (Math.min(width, height) * 0.64F);
        } else {
            qrSize = context.getResources().getDimensionPixelSize(R.dimen.active_ticket_visualization_size);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the countdown that a detach stopped.
        if (updateTask != null) {
            // Removing first stops a second copy of the task from being queued when attach follows
            // the post made in setData.
            handler.removeCallbacks(updateTask);
            handler.post(updateTask);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the countdown, so it holds neither the view nor the ticket while detached.
        if (updateTask != null) {
            handler.removeCallbacks(updateTask);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onFinishInflate() {
        // Binds every child view once inflation ends; all other methods assume these fields are
        // set.
        super.onFinishInflate();
        rootLayout = findViewById(R.id.root);
        qrContainer = findViewById(R.id.fl_container);
        warningView = findViewById(R.id.tv_warning);
        titleSection = findViewById(R.id.v_title_section);
        titleView = findViewById(R.id.tv_title);
        warningSection = findViewById(R.id.v_warning_section);
        contentSection = findViewById(R.id.v_content_section);
        timeSection = findViewById(R.id.v_time_section);
        qrSection = findViewById(R.id.v_qr_section);
        tariffView = findViewById(R.id.tv_tariff);
        fromLabel = findViewById(R.id.tv_from_label);
        toLabel = findViewById(R.id.tv_to_label);
        validFromLabel = findViewById(R.id.tv_valid_from_label);
        validToLabel = findViewById(R.id.tv_valid_to_label);
        fromValue = findViewById(R.id.tv_from_value);
        toValue = findViewById(R.id.tv_to_value);
        validFromValue = findViewById(R.id.tv_valid_from_value);
        validToStaticValue = findViewById(R.id.tv_valid_to_static_value);
        ticketNumberView = findViewById(R.id.tv_ticket_number);
        animatedTimeView = findViewById(R.id.tv_animated_time);
        qrCodeView = findViewById(R.id.iv_qr_code);
        qrMissingView = findViewById(R.id.tv_qr_missing);
        validToValue = findViewById(R.id.tv_valid_to_value);
        progressBar = findViewById(R.id.pb_ticket);
    }

    /**
     * The ticket and list are stored before the null check, so a null ticket clears the one
     * refresh would use, but nothing is redrawn and setupTickets does not run.
     */
    public void setData(IdzkTicket ticket, List<EswsBasketTicketsInfo> ticketsInfo, EventRouter listener) {
        this.ticket = ticket;
        this.ticketsInfo = ticketsInfo;
        if (ticket == null) {
            AppLog.reportError("IdzkTicketDetailView", "Failed to set data for IdzkTicketDetailView");
            return;
        }
        setupTicketParams(ticket);
        updateQrCode(ticket);

        int sessionMode = AppSession.OFFLINE_FEATURES_MODE;
        boolean isDayMode = BaseTaskHost.instance.isDaytime();
        // A countdown needs both validity dates. Without them, any pending task is cancelled and
        // updateTask is cleared, so a later attach does not restart a countdown for an earlier
        // ticket.
        if (ticket.getValidFrom() == null || ticket.getValidTo() == null) {
            if (handler != null && updateTask != null) {
                handler.removeCallbacks(updateTask);
            }
            updateTask = null;
            this.listener = listener;
            setupTickets();
            return;
        }
        Date validFromDate = ticket.getValidFrom().toDate();
        Date validToDate = ticket.getValidTo().toDate();
        long validFromMillis = validFromDate.getTime();
        long validToMillis = validToDate.getTime();
        int activationProtection = ticket.getActivationProtection();
        // Duration is narrowed to an int. A second value is derived from it by
        // TicketUtils.convertHundredsToTens, and both go to the countdown task.
        int durationInSeconds = (int) ticket.getDuration();
        int durationInTens = TicketUtils.convertHundredsToTens(durationInSeconds);

        if (handler == null) {
            handler = new Handler();
        }
        // Cancels a pending run of the previous task before it is replaced.
        if (updateTask != null) {
            handler.removeCallbacks(updateTask);
        }
        updateTask = new TicketCountdownTask(this, validFromDate, validToMillis, validToDate,
                durationInSeconds, durationInTens, isDayMode,
                activationProtection, validFromMillis, ticket);
        handler.post(updateTask);
        animatedTimeView.post(new androidx.constraintlayout.helper.widget.DeferredViewAction(this, 29));
        // Both exits of setData store the listener and rebuild the passenger rows.
        this.listener = listener;
        setupTickets();
    }

    /**
     * Adds tickets from ticketsInfo
     */
    public void setupTickets() {
        // Needs both the list from setData and the layout from onFinishInflate; if either is
        // missing, the existing rows are left as they are.
        if (ticketsInfo == null || rootLayout == null) {
            return;
        }

        // Clear existing tickets
        for (int i = 0; i < rootLayout.getChildCount(); ++i) {
            // removeViewAt shifts later children down, so i-- makes the next pass re-check the
            // same index. Without it, the row after each removed one would be skipped.
            if (rootLayout.getChildAt(i) instanceof TicketHistoryPassengerLine) {
                rootLayout.removeViewAt(i--);
            }
        }

        // Add tickets
        for (int i = 0; i < ticketsInfo.size(); ++i) {
            EswsBasketTicketsInfo eswsBasketTicketsInfo = ticketsInfo.get(i);
            // Each row gets its own EventRouter built on this view, shared by that row's click and
            // restrictions listeners.
            EventRouter fakeListListener = new EventRouter(this, 26);
            TicketHistoryPassengerLine passengerLine = (TicketHistoryPassengerLine) LayoutInflater
                    .from(rootLayout.getContext()).inflate(R.layout.ticket_history_passenger_item, rootLayout, false);
            JourneyPartMode mode;
            // The first entry gets JUST_ONE, the last of several gets LAST_FROM_MORE, and the rest
            // get NEXT_FROM_MORE; for example, three entries give JUST_ONE, NEXT_FROM_MORE,
            // LAST_FROM_MORE.
            if (i == 0) {
                mode = JourneyPartMode.JUST_ONE;
            } else if (i == ticketsInfo.size() - 1) {
                mode = JourneyPartMode.LAST_FROM_MORE;
            } else {
                mode = JourneyPartMode.NEXT_FROM_MORE;
            }
            // The row background comes from the theme's background_color attribute, resolved to a
            // resource id on each pass.
            TypedValue typedValue = new TypedValue();
            getContext().getTheme().resolveAttribute(R.attr.background_color, typedValue, true);
            passengerLine.setBackgroundColor(ContextCompat.getColor(getContext(), typedValue.resourceId));
            passengerLine.setParam(fakeListListener, eswsBasketTicketsInfo, mode, true);
            View root = passengerLine.findViewById(R.id.root_layout);
            if (root != null) {
                root.setOnClickListener(new TicketInfoClickListener(fakeListListener, eswsBasketTicketsInfo, 0));
                View tableLayout = passengerLine.findViewById(R.id.table_layout);
                root.setOnLongClickListener(new TicketLongClickListener(tableLayout, passengerLine, root, 1));
                root.setClickable(true);
                root.setLongClickable(true);
            }

            // Activation controls inflated with the row are hidden and their listeners removed, so
            // this view offers no activation from a row.
            View activateButton = passengerLine.findViewById(R.id.btn_activate_ticket);
            if (activateButton != null) {
                activateButton.setOnClickListener(null);
                activateButton.setVisibility(GONE);
            }

            View idsActivateButton = passengerLine.findViewById(R.id.ll_ids_activate_ticket);
            if (idsActivateButton != null) {
                idsActivateButton.setOnClickListener(null);
                idsActivateButton.setVisibility(GONE);
            }

            View restrictionsLink = passengerLine.findViewById(R.id.tv_detail_restrictions);
            if (restrictionsLink != null) {
                restrictionsLink.setClickable(true);
                restrictionsLink.setOnClickListener(new TicketInfoClickListener(fakeListListener, eswsBasketTicketsInfo, 1));
            }
            // Rows are appended after all existing children of rootLayout.
            rootLayout.addView(passengerLine);
        }
    }
}
