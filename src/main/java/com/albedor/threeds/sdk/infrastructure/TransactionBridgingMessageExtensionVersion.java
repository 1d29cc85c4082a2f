/*
 * A setAcsSignedContent creator that stores one info value and, on each get(), returns
 * getSupportedProtocolVersions.ThreeDS2Service$367ea3d5 applied to it.
 */
package com.albedor.threeds.sdk.infrastructure;

class TransactionBridgingMessageExtensionVersion implements setAcsSignedContent {
    private final getSupportedProtocolVersions.ThreeDS2ServiceInstance info;

    public TransactionBridgingMessageExtensionVersion(getSupportedProtocolVersions.ThreeDS2ServiceInstance info) {
        this.info = info;
    }

    @Override
    public Object get() {
        return getSupportedProtocolVersions.ThreeDS2Service$367ea3d5(info);
    }
}
