/*
 * Drives the consent flow after each step succeeds. onConsentInfoUpdateSuccess loads the consent
 * form when one is available, passing a new instance of this class as the load listener;
 * onConsentFormLoadSuccess then shows the form unless it is not needed, and ConsentFormCallback
 * handles its dismissal. The points flag forces the form to be shown and, when no form exists,
 * makes the failure visible. guiHost.payload must hold the ConsentInformation for both status
 * checks.
 */
package cz.aldetor.cpsk.common;

import android.app.Activity;
import android.widget.Toast;

import app.container.BaseTaskHost;
import app.favorites.SessionPrefs;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivity;

/**
 * The consent listener: host2 is the MultiCallback and host the Activity. (Its other role, a
 * Remote Config library continuation, stands unchanged in ConsentInfoCallbackLibraryRole.java,
 * which stays out of the build.)
 */
public final class ConsentInfoCallback implements UserMessagingPlatform.OnConsentFormLoadSuccessListener,
        ConsentInformation.OnConsentInfoUpdateSuccessListener {
    public final Object host2;
    public final Object host;
    public final boolean points;

    public ConsentInfoCallback(MultiCallback guiHost, Activity host, boolean points) {
        this.host2 = guiHost;
        this.host = host;
        this.points = points;
    }

    @Override
    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
        MultiCallback guiHost = (MultiCallback) this.host2;
        boolean points = this.points;
        Activity activity = (Activity) this.host;
        // With points false and a status such as OBTAINED or NOT_REQUIRED, only the check time is
        // saved and no form appears; with points true the form is shown whatever the status.
        if (!points && ((ConsentInformation) guiHost.payload).getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED) {
            // form is not needed, only remember when consent was checked
            SessionPrefs prefs = BaseTaskHost.instance.getSettings();
            synchronized (prefs) {
                prefs.consentTimeMillis = System.currentTimeMillis();
                prefs.save();
            }
            return;
        }
        consentForm.show(activity, new ConsentFormCallback(guiHost, activity, points));
    }

    @Override
    public void onConsentInfoUpdateSuccess() {
        final MultiCallback guiHost = (MultiCallback) this.host2;
        final Activity activity = (Activity) this.host;
        boolean consentFormAvailable = ((ConsentInformation) guiHost.payload).isConsentFormAvailable();
        final boolean points = this.points;
        if (consentFormAvailable) {
            // Uses the Object-typed constructor, whose argument order is host2, points, host.
            ConsentInfoCallback successCallback = new ConsentInfoCallback(guiHost, points, activity);
            ConsentFailureCallback failureCallback = new ConsentFailureCallback(guiHost, activity);
            UserMessagingPlatform.loadConsentForm(activity, successCallback, failureCallback);
            return;
        }
        // With no form available and points false, nothing is shown or saved; with points true the
        // user gets a toast and consentState becomes -1.
        if (points) {
            ((BaseActivity) activity).makeToastWithText(activity, activity.getString(R.string.cmp_cannot_load_cmp), Toast.LENGTH_LONG).show();
            SessionPrefs prefs = BaseTaskHost.instance.getSettings();
            prefs.consentState = -1;
            prefs.save();
        }
    }

    public ConsentInfoCallback(Object host2, boolean points, Object host) {
        this.host2 = host2;
        this.points = points;
        this.host = host;
    }
}
