/*
 * Reports an integer data version for whatever implements it.
 */
package app.container;

public interface DataVersioned {
    int getDataVersion();
}
