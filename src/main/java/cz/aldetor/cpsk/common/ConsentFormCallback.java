/*
 * Handles the consent form being closed. Without an error it records the consent time and resets
 * consentState to 0; with an error it shows the error as a toast and loads the form again, so
 * fresh success and failure listeners restart the load-and-show cycle.
 */
package cz.aldetor.cpsk.common;

import android.app.Activity;

import app.container.BaseTaskHost;
import app.favorites.SessionPrefs;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import cz.aldetor.cpsk.activity.base.BaseActivity;

public final class ConsentFormCallback implements ConsentForm.OnConsentFormDismissedListener {
    public final MultiCallback host2;
    public final Activity host;
    public final boolean points;

    public ConsentFormCallback(MultiCallback guiHost, Activity host, boolean points) {
        this.host2 = guiHost;
        this.host = host;
        this.points = points;
    }

    @Override
    public final void onConsentFormDismissed(final FormError formError) {
        if (formError == null) {
            SessionPrefs prefs = BaseTaskHost.instance.getSettings();
            synchronized (prefs) {
                // Locked on the shared settings object so the time and its save are not
                // interleaved with other writers using the same lock.
                prefs.consentTimeMillis = System.currentTimeMillis();
                prefs.save();
            }
            SessionPrefs statePrefs = BaseTaskHost.instance.getSettings();
            statePrefs.consentState = 0;
            statePrefs.save();
        } else {
            ((BaseActivity) host).makeToastWithText(host, MultiCallback.getErrorMessage(host, formError), 1).show();

            // the form failed, load it again
            UserMessagingPlatform.loadConsentForm(this.host,
                      new ConsentInfoCallback(host2, points, host),
                      new ConsentFailureCallback(host2, host));
        }
    }
}
