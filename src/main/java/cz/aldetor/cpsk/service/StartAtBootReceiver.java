/*
 * Forwards each received broadcast to the service manager from the shared service locator, calling
 * its boot-completed handler.
 */
package cz.aldetor.cpsk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.aldetor.cpsk.common.ServiceLocator;

public class StartAtBootReceiver extends BroadcastReceiver {
    public ServiceLocator controller;

    public StartAtBootReceiver() {
        controller = ServiceLocator.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action is never checked, so every broadcast delivered to this receiver
        // triggers the boot handler.
        controller.getServiceManager().onBootCompleted();
    }

}
