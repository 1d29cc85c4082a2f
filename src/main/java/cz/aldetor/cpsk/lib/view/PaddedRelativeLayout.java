/*
 * Keeps a RelativeLayout's content within a maximum width by widening its left and right padding.
 * The padding a caller asks for is kept in requestedPaddingLeft and requestedPaddingRight.
 * alignPadding adds the part of the layout width beyond paddedWidth to one or both sides,
 * according to paddedAlign. setPaddingInternal applies the result only when it differs, posts a
 * ConnectionRunnable and tells the registered listener. Size changes, setPadding, setPaddedWidth
 * and setPaddedAlign all recompute through this path.
 */
package cz.aldetor.cpsk.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.connect.ConnectionRunnable;

import cz.aldetor.cpsk.fragment.PaddedListCallback;
import cz.aldetor.cpsk.lib.base.Exceptions;

import res.R;

/**
 * Custom RelativeLayout that can pad and position content using set max padded width and alignment.
 */
public class PaddedRelativeLayout extends RelativeLayout {
    /**
     * Maximum content width in pixels, read from the maxPaddedWidth attribute; zero or less turns
     * the extra padding off.
     */
    public int paddedWidth;
    /**
     * 0 splits the surplus width between both sides, 1 adds it on the right and 2 on the left; any
     * other value throws once the layout has a width and paddedWidth is positive.
     */
    public int paddedAlign;
    /**
     * Must be a PaddedListCallback, because setPaddingInternal casts it before calling
     * updatePadding.
     */
    public OnPaddingChangedListener paddingChangedListener;
    // Integer.MIN_VALUE marks that no horizontal padding was requested yet.
    public int requestedPaddingLeft = Integer.MIN_VALUE;
    public int requestedPaddingRight = Integer.MIN_VALUE;

    /**
     * Without attributes, paddedWidth and paddedAlign both stay 0, so the layout adds no extra
     * padding.
     */
    public PaddedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PaddedListView);
            paddedWidth = a.getDimensionPixelSize(R.styleable.PaddedListView_maxPaddedWidth, 0);
            paddedAlign = a.getInt(R.styleable.PaddedListView_paddedAlign, 0);

            // Returns the TypedArray for reuse; it must not be read after this.
            a.recycle();
        }
    }

    public PaddedRelativeLayout(Context context) {
        this(context, null);
    }

    public PaddedRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Example: width 1000, paddedWidth 600 and 16 requested on each side. Align 0 gives 216 and
     * 216, align 1 gives 16 and 416, and align 2 gives 416 and 16. Top and bottom pass through
     * unchanged.
     */
    public final void alignPadding(int requestedPaddingLeft, int paddingTop, int requestedPaddingRight, int paddingBottom, boolean invalidate) {
        int paddingLeft;
        int paddingRight;
        int layoutWidth = getWidth();

        // Before the first layout the width is 0, so only the requested padding applies;
        // onSizeChanged reapplies the alignment later.
        if ((layoutWidth <= 0) || (paddedWidth <= 0)) {
            paddingLeft = requestedPaddingLeft;
            paddingRight = requestedPaddingRight;
        } else {
            switch (paddedAlign) {
                case 0:
                    // Integer division drops an odd pixel, so a surplus of 401 adds 200 to each
                    // side. A layout narrower than paddedWidth gets no extra padding, because of
                    // Math.max.
                    paddingLeft = requestedPaddingLeft + Math.max(0, (layoutWidth - paddedWidth) / 2);
                    paddingRight = requestedPaddingRight + Math.max(0, (layoutWidth - paddedWidth) / 2);
                    break;
                case 1:
                    paddingLeft = requestedPaddingLeft;
                    paddingRight = requestedPaddingRight + Math.max(0, layoutWidth - paddedWidth);
                    break;
                case 2:
                    paddingLeft = requestedPaddingLeft + Math.max(0, layoutWidth - paddedWidth);
                    paddingRight = requestedPaddingRight;
                    break;

                default:
                    throw new Exceptions.NotImplementedException();
            }
        }

        setPaddingInternal(paddingLeft, paddingTop, paddingRight, paddingBottom, invalidate);
    }

    /**
     * The current padding is taken as the request only while the sentinel is still set. Later
     * calls therefore reuse the stored request rather than the already widened padding, which
     * would otherwise grow by the surplus on every call.
     */
    public final void applyPadding(boolean notify) {
        if (requestedPaddingLeft == Integer.MIN_VALUE) {
            requestedPaddingLeft = getPaddingLeft();
        }

        if (requestedPaddingRight == Integer.MIN_VALUE) {
            requestedPaddingRight = getPaddingRight();
        }

        alignPadding(requestedPaddingLeft, getPaddingTop(), requestedPaddingRight, getPaddingBottom(), notify);
    }

    public final void setPaddingInternal(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, boolean notify) {
        if ((paddingLeft != getPaddingLeft()) ||
                (paddingTop != getPaddingTop()) ||
                (paddingRight != getPaddingRight()) ||
                (paddingBottom != getPaddingBottom())) {

            // super is called because this class's setPadding override would record the widened
            // values as a new request and run the alignment again.
            super.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            post(new ConnectionRunnable(this, 28));
            // A real change always notifies, even when the caller passed false.
            notify = true;
        }

        if (notify && (paddingChangedListener != null)) {
            ((PaddedListCallback) paddingChangedListener).updatePadding();
        }
    }

    public int getPaddedAlign() {
        return paddedAlign;
    }

    public int getPaddedWidth() {
        return paddedWidth;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Notifies only on the first change away from an empty size, such as 0x0 to 1080x200. A
        // later resize from 1080 to 720 notifies only if the padding actually changes.
        applyPadding((oldw <= 0) && (oldh <= 0) && ((w > 0) || (h > 0)));
    }

    public void setOnPaddingChangedListener(OnPaddingChangedListener listener) {
        this.paddingChangedListener = listener;
    }

    public void setPaddedAlign(int val) {
        // Realigns only when the value really changes; the listener hears of it only if the
        // resulting padding differs.
        if (paddedAlign != val) {
            paddedAlign = val;
            applyPadding(false);
        }
    }

    public void setPaddedWidth(int val) {
        if (paddedWidth != val) {
            paddedWidth = val;
            applyPadding(false);
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // Padding set from outside is stored as the request, so the surplus is added on top of it
        // rather than replacing it.
        requestedPaddingLeft = left;
        requestedPaddingRight = right;
        alignPadding(left, top, right, bottom, false);
    }
}
