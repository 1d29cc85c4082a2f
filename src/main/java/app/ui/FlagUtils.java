package app.ui;

/**
 * Reads the flags of a place suggestion.
 */
public final class FlagUtils {

    /**
     * Bit 16: the place's name is ambiguous without its district, so the district is shown (as
     * CrwsObjectName.createCountryAndRegionShortcuts does).
     */
    public static boolean isDistrictShown(int flags) {
        return (flags & 16) != 0;
    }
}
