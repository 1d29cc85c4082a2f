/*
 * Wraps a hideProgress so that its hideProgress.get call returns hideProgress.getSchemeId for that
 * instance.
 */
package com.albedor.threeds.sdk.infrastructure;

class UiCustomizationButtonType implements hideProgress.get {
    private final hideProgress progress;

    public UiCustomizationButtonType(hideProgress progress) {
        this.progress = progress;
    }

    @Override
    public setCornerRadius ThreeDS2Service() {
        return hideProgress.getSchemeId(progress);
    }
}
