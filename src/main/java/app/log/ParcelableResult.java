/*
 * Sets an activity's result to RESULT_OK with an Intent that carries a parcelable. The extra's key
 * is derived from this class's name, so the receiver must read it with RESULT_PARCELABLE_KEY.
 */
package app.log;

import android.app.Activity;
import android.content.Intent;

import cz.aldetor.cpsk.lib.base.ApiBase;

public abstract class ParcelableResult {

    public static final String RESULT_PARCELABLE_KEY =
            ParcelableResult.class.getName() + ".ACTIVITY_RESULT_PARCELABLE";

    static public void setParcelableResult(Activity activity, ApiBase.ApiParcelable apiParcelable) {
        Intent result = new Intent();
        result.putExtra(RESULT_PARCELABLE_KEY, apiParcelable);
        activity.setResult(Activity.RESULT_OK, result);
    }

}
