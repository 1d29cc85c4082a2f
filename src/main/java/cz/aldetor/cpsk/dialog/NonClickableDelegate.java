/*
 * When node info is initialised, this delegate removes the click action, makes the node and the
 * host view non-clickable, and clears any click listener on the view.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class NonClickableDelegate
    extends AccessibilityDelegateCompat
{
    @Override
    public final void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info)
    {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.removeAction(AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK);
        info.setClickable(false);
        host.setClickable(false);
        host.setOnClickListener(null);
    }
}
