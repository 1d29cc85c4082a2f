/*
 * Abstract base for API method calls that passes the API and client unchanged to the Play services
 * ApiMethodImpl superclass.
 */
package app.gms;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.BaseImplementation;

public abstract class BaseApiMethod extends BaseImplementation.ApiMethodImpl {
    public BaseApiMethod(Api api, GoogleApiClient googleApiClient) {
        super(api, googleApiClient);
    }
}
