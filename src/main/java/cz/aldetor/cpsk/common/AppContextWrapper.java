/*
 * A ContextWrapper that overrides nothing, so every call reaches the wrapped context.
 */
package cz.aldetor.cpsk.common;

import android.content.Context;
import android.content.ContextWrapper;

public final class AppContextWrapper extends ContextWrapper {
    public AppContextWrapper(Context context) {
        super(context);
    }
}
