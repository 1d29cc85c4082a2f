/*
 * Interface with one method, isReady, that reports a boolean readiness state.
 */
package cz.aldetor.cpsk.view;

public interface ScrollChildCheck {
    boolean isReady();
}
