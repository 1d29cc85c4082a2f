/*
 * Ends the slide animations started by ByteGrid. Mode 0 (hide) sets the root view to GONE; any
 * other mode only clears animatorSet. grid.cells must hold the TtsSelectorFragment.
 */
package cz.aldetor.cpsk.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public final class TtsSelectorAnimationListener extends AnimatorListenerAdapter {
    public final int mode;
    public final ByteGrid grid;

    public TtsSelectorAnimationListener(ByteGrid grid, int mode) {
        this.mode = mode;
        this.grid = grid;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        switch (mode) {
            case 0: {
                super.onAnimationEnd(animation);
                TtsSelectorFragment fragment = (TtsSelectorFragment) grid.cells;
                // ByteGrid's show branch checks for this non-visible state before it slides the
                // panel back in.
                fragment.rootView.setVisibility(View.GONE);
                fragment.animatorSet = null;
                break;
            }
            default:
                super.onAnimationEnd(animation);
                ((TtsSelectorFragment) grid.cells).animatorSet = null;
                break;
        }
    }
}
