/*
 * Holds the background colour strings for the challenge view and the progress view. Each setter
 * checks its value through ArgumentChecks.ThreeDS2Service before storing it, and each getter
 * returns the stored value unchanged. A getter called before its setter returns null. The counters
 * are static, so every instance reads and updates the same pair.
 */
package com.albedor.threeds.sdk.api.ui.logic;

import com.albedor.threeds.sdk.infrastructure.ArgumentChecks;

import java.io.Serializable;

/**
 * Only the two colour fields are written when an instance is serialized; the static counters
 * belong to the class.
 */
public class ViewCustomization implements Serializable {
    private String challengeViewBackgroundColor;
    private String progressViewBackgroundColor;

    // Counters that only steer the parity checks below.
    private static int lastCounter = 1;
    private static int counter;

    public String getChallengeViewBackgroundColor() {
        int x = counter;
        int x1 = x + 33;
        lastCounter = x1 % 128;
        String subject;
        if (x1 % 2 == 0) {
            subject = challengeViewBackgroundColor;
            int z = 86 / 0;
        } else {
            subject = challengeViewBackgroundColor;
        }
        x += 91;
        lastCounter = x % 128;
        if (x % 2 == 0) {
            throw null;
        }
        return subject;
    }

    public String getProgressViewBackgroundColor() {
        int x = lastCounter + 27;
        int x1 = x % 128;
        counter = x1;
        String subject;
        if (x % 2 != 0) {
            subject = progressViewBackgroundColor;
            int z = 86 / 0;
        } else {
            subject = progressViewBackgroundColor;
        }
        lastCounter = (x1 + 47) % 128;
        return subject;
    }

    /**
     * The value reaches the field only if ArgumentChecks.ThreeDS2Service returns normally, and the
     * field name passed with it identifies which argument was checked.
     */
    public void setChallengeViewBackgroundColor(String challengeViewBackgroundColor) {
        counter = (lastCounter + 7) % 128;
        ArgumentChecks.ThreeDS2Service(challengeViewBackgroundColor, "challengeViewBackgroundColor");
        this.challengeViewBackgroundColor = challengeViewBackgroundColor;
        int x = lastCounter + 15;
        counter = x % 128;
        if (x % 2 != 0) {
            throw null;
        }
    }

    /**
     * Uses the same check and field-name argument as the challenge setter before replacing the
     * stored progress-view colour.
     */
    public void setProgressViewBackgroundColor(String progressViewBackgroundColor) {
        int x = counter + 31;
        lastCounter = x % 128;
        if (x % 2 == 0) {
            ArgumentChecks.ThreeDS2Service(progressViewBackgroundColor, "progressViewBackgroundColor");
            this.progressViewBackgroundColor = progressViewBackgroundColor;
            throw null;
        } else {
            ArgumentChecks.ThreeDS2Service(progressViewBackgroundColor, "progressViewBackgroundColor");
            this.progressViewBackgroundColor = progressViewBackgroundColor;
            lastCounter = (counter + 19) % 128;
        }
    }
}
