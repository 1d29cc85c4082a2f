/*
 * Pads a view for the navigation bar using offsets captured when the listener was created. Side
 * insets are used only if the activity allows them, and the top padding stays fixed. When a
 * positive height offset is given, the view's height also grows by the bottom inset.
 */
package cz.aldetor.cpsk.activity.base;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class BottomInsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final BaseActivityWithActionBar activity;
    public final int heightOffset;
    public final int leftOffset;
    public final int rightOffset;
    public final int bottomOffset;
    public final int topPadding;

    /**
     * The constructor takes its values in the order height, left, top, right, bottom. Top is
     * stored as a fixed padding, not an offset.
     */
    public BottomInsetsPaddingListener(BaseActivityWithActionBar baseActivityWithActionBar, int height, int left, int top, int right, int bottom) {
        this.activity = baseActivityWithActionBar;
        this.heightOffset = height;
        this.leftOffset = left;
        this.topPadding = top;
        this.rightOffset = right;
        this.bottomOffset = bottom;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insetsIn) {
        Insets navBar = insetsIn.getInsets(WindowInsetsCompat.Type.navigationBars());
        int bottom = navBar.bottom;
        // If the activity has side insets disabled, the side padding falls back to the offsets
        // alone.
        int left = this.activity.hasSideInsets() ? navBar.left : 0;
        int right = this.activity.hasSideInsets() ? navBar.right : 0;

        // For example, a height offset of 56 with a 48px navigation bar gives a height of 104.
        // Layout params are reset only when the value changes, which avoids an extra layout
        // request on every pass. An offset of 0 or less leaves the height unchanged.
        if (this.heightOffset > 0) {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp != null) {
                int newHeight = this.heightOffset + bottom;
                if (lp.height != newHeight) {
                    lp.height = newHeight;
                    v.setLayoutParams(lp);
                }
            }
        }

        // Each edge is its captured offset plus the inset, so a repeated pass gives the same
        // result rather than growing.
        v.setPadding(this.leftOffset + left, this.topPadding, this.rightOffset + right, this.bottomOffset + bottom);
        return insetsIn;
    }
}
