// Firebase Remote Config library internals moved unchanged out of ConsentInfoCallback (its
// SuccessContinuation role, with host2 a ConfigCacheClient and host a ConfigContainer). Nothing
// of the app calls it; the file stays out of the build (build-tools/keep-out.txt).
package cz.aldetor.cpsk.common;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigContainer;

final class ConsentInfoCallbackLibraryRole implements SuccessContinuation {
    public final Object host2;
    public final Object host;
    public final boolean points;

    ConsentInfoCallbackLibraryRole(Object host2, boolean points, Object host) {
        this.host2 = host2;
        this.points = points;
        this.host = host;
    }

    @Override
    public Task then(Object o) {
        ConfigCacheClient cacheClient = (ConfigCacheClient) host2;
        ConfigContainer container = (ConfigContainer) host;
        return ConfigCacheClient.a(cacheClient, points, container, (Void) o);
    }
}
