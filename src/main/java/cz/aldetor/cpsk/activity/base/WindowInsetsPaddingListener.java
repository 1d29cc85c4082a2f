/*
 * Pads BaseActivity's content frame by the system-bar insets on each edge the activity allows,
 * added to padding captured at install time. Top and bottom use the system bars, while the sides
 * use only the navigation bars.
 */
package cz.aldetor.cpsk.activity.base;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final BaseActivity activity;
    public final int paddingBottom;
    public final int paddingLeft;
    public final int paddingRight;
    public final int paddingTop;

    /**
     * The frame's padding from before any insets were applied. Keeping it fixed stops repeated
     * passes from adding the insets more than once.
     */
    public WindowInsetsPaddingListener(BaseActivity baseActivity, int l, int t, int r, int b) {
        this.activity = baseActivity;
        this.paddingLeft = l;
        this.paddingTop = t;
        this.paddingRight = r;
        this.paddingBottom = b;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insetsIn) {
        Insets insets = insetsIn.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets navBar = insetsIn.getInsets(WindowInsetsCompat.Type.navigationBars());

        // Check activity preferences for which insets to apply.
        int top = this.activity.hasTopInset() ? insets.top : 0;
        int bottom = this.activity.hasBottomInset() ? insets.bottom : 0;
        int left = this.activity.hasSideInsets() ? navBar.left : 0;
        int right = this.activity.hasSideInsets() ? navBar.right : 0;

        // For example, a base top padding of 8 and a 24px status bar give a top padding of 32. A
        // disabled edge keeps its base padding only.
        v.setPadding(paddingLeft + left, paddingTop + top, paddingRight + right, paddingBottom + bottom);

        // Insets are passed on unconsumed.
        return insetsIn;
    }
}
