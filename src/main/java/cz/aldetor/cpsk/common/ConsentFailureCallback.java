/*
 * Reports consent failures to the user: both a failed consent-info update and a failed consent
 * form load show a long toast with MultiCallback's message for the error. The host activity must
 * be a BaseActivity, as both handlers cast it to make the toast.
 */
package cz.aldetor.cpsk.common;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import cz.aldetor.cpsk.activity.base.BaseActivity;

public final class ConsentFailureCallback implements UserMessagingPlatform.OnConsentFormLoadFailureListener,
                                                   ConsentInformation.OnConsentInfoUpdateFailureListener {

    /**
     * Activity that shows the toast and supplies the context for the error message.
     */
    public final Activity host;

    public ConsentFailureCallback(MultiCallback guiHost, Activity host) {
        this.host = host;
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError formError) {
        Activity activity = host;
        ((BaseActivity) activity).makeToastWithText(activity, MultiCallback.getErrorMessage(activity, formError), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConsentFormLoadFailure(FormError formError) {
        Activity activity = host;
        ((BaseActivity) activity).makeToastWithText(activity, MultiCallback.getErrorMessage(activity, formError), Toast.LENGTH_LONG).show();
    }
}
