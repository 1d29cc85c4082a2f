package cz.aldetor.cpsk.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.aldetor.cpsk.R;

/**
 * Viewholder which holds references on individual item controls. Kind of short-lived cache
 * for speed up adapter.
 */
public final class TextIconViewHolder {
    /**
     * Both views are looked up once, when the holder is built. Either is null if the layout lacks
     * that id.
     */
    public final TextView titleView;
    public final ImageView iconView;

    public TextIconViewHolder(View view) {
        titleView = (TextView)view.findViewById(R.id.text);
        iconView = (ImageView)view.findViewById(R.id.icon);
    }
}
