/*
 * Shows the detail card of one ticket. setData fills the text views, picks a price and gathers
 * tariff warnings. It then starts the QR code load and a repeating countdown, and rebuilds one
 * passenger line per basket ticket record. The child views are looked up in onFinishInflate, so
 * setData only works after inflation. The countdown runs on a Handler kept by the view: setData
 * replaces it, a detach takes it off the queue, and an attach posts it again. refresh, from
 * Refreshable, only reloads the QR code for the current ticket.
 */
package cz.aldetor.cpsk.ids.idsok.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.internal.TicketQrCodeTask;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketOffersPricesInfo;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.ids.idsok.models.IdsOkTicket;
import cz.aldetor.cpsk.ids.idsok.models.IdsOkZone;
import cz.aldetor.cpsk.view.TicketHistoryPassengerLine;
import cz.aldetor.cpsk.view.JourneyPartMode;

import app.log.Refreshable;
import app.log.ServerTimeSync;

import app.adapter.EventRouter;

import app.ui.ticket.TicketCountdownTask;

import app.util3.AppUtils;


import tickets.TicketUtils;



import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import com.google.common.collect.UnmodifiableListIterator;

public class IdsOkTicketDetailView extends LinearLayout implements Refreshable {
    /**
     * The countdown task queued on handler. It stays null until the first setData call that has a
     * ticket.
     */
    public TicketCountdownTask countdown;
    public Context context;
    /**
     * Set by the first setData call that has a ticket. The title text is written only while this
     * is still false.
     */
    public boolean dataLoaded;
    /**
     * Side length in pixels, derived from the screen size in init.
     */
    public int visualizationSize;
    /**
     * Created lazily by setData. Attach and detach touch it only when countdown is set, and
     * setData creates it before it sets countdown.
     */
    public Handler handler;
    /**
     * Basket ticket records from setData. setupTickets turns each record into a passenger line,
     * and the first record supplies the shown price.
     */
    public List ticketInfos;
    public IdsOkTicket ticket;
    public EventRouter listener;

    public LinearLayout rootLayout;
    public TextView titleView;
    public TextView timeView;
    public ImageView qrImage;
    public TextView qrMissingView;
    public CardView qrCard;
    public TextView ticketTypeView;
    public TextView customerProfileView;
    public TextView durationView;
    public TextView priceView;
    public TextView validityTitleView;
    public TextView validityValueView;
    public TextView descriptionView;
    public RelativeLayout timeLayout;
    public TextView validToView;
    public ProgressBar progressBar;

    public IdsOkTicketDetailView(Context context) {
        super(context);
        this.init(context);
    }

    @Override
    public final void refresh() {
        // Does nothing until setData has stored a ticket.
        if (this.ticket != null) {
            this.loadQrCode(this.ticket);
        }
    }

    public final void loadQrCode(IdsOkTicket ticket) {
        // With no QR payload, the missing-code text is shown and the image is blanked. INVISIBLE
        // keeps the image's space in the layout, so the card does not change size.
        if (ticket.getQrBinaryData() == null) {
            this.qrMissingView.setVisibility(View.VISIBLE);
            this.qrImage.setImageDrawable(null);
            this.qrImage.setVisibility(View.INVISIBLE);
            return;
        }

        // server time in seconds, rounded down to the start of its five-minute key slot
        String key = ticket.getKeyForTimestamp(ServerTimeSync.instance.getServerTime().getTime() / 1000L / 300L * 300L);
        // Example: a server time of 1,000,123,456 ms gives 1,000,123 s, which is 3,333 whole slots
        // of 300 s, so the key is looked up for 999,900. An empty key gets the same missing-code
        // display as an absent payload.
        if (key.isEmpty()) {
            this.qrMissingView.setVisibility(View.VISIBLE);
            this.qrImage.setImageDrawable(null);
            this.qrImage.setVisibility(View.INVISIBLE);
            return;
        }

        // The image is built off the main thread on the shared pool from the payload and the slot
        // key. refresh calls this again so that a newer slot picks up its new key.
        new TicketQrCodeTask(this, 5).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ticket.getQrBinaryData(), key);
    }

    public final void init(Context context) {
        this.context = context;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (displayMetrics != null) {
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            float scale;
            // Landscape means width greater than a positive height. In that case the size is 85 %
            // of the shorter side, the height; otherwise it is 33 % of the width. Example:
            // 1080×2340 gives 356 px and 2340×1080 gives 918 px.
            if (screenHeight > 0 && screenWidth > screenHeight) {
                scale = 0.85F;
                screenWidth = screenHeight;
            } else {
                scale = 0.33F;
            }
            this.visualizationSize = (int)((float)screenWidth * scale);
        } else {
            // Falls back to a fixed dimension resource when no display metrics are available.
            this.visualizationSize = context.getResources().getDimensionPixelSize(R.dimen.active_ticket_visualization_size);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the countdown that a detach stopped.
        if (countdown != null) {
            // Removing the task first keeps it from being queued twice if it was still pending.
            handler.removeCallbacks(countdown);
            handler.post(countdown);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the countdown, so it holds neither the view nor the ticket while detached.
        if (countdown != null) {
            handler.removeCallbacks(countdown);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();

        // Every one of these views is written by setData, so these lookups must finish before
        // setData is first called.
        this.rootLayout = this.findViewById(R.id.root);
        this.titleView = this.findViewById(R.id.tv_idsok_title);
        this.timeView = this.findViewById(R.id.tv_app_time);
        this.qrImage = this.findViewById(R.id.iv_qr_code);
        this.qrMissingView = this.findViewById(R.id.tv_qr_missing);
        this.qrCard = this.findViewById(R.id.cw_qr_code);
        this.ticketTypeView = this.findViewById(R.id.tv_ticket_type);
        this.customerProfileView = this.findViewById(R.id.tv_customer_profile);
        this.durationView = this.findViewById(R.id.tv_duration);
        this.priceView = this.findViewById(R.id.tv_price);
        this.validityTitleView = this.findViewById(R.id.tv_validity_title);
        this.validityValueView = this.findViewById(R.id.tv_validity_value);
        this.descriptionView = this.findViewById(R.id.tv_description);
        this.timeLayout = this.findViewById(R.id.rl_time);
        this.validToView = this.findViewById(R.id.tv_valid_to_value);
        this.progressBar = this.findViewById(R.id.pb_ticket);
    }

    /**
     * A null ticket leaves every view untouched, though the ticket and record fields are still
     * replaced.
     */
    public void setData(IdsOkTicket ticket, List<EswsBasket.EswsBasketTicketsInfo> ticketInfos, EventRouter listener) {
        this.ticket = ticket;
        this.ticketInfos = ticketInfos;
        if (this.ticket != null) {
            if (!this.dataLoaded) {
                this.titleView.setText(this.context.getString(R.string.tickets_idsok_title));
            }

            // Clearing first keeps a repeated setData call from starting a second animation on top
            // of the one already running.
            this.timeView.clearAnimation();
            // Type 2 is RELATIVE_TO_PARENT and type 0 is ABSOLUTE. The time text therefore slides
            // sideways between −22.5 % and +22.5 % of the parent's width and does not move
            // vertically.
            Animation headlineAnimation = new TranslateAnimation(2, -0.225F, 2, 0.225F, 0, 0.0F, 0, 0.0F);
            headlineAnimation.setDuration(3200L);
            // A repeat count of -1 repeats forever and mode 2 reverses each pass, so the text
            // swings back and forth, 3.2 s per direction.
            headlineAnimation.setRepeatCount(-1);
            headlineAnimation.setRepeatMode(2);
            headlineAnimation.setFillAfter(true);
            this.timeView.startAnimation(headlineAnimation);
            TextView typeView = this.ticketTypeView;

            String zone;
            // Zone numbers are joined with ", " into the zones string; for example, zones 1, 2 and
            // 5 give "1, 2, 5". A missing or empty zone list shows "-".
            if (ticket.getZones() != null && !ticket.getZones().isEmpty()) {
                StringBuilder zonesSb = new StringBuilder();
                UnmodifiableListIterator zoneIterator = ticket.getZones().listIterator(0);

                while(true) {
                    if (!zoneIterator.hasNext()) {
                        zone = this.getResources().getString(R.string.tickets_idsok_zones, zonesSb.toString());
                        break;
                    }

                    IdsOkZone idsOkZone = (IdsOkZone)zoneIterator.next();
                    // zone number 999 stands for all zones
                    if (idsOkZone.getNumber() == 999) {
                        // The all-zones text replaces any numbers collected so far, wherever 999
                        // appears in the list.
                        zone = this.getResources().getString(R.string.tickets_idsok_all_zones);
                        break;
                    }

                    if (zonesSb.length() > 0) {
                        zonesSb.append(", ");
                    }

                    zonesSb.append(idsOkZone.getNumber());
                }
            } else {
                zone = "-";
            }

            typeView.setText(zone);
            this.customerProfileView.setText(ticket.getTariffName());
            this.durationView.setText(ticket.getValidity());
            String price = "";

            EswsBasket.EswsBasketTicketsInfo ticketInfo;
            // The first price of the first basket record is used. The ticket's own price in cents
            // is the fallback when there is no record, no price, or the formatted text is empty.
            if (ticketInfos != null && !ticketInfos.isEmpty()) {
                ticketInfo = (EswsBasket.EswsBasketTicketsInfo)ticketInfos.get(0);
                if (!ticketInfo.getPrices().isEmpty()) {
                    EswsBasket.EswsBasketOffersPricesInfo offerPrice = (EswsBasket.EswsBasketOffersPricesInfo)ticketInfo.getPrices().get(0);
                    price = AppUtils.formatPrice(offerPrice.getPrice(), offerPrice.getCurrency(), 1, this.context, false);
                }
            }

            if (price.isEmpty()) {
                price = AppUtils.formatPrice(ticket.getPriceInCents(), 0, 1, this.context, false);
            }

            this.priceView.setText(price);
            // Both validity rows are hidden on every setData call.
            this.validityTitleView.setVisibility(View.GONE);
            this.validityValueView.setVisibility(View.GONE);
            // A LinkedHashSet drops duplicate warnings and keeps the order they were first seen:
            // the ticket warning, then the zone warnings. For example, ticket "A" with zones "B"
            // and "A" gives "A" and "B" on two lines.
            Set<String> tariffWarnings = new LinkedHashSet();
            if (ticket.getTariffWarning() != null && !ticket.getTariffWarning().isEmpty()) {
                tariffWarnings.add(ticket.getTariffWarning());
            }

            if (ticket.getZones() != null) {
                UnmodifiableListIterator warningZoneIterator = ticket.getZones().listIterator(0);

                while(warningZoneIterator.hasNext()) {
                    IdsOkZone idsOkZoneWarning = (IdsOkZone)warningZoneIterator.next();
                    if (idsOkZoneWarning.getTariffWarning() != null && !idsOkZoneWarning.getTariffWarning().isEmpty()) {
                        tariffWarnings.add(idsOkZoneWarning.getTariffWarning());
                    }
                }
            }

            String description = "";
            if (!tariffWarnings.isEmpty()) {
                StringBuilder warningsSb = new StringBuilder();
                Iterator warningIterator = tariffWarnings.iterator();

                while(warningIterator.hasNext()) {
                    String warning = (String)warningIterator.next();
                    if (warningsSb.length() > 0) {
                        warningsSb.append("\n");
                    }

                    warningsSb.append(warning);
                }

                description = warningsSb.toString();
            }

            if (!description.isEmpty()) {
                this.descriptionView.setVisibility(View.VISIBLE);
                this.descriptionView.setText(description);
            } else {
                this.descriptionView.setVisibility(View.GONE);
            }

            // Hidden before the load starts. loadQrCode shows it again when no payload or key is
            // available.
            this.qrMissingView.setVisibility(View.GONE);
            // Removes any click handler left on the card from an earlier binding.
            this.qrCard.setOnClickListener(null);
            this.loadQrCode(this.ticket);
            IdsOkTicket ticketUnique = this.ticket;
            Date validFrom = ticketUnique.getValidFrom().toDate();
            Date validTo = ticketUnique.getValidTo().toDate();
            long validFromMillis = validFrom.getTime();
            long validToMillis = validTo.getTime();
            int activationProtectionSeconds = ticketUnique.getActivationProtection();
            int durationSeconds = (int)ticketUnique.getDuration();
            int durationMinutes = TicketUtils.convertHundredsToTens(durationSeconds);
            if (this.handler == null) {
                this.handler = new Handler();
            }

            // Only one countdown may be queued. The old task is removed before it is replaced, and
            // the new one is posted at once so ticking starts immediately.
            if (this.countdown != null) {
                this.handler.removeCallbacks(this.countdown);
            }

            this.countdown = new TicketCountdownTask(this, durationSeconds, activationProtectionSeconds, validFrom, validToMillis, validTo, durationMinutes, validFromMillis, ticketUnique);
            this.handler.removeCallbacks(this.countdown);
            this.handler.post(this.countdown);
            this.dataLoaded = true;
            this.listener = listener;
            // Rebuilds the passenger lines from the records stored at the top of this method.
            this.setupTickets();
        }
    }

    public void setupTickets() {
        // With null records nothing is removed, so the old passenger lines stay in place.
        if (this.ticketInfos != null) {
            int i;
            // Removes the lines added by an earlier call so that repeated setData calls do not
            // duplicate them. Other children of rootLayout are left alone.
            for(i = 0; i < this.rootLayout.getChildCount(); ++i) {
                if (this.rootLayout.getChildAt(i) instanceof TicketHistoryPassengerLine) {
                    this.rootLayout.removeViewAt(i);
                    // the next child has moved to index i
                    --i;
                }
            }

            for(i = 0; i < this.ticketInfos.size(); ++i) {
                EventRouter eventRouter = new EventRouter(this, 24);
                // Inflated with attachToRoot false so the root's layout params apply, then added
                // explicitly at the end of rootLayout.
                TicketHistoryPassengerLine ticketLine = (TicketHistoryPassengerLine) LayoutInflater.from(this.rootLayout.getContext()).inflate(R.layout.ticket_history_passenger_item, this.rootLayout, false);
                JourneyPartMode mode;
                // Position picks the mode: index 0 gets JUST_ONE, the last index of several gets
                // LAST_FROM_MORE, and any index in between gets NEXT_FROM_MORE.
                if (i == 0) {
                    mode = JourneyPartMode.JUST_ONE;
                } else if (i == this.ticketInfos.size() - 1) {
                    mode = JourneyPartMode.LAST_FROM_MORE;
                } else {
                    mode = JourneyPartMode.NEXT_FROM_MORE;
                }

                // The line's background is the theme's background_color attribute, turned into a
                // color through its resource id.
                TypedValue typedValue = new TypedValue();
                this.getContext().getTheme().resolveAttribute(R.attr.background_color, typedValue, true);
                ticketLine.setBackgroundColor(ContextCompat.getColor(this.context, typedValue.resourceId));
                ticketLine.setParam(eventRouter, (EswsBasket.EswsBasketTicketsInfo)this.ticketInfos.get(i), mode, true);
                this.rootLayout.addView(ticketLine);
            }
        }

    }

    /**
     * Every constructor calls init, so visualizationSize is set however the view is created.
     */
    public IdsOkTicketDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public IdsOkTicketDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }
}
