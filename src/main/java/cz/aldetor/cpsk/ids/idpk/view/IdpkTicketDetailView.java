/*
 * Shows one IDPK ticket as a detail card. setData stores the ticket, passenger records and
 * callback, fills the labelled rows, starts QR rendering and a countdown task on a Handler, and
 * rebuilds one passenger line per record. onFinishInflate looks up the child views once, so
 * setData must be called after inflation. A task given this view renders the QR code off the main
 * thread, and refresh repeats that lookup so a dynamic key follows server time. The countdown is
 * posted on the shared handler, removed on detach and posted again on attach.
 */
package cz.aldetor.cpsk.ids.idpk.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.ids.idpk.models.IdpkTicket;
import cz.aldetor.cpsk.view.TicketHistoryPassengerLine;
import cz.aldetor.cpsk.view.JourneyPartMode;

import app.log.CommonUtils;
import app.log.Refreshable;
import app.log.ServerTimeSync;

import java.util.Date;
import java.util.List;

import app.adapter.TaggedAdapter2;

import app.ui.TimeFormats;

import app.ui.ticket.TicketDetailClickListener;
import app.ui.ticket.TicketCountdownTask;
import app.adapter.DelegatingAdapter;
import app.ui.ticket.TicketLongClickListener;


import app.util3.AppUtils;
import tickets.TicketUtils;


/**
 * Its refresh only re-runs the QR lookup for the stored ticket; the text rows and passenger lines
 * are left as they are.
 */
public class IdpkTicketDetailView extends LinearLayout implements Refreshable {
    /**
     * Passed as the second argument of the price formatting call in setupTicketParams.
     */
    public static final int ZERO_VALUE = 0;

    /**
     * All three constructors compute mQrSize first, so it is set before any setData or QR load.
     */
    public IdpkTicketDetailView(Context context) {
        super(context);
        initQrSize(context);
    }

    public IdpkTicketDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initQrSize(context);
    }

    public IdpkTicketDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initQrSize(context);
    }

    /**
     * Set by setData even when null; refresh does nothing while it is null.
     */
    public IdpkTicket mTicket;
    public List mPassengers;
    public DelegatingAdapter mCallback;
    public TextView mTitleView;
    /**
     * Replaced by each setData that has both validity dates; the previous instance is removed from
     * the handler first, so only one is queued.
     */
    public TicketCountdownTask countdownTask;
    /**
     * Created on the first setData with both validity dates; the attach and detach callbacks use
     * it only when countdownTask exists, and a task is created only after the handler.
     */
    public Handler handler;
    public TextView mToStation, mFromStation, mValidFrom, mValidTo, mConnectionInfo;
    public TextView mPassengerCount, mProfile, mZoneInfo, mZoneInfoLabel, mPrice;
    public TextView animatedTimeView, timerView;
    public ProgressBar progressBar;
    public LinearLayout mRootView;
    public ImageView mQrView;
    public TextView mQrMissing;
    public ObjectAnimator mQrAnimation;
    /**
     * Edge length in pixels computed by initQrSize.
     */
    public int mQrSize;

    /**
     * Each text row shows "-" for a missing or empty value, and the title falls back to a transfer
     * or non-transfer string. The zone label and value, and the connection-info row, are set to
     * GONE when their text is empty, so no "-" row shows for them.
     */
    private void setupTicketParams(IdpkTicket ticket) {
        mTitleView.setText(!TextUtils.isEmpty(ticket.getTitle()) ? ticket.getTitle() :
                getContext().getString(ticket.isTransferTicket() ? R.string.tickets_idpk_title_transfer : R.string.tickets_idpk_title_nontransfer));
        mFromStation.setText(!TextUtils.isEmpty(ticket.getStationFrom()) ? ticket.getStationFrom() : "-");
        mToStation.setText(!TextUtils.isEmpty(ticket.getStationTo()) ? ticket.getStationTo() : "-");
        mValidFrom.setText(ticket.getValidFrom() != null ? TimeFormats.formatDateWithPattern(ticket.getValidFrom().toDate(), "d. M. yyyy, HH:mm") : "-");
        mValidTo.setText(ticket.getValidTo() != null ? TimeFormats.formatDateWithPattern(ticket.getValidTo().toDate(), "d. M. yyyy, HH:mm") : "-");
        mConnectionInfo.setText(!TextUtils.isEmpty(ticket.getConnectionInfo()) ? ticket.getConnectionInfo() : "-");
        // The passenger count is always shown, including 0.
        mPassengerCount.setText(String.valueOf(ticket.getPassengerCount()));
        mProfile.setText(!TextUtils.isEmpty(ticket.getProfileName()) ? ticket.getProfileName() : "-");
        mZoneInfo.setText(!TextUtils.isEmpty(ticket.getZoneDisplayText()) ? ticket.getZoneDisplayText() : "-");
        mPrice.setText(AppUtils.formatPrice(ticket.getPriceInCents(), ZERO_VALUE, 1, getContext(), false));
        boolean hasZone = !TextUtils.isEmpty(ticket.getZoneDisplayText());
        mZoneInfoLabel.setVisibility(hasZone ? VISIBLE : GONE);
        mZoneInfo.setVisibility(hasZone ? VISIBLE : GONE);
        boolean hasConnectionInfo = !TextUtils.isEmpty(ticket.getConnectionInfo());
        findViewById(R.id.row_connection_info).setVisibility(hasConnectionInfo ? VISIBLE : GONE);
    }

    @Override
    public final void refresh() {
        if (mTicket != null) {
            loadQrCode(mTicket);
        }
    }

    /**
     * There are three outcomes. Without QR binary data, or with dynamic keys but an empty key for
     * the current slice, the placeholder text shows and the image is cleared and made INVISIBLE,
     * which keeps its layout space. A ticket without dynamic keys starts the render task with the
     * binary data only. Otherwise the task also receives the key.
     */
    public final void loadQrCode(IdpkTicket ticket) {
        if (ticket.getQrBinaryData() == null) {
            mQrMissing.setVisibility(VISIBLE);
            mQrView.setImageDrawable(null);
            mQrView.setVisibility(INVISIBLE);
            return;
        }

        if (!ticket.hasDynamicKeys()) {
            // Runs on AsyncTask's shared thread pool, off the main thread, and is given this view.
            new com.google.android.gms.ads.internal.TicketQrCodeTask(this, 4)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ticket.getQrBinaryData());
            return;
        }

        // dynamic keys are looked up by the server time rounded down to a 300-second slice
        long currentTimeSec = ServerTimeSync.instance.getServerTime().getTime() / 1000L;
        long timeSlice = 300L;
        // Integer division floors the time to the slice start. At 1,234 s, 1,234 / 300 = 4 and 4 *
        // 300 = 1,200, so every call within the same 300 seconds asks for the same key.
        long timestampToUse = (currentTimeSec / timeSlice) * timeSlice;
        String dynamicKey = ticket.getKeyForTimestamp(timestampToUse);

        if (dynamicKey.isEmpty()) {
            mQrMissing.setVisibility(VISIBLE);
            mQrView.setImageDrawable(null);
            mQrView.setVisibility(INVISIBLE);
            return;
        }

        new com.google.android.gms.ads.internal.TicketQrCodeTask(this, 4)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ticket.getQrBinaryData(), dynamicKey);
    }

    /**
     * The code gets 64% of the shorter screen side, so it fits in either orientation: 1080 x 2340
     * pixels gives (int)(1080 * 0.64) = 691. The dimension resource is used only when no display
     * metrics are returned.
     */
    public final void initQrSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (displayMetrics != null) {
            mQrSize = (int) (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.64F);
        } else {
            mQrSize = context.getResources().getDimensionPixelSize(R.dimen.active_ticket_visualization_size);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the countdown that a detach stopped.
        if (countdownTask != null) {
            // Removing before posting keeps the task queued once, even if it was still pending
            // when detached.
            handler.removeCallbacks(countdownTask);
            handler.post(countdownTask);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Any running QR animation is cancelled and dropped, so a later attach starts without it.
        if (mQrAnimation != null) {
            mQrAnimation.cancel();
            mQrAnimation = null;
        }
        // Stops the countdown, so it holds neither the view nor the ticket while detached.
        if (countdownTask != null) {
            handler.removeCallbacks(countdownTask);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        mRootView = (LinearLayout) findViewById(R.id.root);
        mTitleView = (TextView) findViewById(R.id.tv_title);
        mFromStation = (TextView) findViewById(R.id.tv_from_value);
        mToStation = (TextView) findViewById(R.id.tv_to_value);
        mValidFrom = (TextView) findViewById(R.id.tv_valid_from_value);
        mValidTo = (TextView) findViewById(R.id.tv_valid_to_value);
        mConnectionInfo = (TextView) findViewById(R.id.tv_connection_info_value);
        mPassengerCount = (TextView) findViewById(R.id.tv_passenger_count_value);
        mProfile = (TextView) findViewById(R.id.tv_profile_value);
        mZoneInfoLabel = (TextView) findViewById(R.id.tv_zone_info_label);
        mZoneInfo = (TextView) findViewById(R.id.tv_zone_info_value);
        mPrice = (TextView) findViewById(R.id.tv_price_value);
        animatedTimeView = (TextView) findViewById(R.id.tv_animated_time);
        timerView = (TextView) findViewById(R.id.tv_timer_value);
        progressBar = (ProgressBar) findViewById(R.id.pb_ticket);
        mQrView = (ImageView) findViewById(R.id.iv_qr_code);
        mQrMissing = (TextView) findViewById(R.id.tv_qr_missing);
    }

    public void setData(IdpkTicket ticket, List<EswsBasket.EswsBasketTicketsInfo> passengers, DelegatingAdapter callback) {
        // All three arguments are stored before the null check. A null ticket therefore clears the
        // previous one and makes refresh a no-op, but it leaves what is on screen unchanged.
        mTicket = ticket;
        mPassengers = passengers;
        mCallback = callback;
        if (mTicket == null) {
            CommonUtils.reportError("IdpkTicketDetailView", "Failed to set data for IdpkTicketDetailView");
            return;
        }

        setupTicketParams(mTicket);

        if (animatedTimeView != null) {
            // Queued on the view's message queue instead of run immediately.
            animatedTimeView.post(new androidx.constraintlayout.helper.widget.DeferredViewAction(this, 23));
        }

        loadQrCode(ticket);

        // The countdown needs both bounds; without them no new task is created here.
        if (ticket.getValidFrom() != null && ticket.getValidTo() != null) {
            Date validFrom = ticket.getValidFrom().toDate();
            Date validTo = ticket.getValidTo().toDate();
            long validToTimestamp = validTo.getTime();
            long startTimestamp = validFrom.getTime();
            int activationProtection = ticket.getActivationProtection();
            int durationSeconds = (int) ticket.getDuration();
            // durationSeconds is getDuration's value truncated to int, and it is passed to the
            // task alongside its converted form.
            int durationUnits = TicketUtils.convertHundredsToTens(durationSeconds);
            if (handler == null) {
                handler = new Handler();
            }
            // Removing the old task stops two countdowns from running when setData is called again
            // on the same view.
            if (countdownTask != null) {
                handler.removeCallbacks(countdownTask);
            }
            countdownTask = new TicketCountdownTask(this, validFrom, validToTimestamp, validTo, durationUnits, durationSeconds, activationProtection, startTimestamp, ticket, 0);
            handler.post(countdownTask);
        }

        // The passenger rows are rebuilt only when both the list and the root exist; a null list
        // leaves any earlier rows in place.
        if (mPassengers != null && mRootView != null) {
            for (int i = 0; i < mRootView.getChildCount(); i++) {
                if (mRootView.getChildAt(i) instanceof TicketHistoryPassengerLine) {
                    // Stepping i back re-checks the child that shifted into index i. Without it,
                    // of two adjacent passenger lines only the first would be removed.
                    mRootView.removeViewAt(i);
                    i--;
                }
            }

            for (int index = 0; index < mPassengers.size(); index++) {
                EswsBasket.EswsBasketTicketsInfo passenger = (EswsBasket.EswsBasketTicketsInfo) mPassengers.get(index);
                TicketHistoryPassengerLine passengerLine = (TicketHistoryPassengerLine) LayoutInflater.from(mRootView.getContext()).inflate(R.layout.ticket_history_passenger_item, mRootView, false);
                // The first row is always JUST_ONE. For three passengers the modes are JUST_ONE,
                // NEXT_FROM_MORE, LAST_FROM_MORE; for two they are JUST_ONE, LAST_FROM_MORE.
                JourneyPartMode mode = (index == 0) ? JourneyPartMode.JUST_ONE :
                        (index == mPassengers.size() - 1 ? JourneyPartMode.LAST_FROM_MORE : JourneyPartMode.NEXT_FROM_MORE);
                TaggedAdapter2 listener = new TaggedAdapter2(this, 24);
                passengerLine.setParam(listener, passenger, mode, true);
                TypedValue typedValue = new TypedValue();
                // The theme attribute resolves to a colour resource, so the rows take the current
                // theme's background; passing true follows attribute references.
                this.getContext().getTheme().resolveAttribute(R.attr.background_color, typedValue, true);
                int bgColor = ContextCompat.getColor(this.getContext(), typedValue.resourceId);
                passengerLine.setBackgroundColor(bgColor);
                View root = passengerLine.findViewById(R.id.root_layout);
                if (root != null) {
                    root.setBackgroundColor(bgColor);
                    // The row and the restrictions button share one listener and passenger and
                    // differ only in the last argument, 0 here and 1 below.
                    root.setOnClickListener(new TicketDetailClickListener(listener, passenger, 0));
                    final TicketHistoryPassengerLine line = passengerLine;
                    root.setOnLongClickListener(new TicketLongClickListener(line.findViewById(R.id.table_layout), line, root, 0));
                    root.setClickable(true);
                    root.setLongClickable(true);
                }
                // The activation controls of the shared row layout are hidden and their click
                // listeners cleared, so these rows never offer activation.
                View activateBtn = passengerLine.findViewById(R.id.btn_activate_ticket);
                if (activateBtn != null) {
                    activateBtn.setOnClickListener(null);
                    activateBtn.setVisibility(GONE);
                }
                View idsActivateBtn = passengerLine.findViewById(R.id.ll_ids_activate_ticket);
                if (idsActivateBtn != null) {
                    idsActivateBtn.setOnClickListener(null);
                    idsActivateBtn.setVisibility(GONE);
                }
                View detailBtn = passengerLine.findViewById(R.id.tv_detail_restrictions);
                if (detailBtn != null) {
                    detailBtn.setClickable(true);
                    detailBtn.setOnClickListener(new TicketDetailClickListener(listener, passenger, 1));
                }
                // Each line is appended after the existing children, in list order.
                mRootView.addView(passengerLine);
            }
        }
    }
}
