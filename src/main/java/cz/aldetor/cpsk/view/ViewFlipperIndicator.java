/*
 * A view flipper that paints a vertical column of small squares over its children, one square per
 * child, with the displayed child's square in the current paint. The column is centred vertically,
 * and its horizontal place is derived from a share of the screen height. The setters change paints
 * and sizes without requesting a redraw, so changes appear on the next draw.
 */
package cz.aldetor.cpsk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import cz.aldetor.cpsk.R;

/**
 * ViewFlipper extension for showing "page indicator"
 */
public class ViewFlipperIndicator extends ViewFlipper {
    /**
     * 33% of the screen height in pixels, or a dimension resource when display metrics are
     * missing; it only affects the column's x position.
     */
    public final int indicatorHeight;
    public Paint paintCurrent;
    public Paint paintNormal;
    public int rectangleSize;
    public int rectanglePadding;

    public ViewFlipperIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintCurrent = new Paint();
        paintCurrent.setColor(ContextCompat.getColor(context, R.color.duk_green));

        paintNormal = new Paint();
        paintNormal.setColor(ContextCompat.getColor(context, R.color.flipper_indicator_inactive));

        rectangleSize = (int)getResources().getDimension(R.dimen.page_indicator_default_rectangle_size);
        rectanglePadding = (int)getResources().getDimension(R.dimen.page_indicator_default_rectangle_padding);

        // use 33% of screen height
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (displayMetrics != null)
            indicatorHeight = (int) (displayMetrics.heightPixels * 0.33);
        else
            indicatorHeight = context.getResources().getDimensionPixelSize(R.dimen.active_ticket_visualization_size);
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // The column centre sits a quarter of the leftover width in from the right edge: width
        // 1080 and indicatorHeight 600 give 1080 - 480 / 4 = 960.
        float xPos = getWidth() - (getWidth() - indicatorHeight) / 4.0f;

        final float left = xPos - rectangleSize;
        final float right = xPos + rectangleSize;

        canvas.save();

        for (int i = 0; i < getChildCount(); i++)
        {
            // getHeight() / 2 is integer division, so an odd height of 401 gives 200.
            float yCenter = getHeight() / 2;
            // Each square's span starts at yCenter minus half the stack height, plus i times (2 *
            // size + padding), and is 2 * size tall. With 3 children, size 5, padding 10 and
            // height 400, the stack is 50 high and the spans are 175-185, 195-205 and 215-225.
            float top = yCenter - ((getChildCount() * rectangleSize * 2 + rectanglePadding * (getChildCount() - 1)) / 2f) + rectangleSize + (rectangleSize * 2 * i + rectanglePadding * i);
            float bot = top - rectangleSize;

            Paint paintToUse = (i != getDisplayedChild()) ? getPaintNormal() : getPaintCurrent();

            top = top + rectangleSize;

            canvas.drawRect(left, top, right, bot, paintToUse);
        }

        canvas.restore();
    }

    public Paint getPaintCurrent() {
        return paintCurrent;
    }

    public void setPaintCurrent(Paint paintCurrent) {
        this.paintCurrent = paintCurrent;
    }

    public Paint getPaintNormal() {
        return paintNormal;
    }

    public void setPaintNormal(Paint paintNormal) {
        this.paintNormal = paintNormal;
    }

    public void setRectanglePadding(int rectanglePadding) {
        this.rectanglePadding = rectanglePadding;
    }

    public void setRectangleSize(int rectangleSize) {
        this.rectangleSize = rectangleSize;
    }

    public int getRectangleSize() {
        return rectangleSize;
    }

    public int getRectanglePadding() {
        return rectanglePadding;
    }
}
