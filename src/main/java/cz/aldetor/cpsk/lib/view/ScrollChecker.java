/*
 * Lets a view report whether it can scroll; TouchInterceptHelper asks it on touch down.
 */
package cz.aldetor.cpsk.lib.view;

public interface ScrollChecker {
    boolean canScroll();
}
