/*
 * Draws Google Maps pin icons and wraps them in MarkerOptions. The constructor loads the glyph and
 * body drawables and prepares the paints and radii. For each pair of ring color and style,
 * createMarkerOptions draws a bitmap once, caches its BitmapDescriptor and reuses it on later
 * calls. The anchor it sets places the glyph's center on the map point.
 */
package cz.aldetor.cpsk.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.lib.base.CustomCollections.CacheWeakRef;
import display.DisplayUtils;
import app.log.DrawableUtils;

public final class MapPinFactory {

    public final Context context;

    /**
     * Drawn descriptors, keyed by ring color and style, so a combination is drawn only when the
     * cache has no entry for it.
     */
    public final CacheWeakRef pinCache = new CacheWeakRef<>();

    public final Drawable pinBody;

    public final Drawable redPinBody;

    public final Drawable bluePinBody;

    /**
     * Both paints start black; createMarkerOptions sets their color before each use, and that last
     * color stays on these shared objects.
     */
    public final Paint fillPaint;

    public final Paint strokePaint;

    /**
     * Ring radius in pixels, 3.5 dp truncated, so at density 2.0 it is 7; dotRadius uses 3 dp,
     * which gives 6.
     */
    public final int circleRadius;

    public final int dotRadius;

    public final int greenColor;

    public final int redColor;
    public final int blueColor;
    /**
     * Not final: createMarkerOptions replaces it on every call, and the anchor math reads its
     * size.
     */
    public Drawable markerIcon;

    public MapPinFactory(AppSession appSession) {
        this.context = appSession.context;
        Resources resources = context.getResources();

        this.markerIcon = DrawableUtils.loadDrawableWithBounds(this.context, R.drawable.ic_marker_white);
        this.pinBody = DrawableUtils.loadDrawableWithBounds(this.context, R.drawable.pin_body);
        this.redPinBody = DrawableUtils.loadDrawableWithBounds(this.context, R.drawable.pin_red_body);
        this.bluePinBody = DrawableUtils.loadDrawableWithBounds(this.context, R.drawable.pin_blue_body);
        this.fillPaint = new Paint();
        fillPaint.setColor(Color.BLACK);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        this.strokePaint = new Paint();
        strokePaint.setColor(Color.BLACK);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth((float) DisplayUtils.dpToPx(this.context, 2.0F));
        Resources aRes = this.context.getResources();
        float density = aRes.getDisplayMetrics().density;
        this.circleRadius = (int) (density * 3.5F);
        this.dotRadius = (int) (density * 3.0F);
        this.greenColor = resources.getColor(R.color.green_2);
        this.redColor = resources.getColor(R.color.red_map_pin);
        this.blueColor = resources.getColor(R.color.material_blue_grey_800);
    }

    /**
     * aMode is both a switch and a color: 0 means no ring, and any other value is the ARGB color
     * of the ring. Style 0 is the glyph alone, styles 1 to 3 add a dot and the default, red or
     * blue body, and styles 4 to 6 draw only that body, with no glyph or dot.
     */
    public final MarkerOptions createMarkerOptions(int aMode, int markerStyle) {
        MapPinCache.MapPinKey key = new MapPinCache.MapPinKey(0, aMode, markerStyle);
        BitmapDescriptor icon = (BitmapDescriptor) this.pinCache.get(key);

        // Find style before drawing pin icon
        if (aMode == 0 && markerStyle == 0) {
            // The glyph is reloaded even on a cache hit, because the anchor at the end reads its
            // size; only the plain case, with no ring and style 0, uses the point glyph.
            this.markerIcon = DrawableUtils.loadDrawableWithBounds(this.context, R.drawable.ic_point);
        } else {
            this.markerIcon = DrawableUtils.loadDrawableWithBounds(this.context, R.drawable.ic_marker_white);
        }

        // Prepare other icon parts
        Drawable pinBody = this.pinBody;

        Bitmap bitmap;
        if (icon == null) {
            final float anchorX;
            final float anchorY;

            int pinWidth;
            int pinHeight;
            // Style 0 sizes the bitmap to the glyph and anchors its center; the other styles size
            // it to the default body and put the glyph's center at the bottom-left. Example: a
            // 40×60 body and a 24×24 glyph give an anchor of (12, 48).
            if (markerStyle == 0) {
                // Glyph only
                pinWidth
                        = this.markerIcon.getIntrinsicWidth();
                pinHeight
                        = this.markerIcon.getIntrinsicHeight();
                anchorX = pinWidth / 2.0F;
                anchorY = pinHeight / 2.0F;
            } else {
                // Pin with glyph
                pinWidth = this.pinBody.getIntrinsicWidth();
                pinHeight = this.pinBody.getIntrinsicHeight();
                anchorX = this.markerIcon.getIntrinsicWidth() / 2.0F;
                anchorY = pinHeight - this.markerIcon.getIntrinsicHeight() / 2.0F;
            }

            // Create bitmap
            bitmap = Bitmap.createBitmap(pinWidth, pinHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Draw glyph
            if (markerStyle == 0) {
                markerIcon.draw(canvas);
            } else {
                if (markerStyle == 4
                        || markerStyle == 5
                        || markerStyle == 6) {
                    // For styles 4 to 6, the save, translate and restore draw nothing, so these
                    // pins carry no glyph.
                    canvas.save();
                    canvas.translate(
                            0.0F, (float) (pinBody.getIntrinsicHeight() - markerIcon.getIntrinsicHeight())
                    );
                    canvas.restore();

                } else {
                    canvas.save();
                    // The glyph is drawn at the bottom-left, at y equal to body height minus glyph
                    // height (36 in the example), so its center lands on the anchor.
                    canvas.translate(
                            0.0F, (float) (pinBody.getIntrinsicHeight() - markerIcon.getIntrinsicHeight())
                    );
                    markerIcon.draw(canvas);
                    canvas.restore();
                }
            }

            // Add some decoration if the color is set
            if (aMode != 0) {

                // Circle
                Paint paint = this.strokePaint;
                // The shared stroke paint takes aMode as its color, which gives a 2 dp ring around
                // the anchor.
                paint.setColor(aMode);
                canvas.drawCircle(anchorX, anchorY, (float) this.circleRadius, paint);
            }

            // Drawing order matters: the glyph, ring and dot are painted first and the body last,
            // on top of them, so they show only where the body image lets them through.
            if (markerStyle != 0) {
                int circleRadius = this.dotRadius;
                Paint paint = this.fillPaint;

                // Green dot
                if (markerStyle == 1) {
                    paint.setColor(this.greenColor);
                    canvas.drawCircle(anchorX, anchorY, (float) circleRadius, paint);
                }
                if (markerStyle == 1
                        || markerStyle == 4) {
                    pinBody.draw(canvas);
                }

                // Red dot
                if (markerStyle == 2) {
                    paint.setColor(this.redColor);
                    canvas.drawCircle(anchorX, anchorY, (float) circleRadius, paint);
                }
                if (markerStyle == 2
                        || markerStyle == 5) {
                    this.redPinBody.draw(canvas);
                }

                // Blue dot
                if (markerStyle == 3) {
                    paint.setColor(this.blueColor);
                    canvas.drawCircle(anchorX, anchorY, (float) circleRadius, paint);
                }
                if (markerStyle == 3
                        || markerStyle == 6) {
                    this.bluePinBody.draw(canvas);
                }
            }

            // The descriptor, not the bitmap, is cached, and this call uses the same descriptor.
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            pinCache.put(key, descriptor);
            icon = descriptor;
        }

        // Shared part
        MarkerOptions options = new MarkerOptions();
        options.icon(icon);

        final float anchorX;
        final float anchorY;
        // The anchor is given as fractions of the bitmap size and is recomputed on every call,
        // cache hit or not. Example: an anchor of (12, 48) in a 40×60 body gives (0.3, 0.8), while
        // style 0 uses the center, (0.5, 0.5).
        if (markerStyle == 0) {
            options.anchor(0.5F, 0.5F);
        } else {
            anchorX = markerIcon.getIntrinsicWidth() / 2.0F;
            anchorY = pinBody.getIntrinsicHeight() - markerIcon.getIntrinsicHeight() / 2.0F;
            options.anchor(anchorX / pinBody.getIntrinsicWidth(), anchorY / pinBody.getIntrinsicHeight());
        }

        return options;
    }
}
