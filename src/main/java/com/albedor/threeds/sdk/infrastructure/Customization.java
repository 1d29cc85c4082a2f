/*
 * Wraps a hideProgress so that calling ThreeDS2Service() returns hideProgress.encryptionPublicKey
 * for that source.
 */
package com.albedor.threeds.sdk.infrastructure;

class Customization implements hideProgress.get {
    private final hideProgress source;

    public Customization(hideProgress source) {
        this.source = source;
    }

    @Override
    public setCornerRadius ThreeDS2Service() {
        return hideProgress.encryptionPublicKey(source);
    }
}
