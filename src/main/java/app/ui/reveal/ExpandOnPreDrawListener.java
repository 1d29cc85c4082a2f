/*
 * Defers one call on an ExpandableBehavior to the next pre-draw. On the first callback the
 * listener unregisters itself. Then, only if the behavior's a still equals the state given at
 * construction, it calls the behavior's e.
 */
package app.ui.reveal;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.transformation.ExpandableBehavior;

import d5.a_2;

public final class ExpandOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final View view;
    public final int state;
    public final ExpandableBehavior behavior;
    /**
     * Must also be a FloatingActionButton and a View, since onPreDraw casts it to both types.
     */
    public final a_2 fab;

    public ExpandOnPreDrawListener(ExpandableBehavior behavior, View expandedComponent,
                                   int state, a_2 fab) {
        this.behavior = behavior;
        this.view = expandedComponent;
        this.state = state;
        this.fab = fab;
    }

    @Override
    public boolean onPreDraw() {
        view.getViewTreeObserver().removeOnPreDrawListener(this);

        if (behavior.a == state) {
            behavior.e((View) fab, view, ((FloatingActionButton) fab).q.b, false);
        }
        // Returning false cancels the current draw pass, so this frame is dropped and drawing is
        // scheduled again.
        return false;
    }
}
