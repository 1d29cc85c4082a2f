/*
 * Keeps the payment activity's Custom Tabs client and session in step with the browser service
 * binding. On connect it stores the client, warms up the browser and opens a session with a new
 * callback. On disconnect it clears both references.
 */
package cz.aldetor.cpsk.activity;

import android.content.ComponentName;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

/**
 * Callbacks for events during the connection/disconnection from CustomTabs.
 */
public final class TicketPaymentTabsConnection extends CustomTabsServiceConnection {
        public final TicketPaymentActivity activity;

        public TicketPaymentTabsConnection(TicketPaymentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            this.activity.customTabsClient = client;
            //Initialize the client and warmup the browser.
            this.activity.customTabsClient.warmup(0L);
            this.activity.customTabsSession = this.activity.customTabsClient.newSession(new TicketPaymentCustomTabsCallback());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both references become null after a disconnect, so activity code must check them
            // before use.
            this.activity.customTabsClient = null;
            this.activity.customTabsSession = null;
        }
    }
