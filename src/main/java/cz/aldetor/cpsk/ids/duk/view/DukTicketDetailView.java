/*
 * Shows the detail card of one ticket that has ETD data. setData sizes the QR and RVI images from
 * the display metrics, starts asynchronous QR generation stamped with server time in seconds,
 * fills the text views, and posts a TicketDetailUpdater on a Handler. refresh regenerates the QR
 * code for the current server time. onSizeChanged recomputes the image size and posts deferred
 * work when it differs from the size used last. State shared across these calls includes
 * visualizationSize and previousSize, handler and refreshTask, and the listenersAttached flag.
 * onDetachedFromWindow removes the pending refresh task.
 */
package cz.aldetor.cpsk.ids.duk.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import app.adapter.TaggedDelegate;
import app.log.Refreshable;
import app.log.ServerTimeSync;
import app.ticket.listeners.FlipperCallback;
import app.ticket.listeners.TicketDetailLayoutListener;
import app.ticket.listeners.TicketDetailUpdater;
import app.ticket.listeners.TicketRecord;
import app.ui.TimeFormats;
import ticket.ui.TicketGestureListener;
import tickets.TicketUtils;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.dialog.ActionClickListener;
import cz.aldetor.cpsk.ids.duk.models.DukTicket;
import cz.aldetor.cpsk.ids.duk.models.Zone;
import cz.aldetor.cpsk.view.ArrowView;
import cz.aldetor.cpsk.view.ViewFlipperIndicator;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import display.DisplayUtils;

import org.joda.time.chrono.ISOChronology;

import org.joda.time.DateTimeZone;

import org.joda.time.LocalDateTime;

/**
 * DUK ticket detail view.
 */
public class DukTicketDetailView extends RelativeLayout implements Refreshable {
    public static final int DEFAULT_OFFSET = 0;
    public ObjectAnimator animator;
    public FrameLayout bottomFrame;
    public LinearLayout bottomLayout;
    public TextView bottomTicketText;
    /**
     * Flipper index passed to setData and reused when showFlipperChild is called from setData.
     */
    public int displayedChild;
    /**
     * Server time in seconds of the last createQrCode call, set whether or not a QR task was
     * started.
     */
    public long lastTimeSeconds;
    public Handler handler;
    public ProgressBar ticketProgress;
    public LinearLayout errorLayout;
    public TextView errorText;
    public FlipperCallback clickListener;
    public ImageView firstTrainsImage;
    public ImageView secondTrainsImage;
    /**
     * ETD copied from the ticket in setData; it is only assigned when that value is non-empty.
     */
    public String etd;
    /**
     * Guards one-time registration of touch and layout listeners; onSizeChanged clears it so the
     * next setData registers them again.
     */
    public boolean listenersAttached;
    public TextView timeText;
    public ImageView qrCodeImage;
    public ImageView rviImage;
    public TextView fromZoneText;
    public TextView fromStationText;
    public TextView toZoneText;
    public TextView toStationText;

    /**
     * Representing the ticket this view is describing.
     */
    public DukTicket ticket;
    public TextView tariffTypeView;
    public TextView superZonesView;
    public TextView durationPriceText;
    public RelativeLayout tariffBackground;
    public ImageView tariffInfoImage;
    public final Context context;
    public DukTicketView ticketView;
    public RelativeLayout topLayout;
    public HorizontalScrollView timeScrollView;
    public ViewFlipperIndicator imageFlipper;
    public LinearLayout tidLayout;
    public TextView tidText;
    public TextView typeText;
    public LinearLayout fromToLayout;
    public TextView validSinceText;
    public TextView validUntilText;
    public ArrowView validityArrow;
    /**
     * Side in pixels of the square QR and RVI images, written by computeVisualizationSize.
     */
    public int visualizationSize;
    /**
     * The single refresh task kept per view, so it can be removed before a new one is posted and
     * on detach.
     */
    public TicketDetailUpdater refreshTask;
    /**
     * visualizationSize at the last setData, compared in onSizeChanged to decide whether the
     * visualization must be rebuilt.
     */
    public int previousSize;

    /**
     * Each constructor stores the context and computes visualizationSize, so the size is known
     * before onFinishInflate and setData run.
     */
    public DukTicketDetailView(Context ctx, AttributeSet set, int defStyle) {
        super(ctx, set, defStyle);
        this.context = ctx;
        computeVisualizationSize();
    }

    public DukTicketDetailView(Context ctx, AttributeSet set) {
        super(ctx, set);
        this.context = ctx;
        computeVisualizationSize();
    }

    public DukTicketDetailView(Context ctx) {
        super(ctx);
        this.context = ctx;
        computeVisualizationSize();
    }

    /**
     * Looks up the child views after inflation.
     */
    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        // findViewById returns null for an id missing from the inflated layout;
        // updateVisualizationLayout checks ticketView for null before using it.
        this.ticketView = (DukTicketView) findViewById(R.id.ticket_view);
        this.topLayout = (RelativeLayout) findViewById(R.id.rl_top);
        this.timeScrollView = (HorizontalScrollView) findViewById(R.id.hsv_time);
        this.firstTrainsImage = (ImageView) findViewById(R.id.iv_trains_first);
        this.timeText = (TextView) findViewById(R.id.tv_time);
        this.secondTrainsImage = (ImageView) findViewById(R.id.iv_trains_second);
        this.imageFlipper = (ViewFlipperIndicator) findViewById(R.id.vf_images);
        this.qrCodeImage = (ImageView) findViewById(R.id.iv_qr_code);
        this.rviImage = (ImageView) findViewById(R.id.iv_rvi);
        this.tidLayout = (LinearLayout) findViewById(R.id.ll_tid);
        this.tidText = (TextView) findViewById(R.id.tv_tid);
        this.typeText = (TextView) findViewById(R.id.tv_type);
        this.fromToLayout = (LinearLayout) findViewById(R.id.ll_from_to);
        this.fromZoneText = (TextView) findViewById(R.id.tv_from_zone);
        this.fromStationText = (TextView) findViewById(R.id.tv_from_station);
        this.toZoneText = (TextView) findViewById(R.id.tv_to_zone);
        this.toStationText = (TextView) findViewById(R.id.tv_to_station);
        this.validSinceText = (TextView) findViewById(R.id.tv_valid_since);
        this.validityArrow = (ArrowView) findViewById(R.id.v_arrow_validity);
        this.validUntilText = (TextView) findViewById(R.id.tv_valid_until);
        this.durationPriceText = (TextView) findViewById(R.id.tv_duration_and_price);
        this.tariffBackground = (RelativeLayout) findViewById(R.id.rl_tariff_info_background);
        this.tariffInfoImage = (ImageView) findViewById(R.id.iv_tariff_info);
        this.tariffTypeView = (TextView) findViewById(R.id.tv_tariff_type);
        this.superZonesView = (TextView) findViewById(R.id.tv_super_zones);
        this.bottomFrame = (FrameLayout) findViewById(R.id.fl_bottom);
        this.bottomLayout = (LinearLayout) findViewById(R.id.ll_bottom);
        this.bottomTicketText = (TextView) findViewById(R.id.tv_ticket_bottom);
        this.ticketProgress = (ProgressBar) findViewById(R.id.pb_ticket);
        this.errorLayout = (LinearLayout) findViewById(R.id.ll_error);
        this.errorText = (TextView) findViewById(R.id.tv_error);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips zero sizes and calls where neither dimension changed, so only a real resize
        // triggers the work below.
        if (w != 0 && h != 0 && (w != oldw || h != oldh)) {
            if (this.animator != null) {
                this.animator.cancel();
            }
            // Cleared so the next setData registers the gesture and layout listeners again for the
            // new size.
            this.listenersAttached = false;
            computeVisualizationSize();
            if (this.ticket != null && !TextUtils.isEmpty(this.ticket.getEtd())) {
                // The size comes from display metrics, not from w and h; e.g. portrait 1080x2400
                // gives 0.7 × 1080 = 756, landscape 2400x1080 gives 0.55 × 1080 = 594, so rotating
                // posts the deferred action.
                if (this.visualizationSize != this.previousSize) {
                    post(new androidx.constraintlayout.helper.widget.DeferredViewAction(this, 19));
                }
            }
        }
    }

    /**
     * Computes the visualization size from the display metrics.
     */
    public final void computeVisualizationSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        if (metrics != null) {
            // cameraOrientation starts as the screen width and is replaced by the height when the
            // screen is wider than tall, so the smaller side is always the base.
            int cameraOrientation = metrics.widthPixels;
            int heightPixels = metrics.heightPixels;
            float m = 0.7f;
            // Landscape uses the smaller 0.55 factor; the heightPixels check keeps a zero height
            // from becoming the base.
            if (heightPixels > 0 && cameraOrientation > heightPixels) {
                m = 0.55f;
                cameraOrientation = heightPixels;
            }
            // The cast truncates; e.g. 0.7 × 1081 = 756.7 becomes 756.
            this.visualizationSize = (int) (((float) cameraOrientation) * m);
        } else if (this.context != null) {
            // Fallback to a fixed dimension resource when no display metrics are available.
            this.visualizationSize = this.context.getResources().getDimensionPixelSize(R.dimen.active_ticket_visualization_size);
        }
    }


    /**
     * Set data for a new instance of a view and start the async task that builds the visualization.
     *
     * @param ticket the DUK ticket to show in this detail
     * @param displayedViewChild The index of the flipper child that is to be displayed.
     * @param clickListener The callback used by the flipper's click listener.
     */
    public void setData(DukTicket ticket, int displayedViewChild, FlipperCallback clickListener) {
        this.ticket = ticket;
        //only tickets with ETD data are shown
        if (this.ticket != null && !TextUtils.isEmpty(this.ticket.getEtd())) {
            this.etd = this.ticket.getEtd();
            this.displayedChild = displayedViewChild;
            this.clickListener = clickListener;
            //recompute the visualization size and layout
            computeVisualizationSize();
            // Layout params must be applied before the QR task starts so the images already have
            // the new square size.
            updateVisualizationLayout();
            //Generate the visualization for the current server time
            DukTicket currentTicket = this.ticket;
            Date serverTime = ServerTimeSync.instance.getServerTime();
            long serverMillis = serverTime.getTime();
            ISOChronology chronology = ISOChronology.getInstance(DateTimeZone.forID("Europe/Prague"));
            AtomicReference registry = new AtomicReference(DateTimeZone.getDefault());
            chronology.getZone().getMillisKeepLocal(DateTimeZone.UTC, serverMillis);
            long currentMillis = serverTime.getTime();
            // The QR payload uses server time truncated to whole seconds, e.g. 1700000000999 ms
            // becomes 1700000000.
            createQrCode(currentTicket, TimeUnit.MILLISECONDS.toSeconds(currentMillis));
            // Recorded so onSizeChanged can tell whether this QR code was built for a different
            // size.
            this.previousSize = this.visualizationSize;

            Zone from = this.ticket.getZoneFrom();
            Zone to = this.ticket.getZoneTo();

            //Set all views with data from input DukTicket
            this.tidText.setText(TicketUtils.formatGroupedDigits(this.ticket.getTid()));

            //Either from->to or plain "network-wide" type. Only one group can be visible.
            if (from == null || to == null) {
                // The validity arrow is shown only with the network-wide label; the from/to layout
                // hides it.
                this.typeText.setVisibility(View.VISIBLE);
                this.fromToLayout.setVisibility(View.GONE);

                this.validityArrow.setVisibility(View.VISIBLE);

                this.typeText.setText(this.context.getString(R.string.tickets_network_wide_type));
            } else {
                this.typeText.setVisibility(View.GONE);
                this.fromToLayout.setVisibility(View.VISIBLE);

                this.validityArrow.setVisibility(View.GONE);

                this.fromZoneText.setText(String.valueOf(from.getId()));
                this.fromStationText.setText(from.getName());
                this.toZoneText.setText(String.valueOf(to.getId()));
                this.toStationText.setText(to.getName());
            }

            //Set validity dates
            setValidity(this.ticket.getValidSinceDate(), this.ticket.getValidUntilDate());

            //Set the duration and the price
            String durationString;
            // Single tickets format their duration from minutes, every other product type from
            // days.
            if ("single".equals(this.ticket.getProduct().getType())) {
                durationString = TicketUtils.formatDuration(this.getContext(), this.ticket.getProduct().getValidDurationMinutes(), null);
            } else {
                durationString = TicketUtils.formatDuration(this.getContext(), null, this.ticket.getProduct().getDays());
            }

            // Total price is the unit price times the person count, e.g. 20.0 × 3 persons = 60.0.
            float price = this.ticket.getPrice() * (float) this.ticket.getPersonCount();
            String priceString = this.context.getString(R.string.tickets_purchase_price_hint, TicketUtils.formatFloat(price));
            this.durationPriceText.setText(durationString + " / " + priceString);

            //Show tariff type, prefixed with the person count for group tickets
            String cpName = this.ticket.getProduct().getCpName();
            // Group tickets get a count prefix, e.g. count 3 gives "3× " before cpName; a count of
            // 1 or less shows cpName alone.
            this.tariffTypeView.setText(this.ticket.getPersonCount() > 1
                    ? String.format(Locale.getDefault(), "%d\u00d7 %s", Integer.valueOf(this.ticket.getPersonCount()), cpName)
                    : cpName);

            //Configure and show labels for valid super zones
            if (this.ticket.getAllowedSuperZones() != null) {
                this.superZonesView.setVisibility(View.VISIBLE);
                // Hyphen-separated super-zone codes are listed comma-separated, e.g. "A-B-C"
                // becomes "A, B, C".
                this.superZonesView.setText(this.context.getString(R.string.tickets_inspection_superzones_hint,
                        this.ticket.getAllowedSuperZones().getSuperZones().replace("-", ", ")));
            } else {
                this.superZonesView.setVisibility(View.GONE);
            }

            Date validSinceDate = this.ticket.getValidSinceDate();
            Date validUntilDate = this.ticket.getValidUntilDate();
            long validSinceMillis = validSinceDate.getTime();
            long validUntilMillis = validUntilDate.getTime();

            int color;
            int textColor;

            // Both colors are fixed here regardless of ticket state and are handed to the refresh
            // task.
            color = ContextCompat.getColor(this.context, R.color.black);
            textColor = ContextCompat.getColor(this.context,
                    R.color.duk_red);

            int ticket_protection = this.ticket.getActivationProtection();
            // The ticket duration is truncated to int before conversion, and both the raw and the
            // converted values go to the refresh task.
            int duration = (int) this.ticket.getDuration();
            int total_duration = TicketUtils.convertHundredsToTens(duration);


            // Created lazily on the first setData; a no-argument Handler posts to the looper of
            // the calling thread.
            if (this.handler == null) {
                this.handler = new Handler();
            }
            // Removes the task from an earlier setData so only one refresh loop runs for this
            // view.
            if (this.refreshTask != null) {
                this.handler.removeCallbacks(this.refreshTask);
            }
            /** Schedule the refresh task **/
            this.refreshTask = new TicketDetailUpdater(this, color, textColor, validSinceDate, validUntilDate,
                    validUntilMillis, duration, total_duration, ticket_protection, validSinceMillis, this.ticket);
            this.handler.removeCallbacks(this.refreshTask);
            // Posting runs the first update on the next pass of the handler's looper, not inside
            // setData.
            this.handler.post(this.refreshTask);

            // Restores the flipper page chosen by the caller and wires its click callback.
            showFlipperChild(this.displayedChild, clickListener);

            // Highlighted tariff types get an orange background, an info icon and white bold text;
            // all others get grey with plain bold text.
            if (this.ticket.getProduct() != null && this.ticket.getProduct().isHighlightedTariffType()) {
                this.tariffBackground.setBackground(ContextCompat.getDrawable(this.context, R.drawable.bg_rounded_orange));
                this.tariffInfoImage.setVisibility(View.VISIBLE);
                TextViewCompat.setTextAppearance(this.tariffTypeView, R.style.AppTheme_SmallerText_White_Bold);
            } else {
                this.tariffBackground.setBackground(ContextCompat.getDrawable(this.context, R.drawable.bg_rounded_grey));
                this.tariffInfoImage.setVisibility(View.GONE);
                TextViewCompat.setTextAppearance(this.tariffTypeView, R.style.AppTheme_SmallerText_Bold);
            }

            // Touch and layout listeners are registered once per size; repeated setData calls with
            // the same size skip this block.
            if (!this.listenersAttached) {
                TicketGestureListener gestureListener = new TicketGestureListener();
                gestureListener.callback = new TaggedDelegate(this, 21);
                GestureDetector gestureDetector = new GestureDetector(this.context, gestureListener);
                this.imageFlipper.setOnTouchListener(new com.google.android.material.search.GestureTouchListener(gestureDetector, 3));
                DisplayUtils.addOnGlobalLayoutListener(this.bottomLayout, new TicketDetailLayoutListener(this, 0));
                this.timeScrollView.setOnTouchListener(new com.google.android.material.search.BlockingTouchListener(2));
                // Any running animator is cancelled and dropped before the layout listener on the
                // train image is registered.
                if (this.animator != null) {
                    this.animator.cancel();
                    this.animator = null;
                }
                DisplayUtils.addOnGlobalLayoutListener(this.firstTrainsImage, new TicketDetailLayoutListener(this, 1));
            }
            this.listenersAttached = true;
        }
    }

    /**
     * Create a QR code for the ticket.
     */
    public final synchronized void createQrCode(DukTicket input, long secondsTime) {
        String etd = input.getEtd();
        // A non-empty ETD starts an asynchronous task with one TicketRecord holding the time, the
        // grouped ticket number and the ETD; an empty one shows the generation error instead.
        if (!TextUtils.isEmpty(etd)) {
            new com.google.android.gms.ads.internal.TicketQrCodeTask(this, 2)
                    .execute(new TicketRecord[]{new TicketRecord(secondsTime, TicketUtils.formatGroupedDigits(input.getTid()), input.getEtd())});
        } else {
            String.valueOf(input.getTid());
            showError(R.string.tickets_inspection_qr_code_generation_error, TicketUtils.formatGroupedDigits(input.getTid()));
        }
        this.lastTimeSeconds = secondsTime;
    }

    /**
     * Make the QR code a responsive view to occupy all available width.
     */
    public final void updateVisualizationLayout() {
        // The same square params object is given to both the QR and RVI images, so they always
        // share one size.
        FrameLayout.LayoutParams qrParams = new FrameLayout.LayoutParams(this.visualizationSize, this.visualizationSize);
        // Gravity value 1 is CENTER_HORIZONTAL, which centres the square inside its frame.
        qrParams.gravity = 1;
        this.qrCodeImage.setLayoutParams(qrParams);
        this.rviImage.setLayoutParams(qrParams);
        // Width -1 is MATCH_PARENT; the ticket-number layout fills the width and matches the image
        // height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, this.visualizationSize);
        this.tidLayout.setLayoutParams(params);
        this.qrCodeImage.requestLayout();
        this.rviImage.requestLayout();
        this.tidLayout.requestLayout();
        if (this.ticketView != null) {
            this.ticketView.requestLayout();
            this.ticketView.invalidate();
        }
    }

    /**
     * Regenerate the visualization for the current server time.
     */
    @Override
    public final void refresh() {
        // Read into a local so the null check and the QR call use the same ticket even if setData
        // replaces the field.
        DukTicket ticket = this.ticket;
        if (ticket != null) {
            Date serverTime = ServerTimeSync.instance.getServerTime();
            LocalDateTime now = new LocalDateTime(serverTime.getTime(), DateTimeZone.forID("Europe/Prague"));
            createQrCode(ticket, TimeUnit.MILLISECONDS.toSeconds(serverTime.getTime()));
        }
    }

    /**
     * Display textual information about the error.
     * @param errorRes Resource id of the error text to show.
     * @param ticketNumber Formatted ticket number inserted into the error message.
     */
    public final void showError(int errorRes, String ticketNumber) {
        // The error panel is shown but made non-clickable, with any earlier click listener
        // removed.
        this.errorLayout.setVisibility(View.VISIBLE);
        this.errorText.setText(this.context.getString(errorRes, ticketNumber));
        this.errorLayout.setOnClickListener(null);
        this.errorLayout.setClickable(false);
    }

    /**
     * Set the validity period through text views
     * @param validSince  ticket validity beginning
     * @param validUntil  ticket validity end
     */
    public final void setValidity(Date validSince, Date validUntil) {
        String date_time_format = this.context.getString(R.string.tickets_active_date_format);
        String two_line_format = this.context.getString(R.string.tickets_active_date_format_two_lines);
        // Text is set only when the context and both validity views exist.
        if (this.context != null && this.validSinceText != null && this.validUntilText != null) {
            this.validSinceText.setText(TimeFormats.formatDateWithPattern(validSince, date_time_format));
            this.validUntilText.setText(TimeFormats.formatDateWithPattern(validUntil, date_time_format));
            // Posted so it runs after the current layout pass; it receives both dates and the
            // two-line format string.
            this.validUntilText.post(new androidx.work.impl.ValidityDatesFitter(this, validSince, two_line_format, validUntil, 4));
        }
    }

    /**
     * Override the default in-out animations for image flipper
     * @param inRes in res id
     * @param outRes out res id
     */
    public final void setFlipperAnimations(int inRes, int outRes) {
        // Existing animations are cleared before the new resources are loaded.
        if (this.imageFlipper.getInAnimation() != null) {
            this.imageFlipper.setInAnimation(null);
        }
        if (this.imageFlipper.getOutAnimation() != null) {
            this.imageFlipper.setOutAnimation(null);
        }
        this.imageFlipper.setInAnimation(this.context, inRes);
        this.imageFlipper.setOutAnimation(this.context, outRes);
    }

    /**
     * Show the image at the specified child index.
     * @param index The index of the image to show.
     * @param clickListener The callback used by the flipper's click listener.
     */
    public final void showFlipperChild(int index, FlipperCallback clickListener) {
        if (this.imageFlipper != null) {
            // Animations are removed before switching pages so the jump to the index is instant;
            // the slide-down animations are set again afterwards for later flips.
            if (this.imageFlipper.getInAnimation() != null) {
                this.imageFlipper.setInAnimation(null);
            }
            if (this.imageFlipper.getOutAnimation() != null) {
                this.imageFlipper.setOutAnimation(null);
            }
            this.imageFlipper.setDisplayedChild(index);
            // The click listener is replaced on every call, so only the latest callback is used.
            this.imageFlipper.setOnClickListener(new ActionClickListener(14, this, clickListener));
            setFlipperAnimations(R.anim.anim_slide_in_down, R.anim.anim_slide_out_down);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the posted refresh task so it does not keep running for a view that has left the
        // window.
        if (this.handler != null && this.refreshTask != null) {
            this.handler.removeCallbacks(this.refreshTask);
        }
    }
}
