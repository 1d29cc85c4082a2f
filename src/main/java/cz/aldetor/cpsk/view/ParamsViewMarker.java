/*
 * Empty marker interface with no methods to implement.
 */
package cz.aldetor.cpsk.view;

public interface ParamsViewMarker {
}
