/*
 * Six constants with no fields or behavior; ordinals follow declaration order.
 */
package cz.aldetor.cpsk.view;

public enum JourneyPartMode {
    JUST_ONE,
    JUST_ONE_COMPLEX_LAST,
    FIRST_FROM_MORE,
    NEXT_FROM_MORE,
    LAST_FROM_MORE,
    COMPLEX_LAST_FROM_MORE;

    private JourneyPartMode() {
    }
}
