/*
 * Table layout whose children tagged as intermediate trip stops are drawn clipped to the region
 * below the second child. Stop rows that slide upward during a collapse therefore vanish instead
 * of painting over the rows above.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableLayout;

import cz.aldetor.cpsk.R;

public class FjDetailTripTableLayout extends TableLayout {

    public FjDetailTripTableLayout(Context context) {
        this(context, null);
    }

    public FjDetailTripTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    public final boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child.getTag(R.id.fj_detail_trip_intermediate_stop) != null) {
            canvas.save();
            // The clip runs from the second child's bottom to the layout bottom. Save and restore
            // keep the clip from affecting children drawn afterwards.
            canvas.clipRect(0, getChildAt(1).getBottom(), child.getWidth(), getBottom());
            boolean result = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
            return result;
        } else {
            return super.drawChild(canvas, child, drawingTime);
        }
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

}
