package cz.aldetor.cpsk.view;

/**
 * Marker interface with no methods; implementing it adds no obligations.
 */
public interface ViewCallback {
}
