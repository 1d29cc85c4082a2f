/*
 * Refresh receiver registered for the default TtsRefreshReceiver action that only keeps a
 * reference to its selector fragment.
 */
package cz.aldetor.cpsk.fragment;

import app.favorites.TtsRefreshReceiver;

public final class TtsSelectorHolder extends TtsRefreshReceiver {
    public final TtsSelectorFragment fragment;

    public TtsSelectorHolder(TtsSelectorFragment fragment) {
        super(TtsRefreshReceiver.DEFAULT_ACTION);
        this.fragment = fragment;
    }
}
