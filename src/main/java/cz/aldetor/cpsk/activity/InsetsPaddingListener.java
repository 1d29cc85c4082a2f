/*
 * Window insets listener that pads its view by fixed base values plus system insets, in one of
 * three modes chosen at construction. Mode 0 grows the bottom for the navigation bar or keyboard,
 * mode 1 grows the top by the system bars, and any other mode grows left, right and bottom by the
 * navigation bar. Padding is always recomputed from the stored base values, so repeated insets
 * dispatches do not pile up.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final int mode;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;

    public InsetsPaddingListener(int left, int top, int right, int bottom, int mode) {
        this.mode = mode;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        switch (this.mode) {
            case 0:
                // keep content above both the navigation bar and the keyboard
                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars());
                Insets insets2 = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.ime());
                // The larger bottom inset is used, not the sum; e.g. a 48 px navigation bar, a 300
                // px keyboard and a base of 16 give 316 px.
                view.setPadding(this.left, this.top, this.right, Math.max(insets.bottom, insets2.bottom) + this.bottom);
                // Insets are returned unconsumed, so child views still receive them.
                return windowInsetsCompat;
            case 1:
                view.setPadding(this.left, this.top + windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars()).top, this.right, this.bottom);
                return windowInsetsCompat;
            default:
                Insets insets3 = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.navigationBars());
                view.setPadding(this.left + insets3.left, this.top, this.right + insets3.right, this.bottom + insets3.bottom);
                return windowInsetsCompat;
        }
    }
}
