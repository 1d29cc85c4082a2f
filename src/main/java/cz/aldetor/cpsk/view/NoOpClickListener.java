/*
 * Click listener whose onClick does nothing, so taps have no effect.
 */
package cz.aldetor.cpsk.view;

import android.view.View;

public final class NoOpClickListener implements android.view.View.OnClickListener {
    @Override
    public final void onClick(View v) {
        // NO OP
    }
}
