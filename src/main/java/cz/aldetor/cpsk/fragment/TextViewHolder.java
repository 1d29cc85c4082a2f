/*
 * Caches the text view of an inflated row so that rebinding skips findViewById.
 */
package cz.aldetor.cpsk.fragment;

import android.view.View;
import android.widget.TextView;

import cz.aldetor.cpsk.R;

public final class TextViewHolder {
    public final TextView textView;

    public TextViewHolder(View v) {
        textView = (TextView) v.findViewById(R.id.text);
    }
}
