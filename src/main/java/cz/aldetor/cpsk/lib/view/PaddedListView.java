/*
 * List view that caps the width of its content by adding the spare horizontal space as extra side
 * padding, placed by paddedAlign. The base side paddings are kept in defaultPaddingLeft and
 * defaultPaddingRight, which hold Integer.MIN_VALUE until first captured. Every recomputation
 * starts from these base values, so the extra never piles up. Size changes, the two setters and
 * setPadding all recompute it. Padding is applied only when it differs; a real change then posts a
 * runnable and notifies the listener.
 */
package cz.aldetor.cpsk.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.connect.ConnectionRunnable;
import cz.aldetor.cpsk.fragment.PaddedListCallback;
import cz.aldetor.cpsk.lib.base.Exceptions;
import res.R;

/**
 * Added padding to fit maximum width.
 */
public class PaddedListView extends CustomListView {

    public PaddedListView(Context context) {
        this(context, null);
    }

    public PaddedListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaddedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (null != attrs) {
            // Both XML attributes default to 0: a width of 0 turns capping off, and an alignment
            // of 0 splits the extra space.
            TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.PaddedListView);

            paddedWidth = arr.getDimensionPixelSize(R.styleable.PaddedListView_maxPaddedWidth, 0);
            paddedAlign = arr.getInt(R.styleable.PaddedListView_paddedAlign, 0);

            arr.recycle();
        }
    }

    /**
     * Maximum width of the content; the remaining width is added as padding.
     */
    public int paddedWidth;
    /**
     * Align of the paddedWidth: 0 splits the extra space to both sides, 1 adds it right, 2 adds it left.
     */
    public int paddedAlign;

    /**
     * Integer.MIN_VALUE marks a base padding not yet captured; updatePadding fills it in on first
     * use.
     */
    public int defaultPaddingLeft = Integer.MIN_VALUE;
    public int defaultPaddingRight = Integer.MIN_VALUE;

    public int getPaddedWidth() {
        return paddedWidth;
    }

    public int getPaddedAlign() {
        return paddedAlign;
    }

    public OnPaddingChangedListener paddingChangedListener;

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The flag is true only on the first size change from zero to non-zero, e.g. 0x0 to
        // 480x800, which forces a listener notification.
        updatePadding(oldw <= 0 && oldh <= 0 && (w > 0 || h > 0));
    }

    public final void applyPadding(int left, int top, int right, int bottom, boolean calledFromOnSize){
            int w = getWidth();
        // No extra is added before the view has a width or while no cap is set.
        if (w > 0 && paddedWidth > 0) {
            switch (paddedAlign) {
                case 0: {
                    // Example: w=1000, paddedWidth=600 and base left 16 gives 200 per side, so
                    // left becomes 216; an odd surplus pixel is dropped, and max(0) avoids
                    // negative padding when the view is narrower than the cap.
                    int paddingLR = Math.max(0, (w - paddedWidth) / 2);
                    left += paddingLR;
                    right += paddingLR;
                }
                break;

                case 2:
                    // Alignment 2 puts all the surplus on the left, pushing the content right.
                    left += Math.max(0, w - paddedWidth);
                    break;

                case 1:
                    right += Math.max(0, w - paddedWidth);
                    break;

                default:
                    // Alignment values other than 0, 1 and 2 are rejected.
                    throw new Exceptions.NotImplementedException();
            }
        }

        setPaddingIfDifferent(left, top, right, bottom, calledFromOnSize);
    }

    public final void updatePadding(boolean calledFromOnSize) {
        // Capture the original side paddings on first use
        if (defaultPaddingLeft == Integer.MIN_VALUE) {
            defaultPaddingLeft = getPaddingLeft();
        }
        if (defaultPaddingRight == Integer.MIN_VALUE) {
            defaultPaddingRight = getPaddingRight();
        }

        // Only the sides are adjusted, so top and bottom come from the current padding.
        applyPadding(defaultPaddingLeft, getPaddingTop(), defaultPaddingRight, getPaddingBottom(), calledFromOnSize);
    }

    public void setPaddedWidth(int paddedWidth) {
        // Recomputes only on a real change, avoiding needless layout passes.
        if (this.paddedWidth != paddedWidth) {
            this.paddedWidth = paddedWidth;
            updatePadding(false);
        }
    }

    public void setPaddedAlign(int paddedAlign) {
        if (this.paddedAlign != paddedAlign) {
            this.paddedAlign = paddedAlign;
            updatePadding(false);
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // An external call redefines the base sides before the surplus is added, so the caller's
        // values survive later recomputation.
        defaultPaddingLeft = left;
        defaultPaddingRight = right;
        applyPadding(left, top, right, bottom, false);
    }

    public void setPaddingIfDifferent(int left, int top, int right, int bottom, boolean andNotify) {
        if (left != getPaddingLeft() || top != getPaddingTop()
                || right != getPaddingRight() || bottom != getPaddingBottom()) {
            // Calls the superclass directly, because this class's own setPadding would reset the
            // base paddings to values that already include the extra.
            super.setPadding(left, top, right, bottom);

            post(new ConnectionRunnable(this, 27));
            // An actual change always notifies, whatever the caller asked for.
            andNotify = true;
        }
        if (andNotify && paddingChangedListener != null) {
            ((PaddedListCallback) paddingChangedListener).updatePadding();
        }
    }

    public int getAddedPaddingLeft() {
        // Reports only the extra left padding, e.g. padding 216 over base 16 gives 200, and 0
        // before a base is captured.
        return defaultPaddingLeft == Integer.MIN_VALUE ? 0 : Math.max(0, getPaddingLeft() - defaultPaddingLeft);
    }

    public void setOnPaddingChangedListener(OnPaddingChangedListener paddingChangedListener) {
        this.paddingChangedListener = paddingChangedListener;
    }

}
