/*
 * Subclass of y4.a_2 with two constructors; the Context-only one forwards to the other with a null
 * AttributeSet, which then calls super.
 */
package app.ui.reveal;

import android.content.Context;
import android.util.AttributeSet;

import y4.a_2;

public class CircularRevealFab extends a_2 {

    public CircularRevealFab(Context context) {
        this(context, null);
    }

    public CircularRevealFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
