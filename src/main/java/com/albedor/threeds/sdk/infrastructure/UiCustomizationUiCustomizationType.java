/*
 * Holds a hideProgress and a hideProgress.ThreeDS2Service key. When called through
 * hideProgress.get, it returns hideProgress.onError for that pair unchanged.
 */
package com.albedor.threeds.sdk.infrastructure;

class UiCustomizationUiCustomizationType implements hideProgress.get {
    private final hideProgress progress;
    private final hideProgress.ThreeDS2Service key;

    public UiCustomizationUiCustomizationType(hideProgress progress, hideProgress.ThreeDS2Service key) {
        this.progress = progress;
        this.key = key;
    }

    @Override
    public setCornerRadius ThreeDS2Service() {
        return hideProgress.onError(progress, key);
    }
}
