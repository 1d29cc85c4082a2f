/*
 * Holds a shared, synchronized Integer-to-Drawable cache built on weak references, and loads
 * drawable resources ready for drawing.
 */
package app.log;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.container.ExtendedCache;

import cz.aldetor.cpsk.lib.base.CustomCollections;

public abstract class DrawableUtils {

    public static final ExtendedCache drawableCache =
            new CustomCollections.CacheWeakRef<Integer, Drawable>().getSynchronizedCache();

    static public Drawable loadDrawableWithBounds(Context context, int drawableResId) {
        // mutate gives this instance its own state, so setting its bounds does not alter other
        // drawables loaded from the same resource.
        Drawable drawable = context.getResources().getDrawable(drawableResId).mutate();
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

}
