/*
 * Callback interface reporting a changed position as two int scroll values.
 */
package cz.aldetor.cpsk.lib.view;

public interface PositionListener {
    void onPositionChanged(int newScroll, int pxScroll);
}
