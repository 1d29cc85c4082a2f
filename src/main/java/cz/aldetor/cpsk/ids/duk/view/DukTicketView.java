/*
 * Draws a ticket-shaped card behind its children. The card is a filled outline with half-circle
 * notches in both side edges, or with concave bottom corners when cutoutSide is 1. The notches
 * line up with the vertical centre of an optional anchor child, found after inflation from
 * anchorId, and otherwise with the view's centre. A non-white cutout colour fills the area below
 * the notch line. A positive elevation attribute adds a soft shadow made by blurring the card
 * shape into an alpha bitmap with RenderScript. updatePaints must run after colour or stroke
 * fields change so the paints pick them up.
 */
package cz.aldetor.cpsk.ids.duk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;


import cz.aldetor.cpsk.R;

import display.DisplayUtils;

public class DukTicketView extends RelativeLayout {
    public final Paint fillPaint = new Paint();
    public final Paint strokePaint = new Paint();
    public final Paint cutoutPaint = new Paint();
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path fillPath = new Path();
    public final Path cutoutPath = new Path();
    public final RectF arcRect = new RectF();
    public int fillColor;
    public int strokeWidth;
    public int strokeColor;
    public int cornerRadius;
    public boolean doubleStroke;
    public int cutoutSide;
    /**
     * White doubles as the off value. When cutoutColor is white, the cutout paint is not
     * configured and the cutout path is neither built nor drawn.
     */
    public int cutoutColor = Color.WHITE;
    public Bitmap shadowBitmap;
    /**
     * Blur radius in pixels, capped at 25; zero disables the shadow. It also insets the card shape
     * so the blurred edge fits inside the view.
     */
    public float shadowRadius = 0;
    /**
     * Recomputed on every draw; the notches are centred on this y coordinate.
     */
    public float centerY;
    public View anchorView = null;
    /**
     * Resource id of the anchor child. The attribute default of -1 means no anchor.
     */
    public int anchorId = 0;

    public DukTicketView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(attrs);
    }

    public DukTicketView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public DukTicketView(Context context) {
        super(context);
        initAttributes(null);
    }

    /**
     * Maps elevation linearly so that 24dp gives radius 25, the upper limit ScriptIntrinsicBlur
     * accepts, and larger elevations are capped at 25. For example, 12dp gives 12.5.
     */
    private void setShadowBlurRadius(float elevation) {
        float radius = elevation / DisplayUtils.dpToPx(getContext(), 24.0F) * 25.0F;
        shadowRadius = Math.min(radius, 25.0F);
    }

    public final void initAttributes(@Nullable AttributeSet attrs) {
        setWillNotDraw(false);
        // A layout skips onDraw unless willNotDraw is cleared, so clearing it lets the card be
        // painted. The view is also rendered on a software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DukTicketView);
            // Styleable entries are read by index. The defaults are a white fill, a 20dp corner
            // radius, a 4dp green stroke, no double stroke and the notched shape (cutoutSide 0).
            fillColor = typedArray.getColor(1,
                    ContextCompat.getColor(getContext(), R.color.white));
            cutoutColor = typedArray.getColor(4,
                    Color.WHITE);
            cornerRadius = typedArray.getDimensionPixelSize(7,
                    DisplayUtils.dpToPx(getContext(), 20.0F));
            doubleStroke = typedArray.getBoolean(8, false);
            strokeWidth = typedArray.getDimensionPixelSize(3,
                    DisplayUtils.dpToPx(getContext(), 4.0F));
            strokeColor = typedArray.getColor(2,
                    ContextCompat.getColor(getContext(), R.color.duk_green));
            cutoutSide = typedArray.getInt(9, 0);
            anchorId = typedArray.getResourceId(6, -1);

            // The attribute at index 5 takes precedence over index 0 as the elevation source. With
            // neither, or with a non-positive value, shadowRadius stays 0 and no shadow is drawn.
            float elevation = 0;
            if (typedArray.hasValue(5)) {
                elevation = typedArray.getDimension(5, 0);
            } else if (typedArray.hasValue(0)) {
                elevation = typedArray.getDimension(0, 0);
            }
            if (elevation > 0) setShadowBlurRadius(elevation);

            typedArray.recycle();
        }
        // SRC_IN tints every drawn pixel black while keeping its coverage. Alpha 51 makes the
        // shadow about 20 percent opaque.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        Paint sp = shadowPaint;
        sp.setColorFilter(filter);
        sp.setAlpha(51);
        updatePaints();
    }

    /**
     * Copies the colour and stroke fields into the paints and requests a redraw. The cutout paint
     * is left untouched while cutoutColor is white.
     */
    public final void updatePaints() {
        Paint fp = fillPaint;
        fp.setAlpha(0);
        fp.setAntiAlias(true);
        fp.setColor(fillColor);
        fp.setStyle(Paint.Style.FILL);
        if (cutoutColor != Color.WHITE) {
            Paint cp = cutoutPaint;
            cp.setAlpha(0);
            cp.setAntiAlias(true);
            cp.setColor(cutoutColor);
            cp.setStyle(Paint.Style.FILL);
        }
        Paint sp = strokePaint;
        sp.setAlpha(0);
        sp.setAntiAlias(true);
        sp.setColor(strokeColor);
        sp.setStrokeWidth(strokeWidth);
        sp.setStyle(Paint.Style.STROKE);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The anchor's bounds are mapped into this view's coordinates, so the notch centre follows
        // the anchor even when it is nested deeper.
        if (anchorView != null) {
            Rect rect = new Rect();
            anchorView.getDrawingRect(rect);
            offsetDescendantRectToMyCoords(anchorView, rect);
            // Check if the position is already available (layout completed)
            if (rect.height() > 0 && anchorView.getHeight() > 0) {
                centerY = rect.top + (anchorView.getHeight() / 2f);
            } else {
                // Layout not ready yet, use center as a safe default.
                centerY = getHeight() / 2f;
            }
        } else {
            // No anchor set, use center.
            centerY = getHeight() / 2f;
        }
        // The shape is inset by the shadow radius on the sides, by half of it at the top and by
        // one and a half times it at the bottom. This matches the shadow bitmap, which is drawn
        // half a radius lower. Example: radius 10 and height 200 with no padding give top 5 and
        // bottom 185.
        float shadowInset = shadowRadius;
        float start = shadowInset + getPaddingLeft();
        float end = getWidth() - getPaddingRight() - shadowInset;
        float top = shadowInset / 2 + getPaddingTop();
        float bottom = getHeight() - getPaddingBottom() - shadowInset - shadowInset / 2;
        Path fillPath = this.fillPath;
        fillPath.reset();
        fillPath.moveTo(start, top);
        fillPath.lineTo(end, top);
        // Side 1 keeps straight side edges. It replaces the two bottom corners with quarter
        // circles centred on the corners themselves, so the corners curve inward.
        if (cutoutSide == 1) {
            float r = cornerRadius;
            RectF arcRect = this.arcRect;
            arcRect.set(end - r, bottom - r, end + r, bottom + r);
            // right bottom corner
            fillPath.arcTo(arcRect, 270, -90, false);
            fillPath.lineTo(end - cornerRadius, bottom);
            // left bottom corner
            fillPath.lineTo(cornerRadius + start, bottom);
            float r1 = cornerRadius;
            arcRect.set(start - r1, bottom - r1, start + r1, bottom + r1);
            fillPath.arcTo(arcRect, 0, -90, false);
        } else {
            float r = cornerRadius;
            // Each arc is centred on a side edge at centerY and sweeps 180 degrees from top to
            // bottom through the inside of the card. This cuts a half-circle notch with radius
            // cornerRadius.
            fillPath.arcTo(end - r, centerY - r, end + r, centerY + r, 270, -180, false);
            fillPath.lineTo(end, bottom);
            fillPath.lineTo(start, bottom);
            float r1 = cornerRadius;
            fillPath.arcTo(start - r1, centerY - r1, start + r1, centerY + r1, 90, -180, false);
        }
        fillPath.close();
        int cutoutColor = this.cutoutColor;
        Path cutoutPath = this.cutoutPath;
        if (cutoutColor != Color.WHITE) {
            // The cutout covers the card below the notch line. It starts on the centre line
            // between the notches, follows the lower half of each notch and runs down to the
            // bottom edge.
            float top_cut = centerY - cornerRadius;
            float bottom_cut = centerY + cornerRadius;
            cutoutPath.reset();
            cutoutPath.moveTo(cornerRadius + start, centerY);
            cutoutPath.lineTo(end - cornerRadius, centerY);
            float r = cornerRadius;
            cutoutPath.arcTo(end - r, top_cut, end + r, bottom_cut, 180, -90, false);
            cutoutPath.lineTo(end, bottom);
            cutoutPath.lineTo(start, bottom);
            float r1 = cornerRadius;
            cutoutPath.arcTo(start - r1, top_cut, start + r1, bottom_cut, 90, -90, false);
            cutoutPath.close();
        }
        // The shadow is skipped in the layout editor and before the view has a size, since a
        // zero-sized bitmap cannot be created.
        if (!isInEditMode() && shadowRadius != 0 && getWidth() > 0 && getHeight() > 0) {
            // The bitmap is recreated when the view size changes; otherwise draws only clear it.
            if (shadowBitmap == null || shadowBitmap.getWidth() != getWidth()
                    || shadowBitmap.getHeight() != getHeight()) {
                shadowBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ALPHA_8);
            } else {
                shadowBitmap.eraseColor(0);
            }
            Canvas shadowCanvas = new Canvas(shadowBitmap);
            Paint sp = shadowPaint;
            shadowCanvas.drawPath(fillPath, sp);
            // With doubleStroke the shape is drawn twice into the shadow bitmap, which increases
            // its coverage before the blur.
            if (doubleStroke) shadowCanvas.drawPath(fillPath, sp);

            // A RenderScript context and a blur script are created and destroyed on every shadow
            // pass. The blurred result is copied back into the same bitmap.
            RenderScript mRenderScript = RenderScript.create(getContext());
            ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(mRenderScript, Element.U8(mRenderScript));
            Allocation input = Allocation.createFromBitmap(mRenderScript, shadowBitmap);
            Allocation output = Allocation.createTyped(mRenderScript, input.getType());
            blur.setRadius(shadowRadius);
            blur.setInput(input);
            blur.forEach(output);
            output.copyTo(shadowBitmap);
            input.destroy();
            output.destroy();
            blur.destroy();
            mRenderScript.destroy();
        }
        if (shadowRadius > 0 && !isInEditMode() && shadowBitmap != null) {
            canvas.drawBitmap(shadowBitmap, 0, shadowRadius / 2f, null);
        }
        canvas.drawPath(fillPath, fillPaint);
        // Clipping to the card after the fill keeps the stroke and the cutout inside the card
        // outline. The stroke straddles the path, so with doubleStroke only its inner half shows.
        canvas.clipPath(fillPath);
        if (doubleStroke) canvas.drawPath(fillPath, strokePaint);
        if (cutoutColor != Color.WHITE) canvas.drawPath(cutoutPath, cutoutPaint);
    }

    /**
     * Changes the card's fill colour instead of setting a background drawable, then rebuilds the
     * paints.
     */
    @Override
    public void setBackgroundColor(@ColorInt int color) {
        this.fillColor = color;
        updatePaints();
    }

    /**
     * Resolves the anchor once the children exist. With the -1 default no anchor is looked up, and
     * the notches stay at the view's centre.
     */
    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        if (anchorId != -1) {
            anchorView = findViewById(anchorId);
        }
    }

    /**
     * A size change forces a redraw, which also rebuilds the shadow bitmap at the new size.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) invalidate();
    }
}
