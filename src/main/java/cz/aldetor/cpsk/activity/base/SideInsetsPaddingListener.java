/*
 * Pads a view for navigation-bar sides, when the activity allows side insets, and for the bottom
 * system-bar inset. The top padding comes from construction and is never changed by insets.
 */
package cz.aldetor.cpsk.activity.base;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class SideInsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final BaseActivityWithActionBar activity;
    public final int leftOffset;
    public final int rightOffset;
    public final int topPadding;

    public SideInsetsPaddingListener(BaseActivityWithActionBar baseActivityWithActionBar, int left, int top, int right) {
        this.activity = baseActivityWithActionBar;
        this.leftOffset = left;
        this.topPadding = top;
        this.rightOffset = right;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insetsIn) {
        Insets insets = insetsIn.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets navBar = insetsIn.getInsets(WindowInsetsCompat.Type.navigationBars());
        // Side values come from the navigation bars, while the bottom uses all system bars.
        int left = this.activity.hasSideInsets() ? navBar.left : 0;
        int right = this.activity.hasSideInsets() ? navBar.right : 0;

        // contentPaddingBottom is read from the activity on every pass, so a change to it takes
        // effect at the next insets dispatch.
        v.setPadding(this.leftOffset + left, 
                    this.topPadding, 
                    this.rightOffset + right, 
                    this.activity.contentPaddingBottom + insets.bottom);
        return insetsIn;
    }
}
