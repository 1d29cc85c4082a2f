package cz.aldetor.cpsk.activity;

import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsCallback;

// Custom tab events are observed but not acted upon
public final class TicketPaymentCustomTabsCallback extends CustomTabsCallback {
    /**
     * All three callbacks are empty, so tab navigation, minimizing and restoring have no effect
     * here.
     */
    @Override
    public void onNavigationEvent(int navigationEvent, Bundle extras) {
    }

    @Override
    public void onMinimized(Bundle extras) {
    }

    @Override
    public void onUnminimized(Bundle extras) {
    }
}
