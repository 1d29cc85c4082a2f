/*
 * Keeps one process-wide holder, created on the first getInstance call, that points at the session
 * in BaseTaskHost.instance. On first use, getSignInClient builds a Google Sign-In client for that
 * session's context, with the default sign-in options plus email, and afterwards returns the same
 * client.
 */
package cz.aldetor.cpsk.common;

import app.container.BaseTaskHost;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * Lazily created Google Sign In client.
 */
public final class GoogleSignInHolder {
    /**
     * Volatile, so a thread that sees this non-null also sees the holder's fields already set.
     */
    public static volatile GoogleSignInHolder sInstance;
    public AppSession appState;
    public GoogleSignInClient signInClient;

    public static GoogleSignInHolder getInstance() {
        // Double-checked locking
        GoogleSignInHolder holder = sInstance;
        if (holder == null) {
            synchronized (GoogleSignInHolder.class) {
                // This is read again under the lock so that two racing first callers create only
                // one holder.
                holder = sInstance;
                if (holder == null) {
                    holder = new GoogleSignInHolder();
                    int offlineMode = AppSession.OFFLINE_FEATURES_MODE;
                    holder.appState = BaseTaskHost.instance;
                    sInstance = holder;
                }
            }
        }
        return holder;
    }

    public final GoogleSignInClient getSignInClient() {
        if (signInClient != null) {
            return signInClient;
        }

        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();

        signInClient =
                GoogleSignIn.getClient(appState.context, gso);
        return signInClient;
    }
}
