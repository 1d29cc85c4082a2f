/*
 * Holds the paint, bounds, timing, scale and colors for the refresh indicator of a
 * SwipeRefreshLayout, and draws scaled filled circles on a canvas. SpinnerAnimation writes scale
 * and startTime, then invalidates parent so the new values get drawn.
 */
package cz.aldetor.cpsk.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Draws the progress indicator of {@link SwipeRefreshLayout}.
 */
public final class ProgressRingDrawer {

    public static final ProgressInterpolator interpolator = ProgressInterpolator.INSTANCE;

    public final Paint paint = new Paint();
    public final RectF arcBounds = new RectF();
    public final Rect bounds = new Rect();
    public long startTime;
    public long startedAt;
    public float scale;
    public final SwipeRefreshLayout parent;
    public boolean spinning;
    public int color1;
    public int color2;
    public int color3;
    public int color4;

    public ProgressRingDrawer(SwipeRefreshLayout parent) {
        this.parent = parent;
        // Defaults are black with falling alpha, from 0xB3 down to 0x1A.
        this.color1 = 0xB3000000;
        this.color2 = 0x80000000;
        this.color3 = 0x4D000000;
        this.color4 = 0x1A000000;
    }

    public final void drawCircle(Canvas c, float centerX, float centerY, int color, float progress) {
        this.paint.setColor(color);
        c.save();
        c.translate(centerX, centerY);
        // Example: centerX 20 with an interpolated value of 0.5 draws a circle of radius 10 around
        // the translated centre; save and restore keep the transform local to this call.
        float radiusScale = interpolator.getInterpolation(progress);
        c.scale(radiusScale, radiusScale);
        // the horizontal center doubles as the radius
        c.drawCircle(0.0f, 0.0f, centerX, paint);
        c.restore();
    }
}
