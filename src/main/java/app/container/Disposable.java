/*
 * Declares a single dispose hook for implementers to provide.
 */
package app.container;

public interface Disposable {
    void dispose();
}
