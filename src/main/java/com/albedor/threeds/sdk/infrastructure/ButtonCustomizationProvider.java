/*
 * Adapts an api-level ButtonCustomization to the ButtonStyle interface so callers that only know
 * ButtonStyle can read corner radius, font size, font name and dark-mode colours. Each overridden
 * method reads one property from the wrapped object and returns it unchanged. The wrapped object
 * is fixed at construction and read again on every call.
 */
package com.albedor.threeds.sdk.infrastructure;

public class ButtonCustomizationProvider implements ButtonStyle {
    private final com.albedor.threeds.sdk.api.ui.logic.ButtonCustomization customization;

    // Counters that only steer the parity checks below.
    private static int counter;
    private static int state = 1;

    /**
     * The argument is stored without a null check, so a null customization fails only when a
     * getter is first called.
     */
    public ButtonCustomizationProvider(com.albedor.threeds.sdk.api.ui.logic.ButtonCustomization customization) {
        this.customization = customization;
    }

    /**
     * Returns the corner radius as the int that ButtonStyle.initialize expects.
     */
    @Override
    public int initialize() {
        int x = state + 73;
        counter = x % 128;
        int size = this.customization.getCornerRadius();
        if (x % 2 != 0) {
            int z = 89 / 0;
        }
        int x1 = state + 117;
        counter = x1 % 128;
        if (x1 % 2 != 0) {
            int z = 96 / 0;
        }
        return size;
    }

    @Override
    public int ThreeDS2ServiceInstance() {
        int x = counter;
        state = androidx.constraintlayout.motion.widget.StringHelpers.D(x ^ 100, (x & 100) << 1, 1, 128);
        int size = this.customization.getTextFontSize();
        int x2 = state + 31;
        counter = x2 % 128;
        if (x2 % 2 != 0) {
            throw null;
        }
        return size;
    }

    /**
     * Yields the dark-mode text colour, not a default one.
     */
    @Override
    public String get() {
        state = (counter + 107) % 128;
        String subject = this.customization.getDarkTextColor();
        state = (counter + 41) % 128;
        return subject;
    }

    @Override
    public String getWarnings() {
        int x = counter + 17;
        state = x % 128;
        String subject = customization.getTextFontName();
        if (x % 2 == 0) {
            int z = 22 / 0;
        }
        int y = counter + 73;
        state = y % 128;
        if (y % 2 == 0) {
            throw null;
        }
        return subject;
    }

    @Override
    public String ThreeDS2Service() {
        int x = counter + 59;
        state = x % 128;
        if (x % 2 == 0) {
            this.customization.getDarkBackgroundColor();
            throw null;
        }
        // Returns the dark-mode background colour.
        return this.customization.getDarkBackgroundColor();
    }
}
