/*
 * A setAcsSignedContent creator that keeps one info value and, on each get(), returns
 * getSupportedProtocolVersions.getSDKInfo for it.
 */
package com.albedor.threeds.sdk.infrastructure;

class SDKInfo implements setAcsSignedContent {
    private final getSupportedProtocolVersions.ThreeDS2ServiceInstance info;

    public SDKInfo(getSupportedProtocolVersions.ThreeDS2ServiceInstance info) {
        this.info = info;
    }

    @Override
    public Object get() {
        return getSupportedProtocolVersions.getSDKInfo(info);
    }
}
