/*
 * Declares a subclass of a_2 with only a Context constructor and a Context-plus-AttributeSet
 * constructor; the first passes a null AttributeSet to the second.
 */
package app.ui.reveal;

import android.content.Context;
import android.util.AttributeSet;

import x4.a_2;

public class CircularRevealBar extends a_2 {

    public CircularRevealBar(Context context) {
        this(context, null);
    }

    public CircularRevealBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
