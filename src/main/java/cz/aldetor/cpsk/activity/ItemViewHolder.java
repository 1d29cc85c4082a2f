package cz.aldetor.cpsk.activity;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Viewholder which holds references on individual item controls. Kind of short-lived cache
 * for speed up adapter.
 */
public final class ItemViewHolder {
    /**
     * No logic here; each field stays null until the adapter assigns it.
     */
    public ImageView iconView;
    public TextView primaryText;
    public TextView secondaryText;
}
