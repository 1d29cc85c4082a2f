/*
 * Pairs a hideProgress with a hideProgress.ThreeDS2Service key. When invoked through
 * hideProgress.get, it passes both to the static hideProgress.ThreeDS2Service and returns the
 * resulting setCornerRadius unchanged.
 */
package com.albedor.threeds.sdk.infrastructure;

class LabelCustomization implements hideProgress.get {
    private final hideProgress progress;
    private final hideProgress.ThreeDS2Service labelKey;

    public LabelCustomization(hideProgress progress, hideProgress.ThreeDS2Service labelKey) {
        this.progress = progress;
        this.labelKey = labelKey;
    }

    @Override
    public setCornerRadius ThreeDS2Service() {
        return hideProgress.ThreeDS2Service(progress, labelKey);
    }
}
