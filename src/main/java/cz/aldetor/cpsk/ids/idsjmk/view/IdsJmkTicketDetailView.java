/*
 * Shows one IDS JMK ticket: a QR image decoded from the ticket's base64 text and sized from the
 * screen, the passenger name, a countdown run by a TicketCountdownTask on a Handler, and one row
 * per basket ticket. onFinishInflate must run before setData, because setData uses the views it
 * looks up. setData creates the handler and the task, and the attach and detach callbacks restart
 * or stop that same task. The ticket list passed to setData is kept and drawn by setupTickets,
 * which replaces any rows left from an earlier call.
 */
package cz.aldetor.cpsk.ids.idsjmk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.adapter.EventRouter;
import app.container.ExtendedCache;
import app.log.DrawableUtils;
import app.ui.ticket.TicketCountdownTask;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.esws.EswsBasket.EswsBasketTicketsInfo;
import cz.aldetor.cpsk.ids.idsjmk.models.IdsJmkTicket;
import cz.aldetor.cpsk.view.JourneyPartMode;
import cz.aldetor.cpsk.view.TicketHistoryPassengerLine;

import java.util.Date;
import java.util.List;


import tickets.TicketUtils;

public class IdsJmkTicketDetailView extends LinearLayout {

    /**
     * Side of the square QR image in pixels, set once by initSize from every constructor.
     */
    public int qrSize;
    public ImageView qrCodeView;
    public TextView nameView;
    public TextView bottomView;
    public ProgressBar progressBar;
    public IdsJmkTicket ticket;
    public LinearLayout rootLayout;
    public List<EswsBasketTicketsInfo> tickets;
    public TextView subtitleView;
    public TicketCountdownTask refreshTask;
    public EventRouter callback;
    public Context context;
    /**
     * Set by the first setData call that has a ticket, so the QR layout params are applied only
     * once.
     */
    public boolean layoutApplied;
    /**
     * Created lazily in setData on the calling thread; because setData creates it before
     * refreshTask, a non-null refreshTask always has a handler.
     */
    public Handler handler;

    public IdsJmkTicketDetailView(Context context) {
        super(context);
        initSize(context);
    }

    public IdsJmkTicketDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSize(context);
    }

    public IdsJmkTicketDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSize(context);
    }

    /**
     * Takes a fraction of the screen width, or of the height in landscape. In portrait, say
     * 1080x1920, the width stands in for the height and qrSize is 0.9*1080 = 972. In landscape,
     * 1920x1080, it is 0.85*1080 = 918. Without display metrics it falls back to a dimension
     * resource.
     */
    public final void initSize(Context context) {
        this.context = context;
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (displayMetrics != null) {
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            float coef = 0.9f;
            if (screenHeight > 0 && screenWidth > screenHeight) {
                // in landscape the size is taken from the screen height
                coef = 0.85f;
            } else {
                screenHeight = screenWidth;
            }
            qrSize = (int)(coef * screenHeight);
        } else {
            qrSize = context.getResources().getDimensionPixelSize(R.dimen.active_ticket_visualization_size);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the countdown that a detach stopped.
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
            handler.post(refreshTask);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the countdown, so it holds neither the view nor the ticket while detached.
        if (refreshTask != null) {
            handler.removeCallbacks(refreshTask);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        rootLayout = findViewById(R.id.root);
        subtitleView = findViewById(R.id.tv_idsjmk_subtitle);
        qrCodeView = findViewById(R.id.iv_qr_code);
        nameView = findViewById(R.id.tv_idsjmk_name);
        bottomView = findViewById(R.id.tv_ticket_bottom);
        progressBar = findViewById(R.id.pb_ticket);
    }

    /**
     * With a null ticket only the ticket and list fields are stored and nothing is redrawn.
     * Otherwise the QR, name, countdown and passenger rows are rebuilt, and each call replaces the
     * earlier countdown task.
     */
    public void setData(final IdsJmkTicket ticket, List<EswsBasketTicketsInfo> tickets, EventRouter callback) {
        this.ticket = ticket;
        this.tickets = tickets;
        if (ticket != null) {
            if (!layoutApplied) {
                // These rules only take effect under a RelativeLayout parent, which then centres
                // the square QR.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(qrSize, qrSize);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                qrCodeView.setLayoutParams(params);
            }
            String qrCode = this.ticket.getQrCode();
            ExtendedCache cache = DrawableUtils.drawableCache;
            // Base64.decode throws IllegalArgumentException on malformed text, and decodeByteArray
            // returns null for bytes that are not an image.
            byte[] qrBytes = Base64.decode(qrCode, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(qrBytes, 0, qrBytes.length);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
            drawable.getPaint().setFilterBitmap(false); // Defeat bilinear filtering
            qrCodeView.setImageDrawable(drawable);
            nameView.setText(this.ticket.getPassengerName());
            IdsJmkTicket IdsJmkTicket = this.ticket;
            Date startDate = IdsJmkTicket.getValidFrom().toDate();
            Date endDate = IdsJmkTicket.getValidTo().toDate();
            long startTime = startDate.getTime();
            long endTime = endDate.getTime();
            int activationProtection = IdsJmkTicket.getActivationProtection();
            // The float duration is cast to int, which drops any fraction of a second.
            int duration = (int) (IdsJmkTicket.getDuration());
            int rounded = TicketUtils.convertHundredsToTens(duration);

            if (handler == null) {
                handler = new Handler();
            }
            // Removes any pending run of the previous task from the queue, so the old countdown
            // gets no further run from this post.
            if (refreshTask != null) {
                handler.removeCallbacks(refreshTask);
            }
            refreshTask = new TicketCountdownTask(this, startDate, endTime, endDate, duration, rounded, activationProtection, startTime, IdsJmkTicket, 1);
            handler.removeCallbacks(refreshTask);
            handler.post(refreshTask);
            layoutApplied = true;
            this.callback = callback;
            setupTickets();
        }
    }

    /**
     * Needs rootLayout from onFinishInflate and a non-null tickets list.
     */
    public void setupTickets() {
        // Walks backwards so that removing a row does not shift the indexes still to be visited;
        // only earlier passenger rows are removed and other children stay.
        for (int i = rootLayout.getChildCount() - 1; i >= 0; i--) {
            if (rootLayout.getChildAt(i) instanceof TicketHistoryPassengerLine) {
                rootLayout.removeViewAt(i);
            }
        }
        for (int i = 0; i < tickets.size(); i++) {
            JourneyPartMode mode;
            EventRouter router = new EventRouter(this, 21);
            TicketHistoryPassengerLine ticketLine = (TicketHistoryPassengerLine) LayoutInflater.from(rootLayout.getContext()).inflate(R.layout.ticket_history_passenger_item, rootLayout, false);
            // The first row always gets JUST_ONE, the last of several gets LAST_FROM_MORE, and any
            // row between gets NEXT_FROM_MORE; three tickets give JUST_ONE, NEXT_FROM_MORE,
            // LAST_FROM_MORE.
            if (i == 0) {
                mode = JourneyPartMode.JUST_ONE;
            } else if (i == tickets.size() - 1) {
                mode = JourneyPartMode.LAST_FROM_MORE;
            } else {
                mode = JourneyPartMode.NEXT_FROM_MORE;
            }

            TypedValue typedValue = new TypedValue();
            // With resolveRefs true, resourceId is set only when the attribute points at a color
            // resource; a literal color leaves it 0, and getColor would then throw.
            getContext().getTheme().resolveAttribute(R.attr.background_color, typedValue, true);
            ticketLine.setBackgroundColor(ContextCompat.getColor(context, typedValue.resourceId));
            ticketLine.setParam(router, tickets.get(i), mode, true);
            rootLayout.addView(ticketLine);
        }
    }
}
