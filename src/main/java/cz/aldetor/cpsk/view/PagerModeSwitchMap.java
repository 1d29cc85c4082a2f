/*
 * Holds a table indexed by PassengerLinePosition ordinal, filled once when the class loads, so
 * code can switch on a small case number from ordinal() instead of on the constant itself. The
 * array is sized from values().length, so every current ordinal has a slot.
 */
package cz.aldetor.cpsk.view;

/**
 * Maps each PassengerLinePosition ordinal to a fixed case number from 1 to 6 for switches. Constants not
 * listed stay 0.
 */
public abstract class PagerModeSwitchMap {
    // ordinal lookup table for switches over PassengerLinePosition
    public static final int[] $SwitchMap$cz$chaps$cpsk$view$PassengerLinePosition = new int[PassengerLinePosition.values().length];

    static {
        // Each slot is set in its own try block, so a constant missing at runtime
        // (NoSuchFieldError) leaves only that slot at 0 and the rest still get filled.
        try {
            $SwitchMap$cz$chaps$cpsk$view$PassengerLinePosition[PassengerLinePosition.JUST_ONE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cz$chaps$cpsk$view$PassengerLinePosition[PassengerLinePosition.JUST_ONE_COMPLEX_LAST.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cz$chaps$cpsk$view$PassengerLinePosition[PassengerLinePosition.FIRST_FROM_MORE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cz$chaps$cpsk$view$PassengerLinePosition[PassengerLinePosition.LAST_FROM_MORE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cz$chaps$cpsk$view$PassengerLinePosition[PassengerLinePosition.NEXT_FROM_MORE.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$cz$chaps$cpsk$view$PassengerLinePosition[PassengerLinePosition.COMPLEX_LAST_FROM_MORE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
    }
}
