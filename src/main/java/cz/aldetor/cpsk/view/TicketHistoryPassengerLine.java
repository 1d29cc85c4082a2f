/*
 * Renders one purchased ticket, either as a row of a ticket history list or as the body of a
 * ticket detail page, inside an inflated layout whose child views onFinishInflate binds before
 * setParam is called. setParam converts an EswsBasketTicketsInfo into at most one typed model for
 * one of six transport systems. It then fills the code, date, validity or activation-deadline
 * text, barcode, passenger, fare, zone, stop, price and refund rows, and the connector lines
 * picked by a JourneyPartMode. For tickets that are active, or not yet valid, runnables are posted
 * on a Handler shared by the line to redraw the text; cancelPendingRunnable and removeCallbacks
 * take them off again. Private per-system helpers hold the repeated formatting, and static apply
 * methods let other classes redraw a line's activated-validity banner.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import app.callback.CallbackDispatcher;
import app.concurrent.TaskRunnable;
import app.container.ExtendedCache;
import app.log.DrawableUtils;
import app.log.ServerTimeSync;
import app.ui.AppUtils;
import app.ui.TimeFormats;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.dialog.ActionClickListener;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.ids.duk.models.DukTicket;
import cz.aldetor.cpsk.ids.ideska.models.IdeskaTicket;
import cz.aldetor.cpsk.ids.idpk.models.IdpkTicket;
import cz.aldetor.cpsk.ids.idsjmk.models.IdsJmkTicket;
import cz.aldetor.cpsk.ids.idsok.models.IdsOkTicket;
import cz.aldetor.cpsk.ids.idsok.models.IdsOkZone;
import cz.aldetor.cpsk.ids.idzk.models.IdzkTicket;
import cz.aldetor.cpsk.style.TrainTextFormatter;
import tickets.TicketUtils;
import com.google.common.collect.ImmutableList;
import org.joda.time.DateTime;
import org.joda.time.base.BaseDateTime;

/**
 * A LinearLayout subclass; the layout it is inflated from must contain every id looked up in
 * onFinishInflate, because each lookup is cast and later used without a null check.
 */
public class TicketHistoryPassengerLine extends LinearLayout {
    public final static int NO_FLAG = 0;

    /**
     * Kept from the constructor and used for string and color lookups next to getContext(); both
     * refer to the Context handed to the LinearLayout constructor.
     */
    public final Context context;
    /**
     * Created lazily by scheduleActivationRefresh or schedulePendingRunnable; new Handler() with
     * no argument binds to the Looper of the calling thread, so those methods must run on a thread
     * that has one, such as the UI thread.
     */
    public Handler handler;
    /**
     * The single runnable posted by schedulePendingRunnable; cancelPendingRunnable removes it from
     * handler and clears this field.
     */
    public Runnable pendingRunnable;

    /**
     * Stored by setParam and handed to the TicketClickListener and TicketLongClickListener
     * instances it creates.
     */
    public TicketsCallback callback;

    /**
     * The ticket last bound by setParam; showCopyCodeMenu and updateActiveTicketValidity read it
     * from here, so they need setParam to have run first.
     */
    public EswsBasket.EswsBasketTicketsInfo ticketInfo;

    /**
     * Resolved from the theme in setParam; its resourceId colors the ticket code whenever that
     * text is turned into a link to the ticket detail.
     */
    public TypedValue primaryColorAttr;
    public TypedValue textPrimaryColorAttr;

    /**
     * View references filled by onFinishInflate; all of them are null until inflation has
     * finished.
     */
    public LinearLayout rootLayout;
    public TableLayout tableLayout;
    public TextView ticketCodeLabel;
    public TextView dateLabel;
    public TextView nameLabel;
    public TextView ticketCodeView;
    public RelativeLayout activateTicketButton;
    public TextView dateView;
    public ImageView barcodeView;
    public TextView personCountLabel;
    public LinearLayout idsActivateTicketLayout;
    public LinearLayout idsValidityLayout;
    public TextView bottomTicketView;
    public TextView needToPrintView;
    public TextView nameView;
    public TextView personCountView;
    public ImageView restrictionIcon;
    public TextView restrictionsView;
    public LinearLayout bottomPartLayout;
    public View bottomFullLine;
    public View topLine;

    /**
     * setParam swaps its image for the refunded bullet, and makes it INVISIBLE, keeping its space,
     * for a first attachment of type 3 on the detail page.
     */
    public ImageView bulletIcon;

    /**
     * Rows that are part of the inflated table; setParam moves them to the bottom of tableLayout
     * when refund info is shown and hides them otherwise.
     */
    public TableRow refundPriceReductionRow;
    public TextView refundPriceReductionValue;
    public TableRow refundPriceReturnRow;
    public TextView refundPriceReturnValue;

    /**
     * Created once by scheduleActivationRefresh and reused while handler exists;
     * updateActiveTicketValidity removes it from handler once no model is active any more.
     */
    public TicketRefreshTask refreshRunnable;

    /**
     * The three constructors mirror the LinearLayout ones so the view can be built in code or
     * inflated from XML with or without a default style; each keeps context for later lookups.
     */
    public TicketHistoryPassengerLine(Context context) {
        super(context);
        this.context = context;
    }

    public TicketHistoryPassengerLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public TicketHistoryPassengerLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * Static forwarders to the private activated-validity methods, letting code outside this class
     * redraw a given line's validity banner for a ticket; each target first cancels the line's
     * pending runnable.
     */
    public static void applyIdzkActivatedTicketValidity(TicketHistoryPassengerLine line, IdzkTicket idzkTicket) {
        line.setIdzkActivatedTicketValidity(idzkTicket);
    }

    public static void applyIdpkActivatedTicketValidity(TicketHistoryPassengerLine line, IdpkTicket idpkTicket) {
        line.setIdpkActivatedTicketValidity(idpkTicket);
    }

    public static void applyIdeskaActivatedTicketValidity(TicketHistoryPassengerLine line, IdeskaTicket ideskaTicket) {
        line.setIdeskaActivatedTicketValidity(ideskaTicket);
    }

    public static void applyIdsOkActivatedTicketValidity(TicketHistoryPassengerLine line, IdsOkTicket idsOkTicket) {
        line.setIdsOkActivatedTicketValidity(idsOkTicket);
    }

    public static void applyIdsJmkActivatedTicketValidity(TicketHistoryPassengerLine line, IdsJmkTicket idsJmkTicket) {
        line.setIdsJmkActivatedTicketValidity(idsJmkTicket);
    }

    /**
     * Binds one ticket to the view and needs onFinishInflate to have bound the child views.
     * isTicketDetailPage selects the detail rules; state is read only in the list case, where a
     * switch on a null enum throws NullPointerException, so state may be null only for the detail
     * page. Each call appends fare, price, zone or stop rows to tableLayout without removing any,
     * so rows from an earlier call on the same line remain.
     */
    public void setParam(TicketsCallback callback, EswsBasket.EswsBasketTicketsInfo ticketInfo, JourneyPartMode state,
            boolean isTicketDetailPage) {
        this.callback = callback;
        this.ticketInfo = ticketInfo;
        // The theme attributes are resolved before any branch reads primaryColorAttr.resourceId;
        // passing true follows attribute references so resourceId names the final resource.
        primaryColorAttr = new TypedValue();
        textPrimaryColorAttr = new TypedValue();
        getContext().getTheme().resolveAttribute(R.attr.primary_color, primaryColorAttr, true);
        getContext().getTheme().resolveAttribute(R.attr.text_primary_color, textPrimaryColorAttr, true);

        // Any of the three refund states greys the bullet and the four value texts; later branches
        // can still turn dateView red for a deadline less than a month away.
        if (ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined()) {
            bulletIcon.setImageResource(R.drawable.ic_bullet_refunded);
            ticketCodeView.setTextColor(getResources().getColor(R.color.text_secondary_light));
            dateView.setTextColor(getResources().getColor(R.color.text_secondary_light));
            nameView.setTextColor(getResources().getColor(R.color.text_secondary_light));
            personCountView.setTextColor(getResources().getColor(R.color.text_secondary_light));
        }

        // At most one of these six models ends up non-null, chosen by the first matching test in
        // the order Duk, IdsJmk, IdsOk, Ideska, Idzk, Idpk; a ticket matching none leaves all six
        // null. The null chains in updateActiveTicketValidity and showUsedTicketState pick the
        // single live model from this.
        DukTicket dukTicket;
        IdsJmkTicket idsJmkTicket;
        IdsOkTicket idsOkTicket;
        IdzkTicket idzkTicket;
        IdpkTicket idpkTicket;
        IdeskaTicket ideskaTicket;

        if (ticketInfo.isDuk()) {
            dukTicket = DukTicket.fromEsws(ticketInfo);
            idsJmkTicket = null;
            idsOkTicket = null;
            idzkTicket = null;
            idpkTicket = null;
            ideskaTicket = null;
        } else if (ticketInfo.isIdsJmk()) {
            dukTicket = null;
            idsJmkTicket = IdsJmkTicket.fromEsws(ticketInfo);

            idsOkTicket = null;
            idzkTicket = null;
            idpkTicket = null;
            ideskaTicket = null;
        } else if (ticketInfo.isIdsOk()) {
            dukTicket = null;
            idsJmkTicket = null;
            idpkTicket = null;
            idzkTicket = null;
            idsOkTicket = IdsOkTicket.fromEsws(ticketInfo);
            ideskaTicket = null;
        } else if (ticketInfo.isIdeska()) {
            dukTicket = null;
            idsJmkTicket = null;
            idpkTicket = null;
            idzkTicket = null;
            idsOkTicket = null;
            ideskaTicket = IdeskaTicket.fromEsws(ticketInfo);
        } else if (ticketInfo.isIdzk()) {
            dukTicket = null;
            idsJmkTicket = null;
            idpkTicket = null;
            idzkTicket = IdzkTicket.fromEsws(ticketInfo);
            idsOkTicket = null;
            ideskaTicket = null;
        } else if (ticketInfo.isIdpk()) {
            dukTicket = null;
            idsJmkTicket = null;
            idpkTicket = IdpkTicket.fromEsws(ticketInfo);
            idzkTicket = null;
            idsOkTicket = null;
            ideskaTicket = null;
        } else {
            dukTicket = null;
            idsJmkTicket = null;
            idsOkTicket = null;
            idzkTicket = null;
            idpkTicket = null;
            ideskaTicket = null;
        }

        // Default date text from the reference time; most branches below replace it with a
        // validity interval or an activation deadline, and it stays when they are skipped, for
        // example an inactive ticket without an expiry.
        dateView.setText(TimeFormats.formatDate(ticketInfo.getRefTime().toDate()));
        // Hidden up front; in the code shown only showUsedTicketState makes the activate button
        // visible again.
        activateTicketButton.setVisibility(GONE);

        // Three layouts follow: detail page with attachments, history list with attachments, and a
        // code-only row for tickets without attachments. Several branches read the attachment at
        // index 0, which this check keeps in range.
        if (!ticketInfo.getAttachments().isEmpty()) {
            if (isTicketDetailPage) {
                // Valid tickets on the detail page get per-system handling; for the five systems
                // after Duk an activated ticket also gets the banner drawn by the matching
                // ActivatedTicketValidity method, which may schedule a pending runnable.
                if (ticketInfo.isValid()) {
                    if (ticketInfo.isDuk()) {
                        // A Duk ticket gets the interval or the deadline here but neither an
                        // activated-validity banner nor an activation entry, unlike the other five
                        // systems.
                        if (dukTicket != null) {
                            if (ticketInfo.isActivated()) {
                                setDukTicketDetailActiveViews(dukTicket);
                            } else {
                                setDukTicketDetailInactiveViews(AppUtils.getExpiresAt2(ticketInfo));
                            }
                        }
                    } else if (ticketInfo.isIdsJmk()) {
                        if (idsJmkTicket != null) {
                            if (ticketInfo.isActivated()) {
                                setIdsJmkTicketDetailActiveViews(idsJmkTicket);
                                setIdsJmkActivatedTicketValidity(idsJmkTicket);
                            } else {
                                setIdsJmkTicketDetailInactiveViews(AppUtils.getExpiresAt2(ticketInfo));

                                // The activation entry appears only for a ticket that is not used
                                // and whose AppUtils.isValid check fails; each system passes its
                                // own fixed int to TicketClickListener, and the same pattern
                                // repeats in the branches below.
                                if (!idsJmkTicket.isUsed() && !AppUtils.isValid(ticketInfo)) {
                                    idsActivateTicketLayout.setVisibility(View.VISIBLE);
                                    idsActivateTicketLayout.setOnClickListener(
                                            new TicketClickListener(callback, ticketInfo, 0));
                                }
                            }
                        }
                    } else if (ticketInfo.isIdsOk()) {
                        if (idsOkTicket != null) {
                            if (ticketInfo.isActivated()) {
                                setIdsOkTicketDetailActiveViews(idsOkTicket);
                                setIdsOkActivatedTicketValidity(idsOkTicket);
                            } else {
                                setIdsOkTicketDetailInactiveViews(AppUtils.getExpiresAt2(ticketInfo));

                                if (!idsOkTicket.isUsed() && !AppUtils.isValid(ticketInfo)) {
                                    idsActivateTicketLayout.setVisibility(View.VISIBLE);
                                    idsActivateTicketLayout.setOnClickListener(
                                            new TicketClickListener(callback, ticketInfo, 1));
                                }
                            }
                        }
                    } else if (ticketInfo.isIdeska()) {
                        if (ideskaTicket != null) {
                            if (ticketInfo.isActivated()) {
                                setIdeskaTicketDetailActiveViews(ideskaTicket);
                                setIdeskaActivatedTicketValidity(ideskaTicket);
                            } else {
                                setIdsOkTicketDetailInactiveViews(AppUtils.getExpiresAt2(ticketInfo));

                                if (!ideskaTicket.isUsed() && !AppUtils.isValid(ticketInfo)) {
                                    idsActivateTicketLayout.setVisibility(View.VISIBLE);
                                    idsActivateTicketLayout.setOnClickListener(
                                            new TicketClickListener(callback, ticketInfo, 2));
                                }
                            }
                        }
                    } else if (ticketInfo.isIdzk()) {
                        if (idzkTicket != null) {
                            if (ticketInfo.isActivated()) {
                                setIdzkTicketDetailActiveViews(idzkTicket);
                                setIdzkActivatedTicketValidity(idzkTicket);
                            } else {
                                setIdzkTicketDetailInactiveViews(AppUtils.getExpiresAt2(ticketInfo));

                                if (!idzkTicket.isUsed() && !AppUtils.isValid(ticketInfo)) {
                                    idsActivateTicketLayout.setVisibility(View.VISIBLE);
                                    idsActivateTicketLayout.setOnClickListener(
                                            new TicketClickListener(callback, ticketInfo, 3));
                                }
                            }
                        }
                    } else if (ticketInfo.isIdpk()) {
                        if (idpkTicket != null) {
                            if (ticketInfo.isActivated()) {
                                setIdpkTicketDetailActiveViews(idpkTicket);
                                setIdpkActivatedTicketValidity(idpkTicket);
                            } else {
                                setIdpkTicketDetailInactiveViews(AppUtils.getExpiresAt2(ticketInfo));

                                if (!idpkTicket.isUsed() && !AppUtils.isValid(ticketInfo)) {
                                    idsActivateTicketLayout.setVisibility(View.VISIBLE);
                                    idsActivateTicketLayout.setOnClickListener(
                                            new TicketClickListener(callback, ticketInfo, 4));
                                }
                            }
                        }
                    } else {
                        // A ticket of none of the six systems shows its first attachment as an
                        // image: the content is Base64 text decoded to bytes and then to a Bitmap;
                        // BitmapFactory returns null for bytes it cannot decode.
                        barcodeView.setVisibility(View.VISIBLE);
                        final String encodedBarcode = ticketInfo.getAttachments().get(0).getContent();
                        final ExtendedCache drawableCache = DrawableUtils.drawableCache;
                        final byte[] barcodeBytes = Base64.decode(encodedBarcode, Base64.DEFAULT);
                        final Bitmap barcodeBitmap = BitmapFactory.decodeByteArray(barcodeBytes, 0, barcodeBytes.length);
                        final BitmapDrawable barcodeDrawable = new BitmapDrawable(getResources(), barcodeBitmap);
                        // With bitmap filtering off the code is scaled with hard pixel edges
                        // instead of being smoothed, which keeps barcode bars sharp.
                        barcodeDrawable.getPaint().setFilterBitmap(false);
                        barcodeView.setImageDrawable(barcodeDrawable);

                        // For a first attachment of type 3 the page shows the barcode alone: left,
                        // top and right padding are dropped, the code, date, name and person-count
                        // rows and the bullet are hidden, and a long press on the barcode goes to
                        // the callback.
                        if (ticketInfo.getAttachments().get(0).getType() == 3) {
                            barcodeView.setPadding(0, 0, 0, barcodeView.getPaddingBottom());
                            findViewById(R.id.tr_code).setVisibility(View.GONE);
                            findViewById(R.id.tr_date).setVisibility(View.GONE);
                            findViewById(R.id.tr_name).setVisibility(View.GONE);
                            findViewById(R.id.tr_person_count).setVisibility(View.GONE);
                            bulletIcon.setVisibility(View.INVISIBLE);
                            barcodeView.setOnLongClickListener(new TicketLongClickListener(callback, 1));
                        }
                    }
                } else {
                    // An invalid ticket on the detail page shows its validity interval if
                    // activated, otherwise its activation deadline when it has an expiry. The
                    // deadline turns red when it falls before server time plus one month, so a
                    // deadline twenty days away is red and one forty days away keeps its color.
                    if (ticketInfo.isDuk()) {
                        if (ticketInfo.isActivated()) {
                            dateLabel.setText(R.string.tickets_history_ticket_validity);
                            dateView.setText(TicketUtils.formatInterval(dukTicket.getValidSince(), dukTicket.getValidUntil()));
                        } else if (AppUtils.hasExpiry(ticketInfo)) {
                            dateLabel.setText(R.string.tickets_history_activate_ticket_until);
                            dateView.setText(TimeFormats.formatTimeWithPattern(ticketInfo.getIdsInfo().getExpiresAt(),
                                    context.getString(R.string.tickets_active_date_format)));

                            if (ticketInfo.getIdsInfo().getExpiresAt().isBefore(ServerTimeSync.getInstance().getServerTimestamp().plusMonths(1))) {
                                dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
                            }
                        }
                    } else if (ticketInfo.isIdsJmk()) {
                        if (ticketInfo.isActivated()) {
                            dateLabel.setText(R.string.tickets_history_ticket_validity);
                            dateView.setText(TicketUtils.formatInterval(idsJmkTicket.getValidFrom(), idsJmkTicket.getValidTo()));
                        } else if (AppUtils.hasExpiry(ticketInfo)) {
                            dateLabel.setText(R.string.tickets_history_activate_ticket_until);
                            dateView.setText(TimeFormats.formatTimeWithPattern(ticketInfo.getIdsInfo().getExpiresAt(),
                                    context.getString(R.string.tickets_active_date_format)));

                            if (ticketInfo.getIdsInfo().getExpiresAt().isBefore(ServerTimeSync.getInstance().getServerTimestamp().plusMonths(1))) {
                                dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
                            }
                        }
                    } else if (ticketInfo.isIdsOk()) {
                        // The four systems after IdsJmk also require their model to be non-null
                        // before reading it.
                        if (idsOkTicket != null) {
                            if (ticketInfo.isActivated()) {
                                dateLabel.setText(R.string.tickets_history_ticket_validity);
                                dateView.setText(
                                        TicketUtils.formatInterval(idsOkTicket.getValidFrom(), idsOkTicket.getValidTo()));
                            } else if (AppUtils.hasExpiry(ticketInfo)) {
                                dateLabel.setText(R.string.tickets_history_activate_ticket_until);
                                dateView.setText(TimeFormats.formatTimeWithPattern(ticketInfo.getIdsInfo().getExpiresAt(),
                                        context.getString(R.string.tickets_active_date_format)));

                                if (ticketInfo.getIdsInfo().getExpiresAt().isBefore(ServerTimeSync.getInstance().getServerTimestamp().plusMonths(1))) {
                                    dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
                                }
                            }
                        }
                    } else if (ticketInfo.isIdeska()) {
                        if (ideskaTicket != null) {
                            if (ticketInfo.isActivated()) {
                                dateLabel.setText(R.string.tickets_history_ticket_validity);
                                dateView.setText(
                                        TicketUtils.formatInterval(ideskaTicket.getValidFrom(), ideskaTicket.getValidTo()));
                            } else if (AppUtils.hasExpiry(ticketInfo)) {
                                dateLabel.setText(R.string.tickets_history_activate_ticket_until);
                                dateView.setText(TimeFormats.formatTimeWithPattern(ticketInfo.getIdsInfo().getExpiresAt(),
                                        context.getString(R.string.tickets_active_date_format)));

                                if (ticketInfo.getIdsInfo().getExpiresAt().isBefore(ServerTimeSync.getInstance().getServerTimestamp().plusMonths(1))) {
                                    dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
                                }
                            }
                        }
                    } else if (ticketInfo.isIdzk()) {
                        if (idzkTicket != null) {
                            if (ticketInfo.isActivated()) {
                                dateLabel.setText(R.string.tickets_history_ticket_validity);
                                dateView.setText(
                                        TicketUtils.formatInterval(idzkTicket.getValidFrom(), idzkTicket.getValidTo()));
                            } else if (AppUtils.hasExpiry(ticketInfo)) {
                                dateLabel.setText(R.string.tickets_history_activate_ticket_until);
                                dateView.setText(TimeFormats.formatTimeWithPattern(ticketInfo.getIdsInfo().getExpiresAt(),
                                        context.getString(R.string.tickets_active_date_format)));

                                if (ticketInfo.getIdsInfo().getExpiresAt().isBefore(ServerTimeSync.getInstance().getServerTimestamp().plusMonths(1))) {
                                    dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
                                }
                            }
                        }
                    } else if (ticketInfo.isIdpk()) {
                        if (idpkTicket != null) {
                            if (ticketInfo.isActivated()) {
                                dateLabel.setText(R.string.tickets_history_ticket_validity);
                                dateView.setText(
                                        TicketUtils.formatInterval(idpkTicket.getValidFrom(), idpkTicket.getValidTo()));
                            } else if (AppUtils.hasExpiry(ticketInfo)) {
                                dateLabel.setText(R.string.tickets_history_activate_ticket_until);
                                dateView.setText(TimeFormats.formatTimeWithPattern(ticketInfo.getIdsInfo().getExpiresAt(),
                                        context.getString(R.string.tickets_active_date_format)));

                                if (ticketInfo.getIdsInfo().getExpiresAt().isBefore(ServerTimeSync.getInstance().getServerTimestamp().plusMonths(1))) {
                                    dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
                                }
                            }
                        }
                    }
                }

                // An empty ticket code hides label and value together so no bare label is left in
                // the table.
                if (!ticketInfo.getTicketCode().isEmpty()) {
                    ticketCodeLabel.setVisibility(VISIBLE);
                    ticketCodeView.setVisibility(VISIBLE);

                    ticketCodeView.setText(ticketInfo.getTicketCode());
                } else {
                    ticketCodeLabel.setVisibility(GONE);
                    ticketCodeView.setVisibility(GONE);
                }
            } else {
                // History-list form of a ticket with attachments: the barcode is never shown here,
                // and the code row starts visible before the branches below decide its text.
                barcodeView.setVisibility(GONE);
                ticketCodeLabel.setVisibility(VISIBLE);
                ticketCodeView.setVisibility(VISIBLE);

                // For a valid ticket of one of the six systems, a model that is neither active nor
                // refunded (for Duk also not cancelled) goes to showUsedTicketState; otherwise
                // scheduleActivationRefresh draws the validity and posts the refresh task. For Duk
                // and IdsJmk a null model also takes the refresh path, while the other four do
                // nothing when their model is null.
                if (ticketInfo.isValid() && ticketInfo.isDuk()) {
                    if (dukTicket != null && !dukTicket.isActive() && !dukTicket.isRefunded()
                            && dukTicket.getCancelledAt() == null) {
                        showUsedTicketState(ticketInfo, dukTicket, idsJmkTicket, idsOkTicket, ideskaTicket, idzkTicket,
                                idpkTicket);
                    } else {
                        scheduleActivationRefresh(dukTicket, idsJmkTicket, idsOkTicket, ideskaTicket, idzkTicket, idpkTicket);
                    }
                } else if (ticketInfo.isValid() && ticketInfo.isIdsJmk()) {
                    if (idsJmkTicket != null && !idsJmkTicket.isActive() && !idsJmkTicket.isRefunded()) {
                        showUsedTicketState(ticketInfo, dukTicket, idsJmkTicket, idsOkTicket, ideskaTicket, idzkTicket,
                                idpkTicket);
                    } else {
                        scheduleActivationRefresh(dukTicket, idsJmkTicket, idsOkTicket, ideskaTicket, idzkTicket, idpkTicket);
                    }
                } else if (ticketInfo.isValid() && ticketInfo.isIdsOk()) {
                    if (idsOkTicket != null) {
                        if (!idsOkTicket.isActive() && !idsOkTicket.isRefunded()) {
                            showUsedTicketState(ticketInfo, dukTicket, idsJmkTicket, idsOkTicket, ideskaTicket, idzkTicket,
                                    idpkTicket);
                        } else {
                            scheduleActivationRefresh(dukTicket, idsJmkTicket, idsOkTicket, ideskaTicket, idzkTicket,
                                    idpkTicket);
                        }
                    }
                } else if (ticketInfo.isValid() && ticketInfo.isIdeska()) {
                    if (ideskaTicket != null) {
                        if (!ideskaTicket.isActive() && !ideskaTicket.isRefunded()) {
                            showUsedTicketState(ticketInfo, dukTicket, idsJmkTicket, idsOkTicket, ideskaTicket, idzkTicket,
                                    idpkTicket);
                        } else {
                            scheduleActivationRefresh(dukTicket, idsJmkTicket, idsOkTicket, ideskaTicket, idzkTicket,
                                    idpkTicket);
                        }
                    }
                } else if (ticketInfo.isValid() && ticketInfo.isIdzk()) {
                    if (idzkTicket != null) {
                        if (!idzkTicket.isActive() && !idzkTicket.isRefunded()) {
                            showUsedTicketState(ticketInfo, dukTicket, idsJmkTicket, idsOkTicket, ideskaTicket, idzkTicket,
                                    idpkTicket);
                        } else {
                            scheduleActivationRefresh(dukTicket, idsJmkTicket, idsOkTicket, ideskaTicket, idzkTicket,
                                    idpkTicket);
                        }
                    }
                } else if (ticketInfo.isValid() && ticketInfo.isIdpk()) {
                    if (idpkTicket != null) {
                        if (!idpkTicket.isActive() && !idpkTicket.isRefunded()) {
                            showUsedTicketState(ticketInfo, dukTicket, idsJmkTicket, idsOkTicket, ideskaTicket, idzkTicket,
                                    idpkTicket);
                        } else {
                            scheduleActivationRefresh(dukTicket, idsJmkTicket, idsOkTicket, ideskaTicket, idzkTicket,
                                    idpkTicket);
                        }
                    }
                } else if (ticketInfo.getAttachments().get(0).getType() != 1 && !ticketInfo.isDuk()
                        && !ticketInfo.isIdsJmk() && !ticketInfo.isIdsOk() && !ticketInfo.isIdeska()
                        && !ticketInfo.isIdzk() && !ticketInfo.isIdpk()) {
                    if (!ticketInfo.getTicketCode().isEmpty()) {
                        ticketCodeView.setText(ticketInfo.getTicketCode());
                    } else {
                        ticketCodeLabel.setVisibility(GONE);
                        ticketCodeView.setVisibility(GONE);
                    }
                } else {
                    // What remains, an invalid ticket of one of the six systems or a first
                    // attachment of type 1, turns the code into a see-detail link in the theme's
                    // primary color and then shows the interval or the deadline with the same
                    // one-month red rule.
                    ticketCodeView.setText(R.string.tickets_history_see_ticket_detail);
                    ticketCodeView.setTextColor(ContextCompat.getColor(getContext(), primaryColorAttr.resourceId));

                    if (ticketInfo.isDuk()) {
                        if (ticketInfo.isActivated()) {
                            dateLabel.setText(R.string.tickets_history_ticket_validity);
                            dateView.setText(TicketUtils.formatInterval(dukTicket.getValidSince(), dukTicket.getValidUntil()));
                        } else if (AppUtils.hasExpiry(ticketInfo)) {
                            dateLabel.setText(R.string.tickets_history_activate_ticket_until);
                            dateView.setText(TimeFormats.formatTimeWithPattern(ticketInfo.getIdsInfo().getExpiresAt(),
                                    context.getString(R.string.tickets_active_date_format)));

                            if (ticketInfo.getIdsInfo().getExpiresAt().isBefore(ServerTimeSync.getInstance().getServerTimestamp().plusMonths(1))) {
                                dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
                            }
                        }
                    } else if (ticketInfo.isIdsJmk()) {
                        if (ticketInfo.isActivated()) {
                            dateLabel.setText(R.string.tickets_history_ticket_validity);
                            dateView.setText(TicketUtils.formatInterval(idsJmkTicket.getValidFrom(), idsJmkTicket.getValidTo()));
                        } else if (AppUtils.hasExpiry(ticketInfo)) {
                            dateLabel.setText(R.string.tickets_history_activate_ticket_until);
                            dateView.setText(TimeFormats.formatTimeWithPattern(ticketInfo.getIdsInfo().getExpiresAt(),
                                    context.getString(R.string.tickets_active_date_format)));

                            if (ticketInfo.getIdsInfo().getExpiresAt().isBefore(ServerTimeSync.getInstance().getServerTimestamp().plusMonths(1))) {
                                dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
                            }
                        }
                    } else if (ticketInfo.isIdsOk()) {
                        if (idsOkTicket != null) {
                            if (ticketInfo.isActivated()) {
                                dateLabel.setText(R.string.tickets_history_ticket_validity);
                                dateView.setText(
                                        TicketUtils.formatInterval(idsOkTicket.getValidFrom(), idsOkTicket.getValidTo()));
                            } else if (AppUtils.hasExpiry(ticketInfo)) {
                                dateLabel.setText(R.string.tickets_history_activate_ticket_until);
                                dateView.setText(TimeFormats.formatTimeWithPattern(ticketInfo.getIdsInfo().getExpiresAt(),
                                        context.getString(R.string.tickets_active_date_format)));

                                if (ticketInfo.getIdsInfo().getExpiresAt().isBefore(ServerTimeSync.getInstance().getServerTimestamp().plusMonths(1))) {
                                    dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
                                }
                            }
                        }
                    } else if (ticketInfo.isIdeska()) {
                        if (ideskaTicket != null) {
                            if (ticketInfo.isActivated()) {
                                dateLabel.setText(R.string.tickets_history_ticket_validity);
                                dateView.setText(
                                        TicketUtils.formatInterval(ideskaTicket.getValidFrom(), ideskaTicket.getValidTo()));
                            } else if (AppUtils.hasExpiry(ticketInfo)) {
                                dateLabel.setText(R.string.tickets_history_activate_ticket_until);
                                dateView.setText(TimeFormats.formatTimeWithPattern(ticketInfo.getIdsInfo().getExpiresAt(),
                                        context.getString(R.string.tickets_active_date_format)));

                                if (ticketInfo.getIdsInfo().getExpiresAt().isBefore(ServerTimeSync.getInstance().getServerTimestamp().plusMonths(1))) {
                                    dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
                                }
                            }
                        }
                    } else if (ticketInfo.isIdzk()) {
                        if (idzkTicket != null) {
                            if (ticketInfo.isActivated()) {
                                dateLabel.setText(R.string.tickets_history_ticket_validity);
                                dateView.setText(
                                        TicketUtils.formatInterval(idzkTicket.getValidFrom(), idzkTicket.getValidTo()));
                            } else if (AppUtils.hasExpiry(ticketInfo)) {
                                dateLabel.setText(R.string.tickets_history_activate_ticket_until);
                                dateView.setText(TimeFormats.formatTimeWithPattern(ticketInfo.getIdsInfo().getExpiresAt(),
                                        context.getString(R.string.tickets_active_date_format)));

                                if (ticketInfo.getIdsInfo().getExpiresAt().isBefore(ServerTimeSync.getInstance().getServerTimestamp().plusMonths(1))) {
                                    dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
                                }
                            }
                        }
                    } else if (ticketInfo.isIdpk()) {
                        if (idpkTicket != null) {
                            if (ticketInfo.isActivated()) {
                                dateLabel.setText(R.string.tickets_history_ticket_validity);
                                dateView.setText(
                                        TicketUtils.formatInterval(idpkTicket.getValidFrom(), idpkTicket.getValidTo()));
                            } else if (AppUtils.hasExpiry(ticketInfo)) {
                                dateLabel.setText(R.string.tickets_history_activate_ticket_until);
                                dateView.setText(TimeFormats.formatTimeWithPattern(ticketInfo.getIdsInfo().getExpiresAt(),
                                        context.getString(R.string.tickets_active_date_format)));

                                if (ticketInfo.getIdsInfo().getExpiresAt().isBefore(ServerTimeSync.getInstance().getServerTimestamp().plusMonths(1))) {
                                    dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
                                }
                            }
                        }
                    }
                }
            }
        } else {
            barcodeView.setVisibility(GONE);

            if (!ticketInfo.getTicketCode().isEmpty()) {
                ticketCodeLabel.setVisibility(VISIBLE);
                ticketCodeView.setVisibility(VISIBLE);
                ticketCodeView.setText(ticketInfo.getTicketCode());
            } else {
                ticketCodeLabel.setVisibility(GONE);
                ticketCodeView.setVisibility(GONE);
            }
        }

        // Chosen after all layout branches so it applies to every path; any of the six systems
        // gets the IDS variant of the check-code label.
        ticketCodeLabel.setText((ticketInfo.isDuk() || ticketInfo.isIdsJmk() || ticketInfo.isIdsOk()
                        || ticketInfo.isIdeska() || ticketInfo.isIdzk() || ticketInfo.isIdpk())
                ? R.string.ticket_detail_code_for_check_ids
                : R.string.ticket_detail_code_for_check);

        // The notice shows when bit 0 of the flags is set or any refund state holds; flags 5 has
        // bit 0 set and shows it, flags 4 does not.
        needToPrintView.setVisibility(((ticketInfo.getFlags() & 1) != 0) || ticketInfo.isRefunded()
                || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined() ? VISIBLE : GONE);

        // Refund texts win over the print text in the order refunded, in process, declined; the
        // print text is seen only when bit 0 alone made the notice visible.
        if (ticketInfo.isRefunded()) {
            needToPrintView.setText(R.string.tickets_history_refunded);
        } else if (ticketInfo.isRefundInProcess()) {
            needToPrintView.setText(R.string.tickets_history_refund_in_process);
        } else if (ticketInfo.isRefundDeclined()) {
            needToPrintView.setText(R.string.tickets_history_refund_declined);
        } else {
            needToPrintView.setText(R.string.tickets_history_need_to_print);
        }

        // Only the first passenger's name is shown; the count row needs two or more passengers, so
        // three passengers show 3 and a single passenger hides the row.
        if (!ticketInfo.getPassengers().isEmpty()) {
            if (!ticketInfo.getPassengers().get(0).getName().isEmpty()) {
                nameLabel.setVisibility(VISIBLE);
                nameView.setVisibility(VISIBLE);
                nameView.setText(ticketInfo.getPassengers().get(0).getName());
            } else {
                nameLabel.setVisibility(GONE);
                nameView.setVisibility(GONE);
            }

            if (ticketInfo.getPassengers().size() > 1) {
                personCountLabel.setVisibility(VISIBLE);
                personCountView.setVisibility(VISIBLE);
                personCountView.setText(String.valueOf(ticketInfo.getPassengers().size()));
            } else {
                personCountLabel.setVisibility(GONE);
                personCountView.setVisibility(GONE);
            }
        } else {
            nameLabel.setVisibility(GONE);
            nameView.setVisibility(GONE);
            personCountLabel.setVisibility(GONE);
            personCountView.setVisibility(GONE);
        }

        // Set by the first price entry with a non-empty warning, after which the loop stops; it
        // drives the restriction icon and, on the detail page or for valid tickets, the
        // highlighted tariff rows.
        boolean priceHaveWarning = false;

        for (EswsBasket.EswsBasketOffersPricesInfo passengerTariffDetail : ticketInfo.getPrices()) {
            if (!passengerTariffDetail.getWarning().isEmpty()) {
                priceHaveWarning = true;
                break;
            }
        }

        // Filled by whichever price branch runs and read again by the refund rows; when the
        // default branch finds no price entries they stay empty, 0 and 0.
        String classPrices = "";
        int currency = 0;
        int priceCents = 0;

        // This provider literal selects a combined form: one tariff row listing every non-empty
        // fare type on its own line, one class row from the last non-empty class prices, and one
        // price row holding the sum of all prices. Entries of 1500 and 800 give priceCents 2300 in
        // the last entry's currency.
        if (ticketInfo.getProvider() != null && "ZSSK".equals(ticketInfo.getProvider())) {
            StringBuilder arrayList = new StringBuilder();

            // A newline is written before every non-empty fare type except one at index 0, so the
            // joined text does not end with a break.
            for (int i = 0; i < ticketInfo.getPrices().size(); i++) {
                EswsBasket.EswsBasketOffersPricesInfo priceInfo = ticketInfo.getPrices().get(i);
                if (!priceInfo.getFareType().isEmpty()) {
                    if (i > 0) arrayList.append("\n");
                    arrayList.append(priceInfo.getFareType());
                }
                if (!priceInfo.getClassPrices().isEmpty()) {
                    classPrices = priceInfo.getClassPrices();
                }
                priceCents += priceInfo.getPrice();
                currency = priceInfo.getCurrency();
            }

            // Unlike the class and price rows, the tariff row is added even when no fare type was
            // collected.
            final TariffView tariffView = (TariffView)LayoutInflater.from(getContext()).inflate(R.layout.tariff_view, tableLayout, false);
            tariffView.setText(arrayList.toString(), priceHaveWarning && (isTicketDetailPage || ticketInfo.isValid()),
                    ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
            tableLayout.addView(tariffView);

            if (!classPrices.isEmpty()) {
                final ClassView classView = (ClassView)LayoutInflater.from(getContext()).inflate(R.layout.class_view, tableLayout, false);
                classView.setText(classPrices, ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                tableLayout.addView(classView);
            }

            // formatPriceDefault comes from the AppUtils in the util3 package, a different class
            // from the imported app.ui AppUtils used elsewhere here; an empty result means no
            // price row is added.
            final String priceText = app.util3.AppUtils.formatPriceDefault(priceCents, getContext(), currency);

            if (!priceText.isEmpty()) {
                final PriceView priceView = (PriceView)LayoutInflater.from(getContext()).inflate(R.layout.price_view, tableLayout, false);
                priceView.setText(priceText, ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                tableLayout.addView(priceView);
            }
        } else if (ticketInfo.isIdsOk() && idsOkTicket != null) {
            if (idsOkTicket.getZones() != null && !idsOkTicket.getZones().isEmpty()) {
                final ZonesView zonesView = (ZonesView)LayoutInflater.from(getContext())
                        .inflate(R.layout.zones_view, tableLayout, false);
                // The builder is raw, so zone numbers are added without a type check; ZonesView
                // receives the built ImmutableList.
                ImmutableList.Builder zones = ImmutableList.builder();

                for (final IdsOkZone zone : idsOkTicket.getZones()) {
                    zones.add(zone.getNumber());
                }

                zonesView.setText(zones.build(), ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                tableLayout.addView(zonesView);
            }

            // addFareTypeViews returns false only when no price entry had a fare type, so the
            // tariff name is a replacement for those rows, never an addition to them.
            if (!addFareTypeViews(ticketInfo, priceHaveWarning && (isTicketDetailPage || ticketInfo.isValid()))) {
                addFareTypeView(idsOkTicket.getTariffName(), priceHaveWarning && (isTicketDetailPage || ticketInfo.isValid()), ticketInfo);
            }

            // Only the first price entry is used; without one the model's own price in cents is
            // shown and currency keeps its initial 0.
            final EswsBasket.EswsBasketOffersPricesInfo priceTariffDetail = ticketInfo.getPrices().isEmpty() ? null
                    : ticketInfo.getPrices().get(0);

            currency = priceTariffDetail != null ? priceTariffDetail.getCurrency() : currency;
            priceCents = priceTariffDetail != null ? priceTariffDetail.getPrice() : idsOkTicket.getPriceInCents();
            final String priceText = app.util3.AppUtils.formatPriceDefault(priceCents, getContext(), currency);

            if (!priceText.isEmpty()) {
                final PriceView priceView = (PriceView)LayoutInflater.from(getContext())
                        .inflate(R.layout.price_view, tableLayout, false);
                priceView.setText(priceText,
                        ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                tableLayout.addView(priceView);
            }
        } else if (ticketInfo.isIdeska() && ideskaTicket != null) {
            if (!addFareTypeViews(ticketInfo, priceHaveWarning && (isTicketDetailPage || ticketInfo.isValid()))) {
                for (final String tariffName : ideskaTicket.getTariffNames()) {
                    addFareTypeView(tariffName, priceHaveWarning && (isTicketDetailPage || ticketInfo.isValid()), ticketInfo);
                }
            }

            final EswsBasket.EswsBasketOffersPricesInfo priceTariffDetail = ticketInfo.getPrices().isEmpty() ? null
                    : ticketInfo.getPrices().get(0);

            currency = priceTariffDetail != null ? priceTariffDetail.getCurrency() : currency;
            priceCents = priceTariffDetail != null ? priceTariffDetail.getPrice() : ideskaTicket.getPriceInCents();
            final String priceText = app.util3.AppUtils.formatPriceDefault(priceCents, getContext(), currency);

            if (!priceText.isEmpty()) {
                final PriceView priceView = (PriceView)LayoutInflater.from(getContext())
                        .inflate(R.layout.price_view, tableLayout, false);
                priceView.setText(priceText,
                        ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                tableLayout.addView(priceView);
            }
        } else if (ticketInfo.isIdzk() && idzkTicket != null) {
            if (!addFareTypeViews(ticketInfo, priceHaveWarning && (isTicketDetailPage || ticketInfo.isValid()))) {
                addFareTypeView(idzkTicket.getTariffName(),
                        priceHaveWarning && (isTicketDetailPage || ticketInfo.isValid()),
                        ticketInfo);
            }

            final EswsBasket.EswsBasketOffersPricesInfo priceTariffDetail = ticketInfo.getPrices().isEmpty() ? null
                    : ticketInfo.getPrices().get(0);

            currency = priceTariffDetail != null ? priceTariffDetail.getCurrency() : currency;
            priceCents = priceTariffDetail != null ? priceTariffDetail.getPrice() : idzkTicket.getPriceInCents();
            final String priceText = app.util3.AppUtils.formatPriceDefault(priceCents, getContext(), currency);

            if (!priceText.isEmpty()) {
                final PriceView priceView = (PriceView)LayoutInflater.from(getContext())
                        .inflate(R.layout.price_view, tableLayout, false);
                priceView.setText(priceText,
                        ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                tableLayout.addView(priceView);
            }
        } else if (ticketInfo.isIdpk() && idpkTicket != null) {
            // Idpk rows go directly after the date row rather than at the table end: zones,
            // starting stop and destination stop, each at the next index. With the date row at
            // index 2 they land at 3, 4 and 5, and the rows after them shift down.
            final int detailRowIndex = 1 + tableLayout.indexOfChild(findViewById(R.id.tr_date));
            int insertIndex = detailRowIndex;

            // A transfer ticket gets a zones row even when its zone text is empty.
            if (idpkTicket.isTransferTicket() || !idpkTicket.getZonesNumbersText().isEmpty()) {
                TariffView zonesView = createLabeledTariffView(R.string.tickets_idpk_zones, idpkTicket.getZonesNumbersText(),
                        false, ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                tableLayout.addView(zonesView, insertIndex);
                insertIndex++;
            }

            if (!idpkTicket.getStationFrom().isEmpty()) {
                TariffView startingRow = createLabeledTariffView(R.string.tickets_history_starting_stop, idpkTicket.getStationFrom(),
                        false, ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                tableLayout.addView(startingRow, insertIndex);
                insertIndex++;
            }

            if (!idpkTicket.getStationTo().isEmpty()) {
                TariffView toRow = createLabeledTariffView(R.string.tickets_history_destination_stop, idpkTicket.getStationTo(),
                        false, ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                tableLayout.addView(toRow, insertIndex);
            }

            final EswsBasket.EswsBasketOffersPricesInfo priceTariffDetail = ticketInfo.getPrices().isEmpty() ? null
                    : ticketInfo.getPrices().get(0);
            // The fare type of the first price entry becomes a tariff row; unlike the stop rows it
            // is appended at the end of the table, followed by the price row.
            String categoryText = priceTariffDetail != null ? priceTariffDetail.getFareType() : "";

            if (!categoryText.isEmpty()) {
                TariffView categoryRow = createLabeledTariffView(R.string.ticket_detail_tariff, categoryText,
                        priceHaveWarning && (isTicketDetailPage || ticketInfo.isValid()),
                        ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                tableLayout.addView(categoryRow);
            }

            currency = priceTariffDetail != null ? priceTariffDetail.getCurrency() : currency;
            priceCents = priceTariffDetail != null ? priceTariffDetail.getPrice() : idpkTicket.getPriceInCents();
            final String priceText = app.util3.AppUtils.formatPriceDefault(priceCents, getContext(), currency);

            if (!priceText.isEmpty()) {
                final PriceView priceView = (PriceView)LayoutInflater.from(getContext())
                        .inflate(R.layout.price_view, tableLayout, false);
                priceView.setText(priceText,
                        ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                tableLayout.addView(priceView);
            }
        } else {
            // Every other ticket, Duk and IdsJmk included, adds rows entry by entry. For IdsJmk
            // the zone or stop rows sit inside the loop, so they are added once per price entry: a
            // transfer ticket gets starting-zone and zones rows, any other gets starting and
            // destination stop rows.
            for (final EswsBasket.EswsBasketOffersPricesInfo passengerTariffDetail : ticketInfo.getPrices()) {
                if (ticketInfo.isIdsJmk() && idsJmkTicket != null) {
                    if (idsJmkTicket.isTransferTicket()) {
                        final StartingZoneView startingZoneView = (StartingZoneView)LayoutInflater.from(getContext())
                                .inflate(R.layout.starting_zone_view, tableLayout, false);
                        startingZoneView.setText(idsJmkTicket.getStartingZone(), ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                        tableLayout.addView(startingZoneView);

                        if (idsJmkTicket.getZones() != null && !idsJmkTicket.getZones().isEmpty()) {
                            final ZonesView zonesView = (ZonesView)LayoutInflater.from(getContext())
                                    .inflate(R.layout.zones_view, tableLayout, false);
                            zonesView.setText(idsJmkTicket.getZones(), ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                            tableLayout.addView(zonesView);
                        }
                    } else {
                        final StopView startingStopView = (StopView)LayoutInflater.from(getContext()).inflate(R.layout.stop_view, tableLayout, false);
                        startingStopView.setText(true, idsJmkTicket.getStartingStop(), ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                        tableLayout.addView(startingStopView);

                        final StopView destinationStopView = (StopView)LayoutInflater.from(getContext()).inflate(R.layout.stop_view, tableLayout, false);
                        destinationStopView.setText(false, idsJmkTicket.getDestinationStop(), ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                        tableLayout.addView(destinationStopView);
                    }
                }

                // Each entry with a fare type adds its own tariff row, highlighted under the same
                // warning rule as the other branches.
                if (!passengerTariffDetail.getFareType().isEmpty()) {
                    final TariffView tariffView = (TariffView)LayoutInflater.from(getContext())
                            .inflate(R.layout.tariff_view, tableLayout, false);
                    tariffView.setText(passengerTariffDetail.getFareType(), priceHaveWarning && (isTicketDetailPage || ticketInfo.isValid()),
                            ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                    tableLayout.addView(tariffView);
                }

                // Class rows need non-empty class prices and the provider literal as well.
                if (!passengerTariffDetail.getClassPrices().isEmpty() && "ZSSK".equals(ticketInfo.getProvider())) {
                    final ClassView classView = (ClassView)LayoutInflater.from(getContext())
                            .inflate(R.layout.class_view, tableLayout, false);
                    classView.setText(passengerTariffDetail.getClassPrices(),
                            ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                    tableLayout.addView(classView);
                }

                // Overwritten on every entry, so after the loop they hold the last entry's values,
                // which the refund rows then use.
                currency = passengerTariffDetail.getCurrency();
                priceCents = passengerTariffDetail.getPrice();
                final String priceText = app.util3.AppUtils.formatPriceDefault(priceCents, getContext(), currency);

                if (!priceText.isEmpty()) {
                    final PriceView priceView = (PriceView)LayoutInflater.from(getContext())
                            .inflate(R.layout.price_view, tableLayout, false);
                    priceView.setText(priceText,
                            ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
                    tableLayout.addView(priceView);
                }
            }
        }

        // Refund rows appear only on the detail page with valid refund info. The reduction row
        // shows priceCents minus the refund price, so 2300 minus 1800 shows 500, formatted in the
        // same currency.
        if (isTicketDetailPage && ticketInfo.getRefundInfo() != null && ticketInfo.getRefundInfo().isValid()) {
            final String originalPriceText = app.util3.AppUtils.formatPriceDefault(priceCents - ticketInfo.getRefundInfo().getRefundPrice(),
                    getContext(), currency);
            refundPriceReductionValue.setText(originalPriceText);
            refundPriceReductionRow.setVisibility(VISIBLE);
            // Removing and re-adding at getChildCount moves the row below the fare and price rows
            // added above; the return row is moved the same way afterwards, so it ends up last.
            tableLayout.removeView(refundPriceReductionRow);
            tableLayout.addView(refundPriceReductionRow, tableLayout.getChildCount());
            final String refundPriceText = app.util3.AppUtils.formatPriceDefault(ticketInfo.getRefundInfo().getRefundPrice(),
                    getContext(), currency);
            final String refundDateText = TimeFormats.formatDate(ticketInfo.getRefundInfo().getRefundDate().toDate());
            // The refund amount is bold and the bracketed refund date after it is italic; each
            // span covers only its own range, and SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at
            // a span's edges outside it.
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            int start = stringBuilder.length();
            stringBuilder.append(refundPriceText);
            stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = stringBuilder.length();
            stringBuilder.append(" (");
            stringBuilder.append(refundDateText);
            stringBuilder.append(")");
            stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), start, stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            refundPriceReturnValue.setText(stringBuilder);
            refundPriceReturnRow.setVisibility(VISIBLE);
            tableLayout.removeView(refundPriceReturnRow);
            tableLayout.addView(refundPriceReturnRow, tableLayout.getChildCount());
        } else {
            refundPriceReductionRow.setVisibility(GONE);
            refundPriceReturnRow.setVisibility(GONE);
        }

        // The icon follows the warning flag alone; the underlined text below names the transport
        // conditions on the detail page and the ticket detail in the list.
        restrictionIcon.setVisibility(priceHaveWarning ? VISIBLE : GONE);
        final String detailText = getContext().getString(isTicketDetailPage ?
                R.string.ticket_detail_transport_cond : R.string.tickets_history_ticket_detail);
        restrictionsView.setText(app.util3.AppUtils.underlineText(detailText));

        // On the detail page the top line shows unless the ticket is IdsJmk with IDS info whose
        // activation status is not 1 and that is not refunded; the bottom part keeps its space as
        // INVISIBLE and the full bottom line is removed.
        if (isTicketDetailPage) {
            if (idsJmkTicket == null || idsJmkTicket.getIdsInfo() == null || idsJmkTicket.getIdsInfo().getActivationStatus() == 1 || idsJmkTicket.isRefunded()) {
                topLine.setVisibility(View.VISIBLE);
            }
            bottomPartLayout.setVisibility(INVISIBLE);
            bottomFullLine.setVisibility(GONE);
        } else {
            // In the list, state picks the connector lines: topLine shows only for JUST_ONE,
            // JUST_ONE_COMPLEX_LAST and FIRST_FROM_MORE; bottomPartLayout shows for
            // FIRST_FROM_MORE and NEXT_FROM_MORE and keeps its space for JUST_ONE and
            // LAST_FROM_MORE; bottomFullLine shows only for JUST_ONE_COMPLEX_LAST.
            switch (state) {
                case JUST_ONE:
                    topLine.setVisibility(View.VISIBLE);
                    bottomPartLayout.setVisibility(INVISIBLE);
                    bottomFullLine.setVisibility(GONE);
                    break;
                case JUST_ONE_COMPLEX_LAST:
                    topLine.setVisibility(View.VISIBLE);
                    bottomPartLayout.setVisibility(GONE);
                    bottomFullLine.setVisibility(VISIBLE);
                    break;
                case FIRST_FROM_MORE:
                    topLine.setVisibility(View.VISIBLE);
                    bottomPartLayout.setVisibility(VISIBLE);
                    bottomFullLine.setVisibility(GONE);
                    break;
                case LAST_FROM_MORE:
                    topLine.setVisibility(GONE);
                    bottomPartLayout.setVisibility(INVISIBLE);
                    bottomFullLine.setVisibility(GONE);
                    break;
                case NEXT_FROM_MORE:
                    topLine.setVisibility(GONE);
                    bottomPartLayout.setVisibility(VISIBLE);
                    bottomFullLine.setVisibility(GONE);
                    break;
                case COMPLEX_LAST_FROM_MORE:
                    topLine.setVisibility(GONE);
                    bottomPartLayout.setVisibility(GONE);
                    bottomFullLine.setVisibility(GONE);
                    break;
                // Any mode not listed hides all three lines.
                default:
                    topLine.setVisibility(GONE);
                    bottomPartLayout.setVisibility(GONE);
                    bottomFullLine.setVisibility(GONE);
                    break;
            }
        }
    }

    /**
     * Pops up a one-item menu centred on view. Duk, IdsOk, Ideska, Idzk and Idpk get the
     * copy-ticket-number wording; every other ticket, IdsJmk included, gets the copy-check-in-code
     * wording. The item click goes to a CallbackDispatcher built with this line and the fixed int
     * 22, and ticketInfo must already be set by setParam.
     */
    public final void showCopyCodeMenu(Context context, View view) {
        final PopupMenu myPopupMenu = new PopupMenu(context, view, Gravity.CENTER);
        final Menu menu = myPopupMenu.getMenu();
        final int string = !ticketInfo.isDuk() && !ticketInfo.isIdsOk() && !ticketInfo.isIdeska() && !ticketInfo.isIdzk()
                && !ticketInfo.isIdpk() ? R.string.tickets_history_copy_check_in_code : R.string.tickets_history_copy_check_ticket_number;
        // The label string is looked up through the stored field context, not through the context
        // parameter, which only anchors the popup.
        menu.add(this.context.getString(string));
        myPopupMenu.setOnMenuItemClickListener(new CallbackDispatcher(this, 22));
        myPopupMenu.show();
    }

    /**
     * Runs once the XML children exist and binds every reference that setParam and the helpers
     * use, so setParam must not run before inflation completes. The root layout then gets a click
     * listener and a long-click listener built around this line with the fixed ints 26 and 0.
     */
    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        tableLayout = (TableLayout) findViewById(R.id.table_layout);
        ticketCodeLabel = (TextView) findViewById(R.id.tv_code_label);
        dateLabel = (TextView) findViewById(R.id.tv_date_label);
        nameLabel = (TextView) findViewById(R.id.tv_name_label);
        ticketCodeView = (TextView) findViewById(R.id.tv_code);
        activateTicketButton = (RelativeLayout) findViewById(R.id.btn_activate_ticket);
        dateView = (TextView) findViewById(R.id.tv_date);
        barcodeView = (ImageView) findViewById(R.id.iv_barcode);
        personCountLabel = (TextView) findViewById(R.id.tv_person_count_label);
        idsActivateTicketLayout = (LinearLayout) findViewById(R.id.ll_ids_activate_ticket);
        idsValidityLayout = (LinearLayout) findViewById(R.id.ll_ids_validity);
        bottomTicketView = (TextView) findViewById(R.id.tv_ticket_bottom);
        needToPrintView = (TextView) findViewById(R.id.tv_need_to_print);
        nameView = (TextView) findViewById(R.id.tv_name);
        personCountView = (TextView) findViewById(R.id.tv_person_count);
        restrictionIcon = (ImageView) findViewById(R.id.ib_restriction_icon);
        restrictionsView = (TextView) findViewById(R.id.tv_detail_restrictions);
        bottomPartLayout = (LinearLayout) findViewById(R.id.ll_line_bottom_part);
        bottomFullLine = findViewById(R.id.v_line_bottom_full);
        topLine = findViewById(R.id.v_line_top);
        bulletIcon = (ImageView) findViewById(R.id.icon_bullet);
        refundPriceReductionRow = (TableRow) findViewById(R.id.tr_refund_price_reduction);
        refundPriceReductionValue = (TextView) findViewById(R.id.tv_refund_price_reduction_value);
        refundPriceReturnRow = (TableRow) findViewById(R.id.tr_refund_price_return);
        refundPriceReturnValue = (TextView) findViewById(R.id._refund_price_return_value);

        rootLayout.setOnClickListener(new com.google.android.material.textfield.TargetClickListener(this, 26));
        rootLayout.setOnLongClickListener(new TicketLongClickListener(this, 0));
    }

    /**
     * Turns the code into a see-detail link, draws the current validity text at once, then posts
     * refreshRunnable on handler. The task is created with the models of the first call and reused
     * afterwards, so later calls on the same line do not change the models it holds.
     */
    public final void scheduleActivationRefresh(DukTicket dukTicket, IdsJmkTicket idsJmkTicket, IdsOkTicket idsOkTicket, IdeskaTicket ideskaTicket, IdzkTicket idzkTicket, IdpkTicket idpkTicket) {
        ticketCodeView.setText(R.string.tickets_history_see_ticket_detail);
        ticketCodeView.setTextColor(ContextCompat.getColor(getContext(), primaryColorAttr.resourceId));
        updateActiveTicketValidity(dukTicket, idsJmkTicket, idsOkTicket, ideskaTicket, idzkTicket, idpkTicket);
        // Set after updateActiveTicketValidity, so it replaces any label that call chose through
        // showUsedTicketState.
        this.dateLabel.setText(R.string.tickets_history_ticket_validity);

        // If either is missing both are created anew, so a handler made earlier by
        // schedulePendingRunnable is replaced here.
        if (refreshRunnable == null || handler == null) {
            handler = new Handler();
            refreshRunnable = new TicketRefreshTask(this, dukTicket, idsJmkTicket, idsOkTicket, ideskaTicket, idzkTicket, idpkTicket);
        }

        final BaseDateTime serverTimeNow = new DateTime();
        long delay = 0;

        // delay until the next refresh, computed from the current time
        delay = 1000 - serverTimeNow.getMillisOfSecond();

        // The delay runs to the next whole second of the device clock: 250 ms past a second gives
        // 750 ms, so the redraw lands on a second boundary; the value lies between 1 and 1000 ms.
        handler.postDelayed(refreshRunnable, delay);
    }

    /**
     * Redraws the validity text of an active model, adding a check-in countdown before the ticket
     * starts; when no model is active it shows the used state and stops the refresh. Values come
     * from the first non-null model in the order Duk, IdsJmk, IdsOk, Ideska, Idzk, Idpk, which
     * after setParam is the only one, and ticketInfo is read from the field.
     */
    public final void updateActiveTicketValidity(DukTicket dukTicket, IdsJmkTicket idsJmkTicket, IdsOkTicket idsOkTicket, IdeskaTicket ideskaTicket, IdzkTicket idzkTicket, IdpkTicket idpkTicket) {
        if ((dukTicket != null && dukTicket.isActive()) || (idsJmkTicket != null && idsJmkTicket.isActive())
                || (idsOkTicket != null && idsOkTicket.isActive()) || (ideskaTicket != null && ideskaTicket.isActive())
                || (idzkTicket != null && idzkTicket.isActive()) || (idpkTicket != null && idpkTicket.isActive())) {
            DateTime validSince = dukTicket != null ? dukTicket.getValidSince() : ((idsJmkTicket != null) ?
                    idsJmkTicket.getValidFrom() : (idsOkTicket != null ? idsOkTicket.getValidFrom()
                    : ((ideskaTicket != null) ? ideskaTicket.getValidFrom() : (idzkTicket != null ? idzkTicket.getValidFrom()
                    : idpkTicket.getValidFrom()))));
            DateTime validUntil = dukTicket != null ? dukTicket.getValidUntil() : ((idsJmkTicket != null) ?
                    idsJmkTicket.getValidTo() : (idsOkTicket != null ? idsOkTicket.getValidTo()
                    : ((ideskaTicket != null) ? ideskaTicket.getValidTo() : (idzkTicket != null ? idzkTicket.getValidTo()
                    : idpkTicket.getValidTo()))));
            int protectionSeconds = dukTicket != null ? dukTicket.getActivationProtection()
                    : (idsJmkTicket != null ? idsJmkTicket.getActivationProtection() : (idsOkTicket != null
                    ? idsOkTicket.getActivationProtection() : (ideskaTicket != null ? ideskaTicket.getActivationProtection()
                    : (idzkTicket != null ? idzkTicket.getActivationProtection() : idpkTicket.getActivationProtection()))));
            // The base text is the formatted validity range; any countdown suffix is appended to
            // it.
            String text = TicketUtils.formatHistory(getContext(), validSince, validUntil);
            String remainingSuffix = null;
            Context context = getContext();

            // A countdown is added only when a start time exists, the protection period is not
            // negative and the start still lies in the future.
            if (validSince != null && protectionSeconds >= 0) {
                final long secondsUntilStart = TicketUtils.secondsUntil(validSince);

                if (secondsUntilStart > 0) {
                    // Seconds to the start by the server clock, truncated by integer division,
                    // minus the protection period; a start 600 s away with 120 s protection gives
                    // 480.
                    long remainingSeconds = protectionSeconds < 0
                            ? Long.MAX_VALUE
                            : (validSince.getMillis() - ServerTimeSync.instance.getServerTimestamp().getMillis()) / 1000 - protectionSeconds;

                    // Zero or less means the protection window has begun, so check-in is shown as
                    // available now; while the value is still positive and the start is more than
                    // 1800 s away, no suffix is shown.
                    if (remainingSeconds <= 0) {
                        remainingSuffix = context.getString(R.string.tickets_check_in_available_now_suffix);
                    } else if (secondsUntilStart <= 1800) {
                        // Under a minute shows whole seconds; from 60 s on the count is rounded up
                        // to minutes, so 480 s gives 8 and 61 s gives 2.
                        if (remainingSeconds < 60) {
                            remainingSuffix = context.getString(R.string.tickets_check_in_available_in_seconds_suffix,
                                    (int) remainingSeconds);
                        } else {
                            final int remainingMinutes = (int) ((remainingSeconds + 59) / 60);
                            remainingSuffix = context.getString(R.string.tickets_check_in_available_in_suffix, remainingMinutes);
                        }
                    }
                }
            }

            // When present, the suffix follows the interval after a single space.
            dateView.setText(remainingSuffix != null ? text + " " + remainingSuffix : text);
        } else {
            // No model is active: show the used or activation state and take the refresh task off
            // the queue; handler may still be null if nothing was scheduled yet.
            showUsedTicketState(ticketInfo, dukTicket, idsJmkTicket, idsOkTicket, ideskaTicket, idzkTicket, idpkTicket);
            if (handler != null) {
                handler.removeCallbacks(refreshRunnable);
            }
        }
    }

    /**
     * Posts the runnable once after one second on the shared handler and keeps a reference to it;
     * an earlier pending runnable is not removed here, so the callers in this class call
     * cancelPendingRunnable first and only one stays queued.
     */
    public final void schedulePendingRunnable(Runnable pendingRunnable) {
        if (handler == null) handler = new Handler();
        this.pendingRunnable = pendingRunnable;
        handler.postDelayed(pendingRunnable, 1000);
    }

    /**
     * Removes the pending runnable when both it and the handler exist and clears the field in
     * every case, so a second call does nothing.
     */
    public final void cancelPendingRunnable() {
        if (handler != null && pendingRunnable != null) {
            handler.removeCallbacks(pendingRunnable);
        }
        pendingRunnable = null;
    }

    /**
     * Inflates a tariff row without attaching it, with tableLayout supplying only layout params,
     * and replaces its label with titleResId before setting the value; the caller decides where to
     * insert it.
     */
    public final TariffView createLabeledTariffView(int titleResId, String value, boolean highlight, boolean strikeThrough) {
        final TariffView tariffView = (TariffView)LayoutInflater.from(getContext()).inflate(R.layout.tariff_view, tableLayout, false);
        ((TextView)tariffView.findViewById(R.id.tv_tariff_label)).setText(titleResId);
        tariffView.setText(value, highlight, strikeThrough);
        return tariffView;
    }

    /**
     * A used model shows its validity range with the code as a see-detail link. Otherwise the code
     * or an activate button is shown depending on AppUtils.isValid, followed by the activation
     * deadline when the ticket has an expiry. The range is read from the first non-null model,
     * which is the used one because the branch needs one.
     */
    public final void showUsedTicketState(EswsBasket.EswsBasketTicketsInfo ticketInfo, DukTicket dukTicket,
            IdsJmkTicket idsJmkTicket, IdsOkTicket idsOkTicket, IdeskaTicket ideskaTicket, IdzkTicket idzkTicket,
            IdpkTicket idpkTicket) {
        if ((dukTicket != null && dukTicket.isUsed()) || (idsJmkTicket != null && idsJmkTicket.isUsed())
                || (idsOkTicket != null && idsOkTicket.isUsed()) || (ideskaTicket != null && ideskaTicket.isUsed())
                || (idzkTicket != null && idzkTicket.isUsed()) || (idpkTicket != null && idpkTicket.isUsed())) {
            ticketCodeView.setVisibility(VISIBLE);
            ticketCodeView.setTextColor(ContextCompat.getColor(getContext(), primaryColorAttr.resourceId));
            ticketCodeView.setText(R.string.tickets_history_see_ticket_detail);
            activateTicketButton.setVisibility(GONE);
            dateLabel.setText(R.string.tickets_history_ticket_validity);
            DateTime validFrom = dukTicket != null ? dukTicket.getValidSince()
                    : (idsJmkTicket != null ? idsJmkTicket.getValidFrom() : (idsOkTicket != null ? idsOkTicket.getValidFrom()
                    : (ideskaTicket != null ? ideskaTicket.getValidFrom() : (idzkTicket != null ? idzkTicket.getValidFrom()
                    : idpkTicket.getValidFrom()))));
            DateTime validTo = dukTicket != null ? dukTicket.getValidUntil()
                    : (idsJmkTicket != null ? idsJmkTicket.getValidTo() : (idsOkTicket != null ? idsOkTicket.getValidTo()
                    : (ideskaTicket != null ? ideskaTicket.getValidTo() : (idzkTicket != null ? idzkTicket.getValidTo()
                    : idpkTicket.getValidTo()))));
            dateView.setText(TicketUtils.formatHistory(getContext(),
                    validFrom, validTo));
        } else {
            // A valid ticket shows its code; otherwise the activate button appears with a listener
            // carrying the fixed int 11, this line and the ticket.
            if (AppUtils.isValid(ticketInfo)) {
                ticketCodeView.setVisibility(VISIBLE);
                ticketCodeView.setText(ticketInfo.getTicketCode());
                activateTicketButton.setVisibility(GONE);
            } else {
                ticketCodeView.setVisibility(GONE);
                activateTicketButton.setVisibility(VISIBLE);
                activateTicketButton.setOnClickListener(new ActionClickListener(11, this, ticketInfo));
            }
            // The deadline turns red within one month of server time, as in setParam; without an
            // expiry dateLabel and dateView keep their previous text.
            if (AppUtils.hasExpiry(ticketInfo)) {
                dateLabel.setText(R.string.tickets_history_activate_ticket_until);
                dateView.setText(TimeFormats.formatTimeWithPattern(ticketInfo.getIdsInfo().getExpiresAt(),
                        context.getString(R.string.tickets_active_date_format)));

                if (ticketInfo.getIdsInfo().getExpiresAt().isBefore(ServerTimeSync.instance.getServerTimestamp().plusMonths(1))) {
                    dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
                }
            }
        }
    }

    /**
     * Detail-page helpers: the active variants show the validity interval, the inactive ones the
     * activation deadline, and all of them hide the name and person-count rows.
     */
    private void setDukTicketDetailActiveViews(DukTicket dukTicket) {
        dateLabel.setText(R.string.tickets_history_ticket_validity);
        dateView.setText(TicketUtils.formatInterval(dukTicket.getValidSince(), dukTicket.getValidUntil()));
        findViewById(R.id.tr_name).setVisibility(GONE);
        findViewById(R.id.tr_person_count).setVisibility(GONE);
    }

    /**
     * With a null expiry only the label changes, so dateView keeps the reference date set at the
     * top of setParam; otherwise the deadline is drawn and turns red when under a month away.
     */
    private void setDukTicketDetailInactiveViews(DateTime expirationTimestamp) {
        dateLabel.setText(R.string.tickets_history_activate_ticket_until);
        findViewById(R.id.tr_name).setVisibility(GONE);
        findViewById(R.id.tr_person_count).setVisibility(GONE);

        if (expirationTimestamp != null) {
            dateLabel.setText(R.string.tickets_history_activate_ticket_until);

            dateView.setText(TimeFormats
                    .formatTimeWithPattern(expirationTimestamp,
                            context.getString(R.string.tickets_active_date_format)));
            if (expirationTimestamp.isBefore(ServerTimeSync.instance.getServerTimestamp().plusMonths(1))) {
                dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
            }
        }
    }

    private void setIdsJmkTicketDetailActiveViews(IdsJmkTicket idsJmkTicket) {
        dateLabel.setText(R.string.tickets_history_ticket_validity);
        dateView.setText(TicketUtils.formatInterval(idsJmkTicket.getValidFrom(), idsJmkTicket.getValidTo()));

        findViewById(R.id.tr_name).setVisibility(GONE);
        findViewById(R.id.tr_person_count).setVisibility(GONE);
    }

    private void setIdsJmkTicketDetailInactiveViews(DateTime expirationTimestamp) {
        dateLabel.setText(R.string.tickets_history_activate_ticket_until);
        findViewById(R.id.tr_name).setVisibility(GONE);
        findViewById(R.id.tr_person_count).setVisibility(GONE);

        if (expirationTimestamp != null) {
            dateLabel.setText(R.string.tickets_history_activate_ticket_until);

            dateView.setText(TimeFormats
                    .formatTimeWithPattern(expirationTimestamp,
                            context.getString(R.string.tickets_active_date_format)));
            if (expirationTimestamp.isBefore(ServerTimeSync.instance.getServerTimestamp().plusMonths(1))) {
                dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
            }
        }
    }

    private void setIdsOkTicketDetailActiveViews(IdsOkTicket idsOkTicket) {
        dateLabel.setText(R.string.tickets_history_ticket_validity);
        dateView.setText(TicketUtils.formatInterval(idsOkTicket.getValidFrom(), idsOkTicket.getValidTo()));

        findViewById(R.id.tr_name).setVisibility(GONE);
        findViewById(R.id.tr_person_count).setVisibility(GONE);
    }

    private void setIdsOkTicketDetailInactiveViews(DateTime expirationTimestamp) {
        dateLabel.setText(R.string.tickets_history_activate_ticket_until);
        findViewById(R.id.tr_name).setVisibility(GONE);
        findViewById(R.id.tr_person_count).setVisibility(GONE);

        if (expirationTimestamp != null) {
            dateLabel.setText(R.string.tickets_history_activate_ticket_until);

            dateView.setText(TimeFormats
                    .formatTimeWithPattern(expirationTimestamp,
                            context.getString(R.string.tickets_active_date_format)));
            if (expirationTimestamp.isBefore(ServerTimeSync.instance.getServerTimestamp().plusMonths(1))) {
                dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
            }
        }
    }

    private void setIdeskaTicketDetailActiveViews(IdeskaTicket ideskaTicket) {
        dateLabel.setText(R.string.tickets_history_ticket_validity);
        dateView.setText(TicketUtils.formatInterval(ideskaTicket.getValidFrom(),
                ideskaTicket.getValidTo()));

        findViewById(R.id.tr_name).setVisibility(GONE);
        findViewById(R.id.tr_person_count).setVisibility(GONE);
    }

    private void setIdzkTicketDetailActiveViews(IdzkTicket idzkTicket) {
        dateLabel.setText(R.string.tickets_history_ticket_validity);
        dateView.setText(TicketUtils.formatInterval(idzkTicket.getValidFrom(), idzkTicket.getValidTo()));

        findViewById(R.id.tr_name).setVisibility(GONE);
        findViewById(R.id.tr_person_count).setVisibility(GONE);
    }

    /**
     * Same steps as the other inactive helpers, with the label set once before the expiry check.
     */
    private void setIdzkTicketDetailInactiveViews(DateTime expirationTimestamp) {
        dateLabel.setText(R.string.tickets_history_activate_ticket_until);
        findViewById(R.id.tr_name).setVisibility(GONE);
        findViewById(R.id.tr_person_count).setVisibility(GONE);

        if (expirationTimestamp != null) {
            dateView.setText(TimeFormats.formatTimeWithPattern(expirationTimestamp,
                    context.getString(R.string.tickets_active_date_format)));
            if (expirationTimestamp.isBefore(ServerTimeSync.instance.getServerTimestamp().plusMonths(1))) {
                dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
            }
        }
    }

    private void setIdpkTicketDetailActiveViews(IdpkTicket idpkTicket) {
        dateLabel.setText(R.string.tickets_history_ticket_validity);
        dateView.setText(TicketUtils.formatInterval(idpkTicket.getValidFrom(), idpkTicket.getValidTo()));

        findViewById(R.id.tr_name).setVisibility(GONE);
        findViewById(R.id.tr_person_count).setVisibility(GONE);
    }

    private void setIdpkTicketDetailInactiveViews(DateTime expirationTimestamp) {
        dateLabel.setText(R.string.tickets_history_activate_ticket_until);
        findViewById(R.id.tr_name).setVisibility(GONE);
        findViewById(R.id.tr_person_count).setVisibility(GONE);

        if (expirationTimestamp != null) {
            dateView.setText(TimeFormats.formatTimeWithPattern(expirationTimestamp,
                    context.getString(R.string.tickets_active_date_format)));

            if (expirationTimestamp.isBefore(ServerTimeSync.instance.getServerTimestamp().plusMonths(1))) {
                dateView.setTextColor(ContextCompat.getColor(context, R.color.red_1));
            }
        }
    }

    /**
     * Banner for an activated Idzk ticket: past validity it shows an expired-at message; before
     * validity with a known start it shows the start text and schedules a recheck one second
     * later; while valid it leaves the banner unchanged. The pending runnable is cancelled first
     * so at most one recheck is queued.
     */
    private void setIdzkActivatedTicketValidity(IdzkTicket idzkTicket) {
        cancelPendingRunnable();
        if (idzkTicket.isAfterValidity()) {
            topLine.setVisibility(GONE);
            bottomFullLine.setVisibility(GONE);
            idsValidityLayout.setVisibility(VISIBLE);
            bottomTicketView.setBackgroundColor(ContextCompat.getColor(context, R.color.secondary_xlight));
            // Only the time is shown when the expiry falls today; otherwise day, month and year
            // come before it.
            String formatPattern = TimeFormats.isToday(idzkTicket.getValidTo().toDate()) ? "HH:mm" : "dd.MM.yyyy HH:mm";
            String expired = TimeFormats.formatDateWithPattern(idzkTicket.getValidTo().toDate(), formatPattern);
            bottomTicketView.setTextColor(ContextCompat.getColor(context, R.color.black));
            // The string resource is passed through an HTML-to-Spanned converter, so markup inside
            // it is rendered as styling.
            bottomTicketView.setText(
                    TrainTextFormatter.htmlToSpanned(context, context.getString(R.string.tickets_expired_at, expired)));
        } else {
            if (!idzkTicket.isNowValid() && idzkTicket.getValidFrom() != null) {
                topLine.setVisibility(GONE);
                bottomFullLine.setVisibility(GONE);
                idsValidityLayout.setVisibility(VISIBLE);
                bottomTicketView
                        .setTextColor(ContextCompat.getColor(context, R.color.ticket_inactive_bottom_text_color));
                bottomTicketView
                        .setBackgroundColor(ContextCompat.getColor(context, R.color.ticket_inactive_bottom_bg_color));
                bottomTicketView.setText(TicketUtils.validityText(context, idzkTicket.getValidFrom(),
                        idzkTicket.getActivationProtection()));
                // The TaskRunnable, built with a fixed int, this line and the ticket, is posted
                // once after one second.
                schedulePendingRunnable(new TaskRunnable(22, this, idzkTicket));
            }
        }
    }

    /**
     * Idpk uses a different test than Idzk: while isAtMostOneDayAfterValidity holds, a ticket that
     * is valid or protected now, or has no start, returns without a banner, and any other shows
     * the start text and schedules a recheck; when the test fails the expired-at banner is shown.
     */
    private void setIdpkActivatedTicketValidity(IdpkTicket idpkTicket) {
        cancelPendingRunnable();

        if (idpkTicket.isAtMostOneDayAfterValidity()) {
            if (idpkTicket.isNowValidOrProtected() || idpkTicket.getValidFrom() == null) {
                return;
            }

            topLine.setVisibility(GONE);
            bottomFullLine.setVisibility(GONE);
            idsValidityLayout.setVisibility(VISIBLE);
            bottomTicketView.setTextColor(ContextCompat.getColor(context, R.color.ticket_inactive_bottom_text_color));
            bottomTicketView.setBackgroundColor(ContextCompat.getColor(context, R.color.ticket_inactive_bottom_bg_color));
            bottomTicketView.setText(TicketUtils.validityText(context, idpkTicket.getValidFrom(),
                    idpkTicket.getActivationProtection()));
            schedulePendingRunnable(new TaskRunnable(18, this, idpkTicket));
            return;
        }

        // Reached only when isAtMostOneDayAfterValidity is false; the expired-at banner uses the
        // same today-or-full-date rule as the Idzk variant.
        topLine.setVisibility(GONE);
        bottomFullLine.setVisibility(GONE);
        idsValidityLayout.setVisibility(VISIBLE);
        bottomTicketView.setBackgroundColor(ContextCompat.getColor(context, R.color.secondary_xlight));
        final String formatPattern = TimeFormats.isToday(idpkTicket.getValidTo().toDate()) ? "HH:mm" : "dd.MM.yyyy HH:mm";
        final String expired = TimeFormats.formatDateWithPattern(idpkTicket.getValidTo().toDate(), formatPattern);
        bottomTicketView.setTextColor(ContextCompat.getColor(context, R.color.black));
        bottomTicketView.setText(TrainTextFormatter.htmlToSpanned(context, context.getString(R.string.tickets_expired_at, expired)));
    }

    /**
     * Same shape as the Idzk variant, with its own fixed int on the recheck.
     */
    private void setIdeskaActivatedTicketValidity(IdeskaTicket ideskaTicket) {
        cancelPendingRunnable();
        if (ideskaTicket.isAfterValidity()) {
            topLine.setVisibility(GONE);
            bottomFullLine.setVisibility(GONE);
            idsValidityLayout.setVisibility(VISIBLE);
            bottomTicketView.setBackgroundColor(ContextCompat.getColor(context, R.color.secondary_xlight));
            String formatPattern = TimeFormats.isToday(ideskaTicket.getValidTo().toDate()) ? "HH:mm" : "dd.MM.yyyy HH:mm";
            String expired = TimeFormats.formatDateWithPattern(ideskaTicket.getValidTo().toDate(), formatPattern);
            bottomTicketView.setTextColor(ContextCompat.getColor(context, R.color.black));
            bottomTicketView.setText(
                    TrainTextFormatter.htmlToSpanned(context, context.getString(R.string.tickets_expired_at, expired)));
        } else {
            if (!ideskaTicket.isNowValid() && ideskaTicket.getValidFrom() != null) {
                topLine.setVisibility(GONE);
                bottomFullLine.setVisibility(GONE);
                idsValidityLayout.setVisibility(VISIBLE);
                bottomTicketView
                        .setTextColor(ContextCompat.getColor(context, R.color.ticket_inactive_bottom_text_color));
                bottomTicketView
                        .setBackgroundColor(ContextCompat.getColor(context, R.color.ticket_inactive_bottom_bg_color));
                bottomTicketView.setText(TicketUtils.validityText(context, ideskaTicket.getValidFrom(),
                        ideskaTicket.getActivationProtection()));
                schedulePendingRunnable(new TaskRunnable(19, this,
                        ideskaTicket));
            }
        }
    }

    /**
     * Same decision order as the Idpk variant, with its own fixed int on the recheck.
     */
    private void setIdsJmkActivatedTicketValidity(IdsJmkTicket idsJmkTicket) {
        cancelPendingRunnable();

        if (idsJmkTicket.isAtMostOneDayAfterValidity()) {
            if (idsJmkTicket.isNowValidOrProtected() || idsJmkTicket.getValidFrom() == null) {
                return;
            }

            topLine.setVisibility(GONE);
            bottomFullLine.setVisibility(GONE);
            idsValidityLayout.setVisibility(VISIBLE);
            bottomTicketView.setTextColor(ContextCompat.getColor(context, R.color.ticket_inactive_bottom_text_color));
            bottomTicketView.setBackgroundColor(ContextCompat.getColor(context, R.color.ticket_inactive_bottom_bg_color));
            bottomTicketView.setText(TicketUtils.validityText(context, idsJmkTicket.getValidFrom(),
                    idsJmkTicket.getActivationProtection()));
            schedulePendingRunnable(new TaskRunnable(20, this, idsJmkTicket));
            return;
        }

        topLine.setVisibility(GONE);
        bottomFullLine.setVisibility(GONE);
        idsValidityLayout.setVisibility(VISIBLE);
        bottomTicketView.setBackgroundColor(ContextCompat.getColor(context, R.color.secondary_xlight));
        final String formatPattern = TimeFormats.isToday(idsJmkTicket.getValidTo().toDate()) ? "HH:mm" : "dd.MM.yyyy HH:mm";
        final String expired = TimeFormats.formatDateWithPattern(idsJmkTicket.getValidTo().toDate(), formatPattern);
        bottomTicketView.setTextColor(ContextCompat.getColor(context, R.color.black));
        bottomTicketView.setText(TrainTextFormatter.htmlToSpanned(context, context.getString(R.string.tickets_expired_at, expired)));
    }

    /**
     * Same shape as the Idzk variant, with its own fixed int on the recheck.
     */
    private void setIdsOkActivatedTicketValidity(IdsOkTicket idsOkTicket) {
        cancelPendingRunnable();
        if (idsOkTicket.isAfterValidity()) {
            topLine.setVisibility(GONE);
            bottomFullLine.setVisibility(GONE);
            idsValidityLayout.setVisibility(VISIBLE);
            bottomTicketView.setBackgroundColor(ContextCompat.getColor(context, R.color.secondary_xlight));
            final String formatPattern = TimeFormats.isToday(idsOkTicket.getValidTo().toDate()) ? "HH:mm" : "dd.MM.yyyy HH:mm";
            final String expired = TimeFormats.formatDateWithPattern(idsOkTicket.getValidTo().toDate(), formatPattern);
            bottomTicketView.setTextColor(ContextCompat.getColor(context, R.color.black));
            bottomTicketView.setText(
                    TrainTextFormatter.htmlToSpanned(context, context.getString(R.string.tickets_expired_at, expired)));
        } else {
            if (!idsOkTicket.isNowValid() && idsOkTicket.getValidFrom() != null) {
                topLine.setVisibility(GONE);
                bottomFullLine.setVisibility(GONE);
                idsValidityLayout.setVisibility(VISIBLE);
                bottomTicketView.setTextColor(ContextCompat.getColor(context, R.color.ticket_inactive_bottom_text_color));
                bottomTicketView.setBackgroundColor(ContextCompat.getColor(context, R.color.ticket_inactive_bottom_bg_color));
                bottomTicketView.setText(TicketUtils.validityText(context, idsOkTicket.getValidFrom(),
                        idsOkTicket.getActivationProtection()));
                schedulePendingRunnable(new TaskRunnable(21, this,
                        idsOkTicket));
            }
        }
    }

    /**
     * Adds one tariff row per price entry that has a fare type and reports whether any was added;
     * |= evaluates addFareTypeView for every entry, whereas || would stop at the first success.
     * Fare types of empty, text, text add two rows and return true.
     */
    public final boolean addFareTypeViews(EswsBasket.EswsBasketTicketsInfo ticketInfo, boolean showFullCondition) {
        boolean addedFromTso = false;

        for (final EswsBasket.EswsBasketOffersPricesInfo passengerTariffDetail : ticketInfo.getPrices()) {
            addedFromTso |= addFareTypeView(passengerTariffDetail.getFareType(), showFullCondition, ticketInfo);
        }

        return addedFromTso;
    }

    /**
     * A null or empty fare type adds nothing and returns false, which lets addFareTypeViews report
     * that no row came from the price entries.
     */
    public final boolean addFareTypeView(String fareType, boolean showFullCondition, EswsBasket.EswsBasketTicketsInfo ticketInfo) {
        if (fareType == null || fareType.isEmpty()) return false;

        final TariffView tariffView = (TariffView)LayoutInflater.from(getContext()).inflate(R.layout.tariff_view, tableLayout, false);
        tariffView.setText(fareType,
                showFullCondition,
                ticketInfo.isRefunded() || ticketInfo.isRefundInProcess() || ticketInfo.isRefundDeclined());
        tableLayout.addView(tariffView);
        return true;
    }
}
