/*
 * Clickable span whose click does nothing, so tapping the text has no effect.
 */
package cz.aldetor.cpsk.fragment;

import android.text.style.ClickableSpan;
import android.view.View;

public final class NoOpClickableSpan extends ClickableSpan {
    @Override
    public final void onClick(View view) {
    }
}
