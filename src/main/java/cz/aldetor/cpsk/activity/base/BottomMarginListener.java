/*
 * Keeps a view above the system bars by setting its bottom margin to a fixed offset plus the
 * bottom system-bar inset.
 */
package cz.aldetor.cpsk.activity.base;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class BottomMarginListener implements OnApplyWindowInsetsListener {
    public final int bottomOffset;

    public BottomMarginListener(int bottomOffset) {
        this.bottomOffset = bottomOffset;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insetsIn) {
        Insets insets = insetsIn.getInsets(WindowInsetsCompat.Type.systemBars());
        int bottom = insets.bottom;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Views whose params do not support margins are left unchanged.
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            int newMargin = this.bottomOffset + bottom;
            // For example, an offset of 16 with a 48px bottom bar gives a margin of 64. The params
            // are set again only on a change, so repeated passes cause no extra layout.
            if (mlp.bottomMargin != newMargin) {
                mlp.bottomMargin = newMargin;
                v.setLayoutParams(mlp);
            }
        }
        return insetsIn;
    }
}
