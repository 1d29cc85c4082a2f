/*
 * Each time accessibility node info is built, this delegate strips the click action, marks both
 * the node and the view as not clickable, and removes the view's click listener.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public final class NonClickableAccessibilityDelegate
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
